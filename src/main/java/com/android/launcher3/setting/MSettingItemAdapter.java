package com.android.launcher3.setting;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tortuga.launcher.oreo.R;

import java.util.List;

public class MSettingItemAdapter extends BaseAdapter {
    private final Context mContext;
    private final List<MSettingItemInfo> mItems;

    public MSettingItemAdapter(Context context, List<MSettingItemInfo> items) {
        mContext = context;
        mItems = items;
    }

    @Override
    public int getCount() {
        return mItems.size();
    }

    @Override
    public MSettingItemInfo getItem(int position) {
        return mItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(mContext).inflate(R.layout.m_setting_item, parent, false);
        MSettingItemInfo item = mItems.get(position);
        ((ImageView) view.findViewById(R.id.setting_item_image)).setImageDrawable(item.settingItemImage);
        ((TextView) view.findViewById(R.id.setting_item_text)).setText(item.settingItemText);
        ImageView go = (ImageView) view.findViewById(R.id.setting_item_go);
        go.setImageDrawable(item.settingItemGo);
        go.setVisibility(item.settingItemGo == null ? View.GONE : View.VISIBLE);
        view.findViewById(R.id.setting_item_divider).setBackgroundColor(item.settingItemDividerColor);
        return view;
    }
}
