/*
 * Feeds a ListView from a list of training items, showing each item's name in one TextView.
 * getView recycles rows: a new row is inflated only when the list passes in no old view, and the
 * ViewHolder kept in the row's tag saves the findViewById lookup when a row is reused. Count and
 * items are read from the list given to setData at the moment they are asked for, so changes the
 * caller makes to that list are seen on the next query.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.TrainInfoModel;

import java.util.List;

/**
 * Rows of a training list: the item name alone. setData must be called before the list queries
 * the adapter; the list is held by reference.
 */
public class TrainListItemAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<TrainInfoModel> data;

    public TrainListItemAdapter(Context context) {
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
        // The row's position doubles as its id, so ids do not follow an item when the list changes
        // order.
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
            // A recycled row always carries the holder set when it was inflated, so the tag cast
            // is safe only while every row comes from this adapter.
            holder = (ViewHolder) convertView.getTag();
        }

        TrainInfoModel item = data.get(position);
        holder.name.setText(item.name);

        return convertView;
    }

    public void setData(List<TrainInfoModel> dt) {
        data = dt;
    }

    public final class ViewHolder {
        public TextView name;
    }
}
