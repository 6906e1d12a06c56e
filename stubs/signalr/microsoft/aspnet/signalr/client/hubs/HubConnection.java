/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. A connection to the server's hubs: connect, receive hub events, send hub calls, stop.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import microsoft.aspnet.signalr.client.LogLevel;
import microsoft.aspnet.signalr.client.Logger;
import microsoft.aspnet.signalr.client.SignalRFuture;
import microsoft.aspnet.signalr.client.transport.ClientTransport;

/**
 * Opens a server-sent event stream to the server's hubs, reads the connection id from the first
 * message that carries "C", routes each message that names a hub and method to the matching proxy,
 * and posts hub calls to the send address on a thread of their own. Unlike the published SignalR
 * client, this stub has no connection states and does not reconnect.
 */
public class HubConnection {

    private final String mUrl;
    private final String mQueryString;
    private final Logger mLogger;
    private final Gson mGson = new Gson();
    /** The hub proxies by lower-case hub name. */
    private final Map<String, HubProxy> mHubs = new LinkedHashMap<String, HubProxy>();
    private final AtomicInteger mCallId = new AtomicInteger();

    private volatile ClientTransport mTransport;
    private volatile String mConnectionId;

    /**
     * url is the server's SignalR address ("/signalr" is added when useDefaultUrl is true);
     * queryString (e.g. "token=...") is added to every request.
     */
    public HubConnection(String url, String queryString, boolean useDefaultUrl, Logger logger) {
        if (useDefaultUrl) {
            url = url + (url.endsWith("/") ? "signalr" : "/signalr");
        }
        mUrl = url;
        mQueryString = queryString;
        mLogger = logger;
    }

    public Logger getLogger() {
        return mLogger;
    }

    public HubProxy createHubProxy(String hubName) {
        HubProxy proxy = new HubProxy(this, hubName);
        mHubs.put(hubName.toLowerCase(), proxy);
        return proxy;
    }

    /**
     * Opens the event stream. The future completes when the server's first message gives the
     * connection id, or fails (ExecutionException from get()) when the stream cannot be opened,
     * e.g. HTTP 401 for an unknown token.
     */
    public SignalRFuture<Void> start(final ClientTransport transport) {
        final SignalRFuture<Void> started = new SignalRFuture<Void>();
        mTransport = transport;
        mConnectionId = null;

        JsonArray connectionData = new JsonArray();
        for (HubProxy proxy : mHubs.values()) {
            JsonObject hub = new JsonObject();
            hub.addProperty("name", proxy.getHubName());
            connectionData.add(hub);
        }
        // Unlike the published SignalR client, which negotiates first and then connects with the
        // token the server returns, this stub opens /connect straight away. Calls and stop() then
        // pass the connection id that the first message gave.
        String url = mUrl + "/connect?transport=" + transport.getName()
                + "&connectionData=" + encode(connectionData.toString()) + "&" + mQueryString;
        mLogger.log("SignalR starting " + mUrl, LogLevel.Information);

        transport.start(url, new ClientTransport.DataHandler() {
            @Override
            public void onData(String data) {
                mLogger.log("SignalR received " + data, LogLevel.Verbose);
                JsonObject message;
                try {
                    JsonElement element = JsonParser.parseString(data);
                    if (!element.isJsonObject()) {
                        return;
                    }
                    message = element.getAsJsonObject();
                } catch (RuntimeException e) {
                    return;
                }
                if (message.has("C") && mTransport == transport && mConnectionId == null) {
                    mConnectionId = message.get("C").getAsString();
                    mLogger.log("SignalR connected, id " + mConnectionId, LogLevel.Information);
                    started.setResult(null);
                }
                if (message.has("H") && message.has("M")) {
                    HubProxy proxy = mHubs.get(message.get("H").getAsString().toLowerCase());
                    if (proxy == null) {
                        return;
                    }
                    JsonArray args = message.has("A") ? message.getAsJsonArray("A") : new JsonArray();
                    try {
                        proxy.onEvent(message.get("M").getAsString(), args);
                    } catch (RuntimeException e) {
                        // A failing handler must not end the reader thread.
                        mLogger.log("SignalR handler failed: " + e, LogLevel.Critical);
                    }
                }
            }

            @Override
            public void onClosed(Throwable error) {
                if (error != null) {
                    mLogger.log("SignalR stream failed: " + error, LogLevel.Critical);
                    started.triggerError(error);
                } else {
                    mLogger.log("SignalR stream closed", LogLevel.Information);
                    started.triggerError(new IOException("SignalR stream closed"));
                }
            }
        });
        return started;
    }

    /**
     * Closes the stream and tells the server to drop the connection.
     */
    public void stop() {
        ClientTransport transport = mTransport;
        String connectionId = mConnectionId;
        mTransport = null;
        mConnectionId = null;
        if (transport == null) {
            return;
        }
        mLogger.log("SignalR stopping", LogLevel.Information);
        transport.close();
        if (connectionId != null) {
            transport.abort(mUrl + "/abort?connectionId=" + encode(connectionId) + "&" + mQueryString);
        }
    }

    /**
     * Sends a hub call on a thread of its own, so a handler on the reader thread can call it. The
     * future completes when the server has answered.
     */
    SignalRFuture<Void> invoke(String hubName, String method, Object[] args) {
        final SignalRFuture<Void> result = new SignalRFuture<Void>();
        final ClientTransport transport = mTransport;
        String connectionId = mConnectionId;
        if (transport == null || connectionId == null) {
            result.triggerError(new IllegalStateException("SignalR is not connected"));
            return result;
        }

        JsonObject call = new JsonObject();
        call.addProperty("H", hubName);
        call.addProperty("M", method);
        call.add("A", mGson.toJsonTree(args));
        call.addProperty("I", String.valueOf(mCallId.getAndIncrement()));
        final String url = mUrl + "/send?transport=" + transport.getName()
                + "&connectionId=" + encode(connectionId) + "&" + mQueryString;
        final String body = "data=" + encode(call.toString());

        Thread sender = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String answer = transport.send(url, body);
                    mLogger.log("SignalR call answered " + answer, LogLevel.Verbose);
                    result.setResult(null);
                } catch (IOException e) {
                    mLogger.log("SignalR call failed: " + e, LogLevel.Critical);
                    result.triggerError(e);
                }
            }
        }, "SignalR send");
        sender.setDaemon(true);
        sender.start();
        return result;
    }

    Gson getGson() {
        return mGson;
    }

    private static String encode(String value) {
        try {
            return URLEncoder.encode(value, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException(e);
        }
    }
}
