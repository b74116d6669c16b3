/*
 * Shows a list of charge-history strings, one per row, using the simple item layout. data is null
 * until setData is called, so getCount fails if the adapter is attached first. Recycled rows reuse
 * their TextView through the ViewHolder in the view's tag.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.zyg.R;

import java.util.ArrayList;

public class ChargeHistoryItemListAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private ArrayList<String> data;

    public ChargeHistoryItemListAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return data.size();
    }

    @Override
    public Object getItem(int i) {
        return data.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_simple_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // The whole string is shown as-is, with no formatting.
        holder.name.setText(data.get(position));

        return convertView;
    }

    public void setData(ArrayList<String> dt) {
        // Only swaps the reference; notifyDataSetChanged is still needed afterwards.
        data = dt;
    }

    public final class ViewHolder {
        public TextView name;
    }
}
