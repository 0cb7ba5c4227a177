package util;

import android.app.Activity;
import android.os.CountDownTimer;

/**
 * A countdown on the activity's UI thread, for the given time in ticks of the given interval.
 */
public final class Countdown {
    private Countdown() {
    }

    public static CountDownTimer start(Activity activity, long millisInFuture, long countDownInterval) {
        CountDownTimer timer = new CountDownTimer(millisInFuture, countDownInterval) {
            @Override
            public void onTick(long millisUntilFinished) {
            }

            @Override
            public void onFinish() {
            }
        };
        activity.runOnUiThread(timer::start);
        return timer;
    }
}
