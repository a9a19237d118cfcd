/*
 * Downloads one URL to one file per request on the IntentService worker thread; the main thread
 * can only raise the cancelled flag. A request is skipped if the file exists and OVERWRITE is off.
 * Otherwise it opens the connection, checks the status code and MIME type, streams to the file
 * with throttled progress, then reports. Every failure, cancels included, goes through one
 * IOException handler, which deletes the file and picks CANCELLED or ERROR by the flag.
 */
package com.elralia.com;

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
import java.util.Locale;

/**
 * IntentService that fetches FROM_URI over HTTP into TO_PATH, one request at a time. It reports
 * DOWNLOADING, PROGRESS, then DOWNLOADED, ERROR or CANCELLED as local broadcasts that carry the
 * request's own extras. A failed or cancelled transfer leaves no file at TO_PATH.
 */
public class FileDownloader extends IntentService {
    /**
     * At most one PROGRESS broadcast per this many milliseconds; the first chunk always sends one.
     */
    private static final long PROGRESS_INTERVAL_MILLISECS = 500;

    /**
     * Written on the main thread by CANCEL and onDestroy, read by the transfer on the worker thread
     * after each chunk. (Closing the connection from the main thread can block it until the read
     * in flight returns.)
     */
    private volatile boolean cancelled;

    public FileDownloader() {
        super("FileDownloader");
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // CANCEL is caught here: a queued intent reaches onHandleIntent only after the transfer in
        // flight has ended.
        if (intent != null && "com.elralia.com.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            cancel();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Stopping the service ends a transfer in flight the same way CANCEL does.
        cancel();
        super.onDestroy();
    }

    private void cancel() {
        cancelled = true;
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // By the time a CANCEL intent gets here the flag was already set in onStartCommand, so
        // there is nothing more to do.
        if (intent == null || "com.elralia.com.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            return;
        }
        // Cleared per request, so a CANCEL stops only the transfer running when it arrives; a
        // request that starts later runs normally.
        cancelled = false;
        final String fromUri = intent.getStringExtra("com.elralia.com.extra.FROM_URI");
        final File file = new File(intent.getStringExtra("com.elralia.com.extra.TO_PATH"));

        // An existing file counts as done without contacting the server.
        if (!intent.getBooleanExtra("com.elralia.com.extra.OVERWRITE", false) && file.exists()) {
            broadcast(intent, "DOWNLOADED");
            return;
        }

        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(fromUri).openConnection();
            final String accept = intent.getStringExtra("com.elralia.com.extra.ACCEPT_HEADER");
            if (accept != null) {
                connection.setRequestProperty("Accept", accept);
            }
            // openConnection does not connect; getResponseCode sends the request and reads the
            // status line.
            final int code = connection.getResponseCode();
            if (code < 200 || code > 299) {
                throw new IOException("HTTP " + code + " " + connection.getResponseMessage() + ": " + fromUri);
            }
            final String contentType = connection.getContentType();
            final ArrayList<String> unacceptable =
                    intent.getStringArrayListExtra("com.elralia.com.extra.UNACCEPTABLE_MIME_TYPES");
            if (contentType != null && unacceptable != null) {
                // Example: "Audio/MPEG; charset=x" becomes "audio/mpeg", so list entries must be
                // lower case to match. A missing content type or missing list skips the check.
                final String mimeType = contentType.split(";")[0].trim().toLowerCase(Locale.ROOT);
                if (unacceptable.contains(mimeType)) {
                    throw new IOException("Unacceptable MIME type " + mimeType + ": " + fromUri);
                }
            }

            broadcast(intent, "DOWNLOADING");
            // -1 when the server sends no usable length; receivers then get TOTAL_BYTES as -1.
            final long total = connection.getContentLength();
            long progress = 0;
            // Starting at 0 lets the first chunk always pass the interval test.
            long lastProgressTime = 0;
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
                final byte[] buffer = new byte[8192];
                int count;
                // The flag is checked before each read; a read that is already blocking returns
                // only when data or an error arrives.
                while (!cancelled && (count = in.read(buffer)) >= 0) {
                    out.write(buffer, 0, count);
                    progress += count;
                    final long now = System.currentTimeMillis();
                    // Example: chunks ending at 1000, 1300 and 1600 ms send a report at 1000, skip
                    // 1300 (300 < 500) and send at 1600 (600). The last bytes may go unreported;
                    // DOWNLOADED follows anyway.
                    if (now - lastProgressTime >= PROGRESS_INTERVAL_MILLISECS) {
                        lastProgressTime = now;
                        Intent progressIntent = new Intent();
                        progressIntent.putExtra("com.elralia.com.extra.PROGRESS_BYTES", progress);
                        progressIntent.putExtra("com.elralia.com.extra.TOTAL_BYTES", total);
                        broadcast(intent, "PROGRESS", progressIntent);
                    }
                }
            }
            if (cancelled) {
                // Throwing sends the cancel through the handler below, which deletes the partial
                // file.
                throw new IOException("Cancelled: " + fromUri);
            }
            broadcast(intent, "DOWNLOADED");
        } catch (IOException e) {
            // With OVERWRITE on, this also removes a file that was at TO_PATH before the request,
            // even when the failure came before any byte was written.
            file.delete();
            // An I/O error after a cancel is reported as CANCELLED too.
            if (cancelled) {
                broadcast(intent, "CANCELLED");
            } else {
                Intent error = new Intent();
                // Some exceptions carry no message; toString at least names the exception class.
                error.putExtra("com.elralia.com.extra.ERROR_MESSAGE", e.getMessage() != null ? e.getMessage() : e.toString());
                broadcast(intent, "ERROR", error);
            }
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    private void broadcast(Intent request, String what) {
        broadcast(request, what, new Intent());
    }

    /**
     * Sends "com.elralia.com.FileDownloader.broadcast." + what with the request's extras, then the
     * given intent's extras.
     */
    private void broadcast(Intent request, String what, Intent extras) {
        // Later putExtras calls overwrite keys already present, so progress or error extras win
        // over request extras of the same name.
        Intent broadcast = new Intent("com.elralia.com.FileDownloader.broadcast." + what);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtras(request);
        broadcast.putExtras(extras);
        LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
    }
}
