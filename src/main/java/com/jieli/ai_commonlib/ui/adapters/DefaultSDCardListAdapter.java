/*
 * Fills each storage row from an SDCardBean, with the icon picked from its type and the text set
 * from its name.
 */
package com.jieli.ai_commonlib.ui.adapters;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.bean.SDCardBean;

/**
 * The speaker's online storage devices, each with an icon by its type and its name.
 */
public class DefaultSDCardListAdapter extends BaseQuickAdapter<SDCardBean, BaseViewHolder> {

    public DefaultSDCardListAdapter() {
        super(R.layout.item_device_card);
    }

    @Override
    protected void convert(BaseViewHolder helper, SDCardBean item) {
        if (helper == null || item == null) return;
        // Type 0 gets the SD card icon; any other value gets the USB icon.
        helper.setImageResource(R.id.item_device_card_icon, item.getType() == 0 ? R.mipmap.ic_sd_card : R.mipmap.ic_usb);
        helper.setText(R.id.item_device_card_tv, item.getName());
    }
}
