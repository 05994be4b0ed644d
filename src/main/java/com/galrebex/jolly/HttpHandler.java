package com.galrebex.jolly;

import android.content.Context;
import android.os.AsyncTask;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * One GET request to the school server, run off the main thread. The request goes to
 * http://{url}/{path segments}?{header[i]=value[i]&...}; subclasses read the outcome in
 * onPostExecute through getResponse and getSuccess, or leave it unread.
 */
public class HttpHandler extends AsyncTask<Void, Void, Void> {

    /**
     * The context the request was made from, for subclasses' dialogs and toasts.
     */
    protected Context context;

    private String Url;
    private String[] Path, Header, Value;
    private String Response = "";
    /**
     * Stays false until a 200 is seen.
     */
    private boolean Success = false;

    /**
     * Empty path segments are skipped, so a path split from "/a/b" or "a//b" still gives
     * "/a/b". Each query value is URL-encoded; a null value is sent as an empty string.
     */
    public HttpHandler(Context context, String url, String[] path, String[] header, String[] value) {
        this.context = context;
        this.Url = url;
        this.Path = path;
        this.Header = header;
        this.Value = value;
    }

    @Override
    protected Void doInBackground(Void... params) {
        HttpURLConnection connection = null;
        try {
            StringBuilder address = new StringBuilder("http://").append(Url);
            // Path and Header must not be null. An empty Path adds no segments, and an empty
            // Header adds no query.
            for (String segment : Path) {
                if (!segment.isEmpty())
                    address.append('/').append(segment);
            }
            // Value needs at least as many entries as Header. Query names are URL-encoded as well
            // as values.
            for (int i = 0; i < Header.length; i++) {
                address.append(i == 0 ? '?' : '&')
                        .append(URLEncoder.encode(Header[i], "UTF-8"))
                        .append('=')
                        .append(URLEncoder.encode(Value[i] == null ? "" : Value[i], "UTF-8"));
            }

            connection = (HttpURLConnection) new URL(address.toString()).openConnection();
            connection.setRequestMethod("GET");
            connection.setConnectTimeout(15000);
            connection.setReadTimeout(15000);

            int code = connection.getResponseCode();
            // Only 200 counts as success. Other 2xx and 3xx answers still have their bodies read,
            // but getSuccess stays false.
            Success = code == HttpURLConnection.HTTP_OK;
            // Error answers carry their body on the error stream, which is null when there is none.
            InputStream in = code < 400 ? connection.getInputStream() : connection.getErrorStream();
            if (in != null) {
                StringBuilder body = new StringBuilder();
                Reader reader = new InputStreamReader(in, "UTF-8");
                char[] buffer = new char[4096];
                int read;
                while ((read = reader.read(buffer)) != -1)
                    body.append(buffer, 0, read);
                reader.close();
                Response = body.toString();
            }
        } catch (IOException e) {
            // No answer: the response stays empty, and getSuccess stays false unless a 200 was
            // already seen before the body broke off.
            Utils.showLog(HttpHandler.class, e.toString());
        } finally {
            // Runs on every path, so the connection is released after a failure too.
            if (connection != null)
                connection.disconnect();
        }
        // AsyncTask<..., Void> has no result to give, so null is the only value.
        return null;
    }

    /**
     * The body of the answer, or "" when nothing came back.
     */
    public String getResponse() {
        return Response;
    }

    /**
     * True when the server answered 200.
     */
    public boolean getSuccess() {
        return Success;
    }
}
