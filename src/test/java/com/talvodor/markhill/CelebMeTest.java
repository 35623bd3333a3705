/*
 * Robolectric tests that drive the activity's plugin actions the way the web page would. run finds
 * the plugin on the activity's web view, executes an action with JSON arguments and stores any
 * result it sends in a shared field. Each test then checks that field, the started intents or the
 * dialogs shown. assertSaved reads the saved file back and compares it with the encoded bytes.
 */
package com.talvodor.markhill;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.media.ExifInterface;
import android.os.Looper;
import android.util.Base64;

import org.apache.cordova.*;
import org.json.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.fakes.RoboCursor;
import org.robolectric.shadows.ShadowDialog;

import java.io.*;
import java.net.URI;
import java.nio.file.*;

@RunWith(RobolectricTestRunner.class)
public class CelebMeTest {
    /**
     * getStatus returns an ordinal, so the error status is compared as an int.
     */
    private static final int ERROR = PluginResult.Status.ERROR.ordinal();
    private static final byte[] BYTES = "JPEG".getBytes();
    /**
     * A full data URL, so that saving also exercises stripping the header before the comma.
     */
    private static final String IMAGE = "data:image/jpeg;base64," + Base64.encodeToString(BYTES, 0);
    private final CelebMe activity = Robolectric.setupActivity(CelebMe.class);
    private PluginResult result;

    private boolean run(String action, Object... args) throws Exception {
        CordovaWebView view = activity.findViewById(100);
        // The callback has no web view. Overriding sendPluginResult catches the result before
        // anything is sent, and execute's boolean is returned.
        return view.pluginManager.getPlugin("Talvodor").execute(action, new JSONArray(args), new CallbackContext("id", null) {
            @Override
            public void sendPluginResult(PluginResult pluginResult) {
                result = pluginResult;
            }
        });
    }

    private void assertSaved(Object uri) throws IOException {
        // Works for both the String message and a Uri extra, since each prints as a file URI.
        assertArrayEquals(BYTES, Files.readAllBytes(Paths.get(URI.create(uri.toString()))));
    }

    @Test
    public void exifOrientation() throws Exception {
        File file = File.createTempFile("photo", ".jpg");
        try (OutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file);
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The tag was set to 6 beforehand, so a file URL must report that same value.
        run("exifOrientation", "file://" + file);
        assertEquals("6", result.getMessage());
        RoboCursor cursor = new RoboCursor();
        // An empty cursor behind a content URI is expected to give an error and still leave the
        // cursor closed.
        shadowOf(activity.getContentResolver()).setCursor(cursor);
        run("exifOrientation", "content://photos/1");
        assertEquals(ERROR, result.getStatus());
        assertTrue(cursor.isClosed());
    }

    @Test
    public void unknownActionOrMissingArgument() throws Exception {
        // An unknown action makes execute return false, while a known action with no argument
        // reports ERROR instead.
        assertFalse(run("nothing"));
        run("composeShare");
        assertEquals(ERROR, result.getStatus());
    }

    @Test
    public void saveImageDataToLibrary() throws Exception {
        run("saveImageDataToLibrary", IMAGE);
        assertSaved(result.getStrMessage());
    }

    @Test
    public void composeShareAndComposeTweet() throws Exception {
        String[][] apps = {{"composeShare", "com.facebook.katana"}, {"composeTweet", "com.twitter.android"}};
        for (String[] app : apps) {
            run(app[0], IMAGE);
            // Takes the next queued intent, so each pass checks the intent started by its own
            // action.
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(app[1], intent.getPackage());
            assertSaved(intent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
    }

    @Test
    public void showDialog() throws Exception {
        // The lenient JSON parser accepts the unquoted labels, making Yes the positive button and
        // No the negative one.
        run("showDialog", "Share?", new JSONObject("{buttons: [Yes, No]}"));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Lets queued main-looper work run, so the click reaches the callback before the result is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        // The negative button maps to label index 1.
        assertEquals("1", result.getMessage());
    }
}
