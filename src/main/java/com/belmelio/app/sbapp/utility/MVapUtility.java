/*
 * Collects static helpers shared across the app: loading and applying asset fonts, byte, hex and
 * ASCII conversions, temperature unit handling, version comparisons, Bluetooth state and RSSI
 * reads, time-text formatting and parsing, content URI path resolution, local broadcasts,
 * notifications and alert-tone playback. The temperature helpers read the unit from the private
 * preferences file returned by getPrefs, under the key temperatureUnitType, and fall back to
 * Celsius when it is absent. Display values pass through getDisplayTemperature, which scales
 * tenths of a degree and converts with convertCelsiusToFahrenheit. Time text written by
 * getTimeTextHMin in the form "1h 45min" is read back by getHours, getMinutes and
 * getSecondsOfHMin. The broadcast helpers build ACTION_SEND intents that carry path and source
 * extras and send them within the process through LocalBroadcastManager.
 */
package com.belmelio.app.sbapp.utility;

import android.app.Activity;
import android.app.NotificationManager;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.InputFilter;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.app.NotificationCompat;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ble.BLEConnectorCrafty;
import com.belmelio.app.sbapp.ble.MVapBluetoothDevice;
import com.belmelio.app.sbapp.wear.IWearValueManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class MVapUtility
{

    /**
     * Asset file names, joined with FONTS_DIR to form paths such as fonts/RobotoLight.ttf inside
     * the APK assets.
     */
    public static final String FONT_DIGITS = "GTdigit.ttf";
    public static final String FONTS_DIR = "fonts/";
    /**
     * Names the same asset as FONT_ROBOTOMED, so the booster temperature title uses the medium
     * Roboto face.
     */
    public static final String FONT_BOOSTER_TEMP_TITLE = "RobotoMedium.ttf";
    private static final String FONT_ROBOTO = "RobotoLight.ttf";
    private static final String FONT_ROBOTOMED = "RobotoMedium.ttf";
    private static final String FONT_TAHOMA = "tahoma.ttf";
    private static final String FONT_ROBOTOBOLD = "Roboto-Black.ttf";
    private static final String TAG = "MVapUtility";
    private static ISave isave;

    /**
     * Loads the light Roboto face from assets. Any failure is logged and returned as null, which
     * setTypeface and setTypefaceToTextViews then ignore.
     */
    public static Typeface createTypefaceDefault(Context context)
    {
        try
        {
            return Typeface.createFromAsset(context.getAssets(), FONTS_DIR+FONT_ROBOTO);
        }
        catch(Exception e)
        {
            Log.w("createTypefaceDefault", "Couldn't create default font!");
            return  null;
        }
    }

    /**
     * Returns the medium Roboto face, or null when the asset can't be read.
     */
    public static Typeface medFace(Context context)
    {
        try
        {
            return Typeface.createFromAsset(context.getAssets(), FONTS_DIR+FONT_ROBOTOMED);
        }
        catch(Exception e)
        {
            Log.w("createTypefaceMedium", "Couldn't create Med font!");
            return  null;
        }
    }

    /**
     * Loads the same asset as createTypefaceDefault, so both return equivalent faces; it returns
     * null on failure.
     */
    public static Typeface lightFace(Context context)
    {
        try
        {
            return Typeface.createFromAsset(context.getAssets(), FONTS_DIR+FONT_ROBOTO);
        }
        catch(Exception e)
        {
            Log.w("createTypefaceLight", "Couldn't create Light font!");
            return  null;
        }
    }

    /**
     * Returns the black Roboto face, or null if loading throws.
     */
    public static Typeface boldFace(Context context)
    {
        try
        {
            return Typeface.createFromAsset(context.getAssets(), FONTS_DIR+FONT_ROBOTOBOLD);
        }
        catch(Exception e)
        {
            Log.w("createTypefaceLight", "Couldn't create Light font!");
            return  null;
        }
    }

    /**
     * A null view or face makes this a no-op, so results of the face loaders can be passed in
     * directly.
     */
    public static void setTypeface(TextView tv, Typeface tf)
    {
        if(tf != null && tv != null)
        {
            try
            {
                tv.setTypeface(tf);
            }
            catch(Exception e)
            {
                Log.w("createTypefaceDefault", "Couldn't create font!");
            }
        }
    }

    /**
     * Applies the face to every TextView in the subtree of v, including v itself; a null face or
     * view does nothing.
     */
    public static void setTypefaceToTextViews(View v, Typeface tf)
    {
        if(v != null && tf != null)
        {
            setTypefaceToChilds(v, tf);
        }
    }

    /**
     * Recurses depth first through ViewGroups. Leaf views that are TextViews, which includes
     * subclasses such as Button and EditText, get the face; all other leaves are skipped.
     */
    private static void setTypefaceToChilds(View v, Typeface tf)
    {
        if(v instanceof ViewGroup)
        {
            ViewGroup vg = (ViewGroup)v;

            for(int ii = 0; ii < vg.getChildCount(); ii++)
            {
                View child = vg.getChildAt(ii);
                setTypefaceToChilds(child, tf);
            }

        }
        else if(v instanceof TextView)
        {
            setTypeface((TextView)v, tf);
        }
    }

    /**
     * Every preference read in this class, such as temperatureUnitType, goes through this
     * private-mode file, so writers elsewhere must use the same file for the values to be seen
     * here.
     */
    public static SharedPreferences getPrefs(Context context)
    {
        return context.getSharedPreferences("com.valsato.app", Context.MODE_PRIVATE);
    }

    /**
     * Each byte is cast directly to char with sign extension, so bytes from 0x80 upward become
     * characters in the U+FF80 to U+FFFF range. Nothing is rejected, unlike convertASCIIToString.
     */
    public static String bytesToAscii(byte[] bytes)
    {
        int num = bytes.length;

        String str = "";
        for(int i = 0; i < num; i++)
        {
            char c = (char)bytes[i];
            str = str + c;
        }

        return str;
    }
    /**
     * Masking with 0xFF turns signed bytes into 0 to 255, and a leading zero keeps two digits, so
     * {0x0A, (byte)0xFF} gives ["0A", "FF"].
     */
    public static String[] bytesToHexStrArray(byte[] bytes)
    {
        String[] arr = new String[bytes.length];
        for(int i = 0; i < bytes.length; i++)
        {
            int v = bytes[i] & 0xFF;
            String strHex = Integer.toHexString(v);

            if(strHex.length() == 1)
            {
                strHex = "0" + strHex;
            }

            arr[i] = strHex.toUpperCase();
        }
        return arr;
    }
    /**
     * Uses the same per-byte formatting as bytesToHexStrArray, concatenated without separators:
     * {0x0A, (byte)0xFF} gives "0AFF", and an empty array gives an empty string.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        StringBuffer sbBuff = new StringBuffer();

        for(byte b : bytes)
        {
            int v = b & 0xFF;
            String strHex = Integer.toHexString(v);

            if(strHex.length() == 1)
            {
                strHex = "0" + strHex;
            }

            sbBuff.append(strHex.toUpperCase());
        }

        return sbBuff.toString();
    }

    /**
     * Appends the divider after every byte and then trims one trailing copy, so {0x0A, (byte)0xFF}
     * with ":" gives "0A:FF".
     */
    public static String bytesToHexStrWithDivider(byte[] bytes, String divider)
    {
        StringBuffer sbBuff = new StringBuffer();

        for(byte b : bytes)
        {
            int v = b & 0xFF;
            String strHex = Integer.toHexString(v);

            if(strHex.length() == 1)
            {
                strHex = "0" + strHex;
            }

            sbBuff.append(String.format("%s%s", strHex.toUpperCase(), divider));
        }

        if(divider.length() > 0 && sbBuff.length() > 0)
        {
            // delete trailing divider
            sbBuff.delete(sbBuff.length()-divider.length(), sbBuff.length());
        }

        return sbBuff.toString();
    }

    /**
     * Lookup table indexed by a nibble value from 0 to 15 to get its uppercase hex digit.
     */
    private static final char[] hexArray = "0123456789ABCDEF".toCharArray();
    /**
     * Writes the bytes as hex in reversed byte order. Traced for {0x12, 0x34, 0x56} with ":": the
     * loop collects one two-digit pair at a time and places each finished pair in front of the
     * earlier ones behind the divider, so pre becomes "12", then "34:12", and the last step yields
     * "56:34:12". With an empty divider the same input gives "563412".
     */
    public static String bytesToReverseHexStrWithDivider(byte[] bytes, String divider)
    {
        char[] hexChars = new char[bytes.length * 2];
        for(int j = 0; j < bytes.length; j++)
        {
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = hexArray[v >>> 4];
            hexChars[j * 2 + 1] = hexArray[v & 0x0F];
        }

        String str = "";

        // pre holds the reversed text built from the earlier bytes; str holds the pair currently
        // being read.
        String pre = "";
        for(int i = 0; i < hexChars.length; i++)
        {
            // Each even index after the first starts a new byte, so the finished pair is folded in
            // front of pre.
            if(i%2 == 0 && i!=0 && i != hexChars.length-1)
            {
                if(!pre.equals(""))
                {
                    str = String.format("%s%s%s", str, divider, pre);
                }
                pre = str;
                str = "";
            }

            str = String.format("%s%s", str, hexChars[i]);
        }

        // Folds the last pair in front of everything collected so far.
        str = String.format("%s%s%s", str, divider, pre);

        return str;
    }

    /**
     * Returns reversed-order hex with no separator; for example, {0x12, 0x34} gives "3412".
     */
    public static String bytesToReverseHexStr(byte[] bytes)
    {
        return bytesToReverseHexStrWithDivider(bytes, "");
    }
    /**
     * Hashes the string's bytes in the platform default charset with SHA-256 and renders the
     * 32-byte digest as 64 hex characters in reversed byte order through bytesToReverseHexStr. It
     * returns null if no SHA-256 provider is available.
     */
    public static String SHA256(String text)
    {
        MessageDigest md = null;
        String hash = null;
        try
        {
            md = MessageDigest.getInstance("SHA-256");
            md.update(text.getBytes());
            byte[] byteData = md.digest();
            hash = MVapUtility.bytesToReverseHexStr(byteData);
        }
        catch(NoSuchAlgorithmException e)
        {
            e.printStackTrace();
        }

        return hash;
    }
    /**
     * Compares against the enum's toString, which is the unit symbol such as "°C" and not the
     * constant name. Null or empty input also counts as Celsius.
     */
    public static boolean isTemperatureUnitCelsius(String unit)
    {
        return (unit == null || unit.isEmpty() || TemperatureUnitType.Celsius.toString().equals(unit));
    }

    /**
     * Returns the symbol, "°C" or "°F", for the unit stored in preferences.
     */
    public static String getTemperatureUnit(Context context)
    {
        return getTemperatureUnit(getTemperatureUnitTypeName(context));
    }
    /**
     * Any stored value other than the exact name Celsius, including Unknown, maps to Fahrenheit.
     */
    public static TemperatureUnitType getTemperatureUnitType(Context context)
    {
        // default is celsius
        SharedPreferences prefs = getPrefs(context);
        String unit = prefs.getString("temperatureUnitType", TemperatureUnitType.Celsius.name());
        if(TemperatureUnitType.Celsius.name().equals(unit))
            return TemperatureUnitType.Celsius;

        return TemperatureUnitType.Fahrenheit;
    }

    /**
     * Compares the stored unit's symbol with the flag. It returns true when fahrenheit is true and
     * the stored unit is Fahrenheit, or when fahrenheit is false and the stored unit is Celsius,
     * and false otherwise.
     */
    public static boolean hasTemperatureUnitChanged(Context context, boolean fahrenheit)
    {
        // default is celsius
        String unitStr = getTemperatureUnit(context);
        return (fahrenheit && TemperatureUnitType.Fahrenheit.toString().equals(unitStr)
            || (!fahrenheit && TemperatureUnitType.Celsius.toString().equals(unitStr)));
    }

    /**
     * Treats temp as tenths of a degree Celsius.
     */
    public static int getDisplayTemperature(String tempUnit, int temp)
    {
        return getDisplayTemperature(tempUnit, temp, true);
    }

    /**
     * Chooses Celsius for null, empty or "°C" strings and Fahrenheit for any other string, then
     * delegates to the enum overload.
     */
    public static int getDisplayTemperature(String tempUnit, int temp, boolean roundAutomatic /*true if temp in °C, 280 means 28.0°C*/)
    {
        if(isTemperatureUnitCelsius(tempUnit))
        {
            return getDisplayTemperature(TemperatureUnitType.Celsius, temp, roundAutomatic);
        }

        return getDisplayTemperature(TemperatureUnitType.Fahrenheit, temp, roundAutomatic);
    }

    /**
     * Works in float, so tenths are kept until the final Math.round. Example: 280 with
     * roundAutomatic true becomes 28.0; Celsius returns 28, and Fahrenheit gives 28.0 * 9 / 5 + 32
     * = 82.4, which rounds to 82. With roundAutomatic false, 28 is taken as whole degrees.
     */
    public static int getDisplayTemperature(TemperatureUnitType tempUnitType, int temp, boolean roundAutomatic /*true if temp in °C, 280 means 28.0°C*/)
    {
        float newTemp = temp;
        if(roundAutomatic)
        {
            // convert °C*10 value to celsius
            newTemp /= 10f;
        }
        if(tempUnitType == TemperatureUnitType.Celsius)
        {
            // return temp in °C
            return Math.round(newTemp);
        }
        // convert to °F
        return Math.round(MVapUtility.convertCelsiusToFahrenheit(newTemp));
    }
    /**
     * Reads the stored enum name and falls back to the Celsius name when the key is absent.
     */
    private static String getTemperatureUnitTypeName(Context context)
    {
        SharedPreferences prefs = getPrefs(context);
        return prefs.getString("temperatureUnitType", TemperatureUnitType.Celsius.name());
    }
    /**
     * Maps an enum name to its symbol. Only the exact name Fahrenheit yields "°F"; everything else
     * yields "°C".
     */
    private static String getTemperatureUnit(String temperatureUnitTypeName)
    {
        TemperatureUnitType type = TemperatureUnitType.Celsius;
        if(temperatureUnitTypeName.equals(TemperatureUnitType.Fahrenheit.name()))
        {
            type = TemperatureUnitType.Fahrenheit;
        }
        return type.toString();
    }
    /**
     * Takes temperature as whole degrees Celsius. For Celsius it is printed unchanged; otherwise
     * it is converted and rounded, so 200 becomes 392 followed by "°F".
     */
    public static String createTemperatureString(Context context, int temperature)
    {
        String unit = getTemperatureUnitTypeName(context);
        String tempUnit = getTemperatureUnit(unit);
        if(TemperatureUnitType.Celsius.name().equals(unit))
        {
            return temperature + tempUnit;
        }
        return Math.round(MVapUtility.convertCelsiusToFahrenheit(temperature)) + tempUnit;
    }

    /**
     * Copies in 1 KB chunks until read returns -1. Neither stream is flushed or closed here, so
     * the caller owns both.
     */
    public static void copyFile(InputStream in, OutputStream out) throws IOException
    {
        byte[] buffer = new byte[1024];
        int read;
        while((read = in.read(buffer)) != -1)
        {
            out.write(buffer, 0, read);
        }
    }

    /**
     * Convert ASCII byte array to string
     */
    public static String convertASCIIToString(byte[] value)
    {
        // Java bytes are signed, so any byte from 0x80 upward is negative and aborts the
        // conversion with IllegalArgumentException; only 7-bit ASCII is accepted.
        StringBuilder sbu = new StringBuilder(value.length);
        for(int i = 0; i < value.length; i++)
        {
            if(value[i] < 0)
            {
                throw new IllegalArgumentException();
            }
            sbu.append((char)value[i]);
        }
        return sbu.toString();
    }

    /**
     * Encodes with the platform default charset.
     */
    public static byte[] stringToBytes(String str)
    {
        return str.getBytes();
    }
    /**
     * Reads two hex digits per byte, and an odd-length string keeps its last digit as a byte of
     * its own, so "ABC" gives {(byte)0xAB, 0x0C}. The array length is half the string length,
     * rounded up.
     */
    public static byte[] hexStringToBytes(String hexAddress)
    {
        byte[] bytes = new byte[(int)Math.ceil(hexAddress.length() * 0.5f)];
        int byteIndex = 0;
        int nextIndex = 0;
        for(int i = 0; i < hexAddress.length(); i+=2)
        {
            nextIndex = i + 1;
            // Only the final digit of an odd-length string reaches this branch.
            if(nextIndex >= hexAddress.length())
            {
                bytes[byteIndex] = MVapUtility.hexToByte(hexAddress.substring(i, nextIndex));
            } else
            {
                bytes[byteIndex] = MVapUtility.hexToByte(hexAddress.substring(i, i+2));
            }
            byteIndex++;
        }
        return bytes;
    }

    /**
     * Convert hex string to byte
     */
    public static byte hexToByte(String hexString)
    {
        // Strings of one or two digits are parsed as base 16. Other lengths log a warning and
        // return (byte)-1, which is 0xFF. Non-hex characters make Integer.valueOf throw
        // NumberFormatException.
        int value = 0;
        if(hexString.length() > 0 && hexString.length() < 3)
        {
            value = Integer.valueOf(hexString, 16);
        }
        else
        {
            Log.w(TAG, "You are attempting to parse a hex string of length: " + hexString.length());
            value = -1;
        }
        return (byte)(value);
    }

    /**
     * A null context falls back to the process-wide default adapter; a missing or disabled adapter
     * yields false.
     */
    public static boolean isBluetoothTurnedOn(Context context)
    {
        BluetoothAdapter adapter = null;
        if(context == null)
            adapter = BluetoothAdapter.getDefaultAdapter();
        else
            adapter = getBluetoothAdapter(context);

        if(adapter == null)
            return false;
        if(!adapter.isEnabled())
            return false;
        return adapter.getState() != BluetoothAdapter.STATE_OFF
                || adapter.getState() != BluetoothAdapter.STATE_TURNING_OFF;
    }

    /**
     * Appends the filters from createAdditionalInputFilters after the existing ones, so the result
     * forces upper-case input on top of the limits oldFilters already had.
     */
    public static InputFilter[] addAdditionalInputFilters(InputFilter[] oldFilters)
    {
        // create additional input filters
        InputFilter[] additionalFilters = createAdditionalInputFilters();

        // add additional filters to passed old filters
        return addAdditionalInputFilters(oldFilters, additionalFilters);
    }

    /**
     * Builds a new array with oldFilters first and additionalFilters after them; neither input
     * array is modified.
     */
    public static InputFilter[] addAdditionalInputFilters(InputFilter[] oldFilters,
        InputFilter[] additionalFilters)
    {
        // add additional filters to old filters
        InputFilter[] newFilters = new InputFilter[oldFilters.length + additionalFilters.length];
        System.arraycopy(oldFilters, 0, newFilters, 0, oldFilters.length);
        System.arraycopy(additionalFilters, 0, newFilters, oldFilters.length, additionalFilters.length);
        return newFilters;
    }

    /**
     * Returns a fresh array on each call, holding one AllCaps filter.
     */
    public static InputFilter[] createAdditionalInputFilters()
    {
        return new InputFilter[] {
                new InputFilter.AllCaps(),
        };
    }

    /**
     * Gibt die Serial Number aus einem String aus.
     */
    private static String getReadableSerialNumber(String ordernumber, int versNo, byte[] content)
    {
        // Scans content for the first position where the bytes equal the characters of
        // ordernumber, then copies versNo bytes starting at that same position, so the result
        // begins with ordernumber itself. If fewer than versNo bytes remain after a match, the
        // scan moves on to later positions; with no usable match the result is empty.
        StringBuilder serial = new StringBuilder("");
        int contentLen = content.length;
        int srcLen = ordernumber.length();// Länge der zu suchenden Zeichenfolge

        boolean found = false;
        for(int i = 0; i < contentLen; i++)
        {
            // Wir stoppen, wenn die Länge von i + Länge der zu prüfenden Liste über das Content[] Array hinausgehen würde
            if(i+(srcLen-1) >= contentLen)
                break;

            found = false;
            for(int s = 0; s < srcLen; s++)
            {
                // Compares each byte with the char code of ordernumber; a byte above 0x7F is
                // negative and never equals a char.
                found = content[i+s] == ordernumber.charAt(s);

                if(!found) // wenn nur ein Element nicht gefunden wurde, können wir hier schon wieder aufhören
                    break;
            }

            if(found) // deckungsgleich
            {
                // wir rufen jetzt die VersNo ab um zu wissen wo die Serial Number steht
                if(i+(versNo-1) >= contentLen)
                    continue;

                // Also schreiben wir jetzt versNo Zeichen ab i
                for(int y = 0; y < versNo; y++)
                {
                    serial.append((char)content[y+i]);
                }
                break;
            }
        }

        return serial.toString();
    }

    /**
     * Returns the SERIAL_NUMBER_LENGTH characters starting at offset, or an empty string when
     * content is too short to hold them. Each byte becomes one char before the substring is taken,
     * so offset counts bytes.
     */
    public static String getReadableSerialNumber(byte[] content, int offset)
    {
        if(content.length < offset+Konstanten.SERIAL_NUMBER_LENGTH)
            return "";

        StringBuilder serial = new StringBuilder("");
        for(byte c : content)
        {
            serial.append((char)c);
        }
        serial = new StringBuilder(serial.substring(offset, offset+Konstanten.SERIAL_NUMBER_LENGTH));
        return serial.toString();
    }

    /**
     * From API 18 on, the adapter comes from the BluetoothManager system service; earlier releases
     * use the static default adapter.
     */
    public static BluetoothAdapter getBluetoothAdapter(Context context)
    {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2)
        {
            final BluetoothManager bluetoothManager = (BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE);
            return bluetoothManager.getAdapter();
        } else
        {
            return BluetoothAdapter.getDefaultAdapter();
        }
    }
    /**
     * Detects if version v1 is greater or equal v2
     *
     * @return True falls v1(V1.02) >= v2(V1.00).
     */
    public static boolean isGreaterOrEqual(String v1, String v2)
    {
        // Handles only versions with exactly two dot-separated parts, and strips non-digits from
        // each part first, so "V1.02" compares as 1 and 2. "V1.02" against "V1.00" has equal
        // majors and 2 >= 0, so the result is true; "V2.00" against "V1.05" is true on the major
        // alone. Null input, any other number of parts, or a part with no digits gives false.
        if(v1 == null || v2 == null)
            return false;

        String[] levelsV1 = v1.split("\\.");
        String[] levelsV2 = v2.split("\\.");

        if(levelsV1.length == 2 && levelsV2.length == 2)
        {
            try
            {
                Integer valV11 = Integer.valueOf(removeNonDigits(levelsV1[0]));
                Integer valV12 = Integer.valueOf(removeNonDigits(levelsV1[1]));
                Integer valV21 = Integer.valueOf(removeNonDigits(levelsV2[0]));
                Integer valV22 = Integer.valueOf(removeNonDigits(levelsV2[1]));

                if(valV11 > valV21)
                {
                    return true;
                }
                else if(valV11.equals(valV21))
                {
                    if(valV12 >= valV22)
                        return true;
                }
            }
            // not a version format that we know, no version detection possible
            catch(NumberFormatException e)
            {
                return false;
            }
        }

        return false;
    }

    /**
     * Keeps only characters for which Character.isDigit is true, which includes non-ASCII digits.
     * Null stays null, and a string without digits becomes empty.
     */
    public static String removeNonDigits(final String string){
        if (string == null)
            return null;

        char c;
        final StringBuilder digitSb = new StringBuilder(string.length());
        for (int i = 0; i < string.length(); i++)
        {
            c = string.charAt(i);
            if (Character.isDigit(c))
                digitSb.append(c);
        }
        return digitSb.toString();
    }

    /**
     * Compares raw version bytes component by component, using as many components as v2 has, from
     * one to three. Example: v1 {1, 3} against v2 {1, 2} has equal majors and 3 >= 2, so the
     * result is true. A null or empty v1 gives false, as does a v2 of any other length. When the
     * leading components are equal, later indexes of v1 are read, so v1 needs as many bytes as v2.
     */
    public static boolean isGreaterOrEqual(byte[] v1, byte[] v2)
    {
        if(v1 == null || v1.length == 0)
            return false;

        if(v2.length == 1) // V1
        {
            if(v1[0] >= v2[0])
                return true;
        }
        else if(v2.length == 2) // V1.03
        {
            if(v1[0] > v2[0]) // z.B. v1 = 2.0
                return true;

            // z.B. v1 = 1.03
            if(v1[0] == v2[0] && v1[1] >= v2[1])
                return true;
        }
        else if(v2.length == 3) // V1.03"x"
        {
            if(v1[0] > v2[0])
                return true;

            if(v1[0] == v2[0])
            {
                if(v1[1] > v2[1])
                    return true;

                if(v1[1] == v2[1] && v1[2] >= v2[2])
                    return true;

            }

        }

        return false;
    }

    /**
     * Formats the first three bytes as zero-padded two-digit decimals, so {1, 2, 3} gives
     * "V01.02.03". Extra bytes are ignored, and null or fewer than three bytes give null.
     */
    public static String toStringBleFirmware(byte[] bytes)
    {
        if(bytes == null){
            return null;
        }
        if(bytes.length < 3)
        {
            Log.e(TAG, "toStringBleFirmware: invalid BLE firmware length: " + bytes.length);
            return null;
        }
        final int bleFirmwareMajor = bytes[0];
        final int bleFirmwareMinor = bytes[1];
        final int bleFirmwarePatch = bytes[2];

        return String.format("V%s.%s.%s",
            String.format(Locale.US,"%02d", bleFirmwareMajor),
            String.format(Locale.US,"%02d", bleFirmwareMinor),
            String.format(Locale.US,"%02d", bleFirmwarePatch));
    }

    /**
     * GATT connection status of the given device
     */
    public static boolean isConnected(Context context, MVapBluetoothDevice device)
    {
        // Asks the system BluetoothManager for the GATT connection state of the wrapped device
        // instead of keeping a flag here. A null context, wrapper or device gives false.
        if(context == null || device == null || device.getDevice() == null)
        {
            return false;
        }
        return ((BluetoothManager)context.getSystemService(Context.BLUETOOTH_SERVICE))
                .getConnectionState(device.getDevice(), BluetoothProfile.GATT) == BluetoothProfile.STATE_CONNECTED;
    }

    /**
     * Receives the signal strength in dBm. It is called from inside a BluetoothGattCallback, so it
     * is not necessarily on the UI thread.
     */
    public interface RssiCallback
    {
        void onReadRemoteRssi(final int rssi);
    }

    /**
     * Read rssi values over gatt connection (Crafty device only)
     */
    public static boolean readRssi(Context context, RssiCallback rssiCallback)
    {
        // Opens a separate GATT connection to the device held in BLEConnectorCrafty.craftyDevice,
        // reads RSSI once connected, reports it through rssiCallback and closes the connection. A
        // true result only means the connection attempt was started; the value arrives later.
        if(context == null || rssiCallback == null)
            return false;

        if(BLEConnectorCrafty.craftyDevice == null)
            return false;

        BluetoothDevice device = BLEConnectorCrafty.craftyDevice.getDevice();
        if(device == null || device.getAddress() == null)
        {
            return false;
        }

        // autoConnect false requests a direct connection attempt instead of waiting for the device
        // to appear.
        device.connectGatt(context, false, new BluetoothGattCallback()
        {
            @Override
            public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState)
            {
                if(newState == BluetoothProfile.STATE_CONNECTED)
                {
                    gatt.readRemoteRssi();
                }
                else if(newState == BluetoothProfile.STATE_DISCONNECTED)
                {
                    // A link that fails or drops before the read answers is released here.
                    gatt.close();
                }
            }

            @Override
            public void onReadRemoteRssi(BluetoothGatt gatt, int rssi, int status)
            {
                // The reading is passed on whatever the status is, and the connection is closed
                // right after, so each readRssi call yields at most one reading.
                rssiCallback.onReadRemoteRssi(rssi);
                gatt.close();
            }

        });

        return true;
    }

    /**
     * Posts the text change to the UI thread so it can be called from Bluetooth callbacks. When
     * connected, the view shows the device_disconnect string; otherwise it shows device_connect.
     */
    public static void updateConnectionState(Activity activity, TextView tvConnectionState, boolean connected)
    {
       if(activity == null || tvConnectionState == null)
           return;

        activity.runOnUiThread(() -> {
            tvConnectionState.setText(connected ? activity.getString(R.string.device_disconnect) : activity.getString(R.string.device_connect));
        });
    }

    /**
     * Formats seconds to text representation in the format: 1h 45min.
     */
    public static String getTimeTextHMin(int seconds)
    {
        if(seconds <= 0)
        {
            return "0min";
        }
        // Half-up rounding at scale 0, so seconds round to whole minutes.
        // Example: 89 s gives 1, 90 s gives 2, and 3570 s gives 60, which prints as "1h".
        BigDecimal bdMinutes = new BigDecimal(seconds).divide(new BigDecimal(60), BigDecimal.ROUND_HALF_UP);
        // Under an hour the rounded minute count is printed alone; for example, 2700 s gives
        // "45min".
        if(bdMinutes.intValue() < 60)
        {
            return bdMinutes + "min";
        }
        // how many hours?
        int hours = bdMinutes.divide(new BigDecimal(60), BigDecimal.ROUND_DOWN).intValue();
        // The hours come from ROUND_DOWN division: 6300 s is 105 minutes, so 1 hour, leaving 105 -
        // 60 = 45 minutes and the text "1h 45min".
        String strHour = "";
        // how many minutes?
        int minutes = bdMinutes.intValue() - (hours * 60);
        String strMinutes = "";
        if(hours > 0)
        {
            strHour = hours + "h";
        }
        // A whole number of hours omits the minutes part, so 7200 s gives "2h".
        if(minutes > 0)
        {
            strMinutes = minutes + "min";
            if(!strHour.isEmpty())
                strMinutes = strHour + " " + strMinutes;
        } else
        {
            strMinutes = strHour;
        }
        return strMinutes;
    }

    /**
     * Reverses getTimeTextHMin. A single token ending in h gives its digits, a single token ending
     * in min gives 0, and with two tokens the first token's digits are the hours, so "1h 45min"
     * gives 1. More than two space-separated tokens or an unknown suffix throws
     * IllegalArgumentException; null or empty gives 0.
     */
    public static int getHours(String rawText)
    {
        if(rawText == null || rawText.isEmpty())
            return 0;

        String[] parts = rawText.split(" ");
        // could be "Xh", "Ymin" or "Xh Ymin"
        if(parts.length > 2)
        {
            throw new IllegalArgumentException(rawText + " - unexpected empty spaces see getTimeTextHMin");
        }
        if(parts.length == 1)
        {
            String part = parts[0];
            if(part.endsWith("h"))
            {
                return Integer.parseInt(removeNonDigits(part));
            }
            else if(part.endsWith("min"))
            {
                return 0;
            }

            throw new IllegalArgumentException(rawText + " - unexpected ending see getTimeTextHMin");
        }

        return Integer.parseInt(removeNonDigits(parts[0]));
    }

    /**
     * Mirrors getHours for the minute part: "45min" gives 45, "2h" gives 0, and "1h 45min" gives
     * the digits of the second token, 45.
     */
    public static int getMinutes(String rawText)
    {
        if(rawText == null || rawText.isEmpty())
            return 0;

        String[] parts = rawText.split(" ");
        // could be "Xh", "Ymin" or "Xh Ymin"
        if(parts.length > 2)
        {
            throw new IllegalArgumentException(rawText + " - unexpected empty spaces see getTimeTextHMin");
        }
        if(parts.length == 1)
        {
            String part = parts[0];
            if(part.endsWith("h"))
            {
                return 0;
            }
            else if(part.endsWith("min"))
            {
                return Integer.parseInt(removeNonDigits(part));
            }

            throw new IllegalArgumentException(rawText + " - unexpected ending see getTimeTextHMin");
        }

        return Integer.parseInt(removeNonDigits(parts[1]));
    }

    /**
     * Combines both parsers, so "1h 45min" gives 3600 + 2700 = 6300; null or empty gives 0 without
     * parsing.
     */
    public static int getSecondsOfHMin(String rawText)
    {
        if(rawText == null || rawText.isEmpty())
            return 0;

        int hours = getHours(rawText);
        int minutes = getMinutes(rawText);

        return hours*60*60 + minutes*60;
    }

    /**
     * Rebuilds an "Xh Ym" text when one of its parts changes, and hours wins if both are given.
     * Example: old text "2h 30m" with hours "3" gives "3h 30m", and with minutes "15" gives "2h
     * 15m". A single-token old text is kept only if its suffix fits the other part, so "30m" with
     * hours "3" gives "3h 30m". With both arguments null, the not_available string is returned.
     */
    public static String computeUpdatedOperationTimeText(Context context, String operationTimeText, String hours, String minutes)
    {
        String notAvailable = context.getString(R.string.not_available);
        String[] split;
        if(operationTimeText != null)
        {
            split = operationTimeText.split(" ");
        } else
        {
            split = new String[] { notAvailable };
        }
        String ret;
        if(hours != null)
        {
            ret = hours + "h";
            if(split.length > 1)
            {
                ret = ret + " " + split[1];
            } else if(split.length == 1 && split[0].endsWith("m"))
            {
                ret = ret + " " + split[0];
            }
        } else if(minutes != null)
        {
            ret = minutes + "m";

            if(split.length > 1)
            {
                ret = split[0] + " " + ret;
            } else if(split.length == 1 && split[0].endsWith("h"))
            {
                ret = split[0] + " " + ret;
            }
        } else
        {
            ret = notAvailable;
        }
        return ret;
    }

    // absolute or relative path
    public static boolean isCustomAlarmtone(String path)
    {
        // Any slash marks a file path; bare names refer to tones bundled under assets/alerts, as
        // playAlert reads them. Null gives false.
        if(path == null)
            return false;
        return path.contains("/");
    }

    /**
     * Resolves a content or file URI to a filesystem path. Before KitKat the DATA column is
     * queried directly. From KitKat on, the URI is read as a document id of the form type:id:
     * external storage documents map to a file under the external storage directory, which must
     * exist, and downloads documents are looked up in public downloads. Anything not answered
     * there is searched by id in the external audio media table. File URIs return their path, and
     * other schemes return null.
     */
    public static String getPath(Context context, Uri uri)
    {
        if(uri == null)
            return null;

        String[] projection = { MediaStore.Files.FileColumns.DATA };

        if("content".equalsIgnoreCase(uri.getScheme()))
        {
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            {
                try
                {
                    Cursor cursor = context.getContentResolver().query(uri, projection, null, null, null);
                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    if(cursor.moveToFirst())
                    {
                        String path = cursor.getString(column_index);
                        if(path != null)
                        {
                            return path;
                        }
                    }
                } catch(Exception e)
                {
                    return null;
                }
            } else
            {
                // This expects a document URI; DocumentsContract.getDocumentId throws for any
                // other kind.
                final String docId = DocumentsContract.getDocumentId(uri);
                final String[] split = docId.split(":");
                String id = null;
                // A document id without a colon leaves id null.
                if(split.length > 1)
                {
                    id = split[1];
                }

                // ExternalStorageProvider
                if(isExternalStorageDocument(uri))
                {
                    if(id != null)
                    {
                        final String filePath = Environment.getExternalStorageDirectory() + "/" + id;
                        File file = new File(filePath);
                        if(file.exists())
                        {
                            return filePath;
                        } else
                        {
                            return null;
                        }
                    }
                }
                // DownloadsProvider
                else if(isDownloadsDocument(uri))
                {
                    // A downloads document id is parsed whole as a number. If that row yields no
                    // data, control falls through to the media lookup below.
                    final Uri contentUri = ContentUris.withAppendedId(Uri.parse("content://downloads/public_downloads"), Long.valueOf(docId));
                    try
                    {
                        Cursor cursor = context.getContentResolver().query(contentUri, projection, null, null, null);
                        int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                        if(cursor.moveToFirst())
                        {
                            return cursor.getString(column_index);
                        }
                    } catch(Exception e)
                    {
                        return null;
                    }
                }

                // MediaProvider
                Uri contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                // Serves media documents and the fallback from the branches above; the selection
                // binds id to _id, so the audio table is searched by row id.
                String selection = "_id=?";
                String[] selectionArgs = new String[] { id };
                Cursor cursor = context.getContentResolver().query(contentUri, projection, selection, selectionArgs, null);
                int columnIndex = cursor.getColumnIndex(projection[0]);
                String value = null;
                if(cursor.moveToFirst()) // audio file has different path
                {
                    value = cursor.getString(columnIndex);
                }
                cursor.close();
                if(value != null)
                    return value;
            }
        } else if("file".equalsIgnoreCase(uri.getScheme()))
        {
            return uri.getPath();
        }

        return null;
    }

    /**
     * Matches the authority of the system external storage documents provider.
     */
    public static boolean isExternalStorageDocument(Uri uri)
    {
        return "com.android.externalstorage.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the authority of the system downloads documents provider.
     */
    public static boolean isDownloadsDocument(Uri uri)
    {
        return "com.android.providers.downloads.documents".equals(uri.getAuthority());
    }

    /**
     * Matches the authority of the system media documents provider.
     */
    public static boolean isMediaDocument(Uri uri)
    {
        return "com.android.providers.media.documents".equals(uri.getAuthority());
    }

    /**
     * Does what createSendIntent does and adds a message extra, but only when msg is not null.
     */
    public static Intent prepareBroadcast(String path, String msg, Konstanten.Source sub){
        final Intent intent = createSendIntent(path, sub);
        if(msg != null)
            intent.putExtra("message", msg);
        return intent;
    }

    /**
     * Every broadcast from this class is an ACTION_SEND intent whose path extra names what changed
     * and whose sub.src extra carries the source.
     */
    public static Intent createSendIntent(String path, Konstanten.Source source){
        final Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra("path", path);
        intent.putExtra("sub.src", source);
        return intent;
    }


    /**
     * Sends through LocalBroadcastManager, so only receivers registered with it inside this
     * process get the intent.
     */
    public static void broadcast(Context context, String path, String msg, Konstanten.Source source){
        LocalBroadcastManager.getInstance(context).sendBroadcast(prepareBroadcast(path,msg, source));
    }

    public static void broadcast(Context context, Intent intent){
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * The value extra keeps its primitive type, so receivers must read it with the matching
     * getter: getBooleanExtra here, and getShortExtra, getIntExtra or getFloatExtra for the other
     * overloads.
     */
    public static void broadcastValue(Context context, String path, boolean value, Konstanten.Source source)
    {
        final Intent intent = createSendIntent(path, source);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastValue(Context context, String path, short value, Konstanten.Source source)
    {
        final Intent intent = createSendIntent(path, source);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastValue(Context context, String path, int value, Konstanten.Source source)
    {
        final Intent intent = createSendIntent(path, source);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    public static void broadcastValue(Context context, String path, float value, Konstanten.Source source)
    {
        final Intent intent = createSendIntent(path, source);
        intent.putExtra("value", value);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Splits into whole minutes and remaining seconds: 125 gives "2m5s" and 59 gives "59s";
     * negative values also take the seconds branch.
     */
    public static String getTimeMinSecString(int seconds)
    {
        String ret = "";

        if(seconds < 60)
        {
            ret = seconds + "s";
        }
        else
        {
            int remainingSec = seconds%60;
            int minutes = seconds/60;
            ret = minutes+"m"+remainingSec+"s";
        }

        return ret;
    }

    /**
     * Joins the values with commas and no spaces, so [200, 210] gives "200,210"; an empty list
     * gives an empty string.
     */
    public static String convertTFlow(List<Integer> tFlowAsList)
    {
        StringBuilder sb = new StringBuilder();
        for(Integer t : tFlowAsList)
            sb.append(t).append(",");
        if(sb.length() > 0) // remove last comma
            sb.deleteCharAt(sb.length()-1);
        return sb.toString();
    }

    /**
     * Inverts the list overload: "200,210" gives [200, 210]. Any token that isn't an integer,
     * including the single empty token from an empty string, makes parseInt throw
     * NumberFormatException.
     */
    public static List<Integer> convertTFlow(String tFlowAsString)
    {
        List<Integer> temperatures = new ArrayList<>();

        String[] p = tFlowAsString.split(",");
        for(String tFlow : p)
            temperatures.add(Integer.parseInt(tFlow));

        return temperatures;
    }

    /**
     * Forwards only when the activity implements IWearValueManager; any other activity, or null,
     * is ignored.
     */
    public static void updateWear(Activity activity, String action, String value, boolean remove)
    {
        if(activity instanceof IWearValueManager)
            ((IWearValueManager)activity).updateWear(action, value, remove);
    }

    /**
     * toString returns the unit symbol, not the constant name, and Unknown shares Celsius's
     * symbol. Preferences store name(), while display and isTemperatureUnitCelsius use toString(),
     * so the two forms must not be mixed.
     */
    public enum TemperatureUnitType {
        Unknown("°C"), Celsius("°C"), Fahrenheit("°F");

        private String text;

        TemperatureUnitType(String text)
        {
            this.text = text;
        }

        @Override
        public String toString() {
            return text;
        }

    }

    /**
     * Uses notification id 0 every time, so each call replaces the notification shown before. On
     * Android 8 and later the channel id must belong to a channel that already exists.
     */
    public static void showNotification(Activity activity, String message, String title, String notificationChannelId)
    {
        NotificationCompat.Builder mBuilder =
        new NotificationCompat.Builder(activity, notificationChannelId)
            .setSmallIcon(R.drawable.ic_sb_notif)
            .setContentTitle(title)
            .setContentText(message)
            .setPriority(NotificationCompat.PRIORITY_DEFAULT);

        // Gets an instance of the NotificationManager service
        NotificationManager mNotifyMgr = (NotificationManager)activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        mNotifyMgr.notify(0, mBuilder.build());
    }

    /**
     * Stops any tone still playing in mp, then, unless path is "None", starts a new player and
     * returns it so the caller can pass it back next time. Paths containing a slash are played
     * from the file system; other names are read from assets/alerts. A finishing or destroyed
     * activity leaves everything untouched and returns mp.
     */
    public static MediaPlayer playAlert(Activity activity, MediaPlayer mp, String path)
    {
        if(activity == null || activity.isFinishing() || activity.isDestroyed())
            return mp;

        try
        {
            // Errors from a player in a bad state are swallowed so that a stale player does not
            // keep the new tone from starting.
            if(mp != null && mp.isPlaying())
                mp.stop();
        } catch(Exception ignored){}

        // The literal "None" means no tone is selected; nothing new is created, and the already
        // stopped mp is returned.
        if(!path.equals("None"))
        {
            final MediaPlayer finalMp = new MediaPlayer();
            try
            {
                boolean customAlarmtone = MVapUtility.isCustomAlarmtone(path);
                if(customAlarmtone)
                {
                    File file = new File(path);
                    Uri uri = Uri.fromFile(file);
                    finalMp.setDataSource(activity, uri);
                }
                else // bundled tones
                {
                    // Bundled tones are opened as an asset file descriptor whose offset and length
                    // locate the tone inside the APK, so all three values go to setDataSource.
                    AssetFileDescriptor afd = activity.getAssets().openFd("alerts/" + path);
                    finalMp.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                }
                // prepare runs synchronously, so the source is fully loaded before start.
                finalMp.prepare();
                finalMp.setLooping(false);

                finalMp.start();

                // The timer is created on the UI thread because CountDownTimer needs a Looper to
                // deliver its callbacks. After 10000 ms it stops the custom tone if it is still
                // playing.
                if(customAlarmtone)
                {
                    // custom tones are stopped after 10 seconds
                    activity.runOnUiThread(() -> new CountDownTimer(10000, 1000)
                    {
                        public void onTick(long millisUntilFinished)
                        {

                        }

                        public void onFinish()
                        {
                            try
                            {
                                if(finalMp.isPlaying())
                                    finalMp.stop();
                            }
                            catch(Exception ignored){}
                        }
                    }.start());
                }
            }
            catch(IOException e)
            {
                e.printStackTrace();
            }
            mp = finalMp;
        }
        return mp;
    }

    /**
     * Check given firmware versions. assuming comparing strings like 1.22.12 or 2.00.00
     * @param deviceVersion the one you compare to aka the firmware version you retrieved from device
     * @param latestVersion the one you compare with. should be the newest version you want to compare with
     * @return true if the device version is older
     */
    public static boolean isDeviceVersionOlder(String deviceVersion, String latestVersion)
    {
        // One leading non-digit, such as a V, is dropped from each string, and both strings must
        // be non-empty because charAt(0) runs before the try. Parts are compared along
        // latestVersion's length, so a device string with fewer parts throws inside the try and
        // yields false, as does any non-numeric part.
        if(deviceVersion == null || latestVersion == null)
            return false;

        byte digit = (byte) deviceVersion.charAt(0);
        if(digit < '0' || digit > '9')
            deviceVersion = deviceVersion.substring(1);
        digit = (byte) latestVersion.charAt(0);
        if(digit < '0' || digit > '9')
            latestVersion = latestVersion.substring(1);

        String[] v1 = deviceVersion.split("\\.");
        String[] v2 = latestVersion.split("\\.");

        try
        {
            boolean isOlder = false;
            for(int i = 0; i < v2.length; i++)
            {
                int v1val = Integer.parseInt(v1[i]);
                int v2val = Integer.parseInt(v2[i]);

                // For the major part, a device major of 0 counts as older whenever the latest
                // major is above 0, but the loop goes on; two nonzero majors that differ decide
                // the result at once. Example: "1.22.12" against "2.00.00" is older at the first
                // part.
                if(i == 0)
                {
                    if(v1val == 0)
                    {
                        if(v2val > 0)
                        {
                            isOlder = true;
                        }
                    }
                    else if(v1val > 0)
                    {
                        if(v1val != v2val)
                        {
                            isOlder = v1val < v2val;
                            break;
                        }
                    }
                }
                else
                {
                    // For later parts, once older is established the rest are skipped; a larger
                    // device part stops the loop and keeps the current result; otherwise the
                    // result follows this part. Example: "V1.22.12" against "1.22.13" is equal on
                    // 22 and older on 12 < 13, so the result is true.
                    if(isOlder)
                        continue;

                    if(v1val > v2val)
                    {
                        break;
                    }
                    isOlder = v1val < v2val;
                }
            }
            return isOlder;
        }
        catch (Exception e){
            return false;
        }
    }

    /**
     * Uses the same formula as convertCelsiusToFahrenheit: 20 °C gives 68 °F.
     */
    public static float convertBoosterCelsiusToFahrenheit(float celsius)
    {
        return celsius*9.0f/5.0f + 32.0f;
    }

    /**
     * Uses the same formula as convertFahrenheitToCelsius: 212 °F gives 100 °C.
     */
    public static float convertBoosterFahrenheitToCelsius(float fahrenheit)
    {
        return (fahrenheit-32f)*5f/9f;
    }

    /**
     * Float arithmetic, so 28.0 gives 82.4; callers such as getDisplayTemperature round
     * afterwards.
     */
    public static float convertCelsiusToFahrenheit(float degreesCelsius)
    {
        return degreesCelsius * 9.0f / 5.0f + 32.0f;
    }
    /**
     * Inverts convertCelsiusToFahrenheit: 82.4 gives 28.0, up to float rounding.
     */
    public static float convertFahrenheitToCelsius(float degreesFahrenheit)
    {
        return (degreesFahrenheit - 32.0f) * 5.0f / 9.0f;
    }

    /**
     * Adds a step given in Fahrenheit degrees to a Celsius value by converting to °F, adding the
     * step and converting back. Example: 20 °C is 68 °F, plus 9 gives 77 °F, which is 25 °C, so a
     * 9 °F step moves the value by 5 °C.
     */
    public static float increaseCelsiusByFahrenheitUnit(float celsius, float increaseValueInFahrenheit)
    {
        float fah = celsius*9f/5f + 32f;
        float inc = fah + increaseValueInFahrenheit - 32f;
        return inc*5f/9f;
    }

    /**
     * Sets or clears the bits of flagValue in a 16-bit register. Subtraction binds tighter than &,
     * so the clear branch masks with 0xFFFF - flagValue, which for a flag within 16 bits is its
     * bitwise complement. Example: clearing flag 0x0004 in register 0x0005 gives 0x0001, and
     * setting flag 0x0002 gives 0x0007. The cast to short keeps only the low 16 bits.
     */
    public static short setRegisterFlag(int register, int flagValue, boolean setBit)
    {
        if(setBit)
        {
            return (short) (register | flagValue);
        }
        return (short) (register & ((1 << 16) - 1) - flagValue);
    }

    /**
     * Writes the low word little-endian followed by two zero bytes: 0x1234 gives {0x34, 0x12,
     * 0x00, 0x00}.
     */
    public static byte[] shortTo4Bytes(short value)
    {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) (value >>> 8 & 0xFF);
        bytes[2] = 0;
        bytes[3] = 0;
        return bytes;
    }

    /**
     * Little-endian: 0x1234 gives {0x34, 0x12}.
     */
    public static byte[] shortToBytes(short value)
    {
        byte[] bytes = new byte[2];
        bytes[0] = (byte) (value & 0xFF);
        bytes[1] = (byte) (value >>> 8 & 0xFF);
        return bytes;
    }
}
