/*
 * Drives MainActivity's WebView chrome client under Robolectric to check the file chooser end to
 * end: each test opens a request with hand-built FileChooserParams, reads back the intent the
 * activity started for result, and feeds a result into the activity, collecting what reaches the
 * ValueCallback. Document picking, single versus multiple selection, camera capture into a
 * FileProvider URI under the cache's camera folder, cancellation and teardown, the accept-type
 * parsing helpers, and pruning of old capture files are covered. Before every test the
 * FileProvider path cache is cleared and a fresh activity is set up.
 */
package com.alsatia;

import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN;
import static android.webkit.WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;
import static com.alsatia.WebViewFileChooser.acceptsOnlyImageMimeTypes;
import static com.alsatia.WebViewFileChooser.getAcceptedMimeTypes;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient.FileChooserParams;
import android.webkit.WebView;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class WebViewFileChooserTest {
    private static final Uri FIRST = Uri.parse("content://media/documents/1");
    private static final Uri SECOND = Uri.parse("content://media/documents/2");

    /**
     * Every callback call is appended, null answers included, so the size counts how often the
     * chooser answered and each index follows the order of requests.
     */
    private final List<Uri[]> answers = new ArrayList<>();
    private final ValueCallback<Uri[]> callback = answers::add;
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() throws ReflectiveOperationException {
        // FileProvider caches each authority's paths in a static field, and every test has its own cache folder.
        Field pathCache = FileProvider.class.getDeclaredField("sCache");
        pathCache.setAccessible(true);
        ((Map<?, ?>) pathCache.get(null)).clear();

        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    @Test
    public void picksDocuments() {
        assertEquals(activity.getString(R.string.web_app_url), shadowOf(webView()).getLastLoadedUrl());
        // Accept types mix a MIME type, a file extension and a second entry; .pdf is expected to
        // become application/pdf, keeping the order of first appearance.
        Intent picker = open(params(MODE_OPEN_MULTIPLE, false, "image/png, .pdf", "text/plain"));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertTrue(picker.hasCategory(Intent.CATEGORY_OPENABLE));
        assertTrue(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // With several accepted types the intent type is the wildcard and the specific types go in
        // EXTRA_MIME_TYPES; with one type, getType is that type itself.
        assertEquals("*/*", picker.getType());
        assertArrayEquals(new String[] { "image/png", "application/pdf", "text/plain" },
                picker.getStringArrayExtra(Intent.EXTRA_MIME_TYPES));

        // picked() carries FIRST, a file URI and SECOND; only the two content URIs come back, so
        // the file item is expected to be dropped.
        answer(picker, Activity.RESULT_OK, picked());
        assertArrayEquals(new Uri[] { FIRST, SECOND }, answers.get(0));
    }

    @Test
    public void singleModeKeepsTheFirstDocument() {
        Intent picker = open(params(MODE_OPEN, false, "text/plain"));

        assertFalse(picker.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, true));
        assertEquals("text/plain", picker.getType());

        answer(picker, Activity.RESULT_OK, picked());
        // Single mode keeps only FIRST although the result carries three items.
        assertArrayEquals(new Uri[] { FIRST }, answers.get(0));
    }

    @Test
    public void takesPhoto() throws IOException {
        // Capture enabled with only image types leads to the camera rather than the document
        // picker.
        Intent camera = open(params(MODE_OPEN, true, "image/*"));

        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, camera.getAction());
        Uri output = camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals("com.alsatia.fileprovider", output.getAuthority());
        // The URI's last segment names the file inside cacheDir/camera, so the test writes bytes
        // there as a camera app would.
        File photo = cameraFile(output);
        try (FileOutputStream stream = new FileOutputStream(photo)) {
            stream.write(new byte[] { 1, 2, 3 });
        }

        // RESULT_OK with no data still answers with the output URI because the file is non-empty,
        // and the photo is kept.
        answer(camera, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[] { output }, answers.get(0));
        assertTrue(photo.isFile());
    }

    @Test
    public void cancelAndLeaveAnswerNull() {
        answer(open(params(MODE_OPEN, false, "text/plain")), Activity.RESULT_CANCELED, null);

        Intent camera = open(params(MODE_OPEN, true, "image/jpeg"));
        // The capture file already exists once the camera intent is built, and a canceled capture
        // is expected to delete it.
        File photo = cameraFile(camera.getParcelableExtra(MediaStore.EXTRA_OUTPUT));
        assertTrue(photo.isFile());
        answer(camera, Activity.RESULT_CANCELED, null);
        assertFalse(photo.exists());

        // A request still open when the activity is destroyed is expected to get the third null
        // answer.
        open(params(MODE_OPEN, false));
        controller.pause().stop().destroy();

        assertEquals(3, answers.size());
        for (Uri[] answer : answers) assertNull(answer);
    }

    @Test
    public void acceptedTypes() {
        // Entries are trimmed, lowercased and split on commas, while null entries and repeats are
        // skipped: " IMAGE/PNG ,.pdf" gives image/png and application/pdf, and the later image/png
        // adds nothing.
        assertEquals(List.of("image/png", "application/pdf"),
                getAcceptedMimeTypes(new String[] { " IMAGE/PNG ,.pdf", null, "image/png" }));
        assertTrue(acceptsOnlyImageMimeTypes(List.of("image/png", "image/*")));
        assertFalse(acceptsOnlyImageMimeTypes(List.of("image/png", "text/plain")));
        // An empty list does not count as image-only.
        assertFalse(acceptsOnlyImageMimeTypes(List.of()));
    }

    @Test
    public void acceptedTypesRules() {
        assertEquals(List.of("*/*"), getAcceptedMimeTypes(new String[] { "text/plain", "image/png, */*" }));
        assertEquals(List.of("*/*"), getAcceptedMimeTypes(null));
        assertEquals(List.of("*/*"), getAcceptedMimeTypes(new String[] { "", " , " }));
        // Tokens without a subtype, such as "text" and "image/", and extensions with no known MIME
        // type are dropped.
        assertEquals(List.of("text/plain"),
                getAcceptedMimeTypes(new String[] { "text, image/, .no-such-extension, text/plain" }));
    }

    @Test
    public void emptyCaptureFallsBackToTheResultData() {
        Intent camera = open(params(MODE_OPEN, true, "image/*"));

        // The camera never wrote the file, so the answer is expected to fall back to the URI in
        // the result data.
        answer(camera, Activity.RESULT_OK, new Intent().setData(FIRST));
        assertArrayEquals(new Uri[] { FIRST }, answers.get(0));
    }

    @Test
    public void cameraFailureOpensThePicker() throws IOException {
        assertTrue(new File(activity.getCacheDir(), "camera").createNewFile());

        Intent picker = open(params(MODE_OPEN, true, "image/*"));

        assertEquals(Intent.ACTION_OPEN_DOCUMENT, picker.getAction());
        assertEquals("image/*", picker.getType());
        assertEquals(Log.WARN, ShadowLog.getLogsForTag("WebViewFileChooser").get(0).type);
    }

    @Test
    public void staleCaptureFilesAreDeletedOnCreation() throws IOException {
        File directory = new File(activity.getCacheDir(), "camera");
        assertTrue(directory.mkdirs());
        File stale = new File(directory, "webview_capture_stale.jpg");
        File recent = new File(directory, "webview_capture_recent.jpg");
        assertTrue(stale.createNewFile() && recent.createNewFile());
        // Back-dates stale by 25 hours while recent keeps the current time.
        assertTrue(stale.setLastModified(System.currentTimeMillis() - 25L * 60L * 60L * 1000L));

        // Creating another activity is expected to delete capture files older than the chooser's
        // age limit, which lies under 25 hours, and keep fresh ones.
        Robolectric.buildActivity(MainActivity.class).setup();

        assertFalse(stale.exists());
        assertTrue(recent.exists());
    }

    private WebView webView() {
        // The WebView is the only view passed to setContentView, so it sits at index 0 of the
        // content frame.
        return (WebView) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    private Intent open(FileChooserParams params) {
        // getNextStartedActivityForResult consumes the launch, so each call returns the intent of
        // the newest request only.
        assertTrue(shadowOf(webView()).getWebChromeClient().onShowFileChooser(webView(), callback, params));
        return shadowOf(activity).getNextStartedActivityForResult().intent;
    }

    private void answer(Intent request, int resultCode, Intent data) {
        // The result is routed to the pending request whose intent matches, as a real activity
        // result would be.
        shadowOf(activity).receiveResult(request, resultCode, data);
    }

    private File cameraFile(Uri output) {
        return new File(new File(activity.getCacheDir(), "camera"), output.getLastPathSegment());
    }

    private static Intent picked() {
        // Three items in order: FIRST, a file URI, SECOND.
        ClipData clipData = ClipData.newRawUri("picked", FIRST);
        clipData.addItem(new ClipData.Item(Uri.parse("file:///sdcard/secret.txt")));
        clipData.addItem(new ClipData.Item(SECOND));
        Intent data = new Intent();
        data.setClipData(clipData);
        return data;
    }

    /**
     * Only mode, accept types and capture flag vary; title, filename hint and createIntent return
     * null, so the chooser is expected to build its own intent.
     */
    private static FileChooserParams params(int mode, boolean capture, String... acceptTypes) {
        return new FileChooserParams() {
            @Override public int getMode() { return mode; }
            @Override public String[] getAcceptTypes() { return acceptTypes; }
            @Override public boolean isCaptureEnabled() { return capture; }
            @Override public CharSequence getTitle() { return null; }
            @Override public String getFilenameHint() { return null; }
            @Override public Intent createIntent() { return null; }
        };
    }
}
