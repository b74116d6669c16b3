/*
 * Shows search-history strings, each row with a delete area. Clicking the delete area sends that
 * row's position to the DeleteCallback set by the caller. setData must be called before display,
 * and setDeleteCallback before any delete click, because both fields start as null.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.music.zyg.R;

import java.util.ArrayList;

public class SearchInfoListAdapter extends BaseAdapter {
    private DeleteCallback Callback;
    private LayoutInflater mInflater;
    private ArrayList<String> data;
    /**
     * Holds the position of the most recent delete click; it is written in the click listener and
     * is not read elsewhere in this class.
     */
    private int saveposition;

    public SearchInfoListAdapter(Context context) {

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
            convertView = mInflater.inflate(R.layout.listview_search_history, null);
            holder.name = (TextView) convertView.findViewById(R.id.tv_search_info);
            holder.view = (RelativeLayout) convertView.findViewById(R.id.rl_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        holder.name.setText(data.get(position));
        //---设置ListView每一行的删除按钮的监听事件，并且添加每一个按钮的标识----//
        holder.view.setTag(position);
        holder.view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Reads the position back from the clicked view's tag, not from the captured
                // position, by converting the Integer tag to a string and parsing it.
                saveposition = Integer.parseInt(view.getTag().toString());
                // Removing the item and refreshing the list is left to the callback.
                Callback.deletePosition(saveposition);
            }
        });
        return convertView;
    }

    public void setDeleteCallback(DeleteCallback callback) {
        Callback = callback;
    }

    public void setData(ArrayList<String> dt) {
        data = dt;
    }

    public final class ViewHolder {
        public TextView name;
        public RelativeLayout view;
    }

    /**
     * Implemented by the screen that owns the list; it receives the adapter position of the row
     * whose delete area was clicked.
     */
    public interface DeleteCallback {
        void deletePosition(int position);
    }
}
