/*
 * Robolectric tests of ImageImportActivity, started with the extras the Unity script passes. The
 * flow under test is: gallery pick or camera capture into a temp file behind a content URI, then a
 * crop intent on that URI, then the saved result. When UnityPlayer.currentActivity is set, the
 * result is reported as a path to the "Avatar" object's "onImage" method, read back from
 * UnityPlayer.sentMessages. When it is null and a url is given, the image is uploaded as multipart
 * form data instead. Each failure path reports an empty path and finishes the activity; setUp
 * resets the shared SDK and Unity state before each test.
 */
package com.lorlabex.imagepicker;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.MediaStore;

import com.lorlabex.rob.GameHarness;
import com.sun.net.httpserver.HttpServer;
import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ImageImportActivityTest {

    /**
     * The URI the tests expect the activity to give the camera and the crop app; writing through
     * it must land in temp.
     */
    private static final Uri TEMP_URI = Uri.parse("content://com.lorlabex.rob_importer_provider/external/temp.jpg");

    private Application application;
    /**
     * The file the activity copies the picked or captured image into and saves the crop into;
     * tests compare both its bytes and its path.
     */
    private File temp;

    @Before
    public void setUp() {
        // The SDK singletons and the recorded Unity messages outlive a test in the JVM; this also
        // leaves currentActivity null, which the upload test relies on.
        GameHarness.reset();
        application = RuntimeEnvironment.getApplication();
        temp = new File(Environment.getExternalStorageDirectory(), "temp.jpg");
    }

    /** Starts the activity as the Unity script does, with a 96x64 output. */
    private ImageImportActivity start(int type, String url) {
        // Type 0 leads to the camera and type 1 to the gallery, as the tests check. The 96x64 size
        // reappears as the crop's outputX/Y and aspectX/Y. The language strings reappear as the
        // permission dialog's message and the failure toast.
        Intent intent = new Intent(application, ImageImportActivity.class)
                .putExtra("type", type).putExtra("width", 96).putExtra("height", 64)
                .putExtra("gameobject", "Avatar").putExtra("function", "onImage")
                .putExtra("url", url).putExtra("token", "tok-7")
                .putExtra("language_permission_desc", "Allow photos?")
                .putExtra("language_permission_failed", "No access")
                .putExtra("language_confirm", "OK");
        // setup() runs create, start and resume, so the activity has already started the picker or
        // camera, or shown the permission dialog, when it is returned.
        return Robolectric.buildActivity(ImageImportActivity.class, intent).setup().get();
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank bitmap; the test sizes (40x30, 20x10) differ from 96x64, so a 96x64 saved file
        // can only come from the crop result.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    /** Picks an image file the test wrote and answers the crop with a 96x64 bitmap. */
    private void pickAndCrop(ImageImportActivity activity) throws Exception {
        // Each call takes the next started activity off the queue, so the call below returns the
        // crop, not the pick again.
        IntentForResult pick = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());
        File picked = new File(application.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(40, 30));
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // The picked bytes must be copied unchanged into temp before cropping starts.
        assertArrayEquals(Files.readAllBytes(picked.toPath()), Files.readAllBytes(temp.toPath()));

        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        // The crop works on temp through the provider URI, not on the picked file's own URI.
        assertEquals(TEMP_URI, crop.intent.getData());
        assertEquals(96, crop.intent.getIntExtra("outputX", 0));
        assertEquals(64, crop.intent.getIntExtra("outputY", 0));
        // The aspect is the output size itself, 96:64, not reduced to 3:2.
        assertEquals(96, crop.intent.getIntExtra("aspectX", 0));
        assertEquals(64, crop.intent.getIntExtra("aspectY", 0));
        Bitmap cropped = Bitmap.createBitmap(96, 64, Bitmap.Config.ARGB_8888);
        // The cropped bitmap comes back inline in the "data" extra; the activity has to write it
        // to temp itself.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_OK, new Intent().putExtra("data", cropped));
    }

    /** The paths Unity's "Avatar" object got through "onImage", oldest first. */
    private static List<String> paths() {
        List<String> paths = new ArrayList<>();
        // Locks the list while iterating, as GameHarness.sent does, so an append from another
        // thread cannot break the loop.
        synchronized (UnityPlayer.sentMessages) {
            for (String[] message : UnityPlayer.sentMessages) {
                // Each message is {game object, method, argument}.
                if (message[0].equals("Avatar") && message[1].equals("onImage")) {
                    paths.add(message[2]);
                }
            }
        }
        return paths;
    }

    private void grant(String... permissions) {
        // With the permissions granted up front, the activity skips the explanation dialog and
        // goes straight to the picker or camera.
        shadowOf(application).grantPermissions(permissions);
    }

    @Test
    public void pickedImageIsCroppedSavedAndSentToUnity() throws Exception {
        // With a current Unity activity, the result goes to Unity by message and is not uploaded;
        // compare the last test.
        UnityPlayer.currentActivity = GameHarness.launch().get();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageImportActivity activity = start(1, null);

        pickAndCrop(activity);

        // Exactly one message, whose argument is the temp file's path.
        assertEquals(Arrays.asList(temp.getPath()), paths());
        Bitmap saved = BitmapFactory.decodeFile(temp.getPath());
        // 96x64 rather than 40x30 shows that the crop result was saved, not the picked source.
        assertEquals(96, saved.getWidth());
        assertEquals(64, saved.getHeight());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void cameraWritesThroughTheProviderAndLeadsToTheCrop() throws Exception {
        UnityPlayer.currentActivity = GameHarness.launch().get();
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.CAMERA);
        ImageImportActivity activity = start(0, null);

        IntentForResult capture = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());
        // The camera is told to write to the provider URI, so the photo never passes through the
        // result intent.
        Uri output = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        assertEquals(TEMP_URI, output);
        // The camera writes the photo through the provider's URI; it lands in the temp file.
        byte[] photo = jpeg(20, 10);
        try (OutputStream out = application.getContentResolver().openOutputStream(output)) {
            out.write(photo);
        }
        // Writing through the provider and then reading back, in both directions, shows the URI
        // maps onto the temp file.
        assertArrayEquals(photo, Files.readAllBytes(temp.toPath()));
        try (InputStream in = application.getContentResolver().openInputStream(output)) {
            assertArrayEquals(photo, in.readAllBytes());
        }

        // A camera given EXTRA_OUTPUT returns no data, so null here checks that the activity goes
        // on from temp alone.
        shadowOf(activity).receiveResult(capture.intent, Activity.RESULT_OK, null);
        IntentForResult crop = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals("com.android.camera.action.CROP", crop.intent.getAction());
        assertEquals(TEMP_URI, crop.intent.getData());
        assertEquals(96, crop.intent.getIntExtra("outputX", 0));

        // A canceled crop reports an empty path.
        shadowOf(activity).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        assertEquals(Arrays.asList(""), paths());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deniedPermissionCanceledPickerOrNoCropAppSendsAnEmptyPath() throws Exception {
        UnityPlayer.currentActivity = GameHarness.launch().get();
        // No permissions are granted, so the activity first shows the explanation dialog built
        // from language_permission_desc.
        ImageImportActivity denied = start(0, null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertEquals("Allow photos?", shadowOf(dialog).getMessage().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The permission request runs only after the main looper handles the posted click.
        shadowOf(Looper.getMainLooper()).idle();
        String[] asked = shadowOf(denied).getLastRequestedPermission().requestedPermissions;
        // The camera is asked for third, after the two storage permissions.
        assertEquals(Manifest.permission.CAMERA, asked[2]);
        // Request code 1 as the activity used it; one denied permission is enough for the failure
        // toast, an empty path and finishing.
        denied.onRequestPermissionsResult(1, asked, new int[]{PackageManager.PERMISSION_GRANTED,
                PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED});
        assertEquals("No access", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(""), paths());
        assertTrue(denied.isFinishing());

        // Gallery mode needs only storage, so no dialog appears this time.
        grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        ImageImportActivity canceled = start(1, null);
        IntentForResult pick = shadowOf(canceled).getNextStartedActivityForResult();
        shadowOf(canceled).receiveResult(pick.intent, Activity.RESULT_CANCELED, null);
        // No reset runs between the three cases, so the empty paths accumulate in the list.
        assertEquals(Arrays.asList("", ""), paths());
        assertTrue(canceled.isFinishing());

        // No app on the device crops images.
        ImageImportActivity noCropper = start(1, null);
        pick = shadowOf(noCropper).getNextStartedActivityForResult();
        File picked = new File(application.getCacheDir(), "picked.jpg");
        Files.write(picked.toPath(), jpeg(40, 30));
        // From here on Robolectric refuses to start intents that no activity resolves, so the crop
        // intent fails as on a device without a crop app. It is switched on only after the picker
        // was already started.
        shadowOf(application).checkActivities(true);
        shadowOf(noCropper).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));
        // This toast text is fixed, not taken from the language extras.
        assertEquals("crop image not supported", ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList("", "", ""), paths());
        assertTrue(noCropper.isFinishing());
    }

    @Test
    public void withoutUnityTheImageIsUploadedAndThenTheActivityFinishes() throws Exception {
        // The server thread fills this map, and the test reads it only after received.await, which
        // orders those writes before the reads.
        Map<String, String> parts = new HashMap<>();
        CountDownLatch received = new CountDownLatch(1);
        CountDownLatch answer = new CountDownLatch(1);
        // Port 0 picks a free port, read back below to build the url.
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/upload", exchange -> {
            // ISO-8859-1 maps each byte to one char, so the binary JPEG part survives and can be
            // compared with temp read the same way.
            String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
            // Each part: headers naming it, a blank line, its content up to the next boundary.
            for (String part : body.split("--boundary")) {
                // For a part such as name="token", a CRLF, a blank line, tok-7 and a CRLF, the
                // name runs to the next quote and the content runs from after the blank line to
                // length-2, which drops the CRLF before the next boundary. The result is token ->
                // tok-7. Parts without a name header, such as the closing "--" tail, are skipped,
                // and the split expects the boundary string "boundary".
                int name = part.indexOf("name=\"");
                int start = part.indexOf("\r\n\r\n");
                if (name >= 0 && start >= 0) {
                    parts.put(part.substring(name + 6, part.indexOf('"', name + 6)),
                            part.substring(start + 4, part.length() - 2));
                }
            }
            // Stored under a key that no form part uses.
            parts.put("Content-Type", exchange.getRequestHeaders().getFirst("Content-Type"));
            received.countDown();
            try {
                // The reply is held back until the test releases it, so the test can see the
                // activity still running while the request is open; the wait is capped at five
                // seconds.
                answer.await(5, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            // A length of -1 sends no response body.
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            grant(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
            // The url is given and currentActivity is still null from setUp, so the result is
            // uploaded instead of sent to Unity.
            ImageImportActivity activity = start(1,
                    "http://127.0.0.1:" + server.getAddress().getPort() + "/upload");

            pickAndCrop(activity);

            assertTrue(received.await(5, TimeUnit.SECONDS));
            assertTrue(parts.get("Content-Type").startsWith("multipart/form-data"));
            assertEquals("tok-7", parts.get("token"));
            assertEquals("Callback", parts.get("class"));
            assertEquals("uploadIcon", parts.get("method"));
            // The icon part is the saved file's raw bytes.
            assertEquals(new String(Files.readAllBytes(temp.toPath()), StandardCharsets.ISO_8859_1),
                    parts.get("icon"));
            // The activity stays until the server has answered.
            assertTrue(!activity.isFinishing());
            // Releases the server's reply. Volley delivers responses on the main thread, so
            // GameHarness.await keeps idling the main looper until the activity finishes.
            answer.countDown();
            GameHarness.await(activity::isFinishing);
            // In upload mode nothing is sent to Unity.
            assertTrue(paths().isEmpty());
        } finally {
            // In finally, so a failed assertion does not leave the server bound; 0 means no grace
            // period.
            server.stop(0);
        }
    }
}
