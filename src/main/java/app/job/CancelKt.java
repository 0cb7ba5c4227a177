package app.job;

import kotlin.coroutines.CoroutineContext;

import java.util.concurrent.CancellationException;

public abstract class CancelKt {
    /**
     * Forwards to CancelImpl unchanged; cause is null when reached through cancelDefault with bit
     * 0 set.
     */
    public static final void cancel(CoroutineContext context, CancellationException cause) {
        CancelImpl.cancel(context, cause);
    }

    // Bit 0 of mask set means the cause argument was omitted.
    public static void cancelDefault(CoroutineContext context, CancellationException cause, int mask, Object obj) {
        CancelImpl.cancelDefault(context, cause, mask, obj);
    }
}
