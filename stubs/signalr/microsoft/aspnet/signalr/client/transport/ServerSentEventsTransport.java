/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. Reads the server's event stream with java.net.HttpURLConnection on a reader thread.
 */
package microsoft.aspnet.signalr.client.transport;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;

public class ServerSentEventsTransport implements ClientTransport {

    private static final int CONNECT_TIMEOUT = 15000;

    private final Logger mLogger;
    private HttpURLConnection mStream;
    private volatile boolean mClosed = false;

    public ServerSentEventsTransport(Logger logger) {
        mLogger = logger;
    }

    @Override
    public String getName() {
        return "serverSentEvents";
    }

    @Override
    public void start(final String url, final DataHandler handler) {
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    mLogger.log("SSE connecting to " + url, LogLevel.Verbose);
                    HttpURLConnection stream = (HttpURLConnection) new URL(url).openConnection();
                    stream.setConnectTimeout(CONNECT_TIMEOUT);
                    stream.setRequestProperty("Accept", "text/event-stream");
                    synchronized (ServerSentEventsTransport.this) {
                        if (mClosed) {
                            handler.onClosed(null);
                            return;
                        }
                        mStream = stream;
                    }
                    int code = stream.getResponseCode();
                    if (code / 100 != 2) {
                        throw new IOException("SSE connect answered HTTP " + code);
                    }
                    BufferedReader in = new BufferedReader(
                            new InputStreamReader(stream.getInputStream(), "UTF-8"));
                    // A message is its "data:" lines (joined by newlines) up to a blank line.
                    StringBuilder data = new StringBuilder();
                    String line;
                    while ((line = in.readLine()) != null) {
                        if (line.isEmpty()) {
                            if (data.length() > 0 && !mClosed) {
                                handler.onData(data.toString());
                            }
                            data.setLength(0);
                        } else if (line.startsWith("data:")) {
                            String value = line.substring(5);
                            if (value.startsWith(" ")) {
                                value = value.substring(1);
                            }
                            if (data.length() > 0) {
                                data.append('\n');
                            }
                            data.append(value);
                        }
                    }
                    handler.onClosed(null);
                } catch (IOException e) {
                    // Closing the stream from stop() ends the read with an exception too.
                    handler.onClosed(mClosed ? null : e);
                }
            }
        }, "SignalR SSE reader");
        reader.setDaemon(true);
        reader.start();
    }

    @Override
    public String send(String url, String body) throws IOException {
        mLogger.log("SSE send to " + url, LogLevel.Verbose);
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            connection.setConnectTimeout(CONNECT_TIMEOUT);
            connection.setRequestMethod("POST");
            connection.setDoOutput(true);
            connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            OutputStream out = connection.getOutputStream();
            out.write(body.getBytes("UTF-8"));
            out.close();
            int code = connection.getResponseCode();
            if (code / 100 != 2) {
                throw new IOException("SSE send answered HTTP " + code);
            }
            return readAll(connection.getInputStream());
        } finally {
            connection.disconnect();
        }
    }

    /**
     * Disconnects on a thread of its own: disconnecting waits for the reader thread's read, which
     * ends only when the server drops the stream (after abort), so the caller must not wait.
     */
    @Override
    public synchronized void close() {
        mClosed = true;
        final HttpURLConnection stream = mStream;
        if (stream != null) {
            Thread closer = new Thread(new Runnable() {
                @Override
                public void run() {
                    stream.disconnect();
                }
            }, "SignalR SSE close");
            closer.setDaemon(true);
            closer.start();
        }
    }

    @Override
    public void abort(final String url) {
        Thread aborter = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
                    connection.setConnectTimeout(CONNECT_TIMEOUT);
                    connection.getResponseCode();
                    connection.disconnect();
                } catch (IOException e) {
                    mLogger.log("SSE abort failed: " + e, LogLevel.Information);
                }
            }
        }, "SignalR abort");
        aborter.setDaemon(true);
        aborter.start();
    }

    private static String readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            bytes.write(buffer, 0, n);
        }
        in.close();
        return bytes.toString("UTF-8");
    }
}
