package com.android.launcher3;

import android.app.Activity;
import android.app.SearchManager;
import android.app.WallpaperManager;
import android.content.ActivityNotFoundException;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.content.res.Resources;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.launcher3.setting.MWorkspaceSettings;
import com.tortuga.launcher.oreo.R;

import java.net.URISyntaxException;
import java.util.Collections;
import java.util.List;

/**
 * The home screen: a search bar, the favorites laid out in rows x columns per page with the pages
 * side by side, a page indicator, and the all-apps list (opened by the extra "toallapp").
 */
public class Launcher extends Activity implements View.OnClickListener, View.OnLongClickListener {
    private static final int REQUEST_CREATE_SHORTCUT = 1;

    private LauncherAppState mApp;
    private EditText mSearchBar;
    private HorizontalScrollView mDesktop;
    private LinearLayout mPages;
    private TextView mPageIndicator;
    private GridView mAllApps;
    private int mPageCount = 1;
    private int mCurrentPage;
    private boolean mWorkspaceLocked;
    private boolean mWallpaperLocked;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.launcher);
        LauncherAppState.setApplicationContext(getApplicationContext());
        mApp = LauncherAppState.getInstance();
        mApp.setLauncher(this);
        mSearchBar = (EditText) findViewById(R.id.search_bar);
        mDesktop = (HorizontalScrollView) findViewById(R.id.desktop);
        mPages = (LinearLayout) findViewById(R.id.desktop_pages);
        mPageIndicator = (TextView) findViewById(R.id.page_indicator);
        mAllApps = (GridView) findViewById(R.id.all_apps);

        mSearchBar.setOnEditorActionListener((v, actionId, event) -> {
            startSafely(new Intent(Intent.ACTION_WEB_SEARCH)
                    .putExtra(SearchManager.QUERY, v.getText().toString()));
            return true;
        });
        mDesktop.setOnScrollChangeListener(
                (v, scrollX, scrollY, oldScrollX, oldScrollY) -> onDesktopScrolled(scrollX));

        MWorkspaceSettings settings = getWorkspaceSettings();
        lockWorkspaceScreen(settings.lockScreen);
        lockWallpaper(settings.lockWallpaper);
        showSearchBar(!settings.unShowSearchBar);
        setSearchBarStyle();
        handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Favorites and the rows, columns and icon size may have changed while away.
        bindWorkspace();
    }

    @Override
    protected void onDestroy() {
        if (mApp.getLauncher() == this) {
            mApp.setLauncher(null);
        }
        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        mAllApps.setVisibility(View.GONE);
    }

    private MWorkspaceSettings getWorkspaceSettings() {
        return mApp.getInvariantDeviceProfile().getDeviceProfile(this)
                .launcherCustomSettings.workspaceSettings;
    }

    private void handleIntent(Intent intent) {
        boolean toAllApps = intent.getBooleanExtra("toallapp", false);
        if (toAllApps) {
            bindAllApps();
        }
        mAllApps.setVisibility(toAllApps ? View.VISIBLE : View.GONE);
    }

    public void lockWorkspaceScreen(boolean lock) {
        mWorkspaceLocked = lock;
    }

    public void lockWallpaper(boolean lock) {
        mWallpaperLocked = lock;
    }

    public void showSearchBar(boolean show) {
        mSearchBar.setVisibility(show ? View.VISIBLE : View.GONE);
    }

    public void setIndicatorStyle() {
        int style = getWorkspaceSettings().indicatorStyle;
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < mPageCount; i++) {
            if (i > 0) {
                text.append(style == 1 ? "\n" : " ");
            }
            if (style == 2) {
                text.append(i == mCurrentPage ? "[" + (i + 1) + "]" : String.valueOf(i + 1));
            } else {
                text.append(i == mCurrentPage ? "\u25cf" : "\u25cb");
            }
        }
        mPageIndicator.setText(text);
    }

    public void setSearchBarStyle() {
        GradientDrawable background = new GradientDrawable();
        background.setColor(Color.WHITE);
        background.setCornerRadius(dp(getWorkspaceSettings().searchbarStyle == 2 ? 24 : 2));
        mSearchBar.setBackground(background);
    }

    private void bindWorkspace() {
        MWorkspaceSettings settings = getWorkspaceSettings();
        int perPage = settings.rows * settings.columns;
        int pageWidth = getResources().getDisplayMetrics().widthPixels;
        mPages.removeAllViews();
        try (Cursor c = getContentResolver().query(LauncherProvider.CONTENT_URI, null, null, null,
                "_id")) {
            mPageCount = Math.max(1, (c.getCount() + perPage - 1) / perPage);
            for (int p = 0; p < mPageCount; p++) {
                LinearLayout page = new LinearLayout(this);
                page.setOrientation(LinearLayout.VERTICAL);
                page.setOnLongClickListener(this);
                mPages.addView(page, new LinearLayout.LayoutParams(pageWidth,
                        ViewGroup.LayoutParams.MATCH_PARENT));
                for (int r = 0; r < settings.rows; r++) {
                    LinearLayout row = new LinearLayout(this);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    page.addView(row, new LinearLayout.LayoutParams(
                            ViewGroup.LayoutParams.MATCH_PARENT, 0, 1));
                    for (int col = 0; col < settings.columns; col++) {
                        View cell = c.moveToNext() ? newItemView(c, dp(settings.iconSize))
                                : new View(this);
                        row.addView(cell, new LinearLayout.LayoutParams(0,
                                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                    }
                }
            }
        }
        mCurrentPage = Math.min(mCurrentPage, mPageCount - 1);
        setIndicatorStyle();
    }

    private View newItemView(Cursor c, int iconSize) {
        TextView view = new TextView(this);
        view.setTextColor(Color.WHITE);
        view.setShadowLayer(2, 0, 1, Color.BLACK);
        Drawable icon = getPackageManager().getDefaultActivityIcon();
        try {
            Resources res = getPackageManager().getResourcesForApplication(
                    c.getString(c.getColumnIndexOrThrow("iconPackage")));
            icon = res.getDrawable(res.getIdentifier(
                    c.getString(c.getColumnIndexOrThrow("iconResource")), null, null), null);
        } catch (Exception e) {
            // No icon stored, or its package or resource is gone: the default icon stays.
        }
        setLabel(view, c.getString(c.getColumnIndexOrThrow("title")), icon, iconSize);
        view.setGravity(Gravity.CENTER);
        view.setTag(c.getString(c.getColumnIndexOrThrow("intent")));
        view.setOnClickListener(this);
        view.setOnLongClickListener(this);
        return view;
    }

    private void setLabel(TextView view, CharSequence label, Drawable icon, int iconSize) {
        view.setText(label);
        icon.setBounds(0, 0, iconSize, iconSize);
        view.setCompoundDrawables(null, icon, null, null);
    }

    private void bindAllApps() {
        final PackageManager pm = getPackageManager();
        final List<ResolveInfo> apps = pm.queryIntentActivities(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), 0);
        Collections.sort(apps, new ResolveInfo.DisplayNameComparator(pm));
        mAllApps.setAdapter(new ArrayAdapter<ResolveInfo>(this, android.R.layout.simple_list_item_1,
                apps) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                TextView view = (TextView) super.getView(position, convertView, parent);
                ResolveInfo info = getItem(position);
                setLabel(view, info.loadLabel(pm), info.loadIcon(pm), dp(48));
                view.setGravity(Gravity.CENTER);
                view.setTextSize(13);
                return view;
            }
        });
        mAllApps.setOnItemClickListener((parent, view, position, id) -> {
            ActivityInfo info = apps.get(position).activityInfo;
            startSafely(new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                    .setClassName(info.packageName, info.name));
        });
    }

    private void onDesktopScrolled(int scrollX) {
        int pageWidth = getResources().getDisplayMetrics().widthPixels;
        mCurrentPage = Math.round(scrollX / (float) pageWidth);
        setIndicatorStyle();
        if (!mWallpaperLocked && mPageCount > 1) {
            WallpaperManager.getInstance(this).setWallpaperOffsets(mDesktop.getWindowToken(),
                    scrollX / (float) ((mPageCount - 1) * pageWidth), 0.5f);
        }
    }

    /** A desktop item: starts its intent. */
    @Override
    public void onClick(View v) {
        try {
            startSafely(Intent.parseUri((String) v.getTag(), 0));
        } catch (URISyntaxException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    /** The desktop or an item: unless locked, asks for a shortcut to add. */
    @Override
    public boolean onLongClick(View v) {
        if (!mWorkspaceLocked) {
            startActivityForResult(new Intent(Intent.ACTION_CREATE_SHORTCUT),
                    REQUEST_CREATE_SHORTCUT);
        }
        return true;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_CREATE_SHORTCUT || resultCode != RESULT_OK || data == null) {
            return;
        }
        Intent intent = data.getParcelableExtra(Intent.EXTRA_SHORTCUT_INTENT);
        Intent.ShortcutIconResource icon =
                data.getParcelableExtra(Intent.EXTRA_SHORTCUT_ICON_RESOURCE);
        if (intent == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put("title", data.getStringExtra(Intent.EXTRA_SHORTCUT_NAME));
        values.put("intent", intent.toUri(0));
        if (icon != null) {
            values.put("iconPackage", icon.packageName);
            values.put("iconResource", icon.resourceName);
        }
        getContentResolver().insert(LauncherProvider.CONTENT_URI, values);
    }

    private void startSafely(Intent intent) {
        try {
            startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
        } catch (ActivityNotFoundException e) {
            Toast.makeText(this, R.string.activity_not_found, Toast.LENGTH_SHORT).show();
        }
    }

    private int dp(int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }
}
