/*
 * Builds the information tab: it inflates the layout, shows the device name passed in the
 * arguments, and gives each table row a click handler that calls the navigation handler and
 * records a screen view. The two manual rows first use callPDF to copy a bundled PDF from the
 * assets into a cache folder, then pass the resulting file to the handler; if the copy fails, no
 * file is passed. The navigation handler is set from outside and may be null, in which case row
 * clicks only record analytics. onCreateView registers a local broadcast receiver, and
 * onDestroyView unregisters it.
 */
package com.belmelio.app.sbapp.volcano.information;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.content.res.AssetManager;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import com.belmelio.app.sbapp.Konstanten;
import com.belmelio.app.sbapp.IBleConnectionActivity;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.information.InformationPlaceholderFragment;
import com.belmelio.app.sbapp.utility.AnalyticsTracker;
import com.belmelio.app.sbapp.utility.MVapUtility;
import com.belmelio.app.sbapp.volcano.VolcanoMainActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;

public class VInformationTabFragment extends Fragment implements IBleConnectionActivity
{
    private static final String TAG = "InformationTabFragment";
    
    // -------------------------------------------------------------------------
    
    private InformationPlaceholderFragment.NavigationHandler navHandler;
    
    /**
     * Created in registerMessageReceiver and cleared in onDestroyView, which checks it to decide
     * whether an unregister is due.
     */
    private MessageReceiver messageReceiver;
    
    // -------------------------------------------------------------------------
    
    @Override
    public View onCreateView(LayoutInflater iInflater, ViewGroup iContainer, Bundle iSavedInstanceState)
    {
        // With no container the fragment has no place in the layout, so no view is built and no
        // receiver is registered.
        if (iContainer == null)
        {
            return null;
        }

        // Inflate the layout for this fragment
        final View        outView  = iInflater.inflate(R.layout.fragment_volcano_tab_information, iContainer,false);
        if (outView == null)
        {
            return null;
        }

        // Without an attached activity the bare layout is returned, and the device name, row
        // listeners, typeface and receiver are all skipped.
        final FragmentActivity activity = getActivity();
        if (activity == null)
        {
            return outView;
        }

        final Typeface defaultTypeface = MVapUtility.createTypefaceDefault(activity);
        
        // Arguments may be absent: the device name label then keeps its layout text, and the row
        // handlers fall back to their default file names.
        final Bundle   arguments       = getArguments();
        
        if (arguments != null)
        {
            final TextView outViewDeviceName = (TextView) outView.findViewById(R.id.tvInfoDeviceName);

            if (outViewDeviceName != null)
            {
                outViewDeviceName.setText(arguments.getString("DeviceName"));
            }
        }
        
        setupTableRowListeners(outView, arguments);
        
        MVapUtility.setTypefaceToTextViews(outView, defaultTypeface);
        
        // Paired with the unregister in onDestroyView, so each view lifetime has its own receiver.
        registerMessageReceiver();

        return outView;
    }
    
    /**
     * The handler is read only when a row is clicked, so it can be set before or after the view
     * exists; until then, clicks only record analytics.
     */
    public void setNavigationHandler(InformationPlaceholderFragment.NavigationHandler iNavHandler)
    {
        this.navHandler = iNavHandler;
    }
    
    @Override
    public void onDestroyView()
    {
        // The field is cleared even when no context is available to unregister with, so the next
        // view starts with a fresh receiver.
        if (messageReceiver != null){
            Context context = getContext();
            if (context != null) {
                LocalBroadcastManager.getInstance(context).unregisterReceiver(messageReceiver);
            }
            messageReceiver = null;
        }
    
        super.onDestroyView();
    }
    
    // -------------------------------------------------------------------------
    
    private void registerMessageReceiver()
    {
        // Listens only for ACTION_SEND on the app-local broadcast bus, not for system-wide
        // broadcasts.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(Intent.ACTION_SEND);
        // A new receiver is made each time, and the reference is kept so onDestroyView can
        // unregister exactly this instance.
        messageReceiver = new MessageReceiver();
        Context context = getContext();
        if (context != null)
        LocalBroadcastManager.getInstance(context).registerReceiver(messageReceiver, intentFilter);
    }
    
    // -------------------------------------------------------------------------

    private void trackScreen(int screenNameID){
        // Every screen recorded from this tab is tagged with the same device type constant.
        AnalyticsTracker tracker = AnalyticsTracker.getInstance();
        tracker.trackScreen(getActivity(), screenNameID, Konstanten.TYPE_VOLCANO_HY);
    }

    // -------------------------------------------------------------------------
    
