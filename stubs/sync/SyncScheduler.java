// Stand-in for outside code that cannot be had here: the background sync that the map screen
// schedules when the screen that roots its task is destroyed. Nothing in the app names the work it
// would run, so nothing is scheduled.
package sync;

import android.content.Context;

public final class SyncScheduler {
    private SyncScheduler() {
    }

    public static void schedule(Context context, long intervalMillis, long flexMillis) {
    }
}
