/*
 * Lists spending and top-up records. Each row shows a title, a time and an amount line whose
 * wording and colour depend on the record's type and values. data must be set through setData
 * before display. The ViewHolder in each view's tag caches the three TextViews across recycled
 * rows.
 */
package com.music.zyg.adapter;

import android.content.Context;
import android.graphics.Color;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.music.zyg.R;
import com.music.zyg.model.ConsumeInfo;

import java.util.List;

public class ConsumeItemListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private List<ConsumeInfo> data;

    public ConsumeItemListAdapter(Context context) {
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
            convertView = mInflater.inflate(R.layout.listitem_consume_item, null);
            holder.title = (TextView) convertView.findViewById(R.id.tv_title);
            holder.time = (TextView) convertView.findViewById(R.id.tv_time);
            holder.coin = (TextView) convertView.findViewById(R.id.tv_coin);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // consumeType 1 is treated as spending and shown as a negative coin amount; every other
        // value is treated as a top-up.
        if (data.get(position).consumeType == 1) {
            holder.title.setText("消费");
            holder.coin.setTextColor(Color.rgb(0x56, 0x56, 0x56));
            holder.coin.setText("-" + data.get(position).coin + "乐谱币");
        } else {
            holder.title.setText("充值");
            // Money counts as present only above 0.1, so a price of 0.05 is handled as if no money
            // were paid.
            if (data.get(position).coin > 0 && data.get(position).price > 0.1) { // 乐谱币和rmb 同时存在
                String coinstr = "+" + data.get(position).coin + "个乐谱币";
                String rmbStr = data.get(position).price + "元";

                SpannableStringBuilder con = new SpannableStringBuilder(rmbStr + coinstr);
                // 设置指定区域文字颜色
                con.setSpan(new ForegroundColorSpan(Color.rgb(0x56, 0x56, 0x56)), 0, rmbStr.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 需要设置的颜色。
                // Each span covers only its own part of the text. For example, if rmbStr is 4
                // characters long, [0,4) gets the first colour and [4, end) gets the coin colour,
                // so the money and coin parts are coloured differently within one TextView.
                con.setSpan(new ForegroundColorSpan(Color.rgb(0xbd, 0xac, 0xfb)), rmbStr.length(), (coinstr.length() + rmbStr.length()), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // 需要设置的颜色。
                holder.coin.setText(con);
            } else {
                if (data.get(position).coin > 0) {
                    holder.coin.setTextColor(Color.rgb(0xbd, 0xac, 0xfb));
                    holder.coin.setText("+" + data.get(position).coin + "个乐谱币");
                } else if (data.get(position).price > 0.1) {
                    holder.coin.setTextColor(Color.rgb(0x56, 0x56, 0x56));
                    holder.coin.setText(data.get(position).price + "元");
                } else {
                    // With neither a positive coin count nor a price above 0.1, the amount line is
                    // blanked, so a recycled row's old text does not show.
                    holder.coin.setText("");
                }
            }
        }

        // The time is set on every path, including spending rows.
        holder.time.setText(data.get(position).consumeTime);

        return convertView;
    }

    public void setData(List<ConsumeInfo> dt) {
        data = dt;
    }

    public final class ViewHolder {
        public TextView title;
        public TextView time;
        public TextView coin;
    }
}
