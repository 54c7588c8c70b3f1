// Stand-in for Firebase Storage's FirebaseStorage (the real SDK is not served by any registry), used by
// DownloadHelper for the app/product manifests, firmware and voice-prompt files. Objects are read from a
// local folder: the system property "firebase.storage.root" (default /data/local/tmp/firebase-storage),
// object path "a/b/c.json" = file <root>/a/b/c.json. "firebase.storage.bytesPerSecond" (default 0 = no limit)
// slows file downloads so that progress, pause and cancel can be seen.
package com.google.firebase.storage;

import java.io.File;

public class FirebaseStorage {

    public static final String ROOT_PROPERTY = "firebase.storage.root";
    public static final String RATE_PROPERTY = "firebase.storage.bytesPerSecond";
    private static final String DEFAULT_ROOT = "/data/local/tmp/firebase-storage";

    private static FirebaseStorage instance;

    public static synchronized FirebaseStorage getInstance() {
        if (instance == null) instance = new FirebaseStorage();
        return instance;
    }

    public StorageReference getReference() {
        return new StorageReference(this, "");
    }

    /** The folder the objects are read from, read at each transfer so that it can be set at any time. */
    File getRoot() {
        return new File(System.getProperty(ROOT_PROPERTY, DEFAULT_ROOT));
    }

    long getBytesPerSecond() {
        try {
            return Long.parseLong(System.getProperty(RATE_PROPERTY, "0"));
        } catch (NumberFormatException e) {
            return 0;
        }
    }
}
