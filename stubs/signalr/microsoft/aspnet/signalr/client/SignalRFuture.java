/*
 * Part of a small working SignalR client (server-sent events transport only), written for this
 * app. The result of a connection start or a hub call, which get() waits for.
 */
package microsoft.aspnet.signalr.client;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutionException;

public class SignalRFuture<V> {

    private final CountDownLatch mDone = new CountDownLatch(1);
    private V mResult;
    private Throwable mError;

    /** Completes the future with a result. Only the first completion counts. */
    public synchronized void setResult(V result) {
        if (mDone.getCount() == 0) {
            return;
        }
        mResult = result;
        mDone.countDown();
    }

    /** Completes the future with an error, which get() throws wrapped in an ExecutionException. */
    public synchronized void triggerError(Throwable error) {
        if (mDone.getCount() == 0) {
            return;
        }
        mError = error;
        mDone.countDown();
    }

    /** Waits until the future completes, then returns its result or throws its error. */
    public V get() throws InterruptedException, ExecutionException {
        mDone.await();
        synchronized (this) {
            if (mError != null) {
                throw new ExecutionException(mError);
            }
            return mResult;
        }
    }
}
