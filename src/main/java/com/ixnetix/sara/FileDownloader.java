/*
 * Downloads urls into files on the IntentService worker, one request at a time in arrival order.
 * Each step goes out as a local broadcast that copies every extra of the request: DOWNLOADING,
 * PROGRESS, then DOWNLOADED, CANCELLED or ERROR. onStartCommand runs on the main thread before a
 * request is queued; it records each url in queued and turns a cancel for a queued url into an
 * entry in cancelled. The worker checks cancelled before starting and before every read, and these
 * two synchronized sets are the state the two threads share.
 */
package com.ixnetix.sara;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Downloads a url to a file over HTTP(S), one at a time on a worker thread, and tells each step by a
// local broadcast that carries the request's extras. A failed or cancelled download leaves no file.
public class FileDownloader extends IntentService {
    private static final String ACTION_CANCEL = "com.example.sara.FileDownloader.action.CANCEL";
    private static final String EXTRA_FROM_URI = "com.example.sara.extra.FROM_URI";
    private static final long PROGRESS_INTERVAL_MILLIS = 500;

    /**
     * Two pending requests for one url share one entry here, and the first of them to finish
     * removes it.
     */
    private final Set<String> queued = Collections.synchronizedSet(new HashSet<String>());
    private final Set<String> cancelled = Collections.synchronizedSet(new HashSet<String>());

    public FileDownloader() {
        super("FileDownloader");
    }

    // A cancel is taken here on the main thread, so it reaches the download that the worker runs
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null) {
            String url = intent.getStringExtra(EXTRA_FROM_URI);
            // A cancel for a url that is not queued is dropped, so it cannot stop a later request
            // for that url.
            if (!ACTION_CANCEL.equals(intent.getAction())) {
                queued.add(url);
            } else if (queued.contains(url)) {
                cancelled.add(url);
            }
        }
        // Cancel intents are queued too; onHandleIntent returns at once for them.
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    protected void onHandleIntent(Intent request) {
        if (request == null || ACTION_CANCEL.equals(request.getAction())) {
            return;
        }
        String url = request.getStringExtra(EXTRA_FROM_URI);
        File file = new File(request.getStringExtra("com.example.sara.extra.TO_PATH"));
        try {
            // A url cancelled before its turn skips the network and is reported CANCELLED without
            // a DOWNLOADING step.
            if (!cancelled.contains(url)) {
                download(request, url, file);
            }
            // remove returns true only if a cancel arrived, and it clears the flag so a later
            // request for the url is not cancelled.
            if (cancelled.remove(url)) {
                file.delete();
                send(result(request, "CANCELLED"));
            } else {
                send(result(request, "DOWNLOADED"));
            }
        } catch (IOException e) {
            file.delete();
            cancelled.remove(url);
            Intent error = result(request, "ERROR");
            error.putExtra("com.example.sara.extra.ERROR_MESSAGE",
                    e.getMessage() != null ? e.getMessage() : e.toString());
            send(error);
        } finally {
            // Runs on every path, so a cancel that arrives after this point is dropped.
            queued.remove(url);
        }
    }

    private void download(Intent request, String url, File file) throws IOException {
        send(result(request, "DOWNLOADING"));
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            String accept = request.getStringExtra("com.example.sara.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any HTTP status of 400 or more fails the download before the body is read.
            if (code >= 400) {
                throw new IOException(getString(R.string.http_error, code, connection.getResponseMessage()));
            }
            String type = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra("com.example.sara.extra.UNACCEPTABLE_MIME_TYPES");
            // Only the media type is compared: "audio/mpeg; charset=x" becomes "audio/mpeg".
            if (type != null && unacceptable != null && unacceptable.contains(type.split(";")[0].trim())) {
                throw new IOException(getString(R.string.unacceptable_content_type, type));
            }
            // getContentLength gives -1 when the length is unknown; then done never equals total,
            // and progress is reported by the timer alone.
            long total = connection.getContentLength();
            InputStream in = connection.getInputStream();
            OutputStream out = new FileOutputStream(file);
            try {
                byte[] buffer = new byte[8192];
                long done = 0;
                long lastProgress = 0;
                int count;
                // Cancellation is checked before each read, so a cancel takes effect after at most
                // one more 8192-byte chunk.
                while (!cancelled.contains(url) && (count = in.read(buffer)) != -1) {
                    out.write(buffer, 0, count);
                    done += count;
                    long now = System.currentTimeMillis();
                    // lastProgress starts at 0, so the first chunk is always reported. For a total
                    // of 20000 bytes, the last chunk brings done to 20000 and is reported even
                    // inside the 500 ms interval.
                    if (now - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
                        lastProgress = now;
                        Intent progress = result(request, "PROGRESS");
                        progress.putExtra("com.example.sara.extra.PROGRESS_BYTES", done);
                        progress.putExtra("com.example.sara.extra.TOTAL_BYTES", total);
                        send(progress);
                    }
                }
            } finally {
                // Closing the file first ensures its data is written before the network stream is
                // released.
                out.close();
                in.close();
            }
        } finally {
            connection.disconnect();
        }
    }

    private Intent result(Intent request, String broadcast) {
        Intent intent = new Intent("com.example.sara.FileDownloader.broadcast." + broadcast);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtras(request);
        return intent;
    }

    private void send(Intent intent) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
    }
}
