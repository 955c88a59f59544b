/*
 * Streams a file through MessageDigest and returns its MD5 as lowercase hex text.
 */
package com.autonavi.socolsdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5FileUtil {

    /**
     * MD5 of the whole file as 32 lowercase hex digits, read in chunks so large files fit in memory.
     */
    public static String getMd5ByFile(File file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            // Wrapping the checked NoSuchAlgorithmException leaves callers with IOException as the
            // only exception to handle.
            throw new IOException(e);
        }
        try (InputStream in = new FileInputStream(file)) {
            // The 8 KB buffer keeps memory use fixed whatever the file size.
            byte[] buffer = new byte[8192];
            int len;
            while ((len = in.read(buffer)) != -1) {
                digest.update(buffer, 0, len);
            }
        }
        StringBuilder builder = new StringBuilder();
        for (byte b : digest.digest()) {
            // %02x pads each byte to two digits and prints negative bytes unsigned, e.g. (byte) -1
            // gives "ff" and 10 gives "0a", so the result is always 32 characters.
            builder.append(String.format("%02x", b));
        }
        return builder.toString();
    }
}
