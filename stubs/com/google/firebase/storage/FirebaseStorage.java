// Stand-in for Firebase Cloud Storage: "uploads" are copies into a folder on this machine,
// by default <java.io.tmpdir>/storage-standin, named by the reference's path.
package com.google.firebase.storage;

import java.io.File;

public final class FirebaseStorage {
    private static final FirebaseStorage INSTANCE = new FirebaseStorage();
    private static volatile File folder =
            new File(System.getProperty("java.io.tmpdir"), "storage-standin");

    public static FirebaseStorage getInstance() {
        return INSTANCE;
    }

    /** The folder that stands for the storage bucket. */
    public static File getFolder() {
        return folder;
    }

    public static void setFolder(File newFolder) {
        folder = newFolder;
    }

    /** The bucket's root; uploads through it keep the file's own name. */
    public StorageReference getReference() {
        return new StorageReference("");
    }
}
