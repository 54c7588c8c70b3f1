// Stand-in for Firebase Storage's FileDownloadTask, used by DownloadHelper for firmware and voice-prompt
// downloads: copies the object from the local folder of FirebaseStorage into the destination file in chunks on
// a worker thread, reporting progress to OnProgressListeners on the main thread; pause() holds the copy,
// resume() continues it where it stopped, cancel() stops it and fails the task. Success and failure
// listeners are those of the real play-services Task (TaskCompletionSource).
package com.google.firebase.storage;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

public class FileDownloadTask extends Task<FileDownloadTask.TaskSnapshot> {

    private static final int CHUNK_SIZE = 16 * 1024;

    private final StorageReference reference;
    private final File destinationFile;
    private final TaskCompletionSource<TaskSnapshot> source = new TaskCompletionSource<>();
    private final Task<TaskSnapshot> task = source.getTask();
    private final Handler main = new Handler(Looper.getMainLooper());
    private final List<OnProgressListener<? super TaskSnapshot>> progressListeners = new CopyOnWriteArrayList<>();
    private final Object lock = new Object();
    private volatile long bytesTransferred = 0;
    private volatile long totalByteCount = -1;
    private boolean paused = false;
    private boolean canceled = false;

    FileDownloadTask(StorageReference reference, File destinationFile) {
        this.reference = reference;
        this.destinationFile = destinationFile;
    }

    /**
     * Holds only the two byte counts, whereas the Firebase Storage snapshot also gives its task,
     * its storage reference and its error.
     */
    public class TaskSnapshot {
        private final long bytesTransferred;
        private final long totalByteCount;

        TaskSnapshot(long bytesTransferred, long totalByteCount) {
            this.bytesTransferred = bytesTransferred;
            this.totalByteCount = totalByteCount;
        }

        public long getBytesTransferred() {
            return bytesTransferred;
        }

        public long getTotalByteCount() {
            return totalByteCount;
        }
    }

    void start() {
        new Thread(this::run, "FileDownloadTask " + reference.getPath()).start();
    }

    private void run() {
        try {
            File file = reference.getLocalFile();
            // A missing object fails the task with this FileNotFoundException, and other errors
            // below pass through as they are, whereas Firebase Storage wraps download failures in
            // a StorageException carrying an error code such as object-not-found.
            if (!file.isFile()) throw new FileNotFoundException("Object does not exist at location: " + reference.getPath());
            totalByteCount = file.length();
            long rate = reference.getStorage().getBytesPerSecond();
            byte[] buffer = new byte[CHUNK_SIZE];
            try (InputStream in = new FileInputStream(file); OutputStream out = new FileOutputStream(destinationFile)) {
                int read;
                while (awaitNotPaused() && (read = in.read(buffer)) != -1) {
                    out.write(buffer, 0, read);
                    bytesTransferred += read;
                    final TaskSnapshot snapshot = new TaskSnapshot(bytesTransferred, totalByteCount);
                    main.post(() -> {
                        if (!isComplete()) for (OnProgressListener<? super TaskSnapshot> l : progressListeners) l.onProgress(snapshot);
                    });
                    if (rate > 0) Thread.sleep(read * 1000L / rate);
                }
            }
            // A canceled copy fails the underlying Task with a plain CancellationException, so
            // failure listeners and getException see that, while Firebase Storage reports
            // cancellation as a StorageException with its canceled error code.
            if (isCanceled()) throw new CancellationException("The operation was cancelled.");
            final TaskSnapshot result = new TaskSnapshot(bytesTransferred, totalByteCount);
            main.post(() -> source.trySetResult(result));
        } catch (InterruptedException e) {
            fail(new CancellationException("The operation was cancelled."));
        } catch (Exception e) {
            fail(e);
        }
    }

    private void fail(Exception e) {
        main.post(() -> source.trySetException(e));
    }

    /** Blocks while paused; false once canceled. */
    private boolean awaitNotPaused() throws InterruptedException {
        synchronized (lock) {
            while (paused && !canceled) lock.wait();
            return !canceled;
        }
    }

    public boolean pause() {
        synchronized (lock) {
            if (paused || canceled || isComplete()) return false;
            paused = true;
            return true;
        }
    }

    public boolean resume() {
        synchronized (lock) {
            if (!paused || canceled) return false;
            paused = false;
            lock.notifyAll();
            return true;
        }
    }

    public boolean cancel() {
        synchronized (lock) {
            if (canceled || isComplete()) return false;
            canceled = true;
            lock.notifyAll();
            return true;
        }
    }

    public boolean isPaused() {
        synchronized (lock) {
            return paused;
        }
    }

    public TaskSnapshot getSnapshot() {
        return new TaskSnapshot(bytesTransferred, totalByteCount);
    }

    public FileDownloadTask addOnProgressListener(OnProgressListener<? super TaskSnapshot> listener) {
        progressListeners.add(listener);
        return this;
    }

    @Override
    public boolean isComplete() {
        return task.isComplete();
    }

    @Override
    public boolean isSuccessful() {
        return task.isSuccessful();
    }

    @Override
    public boolean isCanceled() {
        synchronized (lock) {
            return canceled;
        }
    }

    @Override
    public TaskSnapshot getResult() {
        return task.getResult();
    }

    @Override
    public <X extends Throwable> TaskSnapshot getResult(Class<X> exceptionType) throws X {
        return task.getResult(exceptionType);
    }

    @Override
    public Exception getException() {
        return task.getException();
    }

    @Override
    public FileDownloadTask addOnSuccessListener(OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Executor executor, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnSuccessListener(Activity activity, OnSuccessListener<? super TaskSnapshot> listener) {
        task.addOnSuccessListener(activity, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(OnFailureListener listener) {
        task.addOnFailureListener(listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Executor executor, OnFailureListener listener) {
        task.addOnFailureListener(executor, listener);
        return this;
    }

    @Override
    public FileDownloadTask addOnFailureListener(Activity activity, OnFailureListener listener) {
        task.addOnFailureListener(activity, listener);
        return this;
    }
}
