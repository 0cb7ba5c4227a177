package sync;

import android.content.Context;

/**
 * Background sync, scheduled when the map screen that roots its task is destroyed. Nothing in the
 * app names the work it would run, so nothing is scheduled.
 */
public final class SyncScheduler {
    private SyncScheduler() {
    }

    public static void schedule(Context context, long intervalMillis, long flexMillis) {
    }
}
