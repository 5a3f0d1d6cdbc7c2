/*
 * Handles a WebView file-input request in one of two ways. A single-file request that has capture
 * enabled and accepts only images goes to the camera; every other request goes to the system
 * document picker. The chosen content URIs are then passed back to WebView's callback.
 * showFileChooser stores the callback and mode, the one launcher registered in the constructor
 * delivers its result to handlePickerResult, and completePendingRequest clears all pending state
 * before invoking the callback. Camera photos go to temporary files in the cache directory, and
 * any left there for over a day are deleted when the chooser is created.
 */
package com.alsatia;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.webkit.MimeTypeMap;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import io.sentry.android.core.SentryLogcatAdapter;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;

public final class WebViewFileChooser {
    private static final String TAG = "WebViewFileChooser";
    private static final String ANY_MIME_TYPE = "*/*";
    private static final String CAMERA_DIRECTORY_NAME = "camera";
    private static final String CAMERA_FILE_PREFIX = "webview_capture_";
    private static final Pattern MIME_TYPE_PATTERN = Pattern.compile(
            "^[a-zA-Z0-9!#$&^_.+-]+/(?:[a-zA-Z0-9!#$&^_.+-]+|\\*)$"
    );
    /**
     * One day: 24 × 60 × 60 × 1000 = 86,400,000 ms.
     */
    private static final long STALE_CAMERA_FILE_AGE_MILLIS = 24L * 60L * 60L * 1000L;

    private final AppCompatActivity activity;
    private final ActivityResultLauncher<Intent> pickerLauncher;

    /**
     * Non-null only between showFileChooser and the completion of that request.
     */
    @Nullable
    private ValueCallback<Uri[]> pendingCallback;
    @Nullable
    private Uri pendingCameraUri;
    @Nullable
    private File pendingCameraFile;
    private boolean pendingRequestAllowsMultiple;

    public WebViewFileChooser(AppCompatActivity activity) {
        this.activity = activity;
        // AndroidX requires result launchers to be registered before the activity is started, so
        // this object must be built early, such as in onCreate.
        this.pickerLauncher = activity.registerForActivityResult(
                new ActivityResultContracts.StartActivityForResult(),
                this::handlePickerResult
        );
        deleteStaleCameraFiles();
    }

    /**
     * Splits each entry on commas, normalizes every token and drops invalid ones, keeping the
     * first order seen without duplicates. For example {"Image/PNG, text/plain", "image/png"}
     * gives [image/png, text/plain].
     */
    public static List<String> getAcceptedMimeTypes(@Nullable String[] acceptTypes) {
        Set<String> mimeTypes = new LinkedHashSet<>();

        if (acceptTypes != null) {
            for (String acceptType : acceptTypes) {
                if (acceptType == null) continue;

                for (String token : acceptType.split(",")) {
                    String normalizedMimeType = normalizeMimeType(token);
                    if (normalizedMimeType == null) continue;

                    // A wildcard accepts everything, so the other types are irrelevant.
                    if (ANY_MIME_TYPE.equals(normalizedMimeType)) {
                        mimeTypes.clear();
                        mimeTypes.add(ANY_MIME_TYPE);
                        return new ArrayList<>(mimeTypes);
                    }

                    mimeTypes.add(normalizedMimeType);
                }
            }
        }

        // No usable type, or a null array, means any file is allowed.
        if (mimeTypes.isEmpty()) mimeTypes.add(ANY_MIME_TYPE);
        return new ArrayList<>(mimeTypes);
    }

    public static boolean acceptsOnlyImageMimeTypes(List<String> mimeTypes) {
        if (mimeTypes.isEmpty()) return false;

        for (String mimeType : mimeTypes) {
            if (!mimeType.startsWith("image/")) return false;
        }

        return true;
    }

    /**
     * Completes any open request with null so WebView is not left waiting, and deletes an unused
     * camera file.
     */
    public void dispose() {
        completePendingRequest(null);
    }

