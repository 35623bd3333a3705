/*
 * Cordova plugin that maps JavaScript action names to native work: reading an image's EXIF
 * orientation, and passing share, tweet, save-to-library and dialog requests on to the hosting
 * CelebMe. For share, tweet and save, the first argument string is handed over and the returned
 * PluginResult is sent back as is. For exifOrientation and showDialog, the answer goes through the
 * callback context inside the helper. An unrecognised action makes execute return false, which
 * tells Cordova the action was not handled.
 */
package com.talvodor.markhill.plugin;

import android.database.Cursor;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import com.talvodor.markhill.CelebMe;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaPlugin;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Talvodor extends CordovaPlugin {

    private static String LOG_TAG = "Talvodor Plugin";

    /**
     * Constructor.
     */
    public Talvodor() {
    }

    @Override
    public boolean execute(String action, JSONArray data, CallbackContext callbackContext) throws JSONException {

        // Stays true for every recognised action, even when the helper reports an error through
        // the callback.
        boolean success = true;

        if (action.equals("exifOrientation")) {
            String filename = data.getString(0);
            this.exifOrientation(filename, callbackContext);
        } else if (action.equals("composeShare")) {
            PluginResult result = this.composeShare(data);
            callbackContext.sendPluginResult(result);
        } else if (action.equals("composeTweet")) {
            PluginResult result = this.composeTweet(data);
            callbackContext.sendPluginResult(result);
        } else if (action.equals("saveImageDataToLibrary")) {
            PluginResult result = this.saveImageDataToLibrary(data);
            callbackContext.sendPluginResult(result);
        } else if (action.equals("showDialog")) {
            this.showDialog(data, callbackContext);
        } else {
            success = false;
        }

        return success;
    }

    private String getRealPathFromURI(Uri contentUri) {

        String filePath = "unknown";
        // Test the scheme before moving on.
        if (contentUri.getScheme().compareTo("content") == 0) {
            // Get Image from URI
            try (Cursor cursor = cordova.getActivity().getContentResolver().query(contentUri, null, null, null, null)) {
                // With no row, filePath keeps the value "unknown".
                if (cursor.moveToFirst()) {

                    int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
                    filePath = cursor.getString(column_index);
                    filePath = Uri.parse(filePath).getPath().toString();
                }
            }
        } else if (contentUri.getScheme().compareTo("file") == 0) {
            filePath = contentUri.getPath().toString();
        } else {
            filePath = filePath + "_" + contentUri.getPath();
        }
        return filePath;
    }

    private void exifOrientation(String filename, CallbackContext callbackContext) {
        try {
            String cleanFilename = this.getRealPathFromURI(Uri.parse(filename));
            ExifInterface exif = new ExifInterface(cleanFilename);
            // When the tag is absent this yields 0 (undefined orientation), so the caller gets
            // success with 0 rather than an error.
            int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, 0);
            callbackContext.success(orientation);
        } catch (Exception ex) {
            Log.w("exif error", ex);
            callbackContext.error("No exif information found..." + ex.toString());
        }

    }

    /**
     * Only errors in reading the arguments become ERROR results here; otherwise the result comes
     * from CelebMe.
     */
    private PluginResult composeShare(JSONArray obj) {
        PluginResult result;
        try {
            String imageData = obj.getString(0);
            // The Cordova interface is the hosting activity, which this code expects to be
            // CelebMe.
            CelebMe me = (CelebMe) cordova;
            result = me.launchFacebook(imageData);
        } catch (JSONException ex) {
            result = new PluginResult(PluginResult.Status.ERROR, ex.toString());
        }
        return result;
    }

    private PluginResult composeTweet(JSONArray obj) {
        PluginResult result;
        try {
            String imageData = obj.getString(0);
            CelebMe me = (CelebMe) cordova;
            result = me.composeTweet(imageData);
        } catch (JSONException ex) {
            result = new PluginResult(PluginResult.Status.ERROR, ex.toString());
        }
        return result;
    }

    private PluginResult saveImageDataToLibrary(JSONArray obj) {
        PluginResult result;
        try {
            String imageData = obj.getString(0);
            CelebMe me = (CelebMe) cordova;
            result = me.saveImageDataToLibrary(imageData);
        } catch (JSONException ex) {
            result = new PluginResult(PluginResult.Status.ERROR, ex.toString());
        }
        return result;
    }

    private void showDialog(JSONArray obj, CallbackContext ctx) {
        try {
            String message = obj.getString(0);
            JSONObject options = obj.getJSONObject(1);
            CelebMe me = (CelebMe) cordova;
            // The callback context is handed on, so CelebMe answers the JavaScript side itself.
            me.showDialog(message, options, ctx);
        } catch (JSONException ex) {

        }
    }
}
