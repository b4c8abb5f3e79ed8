package co.valvilio;

import java.util.TimerTask;

final class PeriodicTimerTask extends TimerTask {

    private TimedSyncScheduler scheduler;

    PeriodicTimerTask(TimedSyncScheduler timedSyncScheduler) {
        this.scheduler = timedSyncScheduler;
    }

    @Override
    public final void run() {
        this.scheduler.runPeriodic();
    }
}
