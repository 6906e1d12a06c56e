package com.alvivia.alvivia.core;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpRetryException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.net.UnknownHostException;
import java.util.HashMap;
import java.util.Map;

/**
 * The one HTTP client of the app. Endpoints are reached at baseURLString + "/" + endpoint, the
 * auth token goes in an "Authorization: Bearer" header, and every call returns the answer's body
 * as text. Failures are IOExceptions whose messages the callers test: "not authorised" for a 401
 * answer and "Unable to resolve host ..." when the server's name cannot be looked up.
 */
public class AMHTTPClient {

    /**
     * Address of the server, from the system property "am.server" (this machine, port 8080, by
     * default). SetServer replaces it with the server the user chose.
     */
    public static String baseURLString = System.getProperty("am.server", "http://localhost:8080");

    private static final int CONNECT_TIMEOUT = 15000;
    private static final int READ_TIMEOUT = 30000;

    private static AMHTTPClient instance = null;

    /**
     * Response cache of GET answers that came with a validator (ETag or Last-Modified), keyed by
     * the full address. Such a GET is sent as a conditional request and a 304 answer is served
     * from here. clearCache empties it, so that nothing of one user's data is left for the next.
     */
    private final Map<String, CachedResponse> mCache = new HashMap<>();

    private static class CachedResponse {
        String etag;
        String lastModified;
        String body;
    }

    private AMHTTPClient() {
    }

    public static synchronized AMHTTPClient getInstance() {
        if (instance == null) {
            instance = new AMHTTPClient();
        }
        return instance;
    }

    public void SetServer(String url) {
        baseURLString = url;
    }

    /**
     * True when the device has an active network connection.
     */
    public boolean isConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = cm.getActiveNetworkInfo();
        return info != null && info.isConnected();
    }

    public void clearCache() {
        synchronized (mCache) {
            mCache.clear();
        }
    }

    /**
     * GET an endpoint of the server, with args as the query (args may be null).
     */
    public String Get(String endpoint, Map<String, String> args, String token) throws IOException {
        return doGet(baseURLString + "/" + endpoint, args, token);
    }

    /**
     * GET a whole address, with args as the query and no token.
     */
    public String Get(String url, Map<String, String> args) throws IOException {
        return doGet(url, args, null);
    }

    /**
     * POST args as a form to an endpoint of the server.
     */
    public String Post(String endpoint, Map<String, String> args, String token) throws IOException {
        byte[] body = encode(args).getBytes("UTF-8");
        return send(baseURLString + "/" + endpoint, body, "application/x-www-form-urlencoded", token);
    }

    /**
     * POST the bytes of a file (e.g. a photo) to an endpoint of the server.
     */
    public String Send(String endpoint, File file, String token) throws IOException {
        byte[] body;
        InputStream in = new FileInputStream(file);
        try {
            body = readAll(in);
        } finally {
            in.close();
        }
        return send(baseURLString + "/" + endpoint, body, "application/octet-stream", token);
    }

    private String doGet(String url, Map<String, String> args, String token) throws IOException {
        String query = encode(args);
        String address = query.isEmpty() ? url : url + "?" + query;

        CachedResponse cached;
        synchronized (mCache) {
            cached = mCache.get(address);
        }

        HttpURLConnection conn = open(address, token);
        try {
            conn.setRequestMethod("GET");
            if (cached != null) {
                if (cached.etag != null) {
                    conn.setRequestProperty("If-None-Match", cached.etag);
                }
                if (cached.lastModified != null) {
                    conn.setRequestProperty("If-Modified-Since", cached.lastModified);
                }
            }

            int code = responseCode(conn);
            if (code == HttpURLConnection.HTTP_NOT_MODIFIED && cached != null) {
                return cached.body;
            }
            String body = readBody(conn, code);

            String etag = conn.getHeaderField("ETag");
            String lastModified = conn.getHeaderField("Last-Modified");
            synchronized (mCache) {
                if (etag != null || lastModified != null) {
                    CachedResponse entry = new CachedResponse();
                    entry.etag = etag;
                    entry.lastModified = lastModified;
                    entry.body = body;
                    mCache.put(address, entry);
                } else {
                    mCache.remove(address);
                }
            }
            return body;
        } finally {
            conn.disconnect();
        }
    }

    private String send(String url, byte[] body, String contentType, String token) throws IOException {
        HttpURLConnection conn = open(url, token);
        try {
            conn.setRequestMethod("POST");
            conn.setDoOutput(true);
            conn.setRequestProperty("Content-Type", contentType);
            conn.setFixedLengthStreamingMode(body.length);
            try {
                OutputStream out = conn.getOutputStream();
                out.write(body);
                out.close();
            } catch (UnknownHostException e) {
                throw unresolved(conn);
            }
            return readBody(conn, responseCode(conn));
        } finally {
            conn.disconnect();
        }
    }

    private HttpURLConnection open(String address, String token) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(address).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        conn.setUseCaches(false);
        if (token != null) {
            conn.setRequestProperty("Authorization", "Bearer " + token);
        }
        return conn;
    }

    private int responseCode(HttpURLConnection conn) throws IOException {
        try {
            return conn.getResponseCode();
        } catch (HttpRetryException e) {
            // A POST streamed with a fixed length cannot be retried after an authentication
            // challenge; the code of the answer is still known.
            return e.responseCode();
        } catch (UnknownHostException e) {
            throw unresolved(conn);
        }
    }

    private IOException unresolved(HttpURLConnection conn) {
        return new IOException("Unable to resolve host \"" + conn.getURL().getHost() + "\"");
    }

    /**
     * The body of a 2xx answer as UTF-8 text; any other answer becomes an IOException.
     */
    private String readBody(HttpURLConnection conn, int code) throws IOException {
        if (code == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new IOException("not authorised");
        }
        if (code < 200 || code > 299) {
            throw new IOException("HTTP error " + code + " from " + conn.getURL());
        }
        InputStream in = conn.getInputStream();
        try {
            return new String(readAll(in), "UTF-8");
        } finally {
            in.close();
        }
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * args as "k1=v1&k2=v2", URL-encoded; "" for null or no args.
     */
    private static String encode(Map<String, String> args) throws UnsupportedEncodingException {
        StringBuilder sb = new StringBuilder();
        if (args != null) {
            for (Map.Entry<String, String> e : args.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8"));
                sb.append('=');
                sb.append(URLEncoder.encode(e.getValue() == null ? "" : e.getValue(), "UTF-8"));
            }
        }
        return sb.toString();
    }
}
