/*
 * Shows a PDF in a PDFView. The file is set beforehand through the static setLink, and
 * onCreateView loads it after the storage permission check when the file exists. A static flag is
 * set when the view is created and cleared on header back.
 */
package com.belmelio.app.sbapp.information;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.barteksc.pdfviewer.PDFView;
import com.belmelio.app.sbapp.R;
import com.belmelio.app.sbapp.ui.NestedFragment;
import com.belmelio.app.sbapp.utility.PermissionUtility;

import java.io.File;

public class PdfFragment extends NestedFragment {

    private static final String TAG = "PDFFrag";

    public static boolean isOnScreen = false;

    private PermissionUtility utility;

    private PDFView pdfView;

    /**
     * Static and shared by all instances. It must be set through setLink before the view is
     * created, or nothing is loaded.
     */
    private static File linkFile = null;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (container == null) {
            return null;
        }

        utility = new PermissionUtility();

        utility.checkStoragePermission(getActivity());

        View rootView = inflater.inflate(R.layout.fragment_pdf, container, false);
        pdfView = rootView.findViewById(R.id.pdfViewer);
        // A file that was never set or is missing leaves the viewer empty instead of failing.
        if(linkFile != null && linkFile.exists()) {
                pdfView.fromFile(linkFile).load();
        }

        isOnScreen = true;
        return rootView;
    }

    @Override
    public void onHeaderBackPressed() {
        // The flag is cleared before the base class handles the back navigation.
        isOnScreen = false;
        super.onHeaderBackPressed();
    }

    /**
     * Stores the file for the next created view and returns the same reference.
     */
    public static File setLink(File link) {
            linkFile = link;
            return linkFile;
    }
}
