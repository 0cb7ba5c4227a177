/*
 * Cancels the Job stored in a coroutine context; a context without a Job is left unchanged, so the
 * call is then a no-op.
 */
package app.job;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

abstract class CancelImpl {
    public static final void cancel(CoroutineContext context, CancellationException cause) {
        Job job = context.get(Job.Key);
        if (job != null) {
            job.cancel(cause);
        }
    }

    public static void cancelDefault(CoroutineContext context, CancellationException cause, int mask, Object obj) {
        // When bit 0 of mask is set, the Job is cancelled with a null cause.
        CancelKt.cancel(context, (mask & 1) != 0 ? null : cause);
    }
}
