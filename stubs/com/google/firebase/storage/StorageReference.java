// Stand-in for Firebase Cloud Storage's StorageReference: a path in the local storage folder
// (see FirebaseStorage); putFile copies a local file there.
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Copies the file into FirebaseStorage's folder on the calling thread in putFile and returns an
 * already finished task, unlike Cloud Storage, which uploads in the background; any URI scheme
 * other than file fails here.
 */
public final class StorageReference {
    private final String path;

    StorageReference(String path) {
        this.path = path;
    }

    public StorageReference child(String name) {
        return new StorageReference(path.isEmpty() ? name : path + "/" + name);
    }

    /**
     * Copies the file (a plain path or a file: URI) now, on the calling thread; the returned
     * task has already succeeded or failed.
     */
    public UploadTask putFile(Uri uri) {
        List<UploadTask.TaskSnapshot> progress = new ArrayList<>();
        Task<UploadTask.TaskSnapshot> result;
        try {
            if (uri.getScheme() != null && !"file".equals(uri.getScheme())) {
                throw new IOException("only local files can be uploaded: " + uri);
            }
            File source = new File(uri.getPath());
            File target = new File(FirebaseStorage.getFolder(),
                    path.isEmpty() ? source.getName() : path);
            long total = source.length();
            long done = 0;
            try (InputStream in = new FileInputStream(source)) {
                File dir = target.getParentFile();
                if (!dir.isDirectory() && !dir.mkdirs()) {
                    throw new IOException("cannot create " + dir);
                }
                try (OutputStream out = new FileOutputStream(target)) {
                    byte[] buffer = new byte[64 * 1024];
                    for (int n; (n = in.read(buffer)) != -1; ) {
                        out.write(buffer, 0, n);
                        done += n;
                        progress.add(new UploadTask.TaskSnapshot(done, total));
                    }
                }
            }
            UploadTask.TaskSnapshot last = new UploadTask.TaskSnapshot(done, total);
            if (progress.isEmpty()) {
                progress.add(last);
            }
            result = Tasks.forResult(last);
        } catch (IOException | RuntimeException e) {
            result = Tasks.forException(e);
        }
        return new UploadTask(progress, result);
    }
}
