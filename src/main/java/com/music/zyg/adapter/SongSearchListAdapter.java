/*
 * Lists song search results with author, download count, name, category label and an optional coin
 * price. getView binds each SongInfoModel to a recycled row through the ViewHolder in its tag.
 * getSongType turns the numeric category into a localized string through mContext. The list is
 * kept by reference and must not be null.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.define.Constants;
import com.music.zyg.model.SongInfoModel;

import java.util.List;

public class SongSearchListAdapter extends BaseAdapter {
    private Context mContext;
    private LayoutInflater mInflater;
    private List<SongInfoModel> mList;
    private boolean mIsAllType = false;

    public SongSearchListAdapter(Context mContext, List<SongInfoModel> list) {
        this.mContext = mContext;
        this.mInflater = LayoutInflater.from(this.mContext);
        this.mList = list;
    }

    public void setSongType(boolean isAll){
        this.mIsAllType = isAll;
    }

    @Override
    public int getCount() {
        return mList.size();
    }

    @Override
    public Object getItem(int i) {
        return mList.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parentView) {
        ViewHolder holder;
        if (convertView == null) {
            convertView = mInflater.inflate(R.layout.listitem_search_song_info, null);
            holder = new ViewHolder();
            holder.tvSongAuthor = (TextView) convertView.findViewById(R.id.tv_songauthor);
            holder.tvSongDownTimes = (TextView) convertView.findViewById(R.id.tv_songdtimes);
            holder.tvSongName = (TextView) convertView.findViewById(R.id.tv_songname);
            holder.tvSongType = (TextView) convertView.findViewById(R.id.tv_songtype);
            holder.tvCoinCounts = (TextView) convertView.findViewById(R.id.tv_coin_count);
            holder.llCoinCountsContainer = (LinearLayout) convertView.findViewById(R.id.ll_coin_count_container);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final SongInfoModel songInfo = mList.get(position);

        holder.tvSongAuthor.setText(songInfo.author);
        // Appending "次" turns the count into a String. Passing a bare int to setText would be read
        // as a resource id.
        holder.tvSongDownTimes.setText(songInfo.downloadTimes + "次");
        holder.tvSongName.setText(songInfo.name);
        // Set visible on every bind so a recycled row is never left hidden; unknown categories
        // show an empty label.
        holder.tvSongType.setVisibility(View.VISIBLE);
        holder.tvSongType.setText(getSongType(songInfo.category));
        if (songInfo.coin > 0) { // 需要显示乐谱币数量
            // The empty-string concatenation forces the String overload of setText instead of the
            // resource-id int overload.
            holder.tvCoinCounts.setText(songInfo.coin + "");
            holder.llCoinCountsContainer.setVisibility(View.VISIBLE);
        } else {
            // INVISIBLE rather than GONE keeps the container's space, so rows with and without a
            // price keep the same layout.
            holder.llCoinCountsContainer.setVisibility(View.INVISIBLE);
        }
        return convertView;
    }

    /**
     * The case labels must be compile-time constants from Constants. Any category outside the six
     * listed returns "", which shows a visible but empty type label.
     */
    private String getSongType(int category) {
        String songType = "";
        switch (category) {
            case Constants.SONGLIB_CATEGORY_A:
                songType = mContext.getString(R.string.songlib_category_a);
                break;
            case Constants.SONGLIB_CATEGORY_B:
                songType = mContext.getString(R.string.songlib_category_b);
                break;
            case Constants.SONGLIB_CATEGORY_C:
                songType = mContext.getString(R.string.songlib_category_c);
                break;
            case Constants.SONGLIB_CATEGORY_D:
                songType = mContext.getString(R.string.songlib_category_d);
                break;
            case Constants.SONGLIB_CATEGORY_E:
                songType = mContext.getString(R.string.songlib_category_e);
                break;
            case Constants.SONGLIB_CATEGORY_F:
                songType = mContext.getString(R.string.songlib_category_f);
                break;
            default:
                break;
        }

        return songType;
    }

    private static class ViewHolder {
        TextView tvSongAuthor;
        TextView tvSongDownTimes;
        TextView tvSongName;
        TextView tvSongType;
        TextView tvCoinCounts;
        LinearLayout llCoinCountsContainer;
    }
}
