/*
 * Tests the dialogs and input UI the app shows for the engine. Blocking dialogs are called from a
 * single worker thread, as the GL thread would call them, while the test thread runs the
 * Robolectric main looper until the dialog shows, fills in or presses its widgets, and then reads
 * the answer from the worker's Future. It also covers the line-input bar, the web dialog, and
 * images picked or taken through activity results, which reach native only on the next frame.
 */
package com.zennobex.android.engine;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.graphics.Bitmap;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.zennobex.android.jgxcore.WebDialog;

import host.Native;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Dialogs, called from a worker thread as the GL thread calls them. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class DialogTest extends EngineTest {
    /**
     * One thread, so the blocking calls run in order and off the main looper that the test thread
     * drives.
     */
    private final ExecutorService glThread = Executors.newSingleThreadExecutor();

    private <T> Future<T> onGlThread(Callable<T> call) {
        return glThread.submit(call);
    }

    /** Runs the UI thread until a new dialog shows. */
    private Dialog awaitDialog(Dialog previous) {
        // Each pass idles the main looper so the post that shows the dialog can run; the
        // five-second deadline turns a dialog that never shows into a failure instead of a hang.
        long end = System.currentTimeMillis() + 5000;
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper();
            Dialog d = ShadowDialog.getLatestDialog();
            // The previous dialog can still be the latest one until the new one is shown, so it is
            // skipped by identity.
            if (d != null && d != previous && d.isShowing()) {
                return d;
            }
            Thread.yield();
        }
        throw new AssertionError("no dialog");
    }

    private void press(Dialog d, int button) {
        ((AlertDialog) d).getButton(button).performClick();
        // Idling runs what the click posted, such as the dismissal that answers the caller.
        ShadowLooper.idleMainLooper();
    }

    /** The view of that type under root that follows skip others of its type in layout order, or null. */
    static <V extends View> V find(View root, Class<V> type, int skip) {
        // Views are collected depth first, each parent before its children, so skip 1 picks the
        // second match; in the login dialog that is the password field.
        List<V> found = new ArrayList<V>();
        collect(root, type, found);
        return skip < found.size() ? found.get(skip) : null;
    }

    private static <V extends View> void collect(View root, Class<V> type, List<V> found) {
        if (type.isInstance(root)) {
            found.add(type.cast(root));
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                collect(((ViewGroup) root).getChildAt(i), type, found);
            }
        }
    }

    @Test
    public void blockingDialogsReturnWhatWasEntered() throws Exception {
        // showAlertDialog blocks the worker until the button is pressed, so the Future only
        // finishes after the press below.
        Future<Object> alert = onGlThread(() -> { app.showAlertDialog("Hello"); return null; });
        Dialog d = awaitDialog(null);
        // mShowDialog is true while a dialog is showing and is back to false at the end of this
        // test.
        assertTrue(app.mDialog.mShowDialog);
        press(d, AlertDialog.BUTTON_POSITIVE);
        alert.get(5, TimeUnit.SECONDS);

        Future<Integer> prompt = onGlThread(() -> app.showPromptDialog("Sure?"));
        d = awaitDialog(d);
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, (int) prompt.get(5, TimeUnit.SECONDS));

        // The default text "def" is put into the field, as checked just below.
        Future<String> text = onGlThread(() -> app.showGetTextDialog("Name", 20, 0, "def"));
        d = awaitDialog(d);
        EditText edit = find(d.getWindow().getDecorView(), EditText.class, 0);
        assertEquals("def", edit.getText().toString());
        edit.setText("Alice");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals("Alice", text.get(5, TimeUnit.SECONDS));

        Future<String> password = onGlThread(() -> app.showGetPasswordDialog("Password", 0));
        d = awaitDialog(d);
        find(d.getWindow().getDecorView(), EditText.class, 0).setText("secret");
        // The negative button answers null even though text was typed.
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(password.get(5, TimeUnit.SECONDS));

        // The array is read for the fields and the entered values are written back into it: after
        // the press, index 1 holds "pw2" and index 0 keeps "bob".
        final Object[] uidPwd = {"bob", "pw"};
        Future<Integer> login = onGlThread(() -> app.login("Login", "user", "password", uidPwd));
        d = awaitDialog(d);
        find(d.getWindow().getDecorView(), EditText.class, 1).setText("pw2");
        press(d, AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, (int) login.get(5, TimeUnit.SECONDS));
        assertArrayEquals(new Object[] {"bob", "pw2"}, uidPwd);
        assertFalse(app.mDialog.mShowDialog);
    }

    @Test
    public void eachDialogAnswersOnlyItsOwnCaller() throws Exception {
        Future<Integer> first = onGlThread(() -> app.showPromptDialog("One?"));
        Dialog d = awaitDialog(null);
        ((AlertDialog) d).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Running one queued task is enough for the first caller to get its 1.
        ShadowLooper.runMainLooperOneTask();
        assertEquals(1, (int) first.get(5, TimeUnit.SECONDS));
        Future<Integer> second = onGlThread(() -> app.showPromptDialog("Two?"));
        Thread.sleep(200);
        ShadowLooper.idleMainLooper();
        // The first dialog still shows after the looper has run, and the second caller is still
        // waiting, until the back key below answers it.
        assertTrue(d.isShowing());
        Thread.sleep(200);
        assertFalse("the first dialog's closing leaves the second caller waiting", second.isDone());
        d.onBackPressed();
        ShadowLooper.idleMainLooper();
        assertEquals("the back key answers 0", 0, (int) second.get(5, TimeUnit.SECONDS));

        Future<String> password = onGlThread(() -> app.showGetPasswordDialog("Password", 0));
        d = awaitDialog(d);
        // The password field starts empty.
        assertEquals("", find(d.getWindow().getDecorView(), EditText.class, 0).getText().toString());
        press(d, AlertDialog.BUTTON_NEGATIVE);
        assertNull(password.get(5, TimeUnit.SECONDS));
    }

    @Test
    public void pausingReleasesTheCallerWithItsCancelValue() throws Exception {
        Future<String> text = onGlThread(() -> app.showGetTextDialog("Name", 20, 0, "def"));
        Dialog d = awaitDialog(null);
        find(d.getWindow().getDecorView(), EditText.class, 0).setText("typed");
        // Pausing answers the blocked caller with the default "def", not the typed text, and takes
        // the dialog down.
        controller.pause();
        assertEquals("def", text.get(5, TimeUnit.SECONDS));
        assertFalse(d.isShowing());
    }

    @Test
    public void lineInputBarSendsItsTextOnTheGlThread() throws Exception {
        // The id 1 and the text "abc" come back as the two arguments of nativeOnLineInput after Go
        // is pressed.
        app.startLineInput(1, "abc", "Go", "No");
        ShadowLooper.idleMainLooper();
        LinearLayout bar = find(app.mGameFrame, LinearLayout.class, 0);
        assertEquals(View.VISIBLE, bar.getVisibility());
        assertEquals("abc", find(bar, EditText.class, 0).getText().toString());
        Button go = find(bar, Button.class, 0);
        assertEquals("Go", go.getText().toString());
        go.performClick();
        Native.Call input = Native.await("nativeOnLineInput", 5000);
        assertEquals(1, input.arg(0));
        assertEquals("abc", input.arg(1));
        assertEquals(View.GONE, bar.getVisibility());
        app.startLineInput(2, "x", "Go", "No");
        // Stopping before the looper runs still leaves the bar hidden once the queue has run.
        app.stopLineInput();
        ShadowLooper.idleMainLooper();
        assertEquals(View.GONE, bar.getVisibility());
    }

    @Test
    public void webDialogLoadsTheUrlAndShowsLoading() {
        app.openWebDialog("http://127.0.0.1:7778/page");
        ShadowLooper.idleMainLooper();
        Dialog d = ShadowDialog.getLatestDialog();
        assertTrue(d instanceof WebDialog && d.isShowing());
        WebView web = find(d.getWindow().getDecorView(), WebView.class, 0);
        assertEquals("http://127.0.0.1:7778/page", shadowOf(web).getLastLoadedUrl());
        TextView loading = find(d.getWindow().getDecorView(), TextView.class, 0);
        assertEquals("Loading...", loading.getText().toString());
        // The test calls the WebView's client callbacks itself: the loading label shows while the
        // page starts and hides when it has finished.
        shadowOf(web).getWebViewClient().onPageStarted(web, "http://127.0.0.1:7778/page", null);
        assertEquals(View.VISIBLE, loading.getVisibility());
        shadowOf(web).getWebViewClient().onPageFinished(web, "http://127.0.0.1:7778/page");
        assertEquals(View.GONE, loading.getVisibility());
    }

    private static byte[] png() {
        // A 40x30 bitmap compressed to PNG, so the picked and taken files hold non-empty image
        // bytes.
        Bitmap b = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        b.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    /** The device's media scanner, which the platform asks about a camera's output file. */
    public static class MediaScanner extends ContentProvider {
        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            out.putParcelable(Intent.EXTRA_STREAM, Uri.fromFile(new File(arg)));
            return out;
        }

        public boolean onCreate() { return true; }
        public Cursor query(Uri u, String[] p, String s, String[] a, String o) { return null; }
        public String getType(Uri u) { return null; }
        public Uri insert(Uri u, ContentValues v) { return null; }
        public int delete(Uri u, String s, String[] a) { return 0; }
        public int update(Uri u, ContentValues v, String s, String[] a) { return 0; }
    }

    @Test
    public void pickedAndTakenImagesReachNativeOnTheNextFrame() throws Exception {
        app.openFile();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, pick.intent.getAction());
        Uri image = Uri.parse("content://media/external/images/1");
        // The resolver now returns the PNG bytes for the content Uri that the picker result names.
        shadowOf(activity.getContentResolver()).registerInputStreamSupplier(image, () -> new ByteArrayInputStream(png()));
        activity.onActivityResult(pick.requestCode, Activity.RESULT_OK, new Intent().setData(image));
        // The result only reaches native on the next frame, so calls are cleared before that
        // frame.
        Native.clear();
        frame();
        Native.Call opened = Native.calls("nativeOnFileOpened").get(0);
        File picked = new File((String) opened.arg(0));
        assertTrue(picked.getParentFile().equals(app.mFileLoader.mTempDir));
        // The picked image is copied into the loader's temp directory, and its byte length is the
        // second argument.
        assertEquals((int) picked.length(), opened.arg(1));
        assertTrue(picked.length() > 0);

        // The provider is registered under the MediaStore authority before takePhoto asks it about
        // the output file.
        Robolectric.setupContentProvider(MediaScanner.class, MediaStore.AUTHORITY);
        app.takePhoto();
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult take = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, take.intent.getAction());
        // The test writes the image into the file named by EXTRA_OUTPUT, as a camera would, and
        // returns a null result intent.
        File photo = new File(((Uri) take.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT)).getPath());
        FileOutputStream out = new FileOutputStream(photo);
        out.write(png());
        out.close();
        activity.onActivityResult(take.requestCode, Activity.RESULT_OK, null);
        Native.clear();
        frame();
        assertTrue(new File((String) Native.calls("nativeOnFileOpened").get(0).arg(0)).exists());
        // After the frame, a file still reaches native, while the camera's output file has been
        // deleted.
        assertFalse("the camera's file is removed", photo.exists());
    }
}
