package app.solvotor.terindah;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread, then tells its callback on the main thread.
 */
final class FileDeleter {

    interface DeleteCallback {
        void onDeleted(boolean deleted);
    }

    private final DeleteCallback callback;

    FileDeleter(DeleteCallback callback) {
        this.callback = callback;
    }

    void execute(final String path) {
        // The Handler is bound to the main looper, not the caller's, so execute may be called from
        // any thread.
        final Handler mainThread = new Handler(Looper.getMainLooper());
        new Thread(new Runnable() {
            @Override
            public void run() {
                // delete gives false when the file is missing or can't be removed. The callback
                // gets that result rather than an exception.
                final boolean deleted = new File(path).delete();
                mainThread.post(new Runnable() {
                    @Override
                    public void run() {
                        callback.onDeleted(deleted);
                    }
                });
            }
        }, "FileDeleter").start();
    }
}
