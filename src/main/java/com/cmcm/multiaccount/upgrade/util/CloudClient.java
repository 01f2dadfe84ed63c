/*
 * Downloads files over HttpURLConnection, resolving each path against the base URL read from
 * resources. fetch() returns the whole body as bytes and fails on any status but 200; download()
 * writes that body to a temporary file and renames it into place.
 */
package com.cmcm.multiaccount.upgrade.util;

import com.billowyapps.multiaccount.R;
import com.cmcm.multiaccount.utils.AppUtils;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/** Reads the cloud's plain files under the base address that R.string.cloud_base_url sets. */
public class CloudClient {

    public static byte[] fetch(String path) throws IOException {
        // A relative path is appended to the base, while a full URL in path replaces the base
        // entirely.
        URL url = new URL(new URL(AppUtils.getContext().getString(R.string.cloud_base_url)), path);
        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
        connection.setConnectTimeout(5000);
        connection.setReadTimeout(15000);
        try {
            int code = connection.getResponseCode();
            if (code != HttpURLConnection.HTTP_OK) {
                throw new IOException(url + " answered " + code);
            }
            try (InputStream in = connection.getInputStream()) {
                return readAll(in);
            }
        } finally {
            // Runs whether the read succeeds or throws, so the connection is released either way.
            connection.disconnect();
        }
    }

    /** Saves the file under path to target; nothing is left there when it fails. */
    public static void download(String path, File target) throws IOException {
        byte[] data = fetch(path);
        target.getParentFile().mkdirs();
        // The target only appears by rename, after all bytes are on disk.
        File part = new File(target.getPath() + ".part");
        Files.write(part.toPath(), data);
        if (!part.renameTo(target)) {
            part.delete();
            throw new IOException("cannot write " + target);
        }
    }

    public static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        // read() returns -1 at the end of the stream, which ends the loop.
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
}
