package com.android.launcher3.setting;

import android.graphics.drawable.Drawable;

/** One row of the settings list; settingItemGo is the on/off icon of a toggle row, else null. */
public class MSettingItemInfo {
    public Drawable settingItemImage;
    public String settingItemText;
    public int settingItemDividerColor;
    public Drawable settingItemGo;
}
