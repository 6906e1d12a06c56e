/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. The Android platform; the client's HTTP is plain java.net, so it adds nothing.
 */
package microsoft.aspnet.signalr.client.http.android;

import microsoft.aspnet.signalr.client.PlatformComponent;

public class AndroidPlatformComponent implements PlatformComponent {
}
