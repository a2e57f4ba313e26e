/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
 * registry here serves: reads entries out of the zip files given, a later file's entry over an
 * earlier one's.
 */
package com.android.vending.expansion.zipfile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class ZipResourceFile {
    private final String[] zipFiles;

    public ZipResourceFile(String[] zipFiles) throws IOException {
        this.zipFiles = zipFiles;
    }

    public InputStream getInputStream(String assetPath) throws IOException {
        for (int i = zipFiles.length - 1; i >= 0; i--) {
            ZipFile zip = new ZipFile(zipFiles[i]);
            try {
                ZipEntry entry = zip.getEntry(assetPath);
                if (entry != null) {
                    InputStream is = zip.getInputStream(entry);
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buf = new byte[8192];
                    int n;
                    while ((n = is.read(buf)) > 0) {
                        out.write(buf, 0, n);
                    }
                    return new ByteArrayInputStream(out.toByteArray());
                }
            } finally {
                zip.close();
            }
        }
        throw new FileNotFoundException(assetPath);
    }
}
