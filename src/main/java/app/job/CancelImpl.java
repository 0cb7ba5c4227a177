package app.job;

import kotlin.coroutines.CoroutineContext;
import kotlinx.coroutines.Job;

import java.util.concurrent.CancellationException;

abstract class CancelImpl {
    public static final void cancel(CoroutineContext job, CancellationException cause) {
        Job element = (Job) job.get(Job.Key);
        if (element != null) {
            element.cancel(cause);
        }
    }

    public static void cancelDefault(CoroutineContext job, CancellationException cause, int mask, Object obj) {
        // Only bit 0 of mask is read; the other bits and obj are ignored.
        CancelKt.cancel(job, (mask & 1) != 0 ? null : cause);
    }
}
