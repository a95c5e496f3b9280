/*
 * Holds at most one entry per action id and, once armed, fires the action through the owning
 * Events object when its delay elapses. schedule only records entries, resumeAll arms them,
 * cancelAll stops and forgets them all, and cancel either rearms a repeating entry or drops it.
 * Each armed entry gets its own java.util.Timer.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Timer;
import java.util.TimerTask;

/**
 * One-shot or repeating timers keyed by action id; a delay is in seconds. Entries stay idle until
 * resumeAll starts them.
 */
public final class TimedTaskRegistry {
    private Hashtable entries = new Hashtable(12);
    private Events owner;

    public TimedTaskRegistry(Events owner) {
        this.owner = owner;
    }

    public final void schedule(Action action, UiNode target, long delay, boolean repeating) {
        Long key = new Long(action.id);
        // A second schedule for the same id is ignored, as is a delay of 0 or less.
        if (!this.entries.containsKey(key) && delay > 0L) {
            TaskEntry entry = new TaskEntry();
            entry.action = action;
            entry.target = target;
            entry.delay = delay;
            entry.repeating = repeating;
            this.entries.put(key, entry);
        }
    }

    public final void cancelAll() {
        if (!this.entries.isEmpty()) {
            // Timers are stopped before the owner cancels each id, so none fires during the sweep.
            this.pauseAll();
            Enumeration enumeration = this.entries.elements();

            while(enumeration.hasMoreElements()) {
                TaskEntry entry = (TaskEntry)enumeration.nextElement();
                this.owner.cancelTask(entry.action.id);
            }

            this.entries.clear();
        }

    }

    public final void resumeAll() {
        Enumeration enumeration = this.entries.elements();

        while(enumeration.hasMoreElements()) {
            TaskEntry entry = (TaskEntry)enumeration.nextElement();
            // Entries with a running timer are skipped, so calling resumeAll twice does not double
            // them.
            this.startTimer(entry);
        }

    }

    private void pauseAll() {
        Enumeration enumeration = this.entries.elements();

        while(enumeration.hasMoreElements()) {
            TaskEntry entry = (TaskEntry)enumeration.nextElement();
            stopTimer(entry);
        }

    }

    public final void cancel(long id, boolean finished) {
        Long key = new Long(id);
        TaskEntry entry = (TaskEntry)this.entries.get(key);
        // A repeating entry is rearmed after its run has cleared the timer; startTimer ignores it
        // while a timer is still set. A finished or one-shot entry is removed, and an unknown id
        // changes nothing.
        if (!finished && entry != null && entry.repeating) {
            this.startTimer(entry);
        } else {
            this.entries.remove(key);
        }

    }

    private void startTimer(TaskEntry entry) {
        if (entry != null && entry.timer == null && entry.delay > 0L) {
            try {
                entry.timer = new Timer();
                entry.timerTask = this.createTask(entry);
                // Fires once, after delay seconds (5 becomes 5000 ms); repetition only comes from
                // cancel rearming it.
                entry.timer.schedule(entry.timerTask, entry.delay * 1000L);
            } catch (OutOfMemoryError e) {
                // On OutOfMemoryError the entry is left idle, with its fields cleared, and an
                // entry is logged.
                entry.timer = null;
                entry.timerTask = null;
                Logger.getInstance().logEntry((byte)1, (short)1000, null, 39);
            }
        }

    }

    private static void stopTimer(TaskEntry entry) {
        if (entry != null && entry.timer != null) {
            entry.timer.cancel();
            entry.timer = null;
            entry.timerTask = null;
        }

    }

    private TimerTask createTask(TaskEntry taskEntry) {
        return new TimerTask() {
            private final TaskEntry entry;

            {
                this.entry = taskEntry;
            }

            public final void run() {
                // The fired timer is stopped and its fields cleared first, so cancel can rearm a
                // repeating entry. It dispatches only if the owner has no live task for this action.
                TimedTaskRegistry.stopTimer(this.entry);
                if (!owner.hasTask(this.entry.action.id)) {
                    owner.dispatch(this.entry.action, this.entry.target);
                }

            }
        };
    }

    /**
     * timer and timerTask are null while the entry is idle.
     */
    private static class TaskEntry {
        public Action action;
        public UiNode target;
        public long delay;
        public boolean repeating;
        public Timer timer;
        public TimerTask timerTask;

        private TaskEntry() {
        }
    }
}
