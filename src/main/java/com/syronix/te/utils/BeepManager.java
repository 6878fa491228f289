/*
 * Plays a queue of alarm-stream tones one after another on a timer. addBeep appends an item whose
 * start time is where the previous item's slot ends. start runs check every 10 ms on the Timer
 * thread; check plays the head item once its start time is reached and drops it once its slot of
 * length ms has passed. Queue access in check and addBeep is guarded by lockObject.
 */
package com.syronix.te.utils;

import android.media.AudioManager;
import android.media.ToneGenerator;

import com.syronix.te.App;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class BeepManager implements ILoggable {

    private final ToneGenerator toneGen;
    private final Timer timer;
    private final List<BeepItem> items;
    private final Object lockObject;
    private final MyActivity activity;

    public BeepManager(MyActivity activity) {
        toneGen = new ToneGenerator(AudioManager.STREAM_ALARM, ToneGenerator.MAX_VOLUME);
        lockObject = new Object();

        this.activity = activity;

        items = new ArrayList<>();
        timer = new Timer();
    }

    public void start() {
        log("start");

        // Zero delay and a 10 ms period, so a due beep starts about 10 ms late at most.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                check();
            }
        }, 0L, 10L);
    }

    public void stop() {
        log("stop");

        // A cancelled Timer cannot be scheduled again; start after stop throws
        // IllegalStateException. The tone generator is released with it.
        try {
            timer.cancel();
            toneGen.release();
        } catch (Exception ignored) {
        }
    }

    private void check() {
        synchronized (lockObject) {
            if (getItemCount() == 0) {
                return;
            }

            long nowMs = Calendar.getInstance().getTime().getTime();
            BeepItem item = items.get(0);
            long startMs = item.getStartTime().getTime();
            // Removal returns without playing, so the next item is only examined on the following
            // tick.
            if (nowMs >= startMs + item.getLength()) {
                items.remove(0);
                return;
            }

            // The active flag guards against replaying: the head stays in the queue for its whole
            // slot, and check sees it about every 10 ms.
            if (item.isActive() && nowMs >= startMs) {
                playItem(item);
            }
        }
    }

    private void playItem(BeepItem item) {
        try {
            log("playItem(%s)", item);

            // The flag is cleared before startTone, so a tone that throws is logged and not
            // retried.
            item.setActive(false);
            toneGen.startTone(item.getToneType(), item.getDurationMs());
        } catch (Exception e) {
            logError(Utils.format("playItem(%s)", item), e);
        }
    }

    /**
     * durationMs is how long the tone sounds and length is how long its slot lasts before the next
     * item starts; a length above durationMs leaves a silent gap.
     */
    public void addBeep(int toneType, int durationMs, int length) {
        synchronized (lockObject) {
            BeepItem item = new BeepItem(toneType, durationMs, length);
            item.setStartTime(getNextTime());
            items.add(item);

            log("addBeep(%d, %d, %d) in %s", toneType, durationMs, length, App.getInstance().getDateTimeFormat().format(item.getStartTime()));
        }
    }

    public int getItemCount() {
        return items.size();
    }

    public List<BeepItem> getItems() {
        return items;
    }

    /**
     * Example: if the last item starts at t and has length 500, the next one starts at t+500 ms.
     * On an empty queue this returns the current time, so a new beep plays on the next tick.
     */
    public Date getNextTime() {
        if (getItemCount() == 0) {
            return Calendar.getInstance().getTime();
        }

        BeepItem last = items.get(items.size() - 1);
        return new Date(last.getStartTime().getTime() + last.getLength());
    }

    @Override
    public void log(String format, Object... args) {
        App.getInstance().log(this, format, args);
    }

    @Override
    public void logError(String msg, Exception e) {
        App.getInstance().logError(this, msg, e);
    }

    public static class BeepItem {
        private final int toneType;
        private final int durationMs;
        private final int length;
        private Date startTime;
        private boolean active;

        public BeepItem(int toneType, int durationMs) {
            // The two-argument form gives a slot exactly as long as the tone, so queued beeps
            // follow with no gap.
            this(toneType, durationMs, durationMs);
        }

        public BeepItem(int toneType, int durationMs, int length) {
            this.toneType = toneType;
            this.durationMs = durationMs;
            this.length = length;

            active = true;
        }

        public int getToneType() {
            return toneType;
        }

        public int getDurationMs() {
            return durationMs;
        }

        public int getLength() {
            return length;
        }

        public Date getStartTime() {
            return startTime;
        }

        public void setStartTime(Date startTime) {
            this.startTime = startTime;
        }

        public boolean isActive() {
            return active;
        }

        public void setActive(boolean active) {
            this.active = active;
        }

        @Override
        public String toString() {
            return Utils.format("%d,%d,%s", toneType, length, App.getInstance().getDateTimeFormat().format(startTime));
        }
    }

}
