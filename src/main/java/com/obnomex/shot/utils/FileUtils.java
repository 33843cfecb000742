package com.obnomex.shot.utils;

import android.content.Context;
import android.os.Environment;

import com.obnomex.util.AndroidUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

public final class FileUtils {

    // Folder under the public pictures directory where riddle images are saved.
    private static final String IMAGES_DIR_NAME = "RiddlePic";

    private FileUtils() {
    }

    /**
     * The game's folder in the shared pictures directory, created if missing.
     */
    public static File getAppImagesDir(Context context) {
        File dir = new File(Environment.getExternalStoragePublicDirectory(
                Environment.DIRECTORY_PICTURES), IMAGES_DIR_NAME);
        if (!dir.isDirectory() && !dir.mkdirs()) {
            Logger.w("Could not create images dir " + dir);
        }
        return dir;
    }

    /**
     * An empty file named name in the app's external cache folder, where other apps (the camera)
     * can write it. An earlier file of that name is replaced.
     */
    public static File createTempFile(Context context, String name) throws IOException {
        File dir = context.getExternalCacheDir();
        if (dir == null) {
            throw new IOException("External storage not available");
        }
        if (!dir.isDirectory() && !dir.mkdirs()) {
            throw new IOException("Could not create " + dir);
        }
        File file = new File(dir, name);
        if (file.exists() && !file.delete()) {
            throw new IOException("Could not delete " + file);
        }
        if (!file.createNewFile()) {
            throw new IOException("Could not create " + file);
        }
        return file;
    }

    /**
     * Copies the body of a GET of url into out, then closes out. Everything is written on return.
     */
    public static void downloadFile(String url, OutputStream out) throws IOException {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        InputStream in = null;
        try {
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Download of " + url + " failed with status " + status);
            }
            in = connection.getInputStream();
            byte[] buffer = new byte[8192];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            AndroidUtils.closeSafely(in);
            AndroidUtils.closeSafely(out);
            connection.disconnect();
        }
    }
}
