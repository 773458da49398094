/*
 * Asks the user, from a given Activity, for fine-location and write-external-storage permission,
 * and can show an explaining dialog before the system prompt. Request codes 99 and 101 come back
 * to that Activity's permission result callback, which has to handle them. When the permission is
 * already granted, the check methods do nothing.
 */
package com.belmelio.app.sbapp.utility;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.belmelio.app.sbapp.R;

public class PermissionUtility {

    private static final int MY_PERMISSIONS_REQUEST_LOCATION = 99;
    private static final int MY_PERMISSIONS_REQUEST_STORAGE = 101;
    private final int REQUEST_STORAGE = 1;

    /**
     * Built on the first check that finds location missing and then reused, so it stays bound to
     * the Activity passed that first time.
     */
    private AlertDialog locPermissionAlert = null;

    public void checkLocationPermission(Activity a){
        if(ContextCompat.checkSelfPermission(a, Manifest.permission.ACCESS_FINE_LOCATION)
                != PackageManager.PERMISSION_GRANTED){

            if(locPermissionAlert == null)
                locPermissionAlert = buildLocPermissionAlert(a);

                // Shown again on every call while the permission is missing; the system request
                // starts only when the user presses OK.
                locPermissionAlert.show();
        }
    }

    public AlertDialog buildLocPermissionAlert(final Activity a){
       return new AlertDialog.Builder(a)
                .setTitle(R.string.perm_header)
                .setMessage(R.string.bluetooth_perm)
                .setPositiveButton(R.string.popup_okay_button, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Code 99 lets the Activity's result callback tell this answer apart from
                        // the storage request.
                        ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, MY_PERMISSIONS_REQUEST_LOCATION);
                    }
                })
                .create();
    }

    private void showWriteStoragePermission(Activity activity) {
        if(ContextCompat.checkSelfPermission(activity, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED){
            requestPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, REQUEST_STORAGE, activity);
        }
    }

    private void requestPermission(String permission, int permissionId, Activity a){
        ActivityCompat.requestPermissions(a, new String[]{permission}, permissionId);
    }

    public void checkStoragePermission(Activity a) {
        /*
         * Check if storage permission is authorized by user in the permission pop-up in order to view attached pdf in the app
         */
        if (ContextCompat.checkSelfPermission(a, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // Request permission
            if (ActivityCompat.shouldShowRequestPermissionRationale(a, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                new AlertDialog.Builder(a)
                        .setTitle("Storage Permission Required")
                        .setMessage("Please allow Storage permission for Alarmtones and PDF Views.")
                        .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int i) {
                                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
                            }
                        })
                        .create()
                        .show();
            } else {
                // Both branches use request code 101, so the result callback treats them alike.
                ActivityCompat.requestPermissions(a, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, MY_PERMISSIONS_REQUEST_STORAGE);
            }
        }
    }

}
