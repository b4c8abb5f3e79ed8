package co.valvilio;

import java.util.TimerTask;

final class OneShotTimerTask extends TimerTask {

    private TimedSyncScheduler scheduler;

    OneShotTimerTask(TimedSyncScheduler timedSyncScheduler) {
        this.scheduler = timedSyncScheduler;
    }

    @Override
    public final void run() {
        this.scheduler.runOnce();
    }
}
