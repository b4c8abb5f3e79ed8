/*
 * Answers a create-shortcut request by returning a shortcut that opens Launcher with the
 * "toallapp" extra, unless the launcher's favorites provider already holds a row using the
 * all-apps icon. In that case it shows a toast and cancels instead. Either way the activity
 * finishes at once without showing UI.
 */
package com.dorletec.mlauncher.widget;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Toast;

import com.android.launcher3.Launcher;
import com.tortuga.launcher.oreo.R;

public class AllAppShortcutActivity extends Activity {
    private static final String TAG = "AllAppShortcutActivity";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent resultIntent = new Intent();
        // Any other action leaves the result unset before finishing.
        if (this.getIntent().getAction().equals(Intent.ACTION_CREATE_SHORTCUT)) {
            if (allAppShortcutExists(this)) {
                Toast.makeText(getApplicationContext(), getResources().getString(R.string.all_app_button_exist), Toast.LENGTH_SHORT).show();
                setResult(RESULT_CANCELED);
            } else {
                Intent.ShortcutIconResource iconRes = Intent.ShortcutIconResource.fromContext(this,
                        R.drawable.all_apps_button_icon);
                Intent intent = new Intent(Intent.ACTION_MAIN);
                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                intent.setClass(this, Launcher.class);
                intent.putExtra("toallapp", true);
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_NAME, getString(R.string.allapp));
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE, iconRes);
                resultIntent.putExtra(Intent.EXTRA_SHORTCUT_INTENT, intent);
                setResult(RESULT_OK, resultIntent);
            }
        }
        finish();
    }

    public static boolean allAppShortcutExists(Context context) {
        String url = "content://com.tortuga.launcher.oreo.settings/favorites?notify=false";
        try {
            Uri contentUri = Uri.parse(url);
            String iconResource = "com.tortuga.launcher.oreo:drawable/all_apps_button_icon";
            // Rows are matched on iconResource, the package:type/name form that
            // ShortcutIconResource.fromContext produces for the icon added below.
            Cursor c = context.getContentResolver().query(contentUri, null, " iconResource= ? ",
                    new String[] { iconResource }, null);
            // moveToNext succeeds only if at least one matching row exists.
            boolean exists = c != null && c.moveToNext();
            if (c != null) {
                c.close();
            }
            return exists;
        } catch (Exception e) {
            return false;
        }
    }

}
