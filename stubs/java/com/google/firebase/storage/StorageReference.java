// Stand-in for Firebase Storage's StorageReference: a path below the local folder of FirebaseStorage
// (see FirebaseStorage), used by DownloadHelper to read manifests (getBytes) and download files (getFile).
package com.google.firebase.storage;

import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.DataInputStream;
import java.io.FileInputStream;

public class StorageReference {

    private final FirebaseStorage storage;
    private final String path;

    StorageReference(FirebaseStorage storage, String path) {
        this.storage = storage;
        this.path = path;
    }

    public StorageReference child(String pathString) {
        String child = pathString.replaceAll("^/+|/+$", "").replaceAll("/+", "/");
        return new StorageReference(storage, path.isEmpty() ? child : path + "/" + child);
    }

    public String getPath() {
        return "/" + path;
    }

    File getLocalFile() {
        return new File(storage.getRoot(), path);
    }

    FirebaseStorage getStorage() {
        return storage;
    }

    /** Reads the whole object into memory; fails if it is larger than maxDownloadSizeBytes. */
    public Task<byte[]> getBytes(final long maxDownloadSizeBytes) {
        final TaskCompletionSource<byte[]> source = new TaskCompletionSource<>();
        final Handler main = new Handler(Looper.getMainLooper());
        new Thread(() -> {
            try {
                File file = getLocalFile();
                // A missing object fails with FileNotFoundException here, whereas Firebase Storage
                // gives a StorageException with the object-not-found code.
                if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + getPath());
                if (file.length() > maxDownloadSizeBytes)
                    throw new IndexOutOfBoundsException("the maximum allowed buffer size was exceeded.");
                byte[] bytes = new byte[(int) file.length()];
                try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
                    in.readFully(bytes);
                }
                main.post(() -> source.setResult(bytes));
            } catch (Exception e) {
                main.post(() -> source.setException(e));
            }
        }, "StorageReference.getBytes").start();
        return source.getTask();
    }

    /** Starts copying the object into destinationFile; see FileDownloadTask. */
    public FileDownloadTask getFile(File destinationFile) {
        FileDownloadTask task = new FileDownloadTask(this, destinationFile);
        task.start();
        return task;
    }

    @Override
    public String toString() {
        // The bucket part is the fixed word local, not the name of a storage bucket as in Firebase
        // Storage.
        return "gs://local" + getPath();
    }
}
