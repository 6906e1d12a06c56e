/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. Keeps the platform component the app loads.
 */
package microsoft.aspnet.signalr.client;

public class Platform {

    private static PlatformComponent sComponent;

    public static void loadPlatformComponent(PlatformComponent component) {
        sComponent = component;
    }
}
