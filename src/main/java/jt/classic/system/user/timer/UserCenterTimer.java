/*
 * Periodically rebuilds the user center by calling UserCenter.getInstance().initCenter() on the
 * thread of a java.util.Timer. runTask schedules the repeating task using the delay and period,
 * whose defaults are 5 s and 10 s. stopTask cancels the timer, after which this object cannot
 * schedule again.
 */
package jt.classic.system.user.timer;

import java.util.Timer;
import java.util.TimerTask;

import jt.classic.system.ISystem;
import jt.classic.system.user.UserCenter;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UserCenterTimer {

    private Logger logger = LoggerFactory.getLogger(getClass());

    private Timer timer = new Timer();

    private long delay = 5 * 1000;

    private long period = 10 * 1000;

    /**
     * Non-positive arguments keep the defaults, e.g. (0, 30000) waits 5 s and then repeats every
     * 30 s.
     */
    public UserCenterTimer(long delay, long period) {
        if (delay > 0) {
            this.delay = delay;
        }
        if (period > 0) {
            this.period = period;
        }
    }

    public void runTask() {
        logger.info("system message: user-center task is running...");
        // Each call adds another repeating task to the same timer thread.
        timer.schedule(new MyTask(), delay, period);
    }

    public void stopTask() {
        logger.info("system message: user-center is cancelled...");
        timer.cancel();
    }

    private class MyTask extends TimerTask {
        public void run() {
            // Runtime exceptions are caught here because an uncaught exception would end the Timer
            // thread and stop all later runs.
            try {
            UserCenter center = UserCenter.getInstance();
            center.initCenter();
            } catch (RuntimeException ex) {
                ISystem.catchException(this, ex);
            }
        }
    }

}
