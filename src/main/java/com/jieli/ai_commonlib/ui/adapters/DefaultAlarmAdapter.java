/*
 * Binds each AlarmBean to a draggable list row showing its name, repeat-day text, zero-padded time
 * and an on/off switch. User toggles of that switch go to one optional listener, together with the
 * row's bean.
 */
package com.jieli.ai_commonlib.ui.adapters;

import android.support.annotation.Nullable;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.TextView;

import com.chad.library.adapter.base.BaseItemDraggableAdapter;
import com.chad.library.adapter.base.BaseViewHolder;
import com.jieli.ai_commonlib.R;
import com.jieli.bluetooth.bean.AlarmBean;
import com.kyleduo.switchbutton.SwitchButton;

import java.util.List;

public class DefaultAlarmAdapter extends BaseItemDraggableAdapter<AlarmBean, BaseViewHolder> {

    /**
     * May stay null, and then toggles are dropped. It is read when a toggle happens, so setting it
     * after rows are bound still works.
     */
    private OnAlarmOpenStateChangeListener mOnAlarmOpenStateChangeListener;

    public void setOnAlarmOpenStateChangeListener(OnAlarmOpenStateChangeListener onAlarmOpenStateChangeListener) {
        this.mOnAlarmOpenStateChangeListener = onAlarmOpenStateChangeListener;
    }

    public DefaultAlarmAdapter(@Nullable List<AlarmBean> data) {
        super(R.layout.item_default_alarm, data);

    }

    @Override
    protected void convert(BaseViewHolder helper, final AlarmBean alarmBean) {
        if (helper == null) return;
        ((TextView)helper.getView(R.id.tv_alarm_name)).setText(alarmBean.getName());
        ((TextView)helper.getView(R.id.tv_alarm_week)).setText(AlarmBean.getRepeatDescsModify(alarmBean));
        final SwitchButton switchButton = helper.getView(R.id.sw_default_alarm);
        // The state is applied without a change event and before the listener is replaced, so
        // binding a recycled row does not report a toggle.
        switchButton.setCheckedImmediatelyNoEvent(alarmBean.isOpen());//设置开关状态
        // A new listener on each bind captures this row's bean, so a reused switch reports the
        // alarm it now shows.
        switchButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (mOnAlarmOpenStateChangeListener == null) return;
                mOnAlarmOpenStateChangeListener.onAlarmOpen(buttonView, alarmBean, isChecked);
            }
        });
        final byte hour = alarmBean.getHour();
        byte min = alarmBean.getMin();
        // Each part is padded to two digits, e.g. hour 7 and minute 5 give "07:05".
        String showTime = String.format("%02d", hour) + ":" + String.format("%02d",min);
        ((TextView)helper.getView(R.id.tv_alarm_time)).setText(showTime);
    }

    public interface OnAlarmOpenStateChangeListener {
        void onAlarmOpen(View view, AlarmBean bean, boolean isOpen);
    }

}
