package com.peltevex.SholawatSyaikhonaMp3Offline262;

/**
 * Deletes a file off the main thread. SKELETON.
 */
class FileDeleteTask {
    interface FileDeleteListener {
        void onDeleteFinished(boolean deleted);
    }

    FileDeleteTask(FileDeleteListener listener) {
    }

    void execute(String path) {
    }
}
