/*
 * Tests the firmware update on a StandInVolcano with older firmware, from the information tab and
 * from the critical alert, including failed stores, garbled replies and a refused segment. It also
 * compares page CRCs of hex images and checks the shop and contact rows. setUp picks the device at
 * index 1 and opens the picture entry; connect() types that device's serial into the popup.
 * install() confirms the update and waits for the up-to-date status, and waitFor() moves real time
 * and looper time together. Teardown destroys whatever screen VolcanoMainActivity.main holds.
 */
package com.belmelio.app.sbapp.volcano.information;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.StartActivity;
import com.belmelio.app.sbapp.information.InformationPlaceholderFragment;
import com.belmelio.app.sbapp.standin.StandInVolcano;
import com.belmelio.app.sbapp.utility.FirmwareImage;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Proxy;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class FWUpdateFragmentTest {

    private StandInVolcano volcano;
    private VolcanoMainActivity screen;

    /** Ends the Volcano screen as the system does after it finished. */
    @After
    public void close() {
        if (VolcanoMainActivity.main != null) {
            InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(VolcanoMainActivity.main);
        }
    }

    @Before
    public void setUp() throws Exception {
        // setFirmware returns the device itself, so it can be stored in the same line.
        volcano = ((StandInVolcano) AppLauncher.setUpHost().get(1)).setFirmware("V01.02.00.00");
        // The screen opens with the serial popup that connect() fills in.
        screen = AppLauncher.openFromStart(R.id.ivVolcanoBild);
    }

    @Test
    public void installFromInformationTabThenStartReopensVolcano() throws Exception {
        // Connected while the information tab is open, where the screen's own firmware alert stays off.
        openUpdateScreen();
        // The offered version is newer than the device's V01.02.00.00.
        assertEquals("V01.03.00.00", text(R.id.avail_fw_version));
        install();
        // The bar ends full, at 2 out of a maximum of 2.
        assertEquals(2, this.<ProgressBar>view(R.id.update_progress_bar).getProgress());
        assertEquals(2, this.<ProgressBar>view(R.id.update_progress_bar).getMax());
        // The bootloader left, the device restarts: back to the start screen, which reconnects.
        waitFor(screen::isFinishing);
        // StartActivity is built from the intent the finishing screen sent. The old screen is then
        // destroyed before waiting for the start screen to launch the Volcano screen again.
        StartActivity start = Robolectric.buildActivity(StartActivity.class, shadowOf(screen).getNextStartedActivity()).setup().get();
        close();
        waitFor(() -> shadowOf(start).peekNextStartedActivity() != null);
        Intent reopen = shadowOf(start).getNextStartedActivity();
        assertEquals(VolcanoMainActivity.class.getName(), reopen.getComponent().getClassName());
        screen = Robolectric.buildActivity(VolcanoMainActivity.class, reopen).setup().get();
        // Gives the reopened screen 5 s to reconnect before the device tab is read.
        AppLauncher.settle(5000);
        screen.findViewById(R.id.navvolcanoiconpassive).performClick();
        AppLauncher.settle(500);
        // The device now reports the new firmware in its two-part form.
        assertEquals("V01.03", text(R.id.firmwareText));
    }

    @Test
    public void criticalAlertOnOldFirmwareLeadsToUpdate() throws Exception {
        // Connecting outside the information tab lets the screen raise its own critical alert.
        connect();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(alert.isShowing());
        assertEquals(screen.getString(R.string.fw_popup_critical_title), shadowOf(alert).getTitle().toString());
        alert.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The update screen loads asynchronously, so the test waits until the install button
        // exists and is enabled.
        waitFor(() -> view(R.id.install_fw_button) != null && view(R.id.install_fw_button).isEnabled());
        install();
    }

    @Test
    public void failedPageStoresAreRetriedAndRewritten() throws Exception {
        // The first store is refused (NACK), its retry lands with a flipped bit (page CRC mismatch).
        volcano.failStores("RF");
        openUpdateScreen();
        install();
    }

    @Test
    public void garbledPageRepliesFallBackToDefaults() throws Exception {
        // Non-digits in the pages-needed count and in the current page: 112 pages and page 0 are taken.
        volcano.answerOnce("Ra1", "Ra1 00I12").answerOnce("Rp ", "Rp  0x5");
        openUpdateScreen();
        install();
    }

    @Test
    public void segmentResentAfterNackIsNotSentAgainLater() throws Exception {
        // The first segment is refused and resent; a wrong flash CRC then ends the update in the bootloader.
        volcano.answerOnce("Wd", "W?N").answerOnce("Rc ", "Rc  0x00000000");
        openUpdateScreen();
        view(R.id.install_fw_button).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        String failed = screen.getString(R.string.fw_update_failed);
        waitFor(() -> failed.equals(text(R.id.update_status_text)));
        // Counts the device's writes at the moment of failure; the count must stay the same after
        // the acknowledgement wait has passed.
        int writes = volcano.fsmWrites();
        // Longer than the 2.5 s a segment waits for its acknowledgement.
        Thread.sleep(3000);
        AppLauncher.settle(500);
        assertEquals(writes, volcano.fsmWrites());
    }

    @Test
    public void longRecordsGiveTheSamePageCRCs() {
        // The same 2048 bytes as 128 records of 16 bytes and as 64 records of 32 bytes.
        StringBuilder short16 = new StringBuilder(), long32 = new StringBuilder(), data = new StringBuilder();
        for (int i = 0; i < 2048; i++) {
            // Byte i is i * 7 masked to 8 bits, written as two hex digits.
            data.append(String.format("%02X", i * 7 & 0xFF));
            if (i % 16 == 15) {
                // After every 16th byte, the last 32 hex characters become one Intel HEX data
                // record whose count field is 10 hex, that is 16. For i = 15 this is the slice
                // from 0 to 32.
                short16.append(":10000000").append(data, data.length() - 32, data.length()).append("00\n");
            }
            if (i % 32 == 31) {
                // After every 32nd byte, the last 64 hex characters become a record whose count
                // field is 20 hex, that is 32.
                long32.append(":20000000").append(data, data.length() - 64, data.length()).append("00\n");
            }
        }
        FirmwareImage expected = new FirmwareImage(short16.toString()), image = new FirmwareImage(long32.toString());
        expected.calculateCRCValues();
        image.calculateCRCValues();
        // The 2048 bytes form a single page, whose CRC and the flash CRC must not depend on the
        // record length.
        assertEquals(1, image.getTotalPages());
        assertEquals(expected.getPageCRC(0), image.getPageCRC(0));
        assertEquals(expected.getFlashCRC(), image.getFlashCRC());
    }

    @Test
    public void shopAndContactRowsHandOnTheirAddresses() throws Exception {
        screen.findViewById(R.id.navinfoiconpassive).performClick();
        AppLauncher.settle(500);
        List<String> addresses = new ArrayList<>();
        // The proxy implements NavigationHandler and records the first argument of every call; the
        // return value of add is ignored for void methods.
        Class<?> handler = InformationPlaceholderFragment.NavigationHandler.class;
        ((VInformationTabFragment) screen.getSupportFragmentManager().findFragmentById(R.id.infoFragmentPlaceholder))
                .setNavigationHandler((InformationPlaceholderFragment.NavigationHandler) Proxy.newProxyInstance(
                        handler.getClassLoader(), new Class<?>[] {handler}, (proxy, method, args) -> addresses.add((String) args[0])));
        screen.findViewById(R.id.tableRowShop).performClick();
        screen.findViewById(R.id.tableRowContact).performClick();
        // Shop comes first, then contact, matching the order of the clicks.
        assertEquals(Arrays.asList(screen.getString(R.string.belmelio_shop_url), screen.getString(R.string.belmelio_support_url)), addresses);
    }

    /** Opens the information tab, connects, then opens its firmware update row. */
    private void openUpdateScreen() throws Exception {
        screen.findViewById(R.id.navinfoiconpassive).performClick();
        connect();
        screen.findViewById(R.id.tableRowFWUpdate).performClick();
        // Opening the update row loads its screen within 500 ms.
        AppLauncher.settle(500);
    }

    private void connect() throws Exception {
        ((EditText) ShadowDialog.getLatestDialog().findViewById(R.id.snEditText)).setText(volcano.serial);
        AppLauncher.settle(2000);
    }

    /** Install, confirm, then the device goes through its bootloader until the screen says up to date. */
    private void install() throws Exception {
        view(R.id.install_fw_button).performClick();
        // The install asks for confirmation first; OK starts the update.
        ShadowDialog.getLatestDialog().findViewById(R.id.popupDialogOkButton).performClick();
        String upToDate = screen.getString(R.string.fw_up_to_date);
        waitFor(() -> upToDate.equals(text(R.id.update_status_text)));
    }

    private <T extends View> T view(int id) {
        // Returns null when the current layout has no view with this id.
        return screen.findViewById(id);
    }

    private String text(int id) {
        return this.<TextView>view(id).getText().toString();
    }

    /** The app's reconnects wait on java.util.Timer, so simulated time runs here alongside the clock. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // At most 500 rounds, each with 20 ms of real sleep and 100 ms of looper time: about 10 s
        // real and 50 s simulated.
        for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Fails if the condition still does not hold after the last round.
        assertTrue(done.getAsBoolean());
    }
}
