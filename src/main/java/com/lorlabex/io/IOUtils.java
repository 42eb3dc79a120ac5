/*
 * Walks and copies assets packaged with the app through an Activity's AssetManager. ListAsset goes
 * down the asset tree depth-first and collects the paths of leaves, and GetAllFilesInApk wraps it
 * with a fresh list. UnzipAssets first checks the asset with AssetExist, then streams its bytes
 * unchanged into a file on disk, creating missing parent directories; it does not inflate
 * archives. The asset and copy calls report failure through return values or the log, not by
 * throwing.
 */
package com.lorlabex.io;

import android.app.Activity;
import android.content.res.AssetManager;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

public class IOUtils {

    public static String LOG_TAG = "AndroidIOUtils";

    /**
     * Size in bytes of each copy buffer, read when a copy starts. It must be positive, because
     * read into an empty buffer returns 0 and the copy loop only stops on -1.
     */
    public static int IOBufferSize = 1024;

    /**
     * Appends to result each path whose listing is empty, and recurses into every child otherwise.
     * For example, a folder "a" holding "b.txt" and a folder "c" with "d.png" adds "a/b.txt" and
     * "a/c/d.png", in the order list returns them. An empty folder is added as if it were a file.
     * If list throws, the error is logged and only that branch is skipped; entries already added
     * stay.
     */
    public static void ListAsset(AssetManager assetManager, String path, ArrayList<String> result) {
        Log.d(LOG_TAG, "ListAsset begin "+ path);
        String[] ret = null;
        try {
            ret = assetManager.list(path);
        } catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
            return;
        }

        if (ret.length <= 0) {
            result.add(path);
        } else {
            for (int i=0;i<ret.length;i++) {
                // Children are joined with '/'; those of the root ("") are listed by their bare names.
                ListAsset(assetManager, path.isEmpty() ? ret[i] : path+'/' + ret[i], result);
            }
        }
        Log.d(LOG_TAG, "ListAsset end");
    }

    /**
     * Reports whether the asset can be opened. open throws IOException for a missing path, which
     * falls through to false. The finally block closes the stream on both outcomes, including
     * after the early return of true.
     */
    public static boolean AssetExist(Activity act, String path) {
        Log.d(LOG_TAG, "AssetExist start " + path);

        AssetManager assetManager = act.getAssets();
        InputStream is = null;
        try {
            is = assetManager.open(path);
            if (is != null) {
                Log.d(LOG_TAG, "return true");
                return true;
            }
        } catch (IOException e) {
            // Do nothing
        } finally{
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

        Log.d(LOG_TAG, "return false");
        return false;
    }

    /**
     * Returns a new list of leaf asset paths under path. Passing "" walks from the asset root.
     */
    public static ArrayList<String> GetAllFilesInApk(Activity act, String path) {
        Log.d(LOG_TAG, "GetAllFilesInApk BEGIN");
        ArrayList<String> result = new ArrayList<String>();
        ListAsset(act.getAssets(), path, result);
        Log.d(LOG_TAG, "GetAllFilesInApk END");
        return result;
    }

    /**
     * Copies one asset byte for byte to the file path extractTo. It returns true only when the
     * whole copy finished. A missing asset returns false before any directory or file is created.
     * An existing file is overwritten, since FileOutputStream truncates it.
     */
    public static boolean UnzipAssets(Activity act, String pathInApk, String extractTo) {
        boolean success = false;

        Log.d(LOG_TAG, "UnzipAssets BEGIN " + pathInApk + " " + extractTo);
        if (!AssetExist(act, pathInApk)) {
            Log.d(LOG_TAG, "UnzipAssets End Failed");
            return success;
        }
        File outputFile = new File(extractTo);
        InputStream inputStream = null;
        FileOutputStream outputStream = null;
        try {
            AssetManager assetManager = act.getAssets();
            inputStream = assetManager.open(pathInApk);
            // Parents are created before the file is opened, because FileOutputStream does not
            // create directories.
            File parentDir = new File(outputFile.getParent());
            if (!parentDir.exists()) {
                parentDir.mkdirs();
            }

            outputStream = new FileOutputStream(outputFile);
            byte[] buff = new byte[IOBufferSize];
            // Only readCount bytes are written, so a short final chunk carries no stale bytes.
            // With a 1024-byte buffer, a 2500-byte asset is written as 1024, 1024 and 452 bytes.
            while (true) {
                int readCount = inputStream.read(buff);
                if (readCount == -1) {
                    break;
                }
                outputStream.write(buff, 0, readCount);
            }
            outputStream.flush();
            inputStream.close();
            outputStream.close();
            // Set only after both closes succeed, so a failing close also lands in the catch and
            // deletes the file.
            success = true;
        } catch(Exception e) {
            // Closes the streams opened before the failure and removes a partly written file, so a
            // failed copy leaves no truncated output. The exception's text is logged, as its
            // message may be null.
            try {
                if (outputStream != null) outputStream.close();
                if (inputStream != null) inputStream.close();
            } catch (IOException closeError) {
                // Do nothing
            }
            outputFile.delete();
            Log.e(LOG_TAG, e.toString());
            Log.d(LOG_TAG, "UnzipAssets end");
        }
        return success;
    }
}
