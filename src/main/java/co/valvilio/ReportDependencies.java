package co.valvilio;

import com.selnofen.core.storage.SecuredPreferences;
import com.selnofen.core.util.IContext;

/**
 * What the reporting jobs share: the app context, the report store, the preferences, the task
 * queues and the settings.
 */
final class ReportDependencies {

    final IContext context;
    final UserAgentStore reportStore;
    final SecuredPreferences preferences;
    final TaskQueues scheduler;
    ConfigNode settings;

    ReportDependencies(IContext context, UserAgentStore reportStore, SecuredPreferences preferences,
                       TaskQueues scheduler, ConfigNode settings) {
        this.context = context;
        this.reportStore = reportStore;
        this.preferences = preferences;
        this.scheduler = scheduler;
        this.settings = settings;
    }
}
