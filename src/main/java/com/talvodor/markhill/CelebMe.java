/*
 * Hosts the Cordova web page and gives it image and dialog actions. The three public image methods
 * all pass through saveImage, which decodes base64 data, writes a new JPEG to the shared Pictures
 * folder and returns its file URI in a PluginResult. The Facebook and Twitter variants also send
 * that file to their app. showDialog builds an alert on the UI thread and answers through the
 * callback with the index of the pressed label.
 */
package com.talvodor.markhill;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.util.Base64;

import org.apache.cordova.CallbackContext;
import org.apache.cordova.CordovaActivity;
import org.apache.cordova.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

public class CelebMe extends CordovaActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // init runs before loadUrl so the page has an initialised web view to load into.
        super.init();
        loadUrl(launchUrl);
    }

    public PluginResult saveImageDataToLibrary(String imageData) {
        return saveImage(imageData, null);
    }

    public PluginResult launchFacebook(String imageData) {
        return saveImage(imageData, "com.facebook.katana");
    }

    public PluginResult composeTweet(String imageData) {
        return saveImage(imageData, "com.twitter.android");
    }

    public void showDialog(String message, JSONObject options, CallbackContext ctx) {
        runOnUiThread(() -> {
            JSONArray buttons = options.optJSONArray("buttons");
            // With no "buttons" array, only an OK button is shown, so the callback can only
            // receive 0.
            if (buttons == null) {
                buttons = new JSONArray().put("OK");
            }
            // Positive, negative and neutral buttons are -1, -2, -3: labels 0, 1, 2.
            DialogInterface.OnClickListener listener = (dialog, which) -> ctx.success(-1 - which);
            // A button without a label is not shown.
            new AlertDialog.Builder(this).setTitle(options.optString("title")).setMessage(message)
                    .setPositiveButton(buttons.optString(0), listener)
                    .setNegativeButton(buttons.optString(1, null), listener)
                    .setNeutralButton(buttons.optString(2, null), listener)
                    .show();
        });
    }

    // Saves a base64 JPEG or its data: URL to the Pictures folder; shares it to app, if any.
    private PluginResult saveImage(String imageData, String app) {
        try {
            // Only the text after the first comma is decoded, which drops a data URL's header.
            // With no comma, indexOf gives -1 and the whole string is decoded.
            byte[] bytes = Base64.decode(imageData.substring(imageData.indexOf(',') + 1), Base64.DEFAULT);
            File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
            // Creates the Pictures folder if it is absent, because createTempFile fails in a
            // missing directory.
            dir.mkdirs();
            // A temp file name gives every save a fresh name, so earlier images are never
            // overwritten.
            File file = File.createTempFile("CelebMe", ".jpg", dir);
            try (FileOutputStream out = new FileOutputStream(file)) {
                out.write(bytes);
            }
            MediaScannerConnection.scanFile(this, new String[] {file.getPath()}, null, null);
            Uri uri = Uri.fromFile(file);
            if (app != null) {
                startActivity(new Intent(Intent.ACTION_SEND).setType("image/jpeg").setPackage(app)
                        .putExtra(Intent.EXTRA_STREAM, uri));
            }
            return new PluginResult(PluginResult.Status.OK, uri.toString());
        } catch (Exception ex) {
            return new PluginResult(PluginResult.Status.ERROR, ex.toString());
        }
    }
}
