// Stand-in for Firebase Storage's OnProgressListener, called by FileDownloadTask on the main thread
// with a snapshot after each chunk of a download.
package com.google.firebase.storage;

public interface OnProgressListener<ProgressT> {
    void onProgress(ProgressT snapshot);
}
