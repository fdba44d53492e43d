package cloud.torviria.HajarBoussak;

import android.os.Handler;
import android.os.Looper;
import android.text.format.DateUtils;

/**
 * Runs a task on the main thread at once and then every second, from start() until stop().
 */
public class PeriodicTask {

    /**
     * Bound to the main looper, so the task runs on the main thread whichever thread creates this.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Runnable task;
    private boolean running;

    private final Runnable tick = new Runnable() {
        @Override
        public void run() {
            task.run();
            // The task may have called stop() itself
            if (running) {
                handler.postDelayed(this, DateUtils.SECOND_IN_MILLIS);
            }
        }
    };

    public PeriodicTask(Runnable task) {
        this.task = task;
    }

    /**
     * A second start() while running does nothing, so only one chain of ticks exists.
     */
    public void start() {
        if (!running) {
            running = true;
            handler.post(tick);
        }
    }

    /**
     * removeCallbacks drops a tick that is still waiting. A tick already running finishes the
     * task, then sees running false.
     */
    public void stop() {
        running = false;
        handler.removeCallbacks(tick);
    }
}
