/*
 * Shows the launcher's home-screen settings as a list and applies each choice right away. onCreate
 * picks the device profile for the current orientation and takes its workspace settings.
 * setupListView then builds seven rows from those settings and routes taps by row position. Rows 0
 * and 1 open other setting activities, rows 2 and 3 open single-choice style dialogs, and rows 4
 * to 6 flip a boolean. Each change is written to the shared workspaceSettings, saved through
 * saveSettings, and, when a Launcher is running, pushed to it so the home screen follows at once.
 */
package com.android.launcher3.setting;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.Toolbar;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.android.launcher3.DeviceProfile;
import com.android.launcher3.Launcher;
import com.android.launcher3.LauncherAppState;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.tortuga.launcher.oreo.R;

import java.util.ArrayList;
import java.util.List;

public class MSettingLauncherActivity extends ActionBarActivity implements NumberPicker.OnValueChangeListener,
        NumberPicker.Formatter, NumberPicker.OnScrollListener {

    /**
     * Renders launcherList; row icons are changed by editing the MSettingItemInfo objects in the
     * list and then refreshing this adapter.
     */
    private MSettingItemAdapter launcherAdapter;
    private MWorkspaceSettings workspaceSettings;
    /**
     * Row order here is the contract with the click handler: the index of each row is the case
     * number that handles it.
     */
    private List<MSettingItemInfo> launcherList;
    private ListView ruiSettingLauncherListView;
    private List<ImageView> images;
    /**
     * Profile chosen in onCreate from the orientation at that moment; the click handler reads it
     * again as dp.
     */
    private DeviceProfile mDeviceProfile;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.m_setting_launcher_layout);
        // FLAG_TRANSLUCENT_STATUS exists only from API 19 (KitKat), hence the version check; the
        // tint manager below then draws status_bar_color in the area behind the translucent bar.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            setTranslucentStatus(true);
        }
        SystemBarTintManager tintManager = new SystemBarTintManager(this);
        tintManager.setStatusBarTintEnabled(true);
        tintManager.setStatusBarTintResource(R.color.status_bar_color);

        Toolbar toolbar = (Toolbar) findViewById(R.id.title_tool_bar);
        // An empty title leaves only the back icon, whose click finishes this activity.
        toolbar.setTitle("");
        setSupportActionBar(toolbar);
        toolbar.setNavigationIcon(R.drawable.title_back);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                finish();
            }
        });

        // The context is set before the instance is fetched; both the profile here and the running
        // Launcher in the click handler are reached through this LauncherAppState instance.
        LauncherAppState.setApplicationContext(getApplicationContext());
        final LauncherAppState app = LauncherAppState.getInstance();

        // Orientation is read once, so a profile switch needs the activity to be created again;
        // any value other than landscape falls to the portrait profile.
        int orientation = getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            mDeviceProfile = app.getInvariantDeviceProfile().landscapeProfile;
        } else {
            mDeviceProfile = app.getInvariantDeviceProfile().portraitProfile;
        }

        // Holds a reference to the profile's own settings object, so edits made through this field
        // and through dp.launcherCustomSettings.workspaceSettings reach the same object.
        workspaceSettings = mDeviceProfile.launcherCustomSettings.workspaceSettings;
        setupListView();
    }

    /**
     * 透明状态栏
     */
    @TargetApi(Build.VERSION_CODES.KITKAT)
    private void setTranslucentStatus(boolean on) {

        // Edits the window's layout params: OR sets only the translucent-status bit, AND with its
        // complement clears only that bit, and other flags are kept; setAttributes applies the
        // change to the window.
        Window win = getWindow();
        WindowManager.LayoutParams winParams = win.getAttributes();
        final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
        if (on) {
            winParams.flags |= bits;
        } else {
            winParams.flags &= ~bits;
        }
        win.setAttributes(winParams);
    }

    /**
     * Builds the rows, attaches the adapter and installs the tap handler that turns a row position
     * into a setting change.
     */
    private void setupListView() {
        ruiSettingLauncherListView = (ListView) findViewById(R.id.rui_setting_launcher_list);
        // The field must be a list before getLauncherSettingList runs, because that method appends
        // to this field and returns the same list.
        launcherList = new ArrayList<MSettingItemInfo>();
        launcherList = getLauncherSettingList();

        launcherAdapter = new MSettingItemAdapter(getApplicationContext(),
                launcherList);
        ruiSettingLauncherListView.setAdapter(launcherAdapter);

        ruiSettingLauncherListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            public void onItemClick(AdapterView<?> parent, View view, final int position,
                                    long id) {
                // Fetched at tap time and may be null when no launcher is running; each branch
                // that pushes a value checks for null first, so the setting is still saved without
                // a launcher.
                final Launcher launcher = LauncherAppState.getInstance().getLauncher();
                // The work runs 500 ms after the tap on this thread's looper, so position and
                // launcherList are read only when it runs.
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        MSettingItemInfo msettinginfo = launcherList.get(position);
                        DeviceProfile dp = mDeviceProfile;
                        // Cases follow the add order in getLauncherSettingList: 0 grid, 1 icon
                        // layout, 2 indicators, 3 search bar style, 4 lock, 5 wallpaper scrolling,
                        // 6 show search bar.
                        switch (position) {
                            case 0:
                                Intent intent = new Intent(
                                        MSettingLauncherActivity.this,
                                        MSettingLineRowActivity.class);
                                // Both activities get an int extra of 0, read by them under their
                                // own keys.
                                intent.putExtra("setting_type", 0);
                                startActivity(intent);
                                break;
                            case 1:
                                Intent iconsLayoutIntent = new Intent(MSettingLauncherActivity.this,
                                        MSettingIconsLayoutActivity.class);
                                iconsLayoutIntent.putExtra("icon_setting_type", 0);
                                startActivity(iconsLayoutIntent);
                                break;
                            case 2:
                                showIndicatorsStyleDialog();
                                break;
                            case 3:
                                showSearchBarStyleDialog();
                                break;
                            case 4:
                                // Flips lockScreen and its icon together: from true the row shows
                                // default_desktop_off and the flag becomes false; from false it
                                // shows default_desktop_on and becomes true.
                                if (workspaceSettings.lockScreen) {
                                    msettinginfo.settingItemGo = getResources().getDrawable(R.drawable.default_desktop_off);
                                    launcherAdapter.notifyDataSetChanged();
                                    // Setting the adapter again makes the list rebuild its visible
                                    // rows, so the new icon is drawn.
                                    ruiSettingLauncherListView.setAdapter(launcherAdapter);
                                    workspaceSettings.lockScreen = false;
                                } else {
                                    msettinginfo.settingItemGo = getResources().getDrawable(R.drawable.default_desktop_on);
                                    launcherAdapter.notifyDataSetChanged();
                                    ruiSettingLauncherListView.setAdapter(launcherAdapter);
                                    workspaceSettings.lockScreen = true;
                                }
                                if (launcher != null) {
                                    //设置Launcher锁屏状态
                                    launcher.lockWorkspaceScreen(workspaceSettings.lockScreen);
                                }
                                // dp is mDeviceProfile, so this writes the object
                                // workspaceSettings already points to; saveSettings then stores
                                // the new value.
                                dp.launcherCustomSettings.workspaceSettings.lockScreen = workspaceSettings.lockScreen;
                                dp.launcherCustomSettings.workspaceSettings.saveSettings(
                                        MSettingLauncherActivity.this);
                                break;
                            case 5:
                                // The row reads as "wallpaper scrolling", so the icon is the
                                // inverse of lockWallpaper: from false the flag becomes true, the
                                // icon turns off, and launcher.lockWallpaper(true) is called.
                                workspaceSettings.lockWallpaper = !workspaceSettings.lockWallpaper;
                                msettinginfo.settingItemGo = (workspaceSettings.lockWallpaper ?
                                        getResources().getDrawable(R.drawable.default_desktop_off) :
                                        getResources().getDrawable(R.drawable.default_desktop_on));
                                ruiSettingLauncherListView.setAdapter(launcherAdapter);
                                launcherAdapter.notifyDataSetChanged();
                                if (launcher != null) {
                                    //设置壁纸滚动锁屏状态
                                    launcher.lockWallpaper(workspaceSettings.lockWallpaper);
                                }
                                dp.launcherCustomSettings.workspaceSettings.lockWallpaper = workspaceSettings.lockWallpaper;
                                dp.launcherCustomSettings.workspaceSettings.saveSettings(
                                        MSettingLauncherActivity.this);
                                break;
                            case 6:
                                // unShowSearchBar is stored negated while the row reads "show", so
                                // the icon uses its inverse: from false it becomes true, the icon
                                // turns off, and launcher.showSearchBar(false) runs after the
                                // save.
                                workspaceSettings.unShowSearchBar = !workspaceSettings.unShowSearchBar;
                                msettinginfo.settingItemGo = (!workspaceSettings.unShowSearchBar ?
                                        getResources().getDrawable(R.drawable.default_desktop_on) :
                                        getResources().getDrawable(R.drawable.default_desktop_off));
                                launcherAdapter.notifyDataSetChanged();
                                dp.launcherCustomSettings.workspaceSettings.unShowSearchBar = workspaceSettings.unShowSearchBar;
                                dp.launcherCustomSettings.workspaceSettings.saveSettings(
                                        MSettingLauncherActivity.this);
                                if (launcher != null) {
                                    //设置搜索框显示隐藏
                                    launcher.showSearchBar(!workspaceSettings.unShowSearchBar);
                                }
                                break;
                            // Any position beyond 6 is ignored.
                            default:
                                break;
                        }
                    }
                }, 500);
            }
        });
    }

    /**
     * 获取主界面设置项
     */
    private List<MSettingItemInfo> getLauncherSettingList() {
        // Appends seven rows to the launcherList field and returns that same list; rows 4 to 6
        // take their switch icon from the current workspaceSettings, so it must be set before this
        // runs.
        Resources res = getResources();

        MSettingItemInfo homeSettingLineRow = new MSettingItemInfo();
        homeSettingLineRow.settingItemImage = (getResources().getDrawable(
                R.drawable.desktop_line_row_num));
        homeSettingLineRow.settingItemText = getResources().getString(R.string.desktop_line_row);
        homeSettingLineRow.settingItemDividerColor = Color.parseColor("#f2f2f2");
        launcherList.add(homeSettingLineRow);

        MSettingItemInfo homeSettingIconsLayout = new MSettingItemInfo();
        homeSettingIconsLayout.settingItemImage = (getResources().getDrawable(
                R.drawable.setting_iconsize));
        homeSettingIconsLayout.settingItemText = getResources().getString(R.string.desktop_icons_layout);
        homeSettingIconsLayout.settingItemDividerColor = Color.parseColor("#f2f2f2");
        launcherList.add(homeSettingIconsLayout);

        MSettingItemInfo indicatorsStyle = new MSettingItemInfo();
        indicatorsStyle.settingItemImage = (getResources().getDrawable(
                R.drawable.setting_dock));
        indicatorsStyle.settingItemText = getResources().getString(
                R.string.desktop_home_indicators_style);
        indicatorsStyle.settingItemDividerColor = Color.parseColor("#f2f2f2");
        launcherList.add(indicatorsStyle);

        MSettingItemInfo searchbarStyle = new MSettingItemInfo();
        searchbarStyle.settingItemImage = (getResources().getDrawable(
                R.drawable.setting_iconpack));
        searchbarStyle.settingItemText = getResources().getString(
                R.string.desktop_home_searchbar_style);
        searchbarStyle.settingItemDividerColor = Color.parseColor("#f2f2f2");
        launcherList.add(searchbarStyle);

        // Lock row: default_desktop_on when lockScreen is true, default_desktop_off otherwise, the
        // same mapping case 4 uses when it flips the flag.
        boolean isLockScreen = workspaceSettings.lockScreen;
        MSettingItemInfo lockScreenItem = new MSettingItemInfo();
        lockScreenItem.settingItemText = getResources().getString(
                R.string.desktop_lock_apps);
        lockScreenItem
                .settingItemImage = (getResources().getDrawable(
                R.drawable.desktop_lock_apps_setting));
        lockScreenItem.settingItemDividerColor = Color.parseColor("#f2f2f2");
        lockScreenItem.settingItemGo = (isLockScreen ? res
                .getDrawable(R.drawable.default_desktop_on) : getResources()
                .getDrawable(R.drawable.default_desktop_off));
        launcherList.add(lockScreenItem);

        boolean isLockWallpaper = workspaceSettings.lockWallpaper;
        MSettingItemInfo wallpaperScrollingItem = new MSettingItemInfo();
        wallpaperScrollingItem.settingItemImage = (getResources().getDrawable(
                R.drawable.setting_wallpapermove));
        wallpaperScrollingItem.settingItemText = getResources().getString(
                R.string.desktop_wallpaper_scrolling);
        // Inverted like case 5: lockWallpaper true means the scrolling switch shows off.
        wallpaperScrollingItem.settingItemGo = (isLockWallpaper ? res.getDrawable(R.drawable.default_desktop_off) : getResources().getDrawable(R.drawable.default_desktop_on));
        wallpaperScrollingItem.settingItemDividerColor = Color.parseColor("#f2f2f2");
        launcherList.add(wallpaperScrollingItem);

        // This last row sets no divider color, so its settingItemDividerColor keeps whatever
        // MSettingItemInfo starts with.
        boolean showSearchBar = !workspaceSettings.unShowSearchBar;
        MSettingItemInfo showSearchBarItem = new MSettingItemInfo();
        showSearchBarItem.settingItemImage = (getResources().getDrawable(
                R.drawable.setting_search));
        showSearchBarItem.settingItemText = getResources().getString(
                R.string.desktop_show_search_bar);
        showSearchBarItem.settingItemGo = (showSearchBar ? res.getDrawable(R.drawable.default_desktop_on) : getResources().getDrawable(R.drawable.default_desktop_off));
        launcherList.add(showSearchBarItem);

        return launcherList;
    }

    /**
     * Shows three checkboxes that behave as one choice among indicator styles 1 (vertical), 2
     * (list) and 3 (horizontal); picking one saves it at once.
     */
    private void showIndicatorsStyleDialog() {
        int style = workspaceSettings.indicatorStyle;
        Dialog dialog = new Dialog(MSettingLauncherActivity.this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(R.layout.setting_launcher_indicators_style_choose_layout);
        View verticalLayout = dialog.findViewById(R.id.vertical_scroll_layout);
        final CheckBox verticalCheckBox = (CheckBox) dialog.findViewById(R.id.vertivcal_checkbox);
        View listLayout = dialog.findViewById(R.id.list_layout);
        final CheckBox listCheckBox = (CheckBox) dialog.findViewById(R.id.list_checkbox);
        View horizontalLayout = dialog.findViewById(R.id.horizontal_layout);
        final CheckBox horizontalCheckBox = (CheckBox) dialog.findViewById(R.id.horizontal_checkbox);

        // The current style is checked before any listener is attached, so opening the dialog does
        // not save anything; a stored value outside 1 to 3 leaves all boxes unchecked.
        switch (style) {
            case 1:
                verticalCheckBox.setChecked(true);
                break;
            case 2:
                listCheckBox.setChecked(true);
                break;
            case 3:
                horizontalCheckBox.setChecked(true);
                break;
        }
        // Tapping a row only checks its box; the box's listener does the work. CompoundButton
        // reports only real changes, so tapping the style already chosen saves nothing.
        verticalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                verticalCheckBox.setChecked(true);
            }
        });
        verticalCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    // Clearing the other two boxes fires their listeners with false, which they
                    // ignore, so only one style is saved: with style 2 chosen, a tap on vertical
                    // clears list and horizontal, then calls changeIndicatorStyle(1).
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listCheckBox.setChecked(false);
                            horizontalCheckBox.setChecked(false);
                            changeIndicatorStyle(1);
                        }
                    }
                });

        listLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                listCheckBox.setChecked(true);
            }
        });
        listCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    verticalCheckBox.setChecked(false);
                    horizontalCheckBox.setChecked(false);
                    changeIndicatorStyle(2);
                }
            }
        });
        horizontalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                horizontalCheckBox.setChecked(true);
            }
        });
        horizontalCheckBox
                .setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                        if (isChecked) {
                            listCheckBox.setChecked(false);
                            verticalCheckBox.setChecked(false);
                            changeIndicatorStyle(3);
                        }
                    }
                });
        // Choices are saved as they are made and the dialog stays on screen until the user closes
        // it.
        dialog.show();
    }

    /**
     * Stores the style, saves it, then asks a running Launcher to apply it; setIndicatorStyle
     * takes no argument and reads the value from its own state.
     */
    private void changeIndicatorStyle(int style) {
        workspaceSettings.indicatorStyle = style;
        workspaceSettings.saveSettings(this);
        final Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.setIndicatorStyle();
        }
    }

    /**
     * Same pattern as the indicator dialog with two boxes: style 1 is normal and style 2 is
     * nougat.
     */
    private void showSearchBarStyleDialog() {
        int style = workspaceSettings.searchbarStyle;
        Dialog dialog = new Dialog(MSettingLauncherActivity.this,
                android.R.style.Theme_DeviceDefault_Light_Dialog_NoActionBar_MinWidth);
        dialog.setContentView(R.layout.setting_launcher_searchbar_style_choose_layout);
        View normalLayout = dialog.findViewById(R.id.normal_layout);
        final CheckBox normalCheckBox = (CheckBox) dialog.findViewById(R.id.normal_checkbox);
        View nougatLayout = dialog.findViewById(R.id.nougat_layout);
        final CheckBox nougatCheckBox = (CheckBox) dialog.findViewById(R.id.nougat_checkbox);

        // Checked before listeners exist, so showing the current style does not trigger a save;
        // other stored values leave both boxes clear.
        switch (style) {
            case 1:
                normalCheckBox.setChecked(true);
                break;
            case 2:
                nougatCheckBox.setChecked(true);
                break;
        }
        normalLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                normalCheckBox.setChecked(true);
            }
        });
        // Checking normal clears nougat, whose listener sees false and does nothing, then saves
        // style 1; the nougat listener mirrors this for style 2.
        normalCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    nougatCheckBox.setChecked(false);
                    changeSearchBarStyle(1);
                }
            }
        });
        nougatLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                nougatCheckBox.setChecked(true);
            }
        });
        nougatCheckBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (isChecked) {
                    normalCheckBox.setChecked(false);
                    changeSearchBarStyle(2);
                }
            }
        });
        dialog.show();
    }

    /**
     * Stores and saves the search bar style first, so a Launcher told to update through
     * setSearchBarStyle reads the new value.
     */
    private void changeSearchBarStyle(int style) {
        workspaceSettings.searchbarStyle = style;
        workspaceSettings.saveSettings(this);
        final Launcher launcher = LauncherAppState.getInstance().getLauncher();
        if (launcher != null) {
            launcher.setSearchBarStyle();
        }
    }

    /**
     * These three callbacks are required by the NumberPicker interfaces the class declares; none
     * of them reads or changes any setting.
     */
    @Override
    public String format(int value) {
        return null;
    }

    @Override
    public void onValueChange(NumberPicker picker, int oldVal, int newVal) {

    }

    @Override
    public void onScrollStateChange(NumberPicker view, int scrollState) {

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
