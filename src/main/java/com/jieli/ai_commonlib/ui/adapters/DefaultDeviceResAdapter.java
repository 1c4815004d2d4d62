/*
 * Shows device file-browser entries as rows with a file or folder icon and a name. The entry whose
 * cluster index equals the index given to setSelectedIndex is drawn in red and marked selected.
 */
package com.jieli.ai_commonlib.ui.adapters;

import android.graphics.Color;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspDeviceMusic;

public class DefaultDeviceResAdapter extends BaseQuickAdapter<JL_BluetoothRcspDeviceMusic.JL_FileInfoItem, BaseViewHolder> {

    /**
     * Starts at -1, so no row is highlighted until an index is set, unless an entry reports -1.
     */
    private int selectedIndex = -1;

    public DefaultDeviceResAdapter() {
        super(R.layout.item_device_card);
    }

    public void setSelectedIndex(int select) {
        this.selectedIndex = select;
        // The whole list is rebound, since the previously highlighted row is not tracked.
        notifyDataSetChanged();
    }

    @Override
    protected void convert(BaseViewHolder helper, JL_BluetoothRcspDeviceMusic.JL_FileInfoItem item) {
        if (helper == null || item == null) return;
        helper.setImageResource(R.id.item_device_card_icon, item.isRegFile() ? R.mipmap.ic_file : R.mipmap.ic_folder);
        // Selection compares the entry's cluster index, not its list position.
        helper.getView(R.id.item_device_card_tv).setSelected(selectedIndex == item.getCusterIndex());
        helper.setTextColor(R.id.item_device_card_tv,  selectedIndex == item.getCusterIndex() ? Color.RED: Color.BLACK);
        helper.setText(R.id.item_device_card_tv, item.getFileName());
        helper.getView(R.id.item_device_card_tv).setSelected(selectedIndex == item.getCusterIndex());

    }
}
