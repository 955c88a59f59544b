package com.autonavi.socolsdk.utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class ZipUtil {

    public interface ZipListener {
        /**
         * @param progress percent of the files written so far, 0 to 100
         */
        void zipProgress(int progress);
    }

    /**
     * Writes each file as one top-level entry under its own name into zipFile, replacing its
     * content, and reports progress after each file. A null zipFile (the callers' getZipFile
     * failed) is an IOException like any other write failure.
     */
    public static void zipFiles(List<File> files, File zipFile, ZipListener listener) throws IOException {
        if (zipFile == null) {
            throw new IOException("no zip file");
        }
        byte[] buffer = new byte[8192];
        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
            for (int i = 0; i < files.size(); i++) {
                File file = files.get(i);
                out.putNextEntry(new ZipEntry(file.getName()));
                try (InputStream in = new FileInputStream(file)) {
                    int len;
                    while ((len = in.read(buffer)) != -1) {
                        out.write(buffer, 0, len);
                    }
                }
                out.closeEntry();
                listener.zipProgress((i + 1) * 100 / files.size());
            }
        }
    }
}
