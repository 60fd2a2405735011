/*
 * Builds and starts the server held in LocalServerImpl. A Builder collects the application, the
 * test mode flag, a save listener, a pool size and a timeout. build() wires the server to a fixed
 * thread pool through ExecutorServiceRunner, and start() launches it on its own thread at most
 * once per successful attempt. Listener declares how photos and videos are saved along with their
 * exif maps. DefaultListener only logs the map and copies the file through IOUtils.
 */
package ricoh.api.reactnativelocalserver;

import android.app.Application;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

public class LocalServer {
    private static final String LOG = "LocalServer";

    private final LocalServerImpl mImpl;
    /**
     * True from the first start call until a start attempt throws.
     */
    private final AtomicBoolean mIsStarted = new AtomicBoolean();
    private final int mTimeout;

    private LocalServer(final LocalServer.Builder builder) {
        mImpl = new LocalServerImpl(
                builder.mApplication,
                builder.mListener,
                builder.mIsTestMode);
        // Each client runs on a pool of mThreads threads. With the default of 10, an eleventh
        // concurrent client waits in the executor's queue until a thread frees up.
        mImpl.setAsyncRunner(new ExecutorServiceRunner(
                Executors.
                        newFixedThreadPool(builder.mThreads)));
        mTimeout = builder.mTimeout;
    }

    public File getTempDir() {
        return mImpl.getTempDir();
    }

    public void start() {
        // getAndSet keeps repeated calls from starting a second server thread; the flag is cleared
        // if start fails, so that start can be tried again.
        if (!mIsStarted.getAndSet(true)) {
            // Starting runs off the calling thread, so an IOException from mImpl.start is only
            // printed and never reaches the caller, who can only retry by calling start again.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        mImpl.start(mTimeout, false);
                    } catch (final IOException e) {
                        mIsStarted.set(false);
                        e.printStackTrace();
                    }
                }
            }, LOG).start();
        }
    }

    public interface Listener {
        void savePhoto(File source,
                       File destinationFile,
                       Map<String, String> exif) throws IOException;

        void savePhoto(File source,
                       Uri destinationFile,
                       Map<String, String> exif) throws IOException;

        void saveVideo(Uri source,
                       File destinationFile,
                       Map<String, String> exif) throws IOException;
    }

    private static class DefaultListener implements Listener {
        @Override
        public void savePhoto(final File source,
                              final File destinationFile,
                              final Map<String, String> exif)
                throws IOException {
            Log.d(LOG, "savePhoto: " + exif);
            IOUtils.copyFile(source, destinationFile);
        }

        @Override
        public void savePhoto(final File source,
                              final Uri destinationFile,
                              final Map<String, String> exif)
                throws IOException {
            Log.d(LOG, "savePhoto: " + exif);
            IOUtils.copyFile(source, destinationFile);
        }

        @Override
        public void saveVideo(final Uri source,
                              final File destinationFile,
                              final Map<String, String> exif)
                throws IOException {
            Log.d(LOG, "saveVideo: " + exif);
            // The File destination becomes a file Uri so the Uri-to-Uri copy can be used, since
            // the source is already a Uri.
            IOUtils.copyFile(source, Uri.fromFile(destinationFile));
        }
    }

    public static class Builder {
        private final Application mApplication;
        private final boolean mIsTestMode;
        /**
         * Copies files as they are and only logs the exif map, so no exif data is written into the
         * saved file.
         */
        private Listener mListener = new DefaultListener();
        /**
         * No bounds are checked here; newFixedThreadPool rejects a thread count below 1 with
         * IllegalArgumentException when build() runs.
         */
        private int mThreads = 10;
        /**
         * Passed unchanged to mImpl.start when the server starts.
         */
        private int mTimeout = 200;

        public Builder(Application application, boolean isTestMode) {
            mApplication = application;
            mIsTestMode = isTestMode;
        }

        public LocalServer build() {
            return new LocalServer(this);
        }

        public Builder setListener(final Listener listener) {
            mListener = listener;
            return this;
        }

        public Builder setThreads(final int threads) {
            mThreads = threads;
            return this;
        }

        public Builder setTimeout(final int timeout) {
            mTimeout = timeout;
            return this;
        }
    }
}
