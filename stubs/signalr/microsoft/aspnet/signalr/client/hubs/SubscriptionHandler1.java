/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. Handler of a hub event with one argument; it runs on the connection's reader thread.
 */
package microsoft.aspnet.signalr.client.hubs;

public interface SubscriptionHandler1<E> {
    void run(E p1);
}
