/*
 * Stand-in for the FileUtils of the common toolbox SDK that this library was written against; no
 * registry serves that SDK. Only the members the library calls.
 */
package com.android.sohu.sdk.common.toolbox;

import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class FileUtils {

    /**
     * A file name safe on any file system for any key: the key's SHA-256 in hex, then the suffix.
     * The same key always gives the same name.
     */
    public static String getFilenameForKey(String key, String suffix) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(key.getBytes(Charset.forName("UTF-8")));
            return String.format("%064x", new BigInteger(1, digest)) + suffix;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Creates the parent folders of the path, then the file if it does not exist yet. */
    public static void makeDIRAndCreateFile(String filePath) throws IOException {
        File file = new File(filePath);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists()) {
            parent.mkdirs();
        }
        file.createNewFile();
    }
}
