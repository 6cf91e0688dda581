/*
 * Deletes one file on a new thread named "FileDeleteTask" and posts exactly one callback to the
 * main thread with the result of File.delete, which is false when the file is missing or cannot be
 * removed.
 */
package com.peltevex.SholawatSyaikhonaMp3Offline262;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file on a worker thread and reports the result on the main thread.
 */
class FileDeleteTask {
    interface FileDeleteListener {
        void onDeleteFinished(boolean deleted);
    }

    private final FileDeleteListener listener;

    FileDeleteTask(FileDeleteListener listener) {
        this.listener = listener;
    }

    void execute(final String path) {
        // Bound to the main looper rather than the caller's, so execute can be called from any
        // thread and the listener still runs on the main thread.
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                final boolean deleted = new File(path).delete();
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        listener.onDeleteFinished(deleted);
                    }
                });
            }
        }, "FileDeleteTask").start();
    }
}
