// Stand-in for Firebase Cloud Storage's UploadTask: the finished result of a local copy. Each
// listener is called at once, on the thread that adds it; progress listeners get every step.
package com.google.firebase.storage;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import java.util.List;
import java.util.concurrent.Executor;

public final class UploadTask {
    private static final Executor NOW = Runnable::run;

    private final List<TaskSnapshot> progress;
    private final Task<TaskSnapshot> result;

    UploadTask(List<TaskSnapshot> progress, Task<TaskSnapshot> result) {
        this.progress = progress;
        this.result = result;
    }

    public UploadTask addOnProgressListener(OnProgressListener listener) {
        for (TaskSnapshot snapshot : progress) {
            listener.onProgress(snapshot);
        }
        return this;
    }

    public UploadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        result.addOnSuccessListener(NOW, listener);
        return this;
    }

    public UploadTask addOnFailureListener(OnFailureListener listener) {
        result.addOnFailureListener(NOW, listener);
        return this;
    }

    /** The listener gets a finished task; its isSuccessful() tells how the copy went. */
    public UploadTask addOnCompleteListener(OnCompleteListener<TaskSnapshot> listener) {
        result.addOnCompleteListener(NOW, listener);
        return this;
    }

    public interface OnProgressListener {
        void onProgress(TaskSnapshot snapshot);
    }

    /** How many bytes of the file were copied so far, out of how many. */
    public static final class TaskSnapshot {
        private final long transferred;
        private final long total;

        TaskSnapshot(long transferred, long total) {
            this.transferred = transferred;
            this.total = total;
        }

        public long getBytesTransferred() {
            return transferred;
        }

        public long getTotalByteCount() {
            return total;
        }
    }
}
