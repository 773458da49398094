/*
 * Robolectric tests that drive the information tab of both device screens, once for the Crafty and
 * once for the Volcano, through the parameters that screens() returns. Every test starts in
 * openInformationTab, which stores the serial numbers, fetches this screen's device from
 * AppLauncher.setUpHost, opens the screen from its start image and taps the info tab. leaveScreen
 * then tears the activity down. Steps go through tap and back, which settle before the next check.
 * Checks read the fragment in infoFragmentPlaceholder through shown(), and read texts, images, web
 * views, PDF files and sent analytics hits.
 */
package com.belmelio.app.sbapp.information;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.Instrumentation;
import android.content.Intent;
import android.graphics.Typeface;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.text.style.StyleSpan;
import android.text.style.URLSpan;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.test.platform.app.InstrumentationRegistry;

import com.belmelio.app.sbapp.AppLauncher;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.standin.StandInDevice;
import com.belmelio.app.sbapp.ui.AnalyseFirstTimeDialog;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.information.VInformationTabFragment;
import com.github.barteksc.pdfviewer.PDFView;
import com.google.android.gms.analytics.GoogleAnalytics;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.InputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Map;
import java.util.UUID;

/** The information tab on each device screen, reached from the app's start and its bottom bar. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class InformationTabTest {

    /**
     * The name pattern puts each screen's name into the test names, so a failure shows which
     * screen it came from.
     */
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static Collection<Object[]> screens() {
        // Each row becomes one constructor call: the screen name and the start-screen image that
        // opens that screen.
        return Arrays.asList(new Object[][]{{"Crafty", R.id.ivCraftyBild}, {"Volcano", R.id.ivVolcanoBild}});
    }

    /**
     * True on the Volcano run; it picks the navigation ids, the device and the tracking id used
     * below.
     */
    private final boolean volcano;
    /**
     * Id of the start-screen image that openFromStart clicks to open this run's screen.
     */
    private final int startView;
    /**
     * The device that setUpHost returned for this screen; the target-temperature check reads its
     * stored value.
     */
    private StandInDevice device;
    private FragmentActivity screen;

    /**
     * The runner fills name and startView from one row of screens(), so this constructor runs once
     * for each screen and each test.
     */
    public InformationTabTest(String name, int startView) {
        this.volcano = "Volcano".equals(name);
        this.startView = startView;
    }

    @Before
    public void openInformationTab() throws Exception {
        // The stand-in devices, chosen on an earlier start: each screen connects to its own.
        MVapUtility.getPrefs(RuntimeEnvironment.getApplication()).edit()
                .putString("serialNumber", "CY000001").putString("volcano.serialNumber", "VH000001").commit();
        // setUpHost returns the devices as a list, and this screen's device is chosen by index: 1
        // for the Volcano, 0 for the Crafty.
        device = AppLauncher.setUpHost().get(volcano ? 1 : 0);
        screen = AppLauncher.openFromStart(startView);
        // The two screens use different ids for the info tab in their bottom bars.
        tap(volcano ? R.id.navinfoiconpassive : R.id.nav_info);
    }

    /** Double Back leaves the screen and closes its link; the system then destroys it. */
    @After
    public void leaveScreen() throws Exception {
        // The first Back comes off the tab and the second leaves the screen.
        screen.onBackPressed();
        screen.onBackPressed();
        // The lifecycle is driven by hand after the Back presses, in the order pause, stop,
        // destroy, so the next test starts without this activity.
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        system.callActivityOnPause(screen);
        system.callActivityOnStop(screen);
        system.callActivityOnDestroy(screen);
        AppLauncher.settle(500);
    }

    /**
     * Clicks the view and then settles for 400 ms, so fragment changes land before the next
     * assertion reads the screen.
     */
    private void tap(int viewId) throws InterruptedException {
        screen.findViewById(viewId).performClick();
        AppLauncher.settle(400);
    }

    private void back() throws InterruptedException {
        screen.onBackPressed();
        AppLauncher.settle(400);
    }

    /**
     * The fragment now in the information placeholder: the list, a detail page, a PDF or a web
     * page.
     */
    private Fragment shown() {
        return screen.getSupportFragmentManager().findFragmentById(R.id.infoFragmentPlaceholder);
    }

    /**
     * The two screens use different list fragment classes, so either one counts as the list.
     */
    private void assertOnList() {
        assertTrue(shown() instanceof InformationTabFragment || shown() instanceof VInformationTabFragment);
    }

    private String text(int viewId) {
        return ((TextView) screen.findViewById(viewId)).getText().toString();
    }

    @Test
    public void listsRowsAndComesBackToThem() throws Exception {
        assertOnList();
        // The header shows the device name that matches this run's parameter.
        assertEquals(volcano ? "Volcano" : "Crafty", text(R.id.tvInfoDeviceName));
        for (int row : new int[]{R.id.tableRowPlantsTable, R.id.tableRowQuickStart, R.id.tableRowInstruction,
                R.id.tableRowShop, R.id.tableRowGeneralTerms, R.id.tableRowContact, R.id.tableRowAnalytics}) {
            assertTrue(screen.findViewById(row).isShown());
        }
        if (!volcano) {
            // The Crafty layout has no firmware-update row at all, so the lookup gives null rather
            // than a hidden view.
            assertNull(screen.findViewById(R.id.tableRowFWUpdate));
        }
        tap(R.id.tableRowGeneralTerms);
        assertTrue(shown() instanceof LegalInformationFragment);
        back();
        assertOnList();
        // The Volcano's bar ignores a tap on the tab already open (VolcanoMainActivity.setNavBarEnabled).
        if (!volcano) {
            // Opens a detail page first, so that the tab tap below has somewhere to return from.
            tap(R.id.tableRowAnalytics);
            tap(R.id.nav_info);
            assertOnList();
        }
    }

    @Test
    public void plantsShowTheUnitTheirPhotosAndSetTheTarget() throws Exception {
        tap(R.id.tableRowPlantsTable);
        // The list starts in Celsius. Plant 1 is listed at 130°C and plant 7 at 190°C.
        assertEquals("Eucalyptus", text(R.id.plantTitle1));
        assertEquals("Leaves", text(R.id.plantPart1));
        assertEquals("130°C", text(R.id.plantTemperature1));
        assertEquals("190°C", text(R.id.plantTemperature7));

        // Taps the target text on the temperature tab to switch the unit to Fahrenheit, then comes
        // back to the info tab.
        tap(volcano ? R.id.navtempiconactive : R.id.nav_temp);
        tap(R.id.temperatureTwoText);
        tap(volcano ? R.id.navinfoiconpassive : R.id.nav_info);
        if (!volcano) {
            // The Crafty's tab tap leaves the open list for the main list; the plant list is built anew.
            assertOnList();
            tap(R.id.tableRowPlantsTable);
        }
        // The same plant now shows in Fahrenheit: 130 × 9/5 + 32 = 266.
        assertEquals("266°F", text(R.id.plantTemperature1));

        tap(R.id.plantTitle1);
        assertTrue(shown() instanceof PlantInfoFragment);
        assertEquals("Eucalyptus", text(R.id.plant_information_header));
        assertEquals("Eucalyptus: the whole plant", text(R.id.plant_information_text1));
        int[] photos = {R.drawable.eucalyptus0, R.drawable.eucalyptus1, R.drawable.eucalyptus2};
        int[] images = {R.id.plant_information_image1, R.id.plant_information_image2, R.id.plant_information_image3};
        for (int i = 0; i < 3; i++) {
            ImageView image = screen.findViewById(images[i]);
            // Each photo is checked through the resource id its drawable was created from, not by
            // comparing pixels.
            assertEquals(photos[i], shadowOf(image.getDrawable()).getCreatedFromResId());
        }
        back();
        // Back from a plant's page lands on the plant list, not on the main list.
        assertTrue(shown() instanceof AllPlantsFragment);

        // A tap on a plant's temperature asks for confirmation first. Plant 2 is shown as 309°F in
        // the dialog.
        tap(R.id.plantTemperature2);
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertEquals("Set the target temperature to 309°F?",
                ((TextView) confirm.findViewById(R.id.popupDialogText)).getText().toString());
        confirm.findViewById(R.id.popupDialogOkButton).performClick();
        // The write runs on the BLE service's thread.
        UUID target = volcano ? com.belmelio.app.sbapp.volcano.BLECharacteristics.TargetTemperatureUUID
                : com.belmelio.app.sbapp.ble.BLECharacteristics.TargetTemperatureUUID;
        // Polls for up to 50 × 100 ms. The device stores tenths of a degree Celsius, and 309°F is
        // about 154°C, so the value is 1540.
        for (int i = 0; i < 50 && device.value(target) != 1540; i++) {
            AppLauncher.settle(100);
        }
        assertEquals(1540, device.value(target));
    }

    @Test
    public void manualsAreCopiedFromTheAssetsAndShown() throws Exception {
        // The asset path of each manual. The full manual's file name comes from a string resource
        // that differs between the screens.
        String[] rows = {"pdfs/" + (volcano ? "quickStartManualVolcano.pdf" : "quickStartManual.pdf"),
                "pdfs/manual/" + screen.getString(volcano ? R.string.manual_volcano : R.string.manual)};
        int[] rowIds = {R.id.tableRowQuickStart, R.id.tableRowInstruction};
        for (int i = 0; i < 2; i++) {
            tap(rowIds[i]);
            assertTrue(shown() instanceof PdfFragment);
            PDFView pdf = screen.findViewById(R.id.pdfViewer);
            byte[] asset;
            // Reads the asset straight from the APK's assets, to compare it byte for byte with the
            // file the viewer got.
            try (InputStream in = screen.getAssets().open(rows[i])) {
                asset = in.readAllBytes();
            }
            // The viewer opens a copied file that is named after the last segment of the asset
            // path, and its bytes must equal the asset's bytes.
            assertEquals(rows[i].substring(rows[i].lastIndexOf('/') + 1), pdf.getFile().getName());
            assertArrayEquals(asset, Files.readAllBytes(pdf.getFile().toPath()));
            // Back returns to the list so the next row can be tapped.
            back();
        }
    }

    @Test
    public void shopAndContactLoadTheirPages() throws Exception {
        tap(R.id.tableRowShop);
        WebView shop = screen.findViewById(R.id.webView);
        // The shadow records the last URL each web view was asked to load.
        assertEquals("https://www.vendor-site.example", shadowOf(shop).getLastLoadedUrl());
        back();
        tap(R.id.tableRowContact);
        WebView contact = screen.findViewById(R.id.webViewC);
        assertEquals("https://www.vendor-site.example/eu/en/support/", shadowOf(contact).getLastLoadedUrl());
        if (!volcano) {
            // Only the Crafty placeholder is driven this way: the price page is opened by calling
            // the singleton directly, and only the scheme of its URL is checked.
            InformationPlaceholderFragment.getInstance().showWebFragmentPrice();
            AppLauncher.settle(400);
            WebView price = screen.findViewById(R.id.webViewP);
            assertTrue(shadowOf(price).getLastLoadedUrl().startsWith("https://"));
        }
    }

    @Test
    public void aListMadeByNewInstanceOpensTheQuickStartManual() throws Exception {
        // Runs only on the Crafty screen, since InformationTabFragment is its list class.
        if (volcano) return;
        InformationTabFragment list = InformationTabFragment.newInstance("info");
        // The fresh list gets the placeholder's navHandler before it is attached, so a row click
        // goes through that handler.
        list.setNavigationHandler(InformationPlaceholderFragment.getInstance().navHandler);
        // commitNow attaches the fragment and builds its view synchronously, so getView below is
        // not null.
        screen.getSupportFragmentManager().beginTransaction().replace(R.id.infoFragmentPlaceholder, list).commitNow();
        list.getView().findViewById(R.id.tableRowQuickStart).performClick();
        AppLauncher.settle(400);
        assertTrue(shown() instanceof PdfFragment);
        assertEquals("quickStartManual.pdf", ((PDFView) screen.findViewById(R.id.pdfViewer)).getFile().getName());
    }

    @Test
    public void legalTextHasBoldHeadlinesAndTwoLinks() throws Exception {
        tap(R.id.tableRowGeneralTerms);
        TextView legal = screen.findViewById(R.id.legalInformationText);
        Spanned text = (Spanned) legal.getText();
        assertTrue(text.toString().startsWith("LEGAL INFORMATION"));
        // Every style span in the legal text must be bold. The count check below then needs
        // exactly six headlines.
        for (StyleSpan bold : text.getSpans(0, text.length(), StyleSpan.class)) {
            assertEquals(Typeface.BOLD, bold.getStyle());
        }
        assertEquals(6, text.getSpans(0, text.length(), StyleSpan.class).length);
        ClickableSpan[] links = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(2, links.length);
        // The order of the returned spans is not fixed, so the URL span is picked by its type and
        // the other link is whichever span remains.
        URLSpan url = (URLSpan) (links[0] instanceof URLSpan ? links[0] : links[1]);
        ClickableSpan analytics = links[0] == url ? links[1] : links[0];
        // Each link must cover exactly the text of its string resource.
        assertEquals(screen.getString(R.string.link1),
                text.subSequence(text.getSpanStart(url), text.getSpanEnd(url)).toString());
        assertEquals(screen.getString(R.string.link2),
                text.subSequence(text.getSpanStart(analytics), text.getSpanEnd(analytics)).toString());

        // Clicking the URL span starts a view intent for the privacy page. The shadow captures it
        // instead of opening a browser.
        url.onClick(legal);
        Intent view = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://www.google.com/policies/privacy/partners/", view.getDataString());
        // The second link changes fragments inside the app instead of starting an activity.
        analytics.onClick(legal);
        AppLauncher.settle(400);
        assertTrue(shown() instanceof AnalyticFragment);
    }

    @Test
    public void analyticsScreenShowsItsTextAndIsTrackedOnlyAfterConsent() throws Exception {
        // Hits are read through getSentHits on the analytics instance, so whether a hit was sent
        // can be checked directly.
        GoogleAnalytics analytics = GoogleAnalytics.getInstance(screen);
        String screenName = screen.getString(R.string.analyticsTrackerScreenNameAnalytics);
        tap(R.id.tableRowAnalytics);
        assertTrue(shown() instanceof AnalyticFragment);
        assertEquals(screen.getText(R.string.lay_analytics_text).toString(), text(R.id.textView3));
        // Before consent, opening the analytics page sends no screen hit.
        assertFalse(hitFor(analytics.getSentHits(), screenName));

        back();
        // The first start's consent dialog, still open on the start screen.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof AnalyseFirstTimeDialog) {
                // Agreeing in that dialog gives the consent. The next visit to the analytics page
                // is then tracked.
                dialog.findViewById(R.id.agree_analyse_tv).performClick();
            }
        }
        tap(R.id.tableRowAnalytics);
        assertTrue(hitFor(analytics.getSentHits(), screenName));
    }

    /**
     * True only when one hit has both this screen name as its "&cd" field and this screen's
     * tracking id as its "&tid" field, so a hit sent by the other screen does not count.
     */
    private boolean hitFor(List<Map<String, String>> hits, String screenName) {
        String trackingId = volcano ? "UA-00000000-10" : "UA-00000000-3";
        for (Map<String, String> hit : hits) {
            if (screenName.equals(hit.get("&cd")) && trackingId.equals(hit.get("&tid"))) return true;
        }
        return false;
    }
}
