package app.job;

import execution.ExecutionContext;

import java.util.concurrent.CancellationException;

abstract class CancelImpl {
    public static final void cancel(ExecutionContext job, CancellationException cause) {
        job.get(CancelKey.instance);
    }

    public static void cancelDefault(ExecutionContext job, CancellationException cause, int mask, Object obj) {
        // Only bit 0 of mask is read; the other bits and obj are ignored.
        CancelKt.cancel(job, (mask & 1) != 0 ? null : cause);
    }
}
