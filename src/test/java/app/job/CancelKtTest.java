/*
 * Tests CancelKt's cancel helpers on plain Jobs. cancel finds the Job in a coroutine context and
 * cancels it with the given cause. cancelDefault takes a mask in which bit zero makes it ignore
 * the cause passed in.
 */
package app.job;

import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.concurrent.CancellationException;

import kotlinx.coroutines.Dispatchers;
import kotlinx.coroutines.Job;
import kotlinx.coroutines.JobKt;

import org.junit.Test;

public class CancelKtTest {

    @Test
    public void cancelCancelsTheJobOfTheContextWithTheCause() {
        Job job = JobKt.Job((Job) null);
        CancellationException cause = new CancellationException("stop");

        CancelKt.cancel(job.plus(Dispatchers.getUnconfined()), cause);

        assertTrue(job.isCancelled());
        assertSame(cause, job.getCancellationException());
    }

    @Test
    public void cancelDefaultOmitsTheCauseOnlyWhenBitZeroIsSet() {
        CancellationException cause = new CancellationException("stop");
        Job omitted = JobKt.Job((Job) null);
        Job given = JobKt.Job((Job) null);

        // Mask 1 has bit zero set, so the cause is dropped and another exception is used; mask 2
        // leaves bit zero clear, so the cause is kept.
        CancelKt.cancelDefault(omitted, cause, 1, null);
        CancelKt.cancelDefault(given, cause, 2, null);

        assertTrue(omitted.isCancelled());
        assertNotSame(cause, omitted.getCancellationException());
        assertSame(cause, given.getCancellationException());
    }
}
