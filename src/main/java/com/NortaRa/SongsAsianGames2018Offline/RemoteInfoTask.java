/*
 * Fetches a live stream's listener statistics off the main thread and hands them to a callback.
 * doInBackground derives the status page URL from the stream URL and reads the body, and parse
 * turns the body into an ItemResult. Failures store a code in errorCode instead of throwing.
 * onPostExecute then runs on the main thread and reports that code, if any, before the result. The
 * stream URL and the error code are kept in fields, so each instance serves one execution.
 */
package com.NortaRa.SongsAsianGames2018Offline;

import android.os.AsyncTask;
import android.support.v4.text.HtmlCompat;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Asks a live stream's SHOUTcast v1 server for its status page, /7.html on the stream's host and
 * port. The page's body is one line, currentlisteners,streamstatus,peaklisteners,maxlisteners,
 * uniquelisteners,bitrate,songtitle, where the song title may itself hold commas.
 * <p>
 * On failure the callback's onError gets the stream URL and a code, -1 when the page is not a
 * status line, -2 when the server cannot be reached, -3 when it answers with an HTTP error; then
 * onResult gets a result with badHtml set for -1 and -3, and ItemResult.empty() for -2.
 */
public class RemoteInfoTask extends AsyncTask<String, Void, ItemResult> {
    static final int ERROR_NOT_STATUS_PAGE = -1;
    static final int ERROR_UNREACHABLE = -2;
    static final int ERROR_HTTP_STATUS = -3;

    /**
     * Receives a fetch's outcome on the main thread.
     */
    public interface ItemCallback {
        void onResult(ItemResult result);

        /**
         * Called before onResult when the fetch failed; url is the stream's URL.
         */
        default void onError(String url, int code) {
        }
    }

    private final ItemCallback callback;
    private String streamUrl;
    /**
     * 0 means no failure; fail and the IOException handler overwrite it with a negative code.
     */
    private int errorCode = 0;

    public RemoteInfoTask(ItemCallback callback) {
        this.callback = callback;
    }

    @Override
    protected ItemResult doInBackground(String... urls) {
        streamUrl = urls[0];
        try {
            URL stream = new URL(streamUrl);
            URL statusPage = new URL(stream.getProtocol(), stream.getHost(), stream.getPort(),
                    "/7.html");
            HttpURLConnection connection = (HttpURLConnection) statusPage.openConnection();
            // SHOUTcast servers send the stream itself, not the page, to clients that are no
            // browser.
            connection.setRequestProperty("User-Agent", "Mozilla/5.0");
            try {
                // getResponseCode sends the request; an IOException here or while reading still
                // reaches disconnect through finally, and then the outer catch as the unreachable
                // case.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return fail(ERROR_HTTP_STATUS);
                }
                return parse(read(connection.getInputStream()));
            }
            finally {
                connection.disconnect();
            }
        }
        catch (IOException e) {
            errorCode = ERROR_UNREACHABLE;
            return ItemResult.empty();
        }
    }

    private ItemResult parse(String page) {
        // fromHtml removes any markup and decodes entities, so only the plain status line is
        // split.
        String line = HtmlCompat.fromHtml(page, HtmlCompat.FROM_HTML_MODE_LEGACY).toString().trim();
        // A limit of 7 keeps commas inside the title: 3,1,10,100,5,128,Artist, Song leaves Artist,
        // Song whole as field 6.
        String[] fields = line.split(",", 7);
        if (fields.length < 7) {
            return fail(ERROR_NOT_STATUS_PAGE);
        }
        int[] numbers = new int[6];
        try {
            for (int i = 0; i < numbers.length; i++) {
                numbers[i] = Integer.parseInt(fields[i].trim());
            }
        }
        catch (NumberFormatException e) {
            return fail(ERROR_NOT_STATUS_PAGE);
        }
        // Passes streamstatus, currentlisteners, uniquelisteners, peaklisteners, maxlisteners and
        // bitrate in that argument order, then the title; the last argument false marks a good
        // page.
        return new ItemResult(numbers[1], numbers[0], numbers[4], numbers[2], numbers[3],
                numbers[5], fields[6].trim(), false);
    }

    /**
     * Records the code for onPostExecute and returns an all-zero result whose last flag is true,
     * the badHtml case.
     */
    private ItemResult fail(int code) {
        errorCode = code;
        return new ItemResult(0, 0, 0, 0, 0, 0, "", true);
    }

    private static String read(InputStream input) throws IOException {
        try {
            ByteArrayOutputStream page = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int count;
            while ((count = input.read(buffer)) != -1) {
                page.write(buffer, 0, count);
            }
            // The body is decoded only after every byte has arrived, so a multi-byte character
            // split across two reads stays intact.
            return page.toString("UTF-8");
        }
        finally {
            input.close();
        }
    }

    @Override
    protected void onPostExecute(ItemResult result) {
        // onError comes first so the caller can note the failure before it handles the empty or
        // badHtml result.
        if (errorCode != 0) {
            callback.onError(streamUrl, errorCode);
        }
        callback.onResult(result);
    }
}
