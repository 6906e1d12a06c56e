/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. One hub of a connection: handlers for its events and calls to its methods.
 */
package microsoft.aspnet.signalr.client.hubs;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.Map;

import microsoft.aspnet.signalr.client.SignalRFuture;

public class HubProxy {

    /** Type an Object.class argument is read as: a JSON object of strings. */
    private static final Type STRING_MAP = new TypeToken<Map<String, String>>() {}.getType();

    private final HubConnection mConnection;
    private final String mHubName;
    /** The handler of each event, by lower-case event name. */
    private final Map<String, Subscription<?>> mSubscriptions = new HashMap<String, Subscription<?>>();

    private static class Subscription<E> {
        final SubscriptionHandler1<E> handler;
        final Class<E> parameterClass;

        Subscription(SubscriptionHandler1<E> handler, Class<E> parameterClass) {
            this.handler = handler;
            this.parameterClass = parameterClass;
        }
    }

    HubProxy(HubConnection connection, String hubName) {
        mConnection = connection;
        mHubName = hubName;
    }

    String getHubName() {
        return mHubName;
    }

    /**
     * Runs handler, on the connection's reader thread, for each eventName the hub pushes. The
     * event's first argument is converted to parameterClass with Gson; Object.class gives a
     * Map of strings.
     */
    public <E> void on(String eventName, SubscriptionHandler1<E> handler, Class<E> parameterClass) {
        synchronized (mSubscriptions) {
            mSubscriptions.put(eventName.toLowerCase(), new Subscription<E>(handler, parameterClass));
        }
    }

    /**
     * Calls the hub's method with args. It is sent on a thread of its own; the future completes
     * when the server has answered.
     */
    public SignalRFuture<Void> invoke(String method, Object... args) {
        return mConnection.invoke(mHubName, method, args);
    }

    /** Hands a pushed event to its handler, if there is one. */
    void onEvent(String eventName, JsonArray args) {
        Subscription<?> subscription;
        synchronized (mSubscriptions) {
            subscription = mSubscriptions.get(eventName.toLowerCase());
        }
        if (subscription != null) {
            run(subscription, args.size() > 0 ? args.get(0) : JsonNull.INSTANCE);
        }
    }

    @SuppressWarnings("unchecked")
    private <E> void run(Subscription<E> subscription, JsonElement arg) {
        Object value;
        if (subscription.parameterClass == Object.class) {
            value = mConnection.getGson().fromJson(arg, STRING_MAP);
        } else {
            value = mConnection.getGson().fromJson(arg, subscription.parameterClass);
        }
        subscription.handler.run((E) value);
    }
}
