package co.valvilio;

import com.selnofen.core.util.ContextHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the device summary that DeviceInfoCollector sends: the display record and, on request,
 * the app's own package info.
 */
final class DeviceInfoSource {

    private final ContextHelper context;

    DeviceInfoSource(ContextHelper context) {
        this.context = context;
    }

    Map<String, Object> buildSummary(boolean withApp) {
        Map<String, Object> summary = new HashMap<String, Object>();
        StatsRecord display = (StatsRecord) new DisplayInfoProvider(context, null).get();
        if (display != null) {
            summary.putAll(display.asMap());
        }
        if (withApp) {
            AppInfo app = PackageInfoLoader.loadPackageInfo(context, context.getContext().getPackageName());
            if (app != null) {
                summary.put("app", app.asMap());
            }
        }
        return summary;
    }
}
