/*
 * Sends an HTTP request on an AsyncTask and hands the body, or a ZenException, to a
 * RequestListener on the main thread. The shared common parameters are merged with the request's
 * own, and the request's value wins when a key is shared. They are then URL-encoded into the query
 * string for GET or into the body for POST.
 */
package com.lannoria.platform.common.net;

import android.os.AsyncTask;

import com.lannoria.platform.common.RequestListener;
import com.lannoria.platform.common.exception.ZenException;
import com.lannoria.platform.request.NetworkParameters;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Runs a request off the UI thread and calls the listener back on the main thread. Every request
 * carries the common parameters (the game's and the app's ids).
 */
public class AsyncZenRunner {
    /**
     * Filled by LannoRiaApp.addGameHttpParams; its entries stay for the rest of the process.
     */
    public static final NetworkParameters commonParams = new NetworkParameters();

    public static void request(final String url, final NetworkParameters params, final String method,
            final RequestListener listener) {
        new AsyncTask<Void, Void, Object>() {
            @Override
            protected Object doInBackground(Void... voids) {
                try {
                    return openUrl(url, params, method);
                } catch (IOException e) {
                    // The exception is returned rather than thrown, because doInBackground cannot
                    // throw a checked exception across to the main thread; onPostExecute tells the
                    // two cases apart by type.
                    return new ZenException(e.toString());
                }
            }

            @Override
            protected void onPostExecute(Object result) {
                if (result instanceof ZenException) {
                    listener.onError((ZenException) result);
                } else {
                    listener.onComplete((String) result);
                }
            }
        }.execute();
    }

    private static String openUrl(String url, NetworkParameters params, String method) throws IOException {
        NetworkParameters all = new NetworkParameters();
        all.addAll(commonParams);
        // Added after the common ones, so a request's own value replaces a common value with the
        // same key.
        all.addAll(params);
        String query = all.encode();
        boolean post = "POST".equals(method);
        // Only the exact string POST sends a body; any other method puts the query on the URL, for
        // example url?gameId=7&appId=3.
        HttpURLConnection conn = (HttpURLConnection) new URL(post ? url : url + "?" + query).openConnection();
        // Ten seconds each for connecting and for reading.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(10000);
        conn.setRequestMethod(method);
        if (post) {
            conn.setDoOutput(true);
            OutputStream os = conn.getOutputStream();
            os.write(query.getBytes("UTF-8"));
            os.close();
        }
        try {
            // A status other than 200 becomes an IOException, so it reaches onError in the same
            // way as a network failure.
            if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new IOException("HTTP " + conn.getResponseCode());
            }
            InputStream is = conn.getInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buf = new byte[4096];
            int n;
            while ((n = is.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            is.close();
            return out.toString("UTF-8");
        } finally {
            conn.disconnect();
        }
    }
}
