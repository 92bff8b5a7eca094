package tasks;

import android.app.Activity;

/**
 * A task posted against an activity. Kind 15 finishes the activity's task so that a relaunch
 * starts a fresh one.
 */
public final class ActivityTask implements Runnable {

    private final int kind;
    private final Activity activity;

    public ActivityTask(int kind, Activity activity) {
        this.kind = kind;
        this.activity = activity;
    }

    @Override
    public void run() {
        if (kind == 15) {
            // This finishes this activity and the ones below it in the task that share its
            // affinity. Any other kind does nothing.
            activity.finishAffinity();
        }
    }
}
