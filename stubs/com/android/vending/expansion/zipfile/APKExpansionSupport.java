/*
 * Stand-in for the APK expansion zip library (com.android.vending.expansion.zipfile), which no
 * registry here serves: it opens the zip files given.
 */
package com.android.vending.expansion.zipfile;

import java.io.IOException;

public class APKExpansionSupport {
    public static ZipResourceFile getResourceZipFile(String[] expansionFiles) throws IOException {
        return new ZipResourceFile(expansionFiles);
    }
}
