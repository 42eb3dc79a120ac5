/*
 * Runs a one-shot image import for a Unity host: it reads the job from launch intent extras,
 * checks runtime permissions, then either captures a photo or picks one from the gallery, crops it
 * to the requested size and saves it as a JPEG. Control goes from onCreate through
 * requestPermissions, or through the permission dialog and onRequestPermissionsResult, to
 * startWork. From there a chain of startActivityForResult calls returns each step's result to
 * onActivityResult, told apart by request code. Every step shares one temp file on external
 * storage. notifyImageImportResult ends the flow at most once: it sends the path to Unity when a
 * Unity activity exists, otherwise uploads the image by multipart POST on a worker thread, and
 * then finishes.
 */
package com.lorlabex.imagepicker;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.FileProvider;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.HashMap;
import java.util.Map;

public class ImageImportActivity extends Activity implements ActivityCompat.OnRequestPermissionsResultCallback {
    //申请存储权限的请求码
    private static final int REQUEST_PERMISSION_CODE = 1;
    /**
     * Capture needs the camera plus both storage permissions; the pick set below needs only
     * storage.
     */
    private static String[] ALL_PERMISSIONS_FOR_CAPTURE_IMAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA
    };
    private static String[] ALL_PERMISSIONS_FOR_PICK_IMAGE = new String[]{
            Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE
    };

    /**
     * Passed to startActivityForResult; onActivityResult compares the returned code against these
     * to tell which step finished.
     */
    protected int REQUEST_CODE_IMAGE_CAPTURE = 2000;
    protected int REQUEST_CODE_IMAGE_PICK = 2001;
    protected int REQUEST_CODE_IMAGE_CROP = 2002;
    protected String LOG_SCHEME = "TestCamera";
    /**
     * Read by startWork and requestPermissions; any value other than 0 or 1 makes startWork finish
     * without reporting a result.
     */
    protected int m_workType = 0;
    protected String m_callbackGameObjectName;
    protected String m_callbackFunctionName;
    /**
     * These 256 defaults never survive onCreate, where a missing extra yields 128 instead.
     */
    protected int m_outputImageWidth = 256;
    protected int m_outputImageHeight = 256;
    /**
     * Latch that lets notifyImageImportResult report and finish only once; it is reset to false
     * only on a fresh launch in onCreate.
     */
    protected boolean m_requestProcessed = false;
    /**
     * Used only by the upload path, when no Unity activity is available to receive the result.
     */
    protected String m_url;
    protected String m_token;
    /**
     * Localized texts from the extras for the permission dialog message, the denial toast and the
     * dialog's confirm button.
     */
    protected String m_languagePermissionDesc;
    protected String m_languagePermissionFailed;
    protected String m_languageConfirm;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Intent intent = getIntent();
        // 0: 拍照, 1: 从相册选取
        m_workType = intent.getIntExtra("type", 0);
        m_outputImageWidth = intent.getIntExtra("width", 128);
        m_outputImageHeight = intent.getIntExtra("height", 128);
        m_callbackGameObjectName = intent.getStringExtra("gameobject");
        m_callbackFunctionName = intent.getStringExtra("function");
        m_url = intent.getStringExtra("url");
        m_token = intent.getStringExtra("token");
        m_languagePermissionDesc = intent.getStringExtra("language_permission_desc");
        m_languagePermissionFailed = intent.getStringExtra("language_permission_failed");
        m_languageConfirm = intent.getStringExtra("language_confirm");

        Log.d(LOG_SCHEME, m_url != null ? m_url : "null url");

        // 当内存紧张时，activity会被干掉，此时会重新启动。
        // 但再次启动时并不需要做其他动作。（比如重新 start camera 或 pick image）
        // 否则会重复操作，并且可能会因为之前操作流程没结束，本次重复操作无法进行。
        if (savedInstanceState != null && savedInstanceState.getBoolean("low_memory_killed")) {
            Log.d(LOG_SCHEME, "recreate after low memory killed");
        } else {
            Log.d(LOG_SCHEME, "onCreate");
            m_requestProcessed = false;
            // 检查权限
            if (requestPermissions())
                startWork();
        }

        // The activity only shows a small "Uploading..." label while the camera, gallery or crop
        // app runs on top of it.
        RelativeLayout rootLayout = new RelativeLayout(this);
        RelativeLayout.LayoutParams layoutParmas = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        TextView textView = new TextView(this);
        textView.setText("Uploading...");
        textView.setTextSize(10);
        textView.setGravity(Gravity.CENTER);
        rootLayout.addView(textView);
        this.addContentView(rootLayout, layoutParmas);
        this.setContentView(rootLayout);
    }

    @Override
    protected void onSaveInstanceState(Bundle savedInstanceState) {

        // 内存紧张时，activity会被干掉，当前用户变量会暂时保存到这一实例变量里，
        // 当activity重启时会传递回来。
        savedInstanceState.putBoolean("low_memory_killed", true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Returns true only when every permission for the current work type is already granted.
     * Otherwise it shows a dialog and returns false; confirming the dialog triggers the system
     * request, whose answer arrives in onRequestPermissionsResult.
     */
    public boolean requestPermissions() {
        boolean ret = false;
        Log.d(LOG_SCHEME, "requestPermissions");
        final String[] allNeedPermissions = (m_workType == 1) ? ALL_PERMISSIONS_FOR_PICK_IMAGE : ALL_PERMISSIONS_FOR_CAPTURE_IMAGE;

        boolean needRequestPermission = false;
        // Stops at the first missing permission, but the whole set is requested, not just the
        // missing ones.
        for (int i = 0; i < allNeedPermissions.length; i++) {
            if (ActivityCompat.checkSelfPermission(this, allNeedPermissions[i]) != PackageManager.PERMISSION_GRANTED) {
                needRequestPermission = true;
                break;
            }
        }

        if (needRequestPermission) {
            AlertDialog.Builder builder = new AlertDialog.Builder(this);
            // The dialog is made non-cancelable, so it can only close through the confirm button,
            // which always sends the request.
            builder.setMessage(m_languagePermissionDesc).setPositiveButton(m_languageConfirm, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    ActivityCompat.requestPermissions(ImageImportActivity.this, allNeedPermissions, REQUEST_PERMISSION_CODE);
                }
            }).setCancelable(false).create().show();
            Log.d(LOG_SCHEME, "requestPermissions return false");
        } else {
            ret = true;
            Log.d(LOG_SCHEME, "requestPermissions return true");
        }
        return ret;
    }

    /**
     * Capture and pick both go through runOnUiThread; any other work type finishes without calling
     * notifyImageImportResult.
     */
    public void startWork() {
        Log.d(LOG_SCHEME, "startWork");
        switch (m_workType) {
            case 0:
                Log.d(LOG_SCHEME, "requestCaptureImage");
                requestCaptureImage(m_outputImageWidth, m_outputImageHeight);
                break;

            case 1:
                Log.d(LOG_SCHEME, "requestPickImage");
                requestPickImage(m_outputImageWidth, m_outputImageHeight);
                break;

            default:
                finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        boolean ret = true;
        for (int i = 0; i < permissions.length; i++) {
            if (grantResults[i] != PackageManager.PERMISSION_GRANTED) {
                Log.d(LOG_SCHEME, permissions[i] + "is not granted");
                ret = false;
            } else
                Log.d(LOG_SCHEME, permissions[i] + "is granted");
        }

        if (ret) {
            startWork();
        } else {
            Toast toast = Toast.makeText(this, m_languagePermissionFailed, Toast.LENGTH_LONG);
            toast.show();
            notifyImageImportResult(false, "");
        }
    }

    /**
     * runOnUiThread runs the action at once when called on the UI thread, as it is from onCreate,
     * and otherwise posts it there.
     */
    public void requestCaptureImage(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestCaptureImage(width, height);
            }
        });
    }

    public void requestPickImage(final int width, final int height) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                _requestPickImage(width, height);
            }
        });
    }

    /**
     * One fixed path shared by capture output, the pick copy, the crop output and the final
     * result, so each import overwrites the last.
     */
    protected String getTempOutputFilePath() {
        return Environment.getExternalStorageDirectory() + "/temp.jpg";
    }

    /**
     * Creates an empty file if none exists so FileProvider has a file to map; a failed creation is
     * only logged.
     */
    protected Uri getTempOutputUri() {
        Log.d(LOG_SCHEME, "getTempOutputUri");
        File imageFile = new File(getTempOutputFilePath());
        try {
            if (!imageFile.exists()) imageFile.createNewFile();
        } catch (Exception ex) {
            Log.e(LOG_SCHEME, ex.getMessage());
        }
        // The authority is the package name plus a suffix, e.g. package a.b gives
        // a.b_importer_provider, and it must match a FileProvider registered under that authority.
        String _providerName = getPackageName() + "_importer_provider";
        return FileProvider.getUriForFile(this, _providerName, imageFile);
    }

    protected void _requestCaptureImage(int width, int height) {
        m_outputImageWidth = width;
        m_outputImageHeight = height;

        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            Uri contentUri = getTempOutputUri();
            grantUriPermission(getPackageName(), contentUri, Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, contentUri);
        } else {
            Uri fileUri = Uri.fromFile(new File(getTempOutputFilePath()));
            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
        }
        // The grant flags let the camera app write through the content URI it receives.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_CAPTURE);
    }

    protected void _requestPickImage(int width, int height) {
        m_outputImageWidth = width;
        m_outputImageHeight = height;

        // The old temp file is removed so a leftover image from an earlier run cannot be mistaken
        // for this pick's result.
        File file = new File(getTempOutputFilePath());
        if (file.exists()) {
            file.delete();
        }

        Intent intent = new Intent(
                Intent.ACTION_PICK,
                MediaStore.Images.Media.EXTERNAL_CONTENT_URI
        );
        // Asks the picker to offer only content stored on the device.
        intent.putExtra("android.intent.extra.LOCAL_ONLY", true);
        startActivityForResult(intent, REQUEST_CODE_IMAGE_PICK);
    }

    /**
     * The aspect ratio and the output size both come from the requested width and height; for
     * example 256x256 gives a square 256 by 256 crop. The crop writes back to the same URI it
     * reads from. If no crop activity exists, a toast shows and the failure is reported.
     */
    protected void requestCropImage(Uri imageUri) {
        try {
            // Implicit action; when no installed activity handles it, startActivityForResult
            // throws ActivityNotFoundException, which the catch below handles.
            Intent intent = new Intent("com.android.camera.action.CROP");
            intent.setDataAndType(imageUri, "image/*");
            intent.putExtra("crop", "true");
            intent.putExtra("aspectX", m_outputImageWidth);
            intent.putExtra("aspectY", m_outputImageHeight);
            intent.putExtra("outputX", m_outputImageWidth);
            intent.putExtra("outputY", m_outputImageHeight);
            // return-data asks the cropper to put the bitmap in the "data" extra that
            // onActivityResult reads first; EXTRA_OUTPUT gives the temp file as the fallback
            // source.
            intent.putExtra("return-data", true);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
            intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivityForResult(intent, REQUEST_CODE_IMAGE_CROP);
        } catch (ActivityNotFoundException afe) {
            Log.e(LOG_SCHEME, afe.getMessage());
            String errorMessage = "crop image not supported";
            Toast toast = Toast.makeText(this, errorMessage, Toast.LENGTH_SHORT);
            toast.show();
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Replaces any file at path with a JPEG and returns true; any exception, such as an unwritable
     * path, is logged and returns false instead of propagating.
     */
    protected boolean saveBitmapToFile(Bitmap bitmap, String path) {
        boolean ret = true;
        try {
            File file = new File(path);
            if (file.exists()) {
                file.delete();
            }
            file.createNewFile();
            FileOutputStream out = new FileOutputStream(path);
            try {
                // Quality 100 is the JPEG maximum; the finally block closes the stream even if
                // compress throws.
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);
                out.flush();
            } finally {
                out.close();
            }
        } catch (Exception e) {
            Log.e(LOG_SCHEME, String.format("saveBitmapToFile failed : %s", path));
            ret = false;
        }
        return ret;
    }

    /**
     * Decodes the URI into a bitmap and also writes it to the temp path, ignoring that save's
     * result; returns null if decoding fails.
     */
    protected Bitmap loadBitmapByUri(Uri uri) {
        Bitmap bitmap = null;
        try {
            bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
            saveBitmapToFile(bitmap, getTempOutputFilePath());
        } catch (Exception e) {
            Log.e(LOG_SCHEME, "ERROR");
        }
        return bitmap;
    }


    /**
     * Streams the content into filePath in 1024-byte chunks, replacing any existing file; any
     * failure is rethrown to the caller.
     */
    protected void copyUriToFile(Uri uri, String filePath) {
        try {
            File file = new File(filePath);
            if (file.exists()) {
                file.delete();
            }
            InputStream inputStream = getContentResolver().openInputStream(uri);
            FileOutputStream fileOutputStream = null;
            try {
                fileOutputStream = new FileOutputStream(filePath);
                byte[] buffer = new byte[1024]; // buffer 字节
                int byteread = 0; // 读取的字节数
                // read returns -1 at end of stream, and only byteread bytes are written, so a
                // 2500-byte image is written as 1024, 1024 and 452 bytes with no stale buffer
                // bytes.
                while ((byteread = inputStream.read(buffer)) != -1) {
                    fileOutputStream.write(buffer, 0, byteread);
                }
                fileOutputStream.flush();
            } finally {
                inputStream.close();
                if (fileOutputStream != null) fileOutputStream.close();
            }
        } catch (Exception e) {
            Log.e(LOG_SCHEME, "ERROR");
            // A failed copy ends the flow with a failure report instead of cropping a partial file.
            throw new IllegalStateException("copy of the picked image failed", e);
        }
    }

    /**
     * When a Unity activity exists, imagePath is sent whatever ret is, so a failure reaches Unity
     * as an empty string. With no Unity and ret false, the activity just finishes.
     */
    protected void notifyImageImportResult(boolean ret, final String imagePath) {
        if (!m_requestProcessed) {
            boolean needFinish = true;
            Log.e(LOG_SCHEME, UnityPlayer.currentActivity == null ? "current activity is null" : "current activity is not null");
            if (UnityPlayer.currentActivity != null) {
                try {
                    UnityPlayer.UnitySendMessage(m_callbackGameObjectName, m_callbackFunctionName, imagePath);
                } catch (Exception exception) {
                    Log.e(LOG_SCHEME, "UnitPlayer.UnitSendMessage Error :" + exception.getMessage());
                }
            } else if (ret) {
                // Unity 不可用时直接上传图片，上传结束后再关闭
                needFinish = false;
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // Form fields for the upload: token, class and method as text parts,
                            // and the image bytes as the binary part named icon.
                            HashMap<String, String> allStringParameters = new HashMap<String, String>();
                            allStringParameters.put("token", m_token);
                            allStringParameters.put("class", "Callback");
                            allStringParameters.put("method", "uploadIcon");
                            File file = new File(imagePath);
                            FileInputStream fis = new FileInputStream(file);
                            // The whole file is read in one call, with the buffer sized by
                            // available().
                            byte[] buffer = new byte[fis.available()];
                            fis.read(buffer, 0, fis.available());
                            fis.close();
                            HashMap<String, byte[]> allBinaryParameters = new HashMap<String, byte[]>();
                            allBinaryParameters.put("icon", buffer);
                            doHttpPost(m_url, allStringParameters, allBinaryParameters);
                        } catch (Exception e) {
                            Log.d(LOG_SCHEME, e.getMessage());
                        } finally {
                            finish();
                        }
                    }
                }).start();
            }
            if (needFinish) {
                finish();
            }
            // Set after the result is dispatched, so any later call, such as a failure report
            // after a cancel, does nothing.
            m_requestProcessed = true;
        }
    }

    /**
     * Each step's result returns here. A non-OK result, such as the user cancelling the camera,
     * picker or cropper, reports failure.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            try {
                // The camera wrote its photo into the temp file named in EXTRA_OUTPUT, so the crop
                // is pointed at that file's URI.
                if (requestCode == REQUEST_CODE_IMAGE_CAPTURE) {
                    // 相机的原始文件

                    Uri uri = getTempOutputUri();
                    Log.d(LOG_SCHEME, "REQUEST_CODE_IMAGE_CAPTURE RESULT_OK");
                    // 裁剪图片
                    requestCropImage(uri);
                }
                // data.getData() is the picked content URI; copying it into the temp file lets the
                // crop read and write the shared temp file, as in the capture path.
                if (requestCode == REQUEST_CODE_IMAGE_PICK) {
                    Uri uri = data.getData();
                    copyUriToFile(uri, getTempOutputFilePath());
                    Log.d(LOG_SCHEME, "REQUEST_CODE_PICK_PHOTO RESULT_OK");
                    // 裁剪图片
                    requestCropImage(getTempOutputUri());
                }

                // Prefers the bitmap from the "data" extra; if it is missing or reading the extras
                // throws, the image is decoded from the temp file the cropper wrote through
                // EXTRA_OUTPUT.
                if (requestCode == REQUEST_CODE_IMAGE_CROP) {
                    Bitmap bitmap = null;
                    try {
                        bitmap = (Bitmap) data.getExtras().get("data");
                        if (bitmap == null) {
                            bitmap = loadBitmapByUri(getTempOutputUri());
                        }
                    } catch (Exception e) {
                        try {
                            bitmap = loadBitmapByUri(getTempOutputUri());
                        } catch (Exception e1) {
                        }
                    }
                    // A null bitmap throws inside saveBitmapToFile, which catches it and returns
                    // false; a failed save is reported with an empty path.
                    boolean saved = saveBitmapToFile(bitmap, getTempOutputFilePath());
                    notifyImageImportResult(saved, saved ? getTempOutputFilePath() : "");
                }
            } catch (Exception exception) {
                Log.e(LOG_SCHEME, exception.getMessage());
                notifyImageImportResult(false, "");
            }
        } else {
            notifyImageImportResult(false, "");
        }
    }

    /**
     * Returning true swallows the back key so the user cannot leave mid-flow; other keys return
     * false without calling super, so they are reported as not handled.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Builds the multipart/form-data body by hand with the fixed boundary "boundary". A text field
     * token produces --boundary, a Content-Type line, Content-disposition: form-data;
     * name="token", a blank line, then the value and CRLF.
     */
    protected void doHttpPost(final String remoteUrl, HashMap<String, String> allStringParameters,
                              HashMap<String, byte[]> allBinaryParameters) {
        try {
            String boundary = "boundary";
            URL url = new URL(remoteUrl);
            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
            try {
                conn.setRequestProperty("accept", "*/*");
                conn.setRequestProperty("connection", "Keep-Alive");
                conn.setDoOutput(true);
                conn.setRequestMethod("POST");
                conn.addRequestProperty("Content-Type", "multipart/form-data; boundary=\"" + boundary + "\"");
                OutputStream writer = conn.getOutputStream();
                StringBuffer buffer = new StringBuffer();
                for (Map.Entry<String, String> stringParameter : allStringParameters.entrySet()) {
                    buffer = buffer.append("--").append(boundary).append("\r\n");
                    buffer = buffer.append("Content-Type: text/plain; charset=\"utf-8\"\r\n");
                    buffer = buffer.append("Content-disposition: form-data; name=\"").append(stringParameter.getKey()).append("\"\r\n\r\n");
                    buffer = buffer.append(stringParameter.getValue()).append("\r\n");
                }
                // getBytes() with no argument encodes with the platform default charset.
                writer.write(buffer.toString().getBytes());

                for (Map.Entry<String, byte[]> binaryParameter : allBinaryParameters.entrySet()) {
                    buffer.delete(0, buffer.length());
                    buffer = buffer.append("--").append(boundary).append("\r\n");
                    buffer = buffer.append("Content-Type: application/octet-stream\r\n");
                    buffer = buffer.append("Content-disposition: form-data; name=\"").append(binaryParameter.getKey()).append("\"");
                    // The filename is the key plus ".dat", so the icon part is sent as icon.dat.
                    buffer = buffer.append("; filename=\"").append(binaryParameter.getKey()).append(".dat\"").append("\r\n\r\n");
                    writer.write(buffer.toString().getBytes());
                    writer.write(binaryParameter.getValue());
                    writer.write("\r\n".getBytes());
                }

                buffer.delete(0, buffer.length());
                // The boundary followed by "--" marks the end of the multipart body.
                buffer.append("--").append(boundary).append("--\r\n");
                writer.write(buffer.toString().getBytes());
                writer.flush();
                writer.close();
                // getResponseMessage sends the request and waits for the status line; the reason
                // phrase is only logged and nothing is returned to the caller.
                String responseMSG = conn.getResponseMessage();
                Log.d(LOG_SCHEME, "response code: " + responseMSG);
            } catch (Exception e) {
                Log.d(LOG_SCHEME, e.getMessage());
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            String ret = e.getMessage();
            if (ret == null) ret = "unkonw error";
            Log.d(LOG_SCHEME, ret);
        }
    }
}
