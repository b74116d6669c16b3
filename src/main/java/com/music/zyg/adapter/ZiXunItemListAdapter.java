/*
 * Feeds the news ListView from a list of news items, one row each with title and creation time.
 * Rows are recycled: a row is inflated only when no old view is passed in, and the ViewHolder in
 * its tag carries both TextViews for reuse. Items, count and texts are all read from the list set
 * by setData at the moment they are needed.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.NewsInfoModel;

import java.util.List;

/**
 * Rows of the news list: title and creation time. setData must be called before the list queries
 * the adapter; the list is held by reference.
 */
public class ZiXunItemListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<NewsInfoModel> data;

    public ZiXunItemListAdapter(Context context) {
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
        // The id equals the position, so it is not stable across changes to the list.
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.listitem_zixun_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.title.setText(data.get(position).title);
        // createTime is shown as the string it holds, with no date parsing or formatting here.
        holder.time.setText(data.get(position).createTime);

        return convertView;
    }

    public void setData(List<NewsInfoModel> dt) {
        data = dt;
    }

    public final class ViewHolder {
        public TextView title;
        public TextView time;
    }
}
