/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. The HTTP side of a connection: the stream of messages, sends and the abort.
 */
package microsoft.aspnet.signalr.client.transport;

import java.io.IOException;

public interface ClientTransport {

    /**
     * Receives what the stream brings, on the transport's reader thread.
     */
    interface DataHandler {
        /** The data of one message. */
        void onData(String data);

        /** The stream has ended: error is null after a normal end or a close. */
        void onClosed(Throwable error);
    }

    /** The transport's name in the protocol's "transport" argument. */
    String getName();

    /** Opens the stream at url on a reader thread of its own and hands each message to handler. */
    void start(String url, DataHandler handler);

    /** POSTs the form-encoded body to url and returns the answer. */
    String send(String url, String body) throws IOException;

    /** Closes the stream; the reader thread then ends. */
    void close();

    /** GETs url on a thread of its own, so the caller does not wait. */
    void abort(String url);
}
