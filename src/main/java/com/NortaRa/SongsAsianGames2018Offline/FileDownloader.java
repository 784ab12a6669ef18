/*
 * Downloads files in a started service through a FIFO queue of request intents, drained by a
 * single worker thread. onStartCommand adds requests or handles cancels under the queue's lock and
 * starts a worker only when none runs; the worker clears itself under the same lock when the queue
 * is empty. Each download streams into a ".part" file that is renamed on success. Every reply
 * copies all the request's extras. lastStartId lets stopSelf end the service only once no newer
 * start command has arrived.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Downloads the URI of each request (EXTRA_FROM_URI) to its path (EXTRA_TO_PATH), one at a time
 * on a worker thread, in the order asked. The CANCEL action drops a queued request or stops the
 * running one. Each step is told by a local broadcast (DOWNLOADING, PROGRESS, DOWNLOADED,
 * CANCELLED, ERROR) that carries every extra of the request back, so AudioCacheService can read
 * the cache filename, the autoplay flag and its PendingIntent from it.
 */
public class FileDownloader extends Service {
    private static final String PREFIX = "com.NortaRa.SongsAsianGames2018Offline.";
    static final String ACTION_CANCEL = PREFIX + "FileDownloader.action.CANCEL";
    static final String BROADCAST_DOWNLOADING = PREFIX + "FileDownloader.broadcast.DOWNLOADING";
    static final String BROADCAST_PROGRESS = PREFIX + "FileDownloader.broadcast.PROGRESS";
    static final String BROADCAST_DOWNLOADED = PREFIX + "FileDownloader.broadcast.DOWNLOADED";
    static final String BROADCAST_CANCELLED = PREFIX + "FileDownloader.broadcast.CANCELLED";
    static final String BROADCAST_ERROR = PREFIX + "FileDownloader.broadcast.ERROR";
    static final String EXTRA_ACCEPT_HEADER = PREFIX + "extra.ACCEPT_HEADER";
    static final String EXTRA_UNACCEPTABLE_MIME_TYPES = PREFIX + "extra.UNACCEPTABLE_MIME_TYPES";
    static final String EXTRA_PROGRESS_BYTES = PREFIX + "extra.PROGRESS_BYTES";
    static final String EXTRA_TOTAL_BYTES = PREFIX + "extra.TOTAL_BYTES";

    /**
     * PROGRESS is sent after the first bytes, then each time this many more have arrived.
     */
    private static final long PROGRESS_STEP = 16 * 1024;

    /**
     * Applies separately to connecting and to each read, so a stalled server fails after 15 s
     * without data.
     */
    private static final int TIMEOUT_MILLISECONDS = 15000;

    private LocalBroadcastManager broadcastManager;

    /**
     * The requests waiting for the worker. It also guards current, worker and lastStartId.
     */
    private final LinkedList<Intent> queue = new LinkedList<>();

    private Intent current;

    /**
     * Set by cancel on the main thread and read by the worker between reads, hence volatile.
     */
    private volatile boolean cancelCurrent;

    private Thread worker;

    /**
     * stopSelf with the latest id stops the service only when no newer start command has come in.
     */
    private int lastStartId;

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    /**
     * A cancel is handled here at once, so it reaches a download in progress. The service stops
     * itself when nothing is queued or running.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        synchronized (queue) {
            lastStartId = startId;
            // The intent must not be null; cancel reads its URI straight away.
            if (ACTION_CANCEL.equals(intent.getAction())) {
                cancel(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
            }
            else {
                queue.add(intent);
                // Because the worker clears this field under the same lock before exiting, a new
                // request is either polled by the running worker or starts a new one.
                if (worker == null) {
                    worker = new Thread(new Runnable() {
                        @Override
                        public void run() {
                            downloadAll();
                        }
                    }, "FileDownloader");
                    worker.start();
                }
            }
            // worker is null here only after a cancel with no download running, so the service
            // ends at once.
            if (worker == null) {
                stopSelf(startId);
            }
        }
        return START_NOT_STICKY;
    }

    /**
     * A queued request for the URI is dropped and reported CANCELLED here; the running one stops
     * at its next read and is reported by the worker.
     */
    private void cancel(String uri) {
        Iterator<Intent> requests = queue.iterator();
        while (requests.hasNext()) {
            Intent request = requests.next();
            // Every queued request for the URI is removed, duplicates included; each request must
            // carry EXTRA_FROM_URI.
            if (request.getStringExtra(AudioCacheService.EXTRA_FROM_URI).equals(uri)) {
                requests.remove();
                broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            }
        }
        if ((current != null) && current.getStringExtra(AudioCacheService.EXTRA_FROM_URI).equals(uri)) {
            // The flag is reset when the worker polls the next request, so it stops only the
            // download that matches.
            cancelCurrent = true;
        }
    }

