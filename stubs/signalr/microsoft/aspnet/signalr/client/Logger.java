/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. Receives the client's log messages.
 */
package microsoft.aspnet.signalr.client;

public interface Logger {
    void log(String message, LogLevel level);
}
