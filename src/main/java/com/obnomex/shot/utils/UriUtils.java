package com.obnomex.shot.utils;

import android.net.Uri;

import java.io.File;
import java.net.URI;
import java.net.URISyntaxException;

public final class UriUtils {

    private UriUtils() {
    }

    /**
     * The file a file:// Uri points to.
     */
    public static File toFile(Uri uri) throws URISyntaxException {
        return new File(new URI(uri.toString()));
    }
}
