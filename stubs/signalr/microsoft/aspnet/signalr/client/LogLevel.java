/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. How much a log message matters.
 */
package microsoft.aspnet.signalr.client;

public enum LogLevel {
    Critical,
    Information,
    Verbose
}