    private class MessageReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String filePath = intent.getStringExtra("path");
        }
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Opens a web link in an activity
     *
     * @param iUrlId The resource ID of a string containing a valid url
     */
    private void openWebLink(int iUrlId)
    {
        // Intent.createChooser shows the app picker even when a default browser is set, and a
        // detached fragment skips the launch.
        String url = getResources().getString(iUrlId);
        
        final Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

        final Activity activity = getActivity();
        if (activity != null)
        {
            activity.startActivity(Intent.createChooser(intent, null));
        }
    }
    
    // -------------------------------------------------------------------------
    
    /**
     * Creates a PDF file from assets
     *
     * @param iPDFName        The name of the PDF
     * @param iAssetSubFolder The asset folder containing the PDF
     */
    private File callPDF(String iPDFName, String iAssetSubFolder)
    {
        // Returns the cached copy of an asset PDF and copies it on first use; returns null when
        // there is no activity or the copy throws.
        final Activity activity = getActivity();
        
        if (activity == null)
        {
            Log.w(TAG, "Activity is null, cannot call PDF.");
            return null;
        }
        
        File file = null;
        
        AssetManager assetManager = activity.getAssets();
        
        try
        {
            // On Android 6.0 (API 23) and lower the shared external storage root is the base; on
            // newer versions the app's private data directory is. Either way the file ends up
            // under <base>/Android/data/<package>/cache/<name>.
            final int    sdkVersion   = android.os.Build.VERSION.SDK_INT;
            final String externalPath =
                                sdkVersion <= Build.VERSION_CODES.M    // Android 6.0
                              ? Environment.getExternalStorageDirectory().getPath()
                              : getContext().getDataDir().getPath();
      
            // The trailing slash is needed because the path is joined directly with the file name
            // when the output stream is opened.
            final String path = externalPath + "/Android/data/" + getActivity().getPackageName() + "/cache/";

            // An existing file is reused without comparing it to the asset, so each file name is
            // copied only once until the file is deleted.
            file = new File(path, iPDFName);
            
            File parent = file.getParentFile();
            
            // If file does not exist, copy file from assets
            if (!file.exists())
            {
                // If the folders cannot be made, opening the output stream throws IOException,
                // which the catch below reports.
                parent.mkdirs();
                
                // The subfolder is concatenated directly, so it must end with a slash, e.g.
                // "pdfs/" + "quickStartManual.pdf".
                // Both streams are closed even when the copy fails.
                try (InputStream      inputStream  = assetManager.open(iAssetSubFolder + iPDFName);
                     FileOutputStream outputStream = new FileOutputStream(path + iPDFName))
                {
                    // flush pushes any buffered bytes before try-with-resources closes the stream.
                    MVapUtility.copyFile(inputStream, outputStream);
                    outputStream.flush();
                }
            }
            
        }
        catch (IOException ex)
        {
            // A partly written copy is removed, so the next call copies it again.
            if (file != null) file.delete();
            // The user sees a short toast and the caller receives null.
            Toast.makeText(activity, "Sorry, could not open pdf!", Toast.LENGTH_SHORT).show();
            return null;
        }

        return file;        
    }
    
    /**
     * Copies the asset the same way as callPDF, then hands the file to an external viewer instead
     * of returning it.
     */
    private void openPDF(String iPDFName, String iAssetSubFolder)
    {
        final Activity activity = getActivity();

        if (activity == null)
        {
            Log.w(TAG, "Activity is null, cannot read PDF file.");
            return;
        }

        File file = null;

        AssetManager assetManager = activity.getAssets();

        try
        {
            // Unlike callPDF, the base is always the external storage root, whatever the Android
            // version.
            final String path = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + getActivity().getPackageName() + "/cache/";

            file = new File(path, iPDFName);

            File parent = file.getParentFile();

            // If file does not exist, copy file from assets
            if (!file.exists())
            {
                parent.mkdirs();

                try (InputStream      inputStream  = assetManager.open(iAssetSubFolder + iPDFName);
                     FileOutputStream outputStream = new FileOutputStream(path + iPDFName))
                {
                    MVapUtility.copyFile(inputStream, outputStream);
                    outputStream.flush();
                }
            }

            // Create new intent
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            // The viewer receives a file Uri together with the PDF MIME type, which is used to
            // find a matching app.
            intent.setDataAndType(Uri.fromFile(file), "application/pdf");

            // Start PDF activity
            List<ResolveInfo> resInfos;
            // Querying for a matching activity first avoids the ActivityNotFoundException that
            // startActivity would throw, and lets the user be told to install a reader.
            resInfos = activity.getPackageManager().queryIntentActivities(intent, 0) ;
            if (resInfos.size() > 0)
            {
                startActivity(intent);
            }
            else
            {
                Toast.makeText(activity, "Please install any pdf-reader app!", Toast.LENGTH_LONG).show();
            }

        }
        catch (IOException ex)
        {
            // As in callPDF, a partial copy is removed so the next attempt copies it again.
            if (file != null) file.delete();
            Toast.makeText(activity, "Sorry, could not open pdf!", Toast.LENGTH_SHORT).show();
        }
    }

    // -------------------------------------------------------------------------
    
    protected void setupTableRowListeners(View iRootTableView, final Bundle iArguments)
    {
        // viewLeer gets a height from the width_volcano dimension, rounded to whole pixels; for
        // example, 12.6 px becomes 13.
        View viewLeer = iRootTableView.findViewById(R.id.viewLeer);

        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(getResources().getDimension(R.dimen.width_volcano)) );

        RelativeLayout.LayoutParams paramsl = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                Math.round(getResources().getDimension(R.dimen.height_volcano)) );

        // Set up click listeners
        final View tableRowPlantsTable     = iRootTableView.findViewById(R.id.tableRowPlantsTable);
        final View tableRowQuickStart      = iRootTableView.findViewById(R.id.tableRowQuickStart);
        final View tableRowInstruction     = iRootTableView.findViewById(R.id.tableRowInstruction);
        final View tableRowShop            = iRootTableView.findViewById(R.id.tableRowShop);
        final View tableRowGeneralTerms    = iRootTableView.findViewById(R.id.tableRowGeneralTerms);
        final View tableRowContact         = iRootTableView.findViewById(R.id.tableRowContact);
        final View tableRowAnalytics       = iRootTableView.findViewById(R.id.tableRowAnalytics);
        final View tableRowFWUpdate        = iRootTableView.findViewById(R.id.tableRowFWUpdate);

        
        // Every row is optional in the layout; a row whose id is not found simply gets no
        // listener.
        if (tableRowPlantsTable!= null)
        {
            tableRowPlantsTable.setOnClickListener(arg0 -> {
                if (navHandler != null) navHandler.onPlants();
                trackScreen(R.string.analyticsTrackerScreenNamePlantsOverview);
            });
        }
        
        if (tableRowQuickStart != null)
        {
            tableRowQuickStart.setOnClickListener(v -> {
                // When arguments exist, the name comes only from the bundle;
                // "quickStartManual.pdf" is used only when there are no arguments at all.
                String quickStartFilename = (iArguments != null) ? iArguments.getString("QuickStartFilename")
                                                                 : "quickStartManual.pdf";
                // callPDF returns null when the copy fails; the PDF screen then stays closed.
                File file = callPDF(quickStartFilename, "pdfs/");
                if (navHandler != null && file != null) navHandler.onPDF(file);
                // The screen is recorded even when the PDF could not be opened.
                trackScreen(R.string.analyticsTrackerScreenNameQuickStartManual);
            });
        }

        if (tableRowInstruction != null)
        {
            tableRowInstruction.setOnClickListener(v -> {
                // As with the quick-start row, the resource default is replaced whenever arguments
                // exist; the manual is looked up one folder deeper, in pdfs/manual/.
                String manualFileName = getString(R.string.manual_volcano);
                if (iArguments != null) {
                    manualFileName = iArguments.getString("InstructionsFilename");
                }
                File file = callPDF(manualFileName, "pdfs/manual/");
                if (navHandler != null && file != null) navHandler.onPDF(file);
                trackScreen(R.string.analyticsTrackerScreenNameInstructionsOfUse);
            });
        }
        
        if (tableRowShop != null)
        {
            tableRowShop.setOnClickListener(arg0 -> {
                // The URL string resource goes to the handler, which decides how to show it.
                if (navHandler != null) navHandler.onWeb(getString(R.string.belmelio_shop_url));
                trackScreen(R.string.analyticsTrackerScreenNameShop);
            });
        }
        
        if (tableRowGeneralTerms != null)
        {
            tableRowGeneralTerms.setOnClickListener(arg0 -> {
                if (navHandler != null) navHandler.onLegalInformation();
                trackScreen(R.string.analyticsTrackerScreenNameLegalInformation);
            });
        }
        
        if (tableRowContact != null)
        {
            tableRowContact.setOnClickListener(arg0 -> {
                if (navHandler != null) navHandler.onWebContact(getString(R.string.belmelio_support_url));
                trackScreen(R.string.analyticsTrackerScreenNameSupport);
            });
        }

        if (tableRowAnalytics != null)
        {
            tableRowAnalytics.setOnClickListener(arg0 -> {
                if (navHandler != null) navHandler.onAnalytics();
                trackScreen(R.string.analyticsTrackerScreenNameAnalytics);
            });
        }
        
        if (tableRowFWUpdate != null){
            // When updates are not allowed, the firmware-update row and its divider are hidden;
            // this is checked only once, when the view is built.
            if (VolcanoMainActivity.isFWUpdateAllowed()){
                tableRowFWUpdate.setOnClickListener(arg0 -> {
                    if (navHandler != null) navHandler.onFWUpdate();
                    trackScreen(R.string.analyticsTrackerScreenNameFWUpdate);
                });
            }
            else {
                tableRowFWUpdate.setVisibility(View.GONE);
                View breakView = iRootTableView.findViewById(R.id.tableRowFWUpdateBreak);
                if (breakView != null) breakView.setVisibility(View.GONE);
            }
        }

        if (viewLeer!= null)
        {
            viewLeer.setLayoutParams(params);
        }

    }

    /**
     * Scan requests are ignored by this tab.
     */
    @Override
    public void startScan(boolean mode) {

    }
}