    public boolean showFileChooser(
            ValueCallback<Uri[]> callback,
            @Nullable WebChromeClient.FileChooserParams params
    ) {
        // An earlier unfinished request is answered with null, and its camera file removed, before
        // the new state replaces it.
        completePendingRequest(null);

        pendingCallback = callback;
        pendingRequestAllowsMultiple = params != null
                && params.getMode() == WebChromeClient.FileChooserParams.MODE_OPEN_MULTIPLE;

        if (shouldCaptureImage(params, pendingRequestAllowsMultiple)) {
            launchCameraOrFallbackToPicker(params);
        } else {
            launchDocumentPicker(params);
        }

        // Returning true tells WebView the callback will be invoked later, including on cancel or
        // failure.
        return true;
    }

    private void handlePickerResult(ActivityResult result) {
        // Ignores results that arrive after dispose or after the request was already completed.
        if (pendingCallback == null) return;

        if (result.getResultCode() != Activity.RESULT_OK) {
            completePendingRequest(null);
            return;
        }

        // Success is judged by the output file having bytes, because camera apps writing to
        // EXTRA_OUTPUT may return no data Intent. The file is kept so WebView can still read it.
        if (pendingCameraUri != null && pendingCameraFile != null
                && pendingCameraFile.isFile() && pendingCameraFile.length() > 0) {
            completePendingRequest(new Uri[] { pendingCameraUri }, true);
            return;
        }

        // Reached after an empty camera capture or a picker result. A pending camera URI forces
        // single selection.
        Uri[] selectedUris = extractContentUris(result.getData(), pendingCameraUri == null && pendingRequestAllowsMultiple);
        completePendingRequest(selectedUris.length == 0 ? null : selectedUris);
    }

    private boolean shouldCaptureImage(
            @Nullable WebChromeClient.FileChooserParams params,
            boolean allowsMultiple
    ) {
        // All four conditions are needed: params present, capture requested, single mode, and
        // image-only types.
        return params != null && params.isCaptureEnabled()
                && !allowsMultiple
                && acceptsOnlyImageMimeTypes(getAcceptedMimeTypes(params));
    }

    private void launchCameraOrFallbackToPicker(@Nullable WebChromeClient.FileChooserParams params) {
        try {
            Intent cameraIntent = createCameraCaptureIntent();
            pickerLauncher.launch(cameraIntent);
        } catch (IOException | RuntimeException exception) {
            SentryLogcatAdapter.w(TAG, "Unable to open the camera; falling back to the document picker", exception);
            clearPendingCameraCapture(true);
            launchDocumentPicker(params);
        }
    }

    private void launchDocumentPicker(@Nullable WebChromeClient.FileChooserParams params) {
        try {
            Intent pickerIntent = createPickerIntent(params, pendingRequestAllowsMultiple);
            pickerLauncher.launch(pickerIntent);
        } catch (RuntimeException exception) {
            SentryLogcatAdapter.e(TAG, "Unable to open the system document picker", exception);
            completePendingRequest(null);
        }
    }

