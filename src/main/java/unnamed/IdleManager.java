/*
 * Keeps one shared instance that runs a one-shot timer and passes an action id to a list of
 * IdleListener callbacks. Each setActive call reports activity to ScreenManager and cancels the
 * running timer. setActive(true) schedules a new timer that later notifies listeners with
 * timeoutMillis, while setActive(false) notifies them at once with 0. A listener whose handle
 * returns false is dropped from the list, so one-shot listeners remove themselves.
 */
package unnamed;

import java.util.Timer;
import java.util.TimerTask;
import java.util.Vector;

/**
 * Class which manages timing commands
 */
public final class IdleManager {

    private Timer timer;

    /**
     * Holds IdleListener objects without duplicates, because addListener checks contains before
     * adding.
     */
    private Vector listeners = new Vector(6);

    /**
     * The timer task reads this when it runs, not when it is scheduled; it stays 0 until the first
     * setActive(false) sets it to 1500.
     */
    private int timeoutMillis;

    private static IdleManager instance;

    public static IdleManager getInstance() {
        if (instance == null) {
            try {
                instance = new IdleManager();
            } catch (OutOfMemoryError oome) {
                throw new OutOfMemoryError("No memory to create idle manager");
            }
        }
        return instance;
    }

    public final synchronized void setActive(boolean active) {
        ScreenManager.getInstance().onActivity();
        if (timer != null) {
            // A cancelled Timer cannot schedule again, so a new one is made for every activation.
            timer.cancel();
        }
        if (active) {
            timer = new Timer();
            TimerTask timerTask = new TimerTask() {
                public final void run() {
                    notifyListeners(timeoutMillis);
                }
            };
            timer.schedule(timerTask, this.timeoutMillis);
            return;
        }
        this.notifyListeners(0);
        this.timeoutMillis = 1500;
    }

    public final synchronized void addListener(IdleListener listener) {
        try {
            if (!this.listeners.contains(listener)) {
                this.listeners.addElement(listener);
            }

        } catch (OutOfMemoryError oome) {
            return;
        }

    }

    public final synchronized void removeListener(IdleListener listener) {
        this.listeners.removeElement(listener);
    }

    public final void start() {
        this.setActive(true);
    }

    public final synchronized void clearListeners() {
        this.listeners.removeAllElements();
    }

    private synchronized void notifyListeners(int actionID) {
        int size = this.listeners.size();
        if (size > 0) {
            // iterate over a copy so that removing a listener doesn't skip the next one
            Object[] snapshot = new Object[size];
            this.listeners.copyInto(snapshot);
            for (int index = 0; index < snapshot.length; index++) {
                IdleListener currentListener = (IdleListener) snapshot[index];
                if (!currentListener.handle(actionID)) {
                    this.listeners.removeElement(currentListener);
                }
            }

        }
    }

    private IdleManager() {
        this.start();
    }

}
