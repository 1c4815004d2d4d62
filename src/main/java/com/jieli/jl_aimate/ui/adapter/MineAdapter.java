/*
 * Renders ItemBean entries as icon-and-title rows for an AdapterView and reuses recycled rows
 * through a holder kept in the view's tag. Items live in ArrayAdapter's own list, because the
 * constructor passes no data.
 */
package com.jieli.jl_aimate.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.bean.ItemBean;

public class MineAdapter extends ArrayAdapter<ItemBean> {

    public MineAdapter(@NonNull Context context) {
        // The 0 resource id is never used, because getView inflates its own layout.
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        ViewHolder viewHolder;
        // A fresh row gets a new holder, which tags itself onto the view. A recycled row already
        // carries that tag, so the cast back is valid.
        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.item_mine_view, parent, false);
            viewHolder = new ViewHolder(convertView);
        } else {
            viewHolder = (ViewHolder) convertView.getTag();
        }
        ItemBean itemBean = getItem(position);
        if (null != itemBean) {
            viewHolder.ivIcon.setImageResource(itemBean.getResId());
            String title = itemBean.getTitle();
            int value = itemBean.getValue();
            // A positive value is appended in parentheses, e.g. title "Likes" with value 3 shows
            // "Likes(3)". A zero or negative value shows the title alone.
            if (value > 0) title = title + "(" + value + ")";
            viewHolder.tvContent.setText(title);
        }
        return convertView;
    }

    private static class ViewHolder {
        private ImageView ivIcon;
        private TextView tvContent;

        /**
         * Looks up the views once per inflated row and stores the holder in the row's tag, so a
         * rebind of the row skips the lookups.
         */
        private ViewHolder(View view) {
            ivIcon = view.findViewById(R.id.item_mine_icon);
            tvContent = view.findViewById(R.id.item_mine_tv);
            view.setTag(this);
        }
    }
}