    private void downloadAll() {
        while (true) {
            Intent request;
            synchronized (queue) {
                request = queue.poll();
                current = request;
                // Clearing the flag for each request keeps a cancel aimed at the previous download
                // from stopping this one.
                cancelCurrent = false;
                if (request == null) {
                    worker = null;
                    // This happens under the lock, so no start command can slip in between the
                    // empty check and the stop.
                    stopSelf(lastStartId);
                    return;
                }
            }
            // The download runs outside the lock, so onStartCommand and cancel are never blocked
            // by network work.
            download(request);
        }
    }

    /**
     * The bytes go to the path with ".part" added and are renamed to the path once complete, so
     * a file at the path is always whole. Without EXTRA_OVERWRITE an existing file is kept and
     * reported DOWNLOADED.
     */
    private void download(Intent request) {
        String uri = request.getStringExtra(AudioCacheService.EXTRA_FROM_URI);
        File target = new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH));
        File part = new File(target.getPath() + ".part");
        // The existing file is never opened or checked; it is taken as complete, which the rename
        // below guarantees for files written here.
        if (!request.getBooleanExtra(AudioCacheService.EXTRA_OVERWRITE, false) && target.exists()) {
            broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, request));
            return;
        }
        broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADING, request));
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(uri).openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLISECONDS);
            connection.setReadTimeout(TIMEOUT_MILLISECONDS);
            String accept = request.getStringExtra(EXTRA_ACCEPT_HEADER);
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            int code = connection.getResponseCode();
            // Any status outside 2xx fails the request, for example "HTTP 404"; HttpURLConnection
            // has already followed same-protocol redirects by then.
            if ((code < 200) || (code > 299)) {
                fail(request, "HTTP " + code);
                return;
            }
            String contentType = connection.getContentType();
            ArrayList<String> unacceptable = request.getStringArrayListExtra(EXTRA_UNACCEPTABLE_MIME_TYPES);
            if ((contentType != null) && (unacceptable != null)
                    && unacceptable.contains(contentType.split(";")[0].trim().toLowerCase(Locale.ROOT))) {
                fail(request, contentType);
                return;
            }
            // An unknown length (-1) is reported as a total of 0.
            long total = Math.max(connection.getContentLengthLong(), 0);
            long progress = 0;
            long reported = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read, so a cancel takes effect after the read in
                // progress returns or times out.
                while (!cancelCurrent && ((count = in.read(buffer)) != -1)) {
                    out.write(buffer, 0, count);
                    progress += count;
                    // reported is 0 only before the first report, so the first chunk always
                    // produces a PROGRESS.
                    if ((reported == 0) || (progress - reported >= PROGRESS_STEP)) {
                        reported = progress;
                        Intent progressIntent = reply(BROADCAST_PROGRESS, request);
                        progressIntent.putExtra(EXTRA_PROGRESS_BYTES, progress);
                        progressIntent.putExtra(EXTRA_TOTAL_BYTES, total);
                        broadcastManager.sendBroadcast(progressIntent);
                    }
                }
            }
            // The cancelled partial file is deleted, and the target is never touched.
            if (cancelCurrent) {
                part.delete();
                broadcastManager.sendBroadcast(reply(BROADCAST_CANCELLED, request));
            }
            else if (part.renameTo(target)) {
                broadcastManager.sendBroadcast(reply(BROADCAST_DOWNLOADED, request));
            }
            else {
                fail(request, part.getPath());
            }
        }
        catch (IOException e) {
            // toString includes the exception class, for example a SocketTimeoutException after 15
            // s.
            fail(request, e.toString());
        }
        finally {
            if (connection != null) {
                // The connection is disconnected on every path, including the early returns for a
                // bad status or type.
                connection.disconnect();
            }
        }
    }

    private void fail(Intent request, String reason) {
        // Removes any partial bytes, so a failed download leaves neither a .part file nor a new
        // target.
        new File(request.getStringExtra(AudioCacheService.EXTRA_TO_PATH) + ".part").delete();
        Intent errorIntent = reply(BROADCAST_ERROR, request);
        errorIntent.putExtra(AudioCacheService.EXTRA_ERROR_MESSAGE, getString(R.string.unable_to_download_file,
                request.getStringExtra(AudioCacheService.EXTRA_FROM_URI), reason));
        broadcastManager.sendBroadcast(errorIntent);
    }

    private static Intent reply(String action, Intent request) {
        Intent reply = new Intent(action);
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        // Every extra of the request, including the ones this class never reads, goes back to the
        // receivers.
        reply.putExtras(request);
        return reply;
    }
}