    private Intent createCameraCaptureIntent() throws IOException {
        File cameraDirectory = new File(activity.getCacheDir(), CAMERA_DIRECTORY_NAME);
        if (!cameraDirectory.isDirectory() && !cameraDirectory.mkdirs()) {
            throw new IOException("Unable to create the camera cache directory");
        }

        // createTempFile creates an empty file, and handlePickerResult treats emptiness as nothing
        // captured.
        pendingCameraFile = File.createTempFile(CAMERA_FILE_PREFIX, ".jpg", cameraDirectory);
        // getUriForFile throws IllegalArgumentException when no configured provider covers this
        // path; that is caught as a RuntimeException and triggers the picker fallback.
        pendingCameraUri = FileProvider.getUriForFile(
                activity,
                activity.getPackageName() + ".fileprovider",
                pendingCameraFile
        );

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, pendingCameraUri);
        // Putting the URI in ClipData lets the read/write grant flags reach the camera app for the
        // output URI.
        intent.setClipData(ClipData.newRawUri("camera-output", pendingCameraUri));
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        return intent;
    }

    private Intent createPickerIntent(
            @Nullable WebChromeClient.FileChooserParams params,
            boolean allowsMultiple
    ) {
        List<String> acceptedMimeTypes = getAcceptedMimeTypes(params);

        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, allowsMultiple);

        if (acceptedMimeTypes.size() == 1) {
            intent.setType(acceptedMimeTypes.get(0));
        } else {
            intent.setType(ANY_MIME_TYPE);
            intent.putExtra(Intent.EXTRA_MIME_TYPES, acceptedMimeTypes.toArray(new String[0]));
        }

        return intent;
    }

    private List<String> getAcceptedMimeTypes(@Nullable WebChromeClient.FileChooserParams params) {
        return getAcceptedMimeTypes(params == null ? null : params.getAcceptTypes());
    }

    private Uri[] extractContentUris(
            @Nullable Intent data,
            boolean allowsMultiple
    ) {
        // A picker can return OK with no data; the caller then completes with null.
        if (data == null) return new Uri[0];

        Set<Uri> uris = new LinkedHashSet<>();
        // getData is checked before the clip items, and the set removes a URI that appears in
        // both.
        addContentUri(uris, data.getData());

        ClipData clipData = data.getClipData();
        if (clipData != null) {
            for (int index = 0; index < clipData.getItemCount(); index++) {
                ClipData.Item item = clipData.getItemAt(index);
                addContentUri(uris, item.getUri());

                // In single mode, stops at the first accepted content URI.
                if (!allowsMultiple && !uris.isEmpty()) break;
            }
        }

        // If getData and the first clip item differ, only the getData URI is returned.
        if (!allowsMultiple && uris.size() > 1) {
            Uri firstUri = uris.iterator().next();
            return new Uri[] { firstUri };
        }

        return uris.toArray(new Uri[0]);
    }

    private void addContentUri(
            Set<Uri> uris,
            @Nullable Uri uri
    ) {
        // Only content: URIs pass; file: or other schemes are dropped silently.
        if (uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            uris.add(uri);
        }
    }

    private void completePendingRequest(@Nullable Uri[] uris) {
        completePendingRequest(uris, false);
    }

    private void completePendingRequest(
            @Nullable Uri[] uris,
            boolean keepCameraFile
    ) {
        // The callback is cleared before it is invoked, so a new showFileChooser started from
        // inside the callback keeps its own state.
        ValueCallback<Uri[]> callback = pendingCallback;
        pendingCallback = null;
        pendingRequestAllowsMultiple = false;

        // Deletes the camera file unless the caller is returning it as the result.
        clearPendingCameraCapture(!keepCameraFile);

        if (callback != null) callback.onReceiveValue(uris);
    }

    @Nullable
    private static String normalizeMimeType(String acceptType) {
        // Locale.ROOT keeps lower-casing the same on every device locale.
        String value = acceptType.trim().toLowerCase(Locale.ROOT);
        if (value.isEmpty()) return null;

        // File extensions such as ".png" are mapped to their MIME type.
        if (value.startsWith(".") && value.length() > 1) {
            value = MimeTypeMap.getSingleton().getMimeTypeFromExtension(value.substring(1));
            if (value == null) return null;
        }

        if (ANY_MIME_TYPE.equals(value) || MIME_TYPE_PATTERN.matcher(value).matches()) return value;
        return null;
    }

    private void deleteStaleCameraFiles() {
        File cameraDirectory = new File(activity.getCacheDir(), CAMERA_DIRECTORY_NAME);
        File[] files = cameraDirectory.listFiles();
        if (files == null) return;

        long expirationTime = System.currentTimeMillis() - STALE_CAMERA_FILE_AGE_MILLIS;
        for (File file : files) {
            // Only files with the capture prefix and older than one day are removed.
            if (file.isFile()
                    && file.getName().startsWith(CAMERA_FILE_PREFIX)
                    && file.lastModified() < expirationTime
                    && !file.delete()) {
                SentryLogcatAdapter.w(TAG, "Unable to delete a stale camera file");
            }
        }
    }

    private void clearPendingCameraCapture(boolean deleteFile) {
        Uri cameraUri = pendingCameraUri;
        File cameraFile = pendingCameraFile;
        pendingCameraUri = null;
        pendingCameraFile = null;

        // Revokes the grant whether or not the file is kept.
        if (cameraUri != null) {
            try {
                activity.revokeUriPermission(
                        cameraUri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                );
            } catch (SecurityException exception) {
                SentryLogcatAdapter.w(TAG, "Unable to revoke the temporary camera URI grant", exception);
            }
        }

        // A file that no longer exists is skipped without a warning.
        if (deleteFile && cameraFile != null && cameraFile.exists() && !cameraFile.delete()) {
            SentryLogcatAdapter.w(TAG, "Unable to delete an abandoned camera file");
        }
    }
}
