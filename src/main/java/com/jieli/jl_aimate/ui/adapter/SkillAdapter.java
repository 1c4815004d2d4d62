/*
 * Renders ItemBean entries in one of two layouts: a compact icon-and-title grid cell, or a list
 * row with icon, title, content and text. Each item's type picks the layout. Reporting two view
 * types makes the AdapterView pass back a recycled row only for items of the same type, so the
 * cast of getTag to the matching holder class holds.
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
import com.makeramen.roundedimageview.RoundedImageView;

public class SkillAdapter extends ArrayAdapter<ItemBean> {
    /**
     * Index 0 is the grid layout and index 1 the list layout. getViewTypeCount returns this
     * array's length, 2.
     */
    private int[] layouts = {R.layout.item_skill_grid, R.layout.item_skill_list};

    @Override
    public int getViewTypeCount() {
        return layouts.length;
    }

    @Override
    public int getItemViewType(int position) {
        ItemBean itemBean = getItem(position);
        // A null item falls back to type 0, the grid layout. AdapterView requires each type to be
        // below getViewTypeCount, so item types must stay within 0..1.
        return itemBean != null ? itemBean.getType() : 0;
    }

    public SkillAdapter(@NonNull Context context) {
        super(context, 0);
    }

    @NonNull
    @Override
    public View getView(int position, @Nullable View convertView, @NonNull ViewGroup parent) {
        int type = getItemViewType(position);
        ItemBean item = getItem(position);
        // Only type 1 takes the list layout. Any other value, including 0, takes the grid branch
        // and inflates layouts[0].
        if (type != 1) {
            GridViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layouts[0], parent, false);
                viewHolder = new GridViewHolder(convertView);
            } else {
                viewHolder = (GridViewHolder) convertView.getTag();
            }
            if (item != null) {
                viewHolder.tvTitle.setText(item.getTitle());
                // The grid icon gets the resource as its background, whereas the list row below
                // sets it as the image content.
                viewHolder.ivIcon.setBackgroundResource(item.getResId());
            }
        } else {
            ListViewHolder viewHolder;
            if (convertView == null) {
                convertView = LayoutInflater.from(getContext()).inflate(layouts[1], parent, false);
                viewHolder = new ListViewHolder(convertView);
            } else {
                viewHolder = (ListViewHolder) convertView.getTag();
            }
            if (item != null) {
                viewHolder.tvTitle.setText(item.getTitle());
                viewHolder.ivIcon.setImageResource(item.getResId());
                viewHolder.tvContent.setText(item.getContent());
                viewHolder.tvText.setText(item.getText());
            }
        }
        return convertView;
    }

    private class GridViewHolder {
        private RoundedImageView ivIcon;
        private TextView tvTitle;

        /**
         * Finds the grid cell's views and tags itself onto the row, so a recycled grid row leads
         * back to this holder.
         */
        private GridViewHolder(View view) {
            ivIcon = view.findViewById(R.id.skill_grid_icon);
            tvTitle = view.findViewById(R.id.skill_grid_tv);
            view.setTag(this);
        }
    }

    private class ListViewHolder {
        private ImageView ivIcon;
        private TextView tvTitle;
        private TextView tvContent;
        private TextView tvText;

        /**
         * Finds the list row's four views and tags itself onto the row, so a recycled list row
         * casts back to this holder type.
         */
        private ListViewHolder(View view) {
            ivIcon = view.findViewById(R.id.skill_list_icon);
            tvTitle = view.findViewById(R.id.skill_list_title);
            tvContent = view.findViewById(R.id.skill_list_tv);
            tvText = view.findViewById(R.id.skill_list_tv1);
            view.setTag(this);
        }
    }
}
