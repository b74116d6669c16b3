/*
 * Lists blank-paper entries by name. setData must be called before the adapter is attached, since
 * data starts as null and getCount reads its size. Rows are recycled through a ViewHolder stored
 * in each view's tag.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.BlankPaperInfoModel;

import java.util.List;

public class BlankPaperItemListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<BlankPaperInfoModel> data;

    public BlankPaperItemListAdapter(Context context) {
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
        // A new row is inflated only when there is no recycled view; otherwise the cached TextView
        // is reused, which saves a findViewById call.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_blankpaper_item, null);
            holder.name = (TextView) convertView.findViewById(R.id.tv_name);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(data.get(position).name);

        return convertView;
    }

    public void setData(List<BlankPaperInfoModel> dt) {
        // Only replaces the reference; the caller must call notifyDataSetChanged for the list to
        // redraw.
        data = dt;
    }

    public final class ViewHolder {
        public TextView name;
    }
}
