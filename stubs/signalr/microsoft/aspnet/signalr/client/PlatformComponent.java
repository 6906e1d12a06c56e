/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. Marks the platform the client runs on; this client needs nothing from it.
 */
package microsoft.aspnet.signalr.client;

public interface PlatformComponent {
}
