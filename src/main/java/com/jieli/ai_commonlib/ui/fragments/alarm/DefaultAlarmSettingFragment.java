/*
 * Edits one device alarm, or fills a free alarm slot with a new one, and then saves or deletes it
 * through JL_AlramManager. onCreate picks the AlarmBean, and every control writes its changes
 * straight into that one shared bean: the hour and minute wheels, the on/off switch, and the name
 * and repeat dialogs (through refreshAlarmInfo). The host activity's right button triggers
 * saveAlarm, which validates the bean and passes it to the manager. The manager replies through a
 * callback registered in onCreateView, which shows a toast or closes the activity. The Bluetooth
 * callback registered in onCreate closes the screen on connection status 2, and onDestroyView
 * removes both callbacks.
 */
package com.jieli.ai_commonlib.ui.fragments.alarm;

import android.bluetooth.BluetoothDevice;
import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cn.qqtheme.framework.widget.WheelView;

import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.utils.JL_AlramManager;
import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.jl_dialog.Jl_Dialog;
import com.jieli.jl_dialog.interfaces.OnViewClickListener;
import com.kyleduo.switchbutton.SwitchButton;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

/**
 * 默认的闹铃设置
 */
public class DefaultAlarmSettingFragment extends Jl_BaseFragment {

    /**
     * 标题
     */
    private String title = "闹钟编辑";
    /**
     * Taken from the application in onCreate; it may be null, so each use is guarded.
     */
    private JL_BluetoothRcsp mJl_bluetoothRcsp;

    private WheelView hourPicker;
    private WheelView minPicker;
    private TextView tvName;
    private RelativeLayout rlName;
    private RelativeLayout rlRepeat;
    private TextView tvRepeat;
    private EditText etName;
    private Button btnDeleteAlarm;
    private SwitchButton swOpenStatus;

    /**
     * Built once on first use and then reused, unlike the week and repeat dialogs, which are
     * rebuilt each time they open.
     */
    private Jl_Dialog namedDialog;//命名弹出窗
    private Jl_Dialog weekDialog;//星期
    private Jl_Dialog repeatDialog;//重复模式
    /**
     * The single model every control and dialog writes into; it is never null once onCreate
     * returns with a view.
     */
    private AlarmBean alarmBean;//闹铃数据模型
    /**
     * Rebuilt by getWeekChoseView each time the week dialog opens, with index i standing for bit
     * i+1 of the repeat mode.
     */
    private CheckBox[] weeks;
    /**
     * Null until the repeat dialog first opens; refreshAlarmInfo relies on that null to leave the
     * repeat mode alone.
     */
    private CheckBox[] repeats;

    public static Jl_BaseFragment newInstance() {
        return new DefaultAlarmSettingFragment();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A non-null bean from the manager means an existing alarm is being edited, and the
        // default title is kept.
        alarmBean = JL_AlramManager.getInstance().getEditAlarmBean();
        if (alarmBean == null) {//表示为是新建闹铃
            title = "新建闹钟";
            alarmBean = JL_AlramManager.getInstance().getAvailableAddAlarm();
            if (alarmBean != null) {//有空闲的闹钟位置
                alarmBean.setName("新建闹钟");
                // A new alarm starts with repeat mode 0x01, the value the repeat dialog shows as
                // its first option.
                alarmBean.setRepeatMode((byte) 0x01);
                alarmBean.setOpen(true);
            }
        }
        // With no free alarm slot there is nothing to edit: the screen closes without a view.
        if (alarmBean == null) {
            getActivity().finish();
            return;
        }
        // Registered before any view exists, so a status-2 connection event can close the screen
        // even while it is loading.
        mJl_bluetoothRcsp = ((BluetoothApplication) getActivity().getApplication()).getJl_bluetoothRcsp();
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.registerBluetoothCallback(callback);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Matches the early finish in onCreate, so no views or manager callback are set up for a
        // screen that is closing.
        if (alarmBean == null) return null;
        View view = inflater.inflate(R.layout.fragment_defalut_alarm_setting, container, false);
        initView(view);
        // Registered here and removed in onDestroyView, so save and delete results only reach a
        // fragment whose views exist.
        JL_AlramManager.getInstance().registerAlarmManagerStateChangeCallback(alarmManagerStateChangeCallback);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The host activity is only reachable here, after onActivityCreated, so the title and save
        // button are set at this point.
        if (alarmBean != null) initTopView();
    }

    @Override
    public void onDestroyView() {
        // Both removals mirror the registrations in onCreate and onCreateView; the null check
        // covers an application with no RCSP instance.
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
        }
        JL_AlramManager.getInstance().unregisterAlarmManagerStateChangeCallback(alarmManagerStateChangeCallback);
        super.onDestroyView();
    }

    /**
     * 初始化视图
     *
     * @param view 根view
     */
    private void initView(View view) {
        hourPicker = view.findViewById(R.id.hour);
        minPicker = view.findViewById(R.id.min);
        tvName = view.findViewById(R.id.tv_alarm_name);
        tvRepeat = view.findViewById(R.id.tv_alarm_repeat);
        rlName = view.findViewById(R.id.rl_alarm_name);
        rlRepeat = view.findViewById(R.id.rl_alarm_repeat);
        btnDeleteAlarm = view.findViewById(R.id.btn_del_alarm);
        swOpenStatus = view.findViewById(R.id.sw_default_alarm_setting);
        //更新曾经设置过的信息
        tvName.setText(alarmBean.getName());
        tvRepeat.setText(AlarmBean.getRepeatDescsModify(alarmBean));
        // The switch is set without firing an event, so loading the saved state does not count as
        // a user change.
        swOpenStatus.setCheckedImmediatelyNoEvent(alarmBean.isOpen());
        //注册事件监听
        rlRepeat.setOnClickListener(clickListener);
        rlName.setOnClickListener(clickListener);
        btnDeleteAlarm.setOnClickListener(clickListener);
        swOpenStatus.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                // The change is kept only in memory and reaches the device on the next save.
                alarmBean.setOpen(isChecked);
            }
        });

        WheelView.DividerConfig config = new WheelView.DividerConfig();
        config.setRatio(0f);
        config.setColor(0xFF888888);

        List<String> hourList = new ArrayList<>();
        List<String> minList = new ArrayList<>();
        // The list index equals the value, for example index 7 is "07", so the stored hour and
        // minute are used directly as selected indexes and written back the same way.
        for (int i = 0; i < 24; i++) {
            hourList.add(String.format("%02d", i));
        }
        for (int i = 0; i < 60; i++) {
            minList.add(String.format("%02d", i));
        }

        hourPicker.setUseWeight(true);//是否使用权重(类似于布局中的权重) 否则根据字数多少自适应的宽度
        hourPicker.setTextColor(Color.BLACK);
        hourPicker.setTextSize(20);
        hourPicker.setVisibleItemCount(5);
        hourPicker.setDividerConfig(config);
        hourPicker.setItems(hourList);
        hourPicker.setSelectedIndex(alarmBean.getHour());
        hourPicker.setLineSpaceMultiplier(3.0f);
        hourPicker.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                // Values fit a byte, since the hour list runs 0..23 and the minute list 0..59.
                alarmBean.setHour((byte) index);
            }
        });
        minPicker.setUseWeight(true);//是否使用权重(类似于布局中的权重) 否则根据字数多少自适应的宽度
        minPicker.setTextSize(20);
        minPicker.setTextColor(Color.BLACK);
        minPicker.setDividerConfig(config);
        minPicker.setVisibleItemCount(5);
        minPicker.setLineSpaceMultiplier(3);
        minPicker.setItems(minList);
        minPicker.setSelectedIndex(alarmBean.getMin());
        minPicker.setOnItemSelectListener(new WheelView.OnItemSelectListener() {
            @Override
            public void onSelected(int index) {
                alarmBean.setMin((byte) index);
            }
        });
    }

    /**
     * 刷新视图
     */
    private void refreshView() {
        tvName.setText(alarmBean.getName());
        tvRepeat.setText(AlarmBean.getRepeatDescsModify(alarmBean));
    }

    /**
     * 设置右侧按钮
     */
    private void initTopView() {
        final FragmentContainerActivity containerActivity = ((FragmentContainerActivity) getActivity());
        containerActivity.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                saveAlarm();//闹钟保存

            }
        });
        containerActivity.setTitle(title);
        containerActivity.updateRightViewIcon(R.mipmap.ic_save);
        // The delete button is hidden exactly when onCreate chose the new-alarm title, because a
        // free slot has nothing yet to delete.
        btnDeleteAlarm.setVisibility(title.equals("新建闹钟") ? View.GONE : View.VISIBLE);
    }

    /**
     * 保存闹钟
     */
    private void saveAlarm() {
        // Validation stops at the first failing check with a toast. On success the outcome arrives
        // later through alarmManagerStateChangeCallback, where a successful save closes the
        // activity.
        Logcat.e(TAG, "save alarm:" + alarmBean.toString());
        boolean ret;
        ret = checkName(alarmBean.getName());
        if (!ret) return;
        ret = checkRepeatMode();
        if (!ret) return;
        JL_AlramManager.getInstance().saveAlarm(alarmBean);
    }

    /**
     * 检查设置的闹铃名字是否为合法
     *
     * @param name 闹铃名字
     * @return 结果
     */
    private boolean checkName(String name) {
        if (TextUtils.isEmpty(name)) {
            showToastShort(R.string.alarm_name_can_not_be_empty);
            return false;
        }
        try {
            // GBK takes one byte per ASCII character and two per common Chinese character. Twelve
            // Chinese characters (24 bytes) pass, while thirteen (26 bytes) fail.
            if (!(name.getBytes("gbk").length <= 24)) {
                showToastShort(R.string.alarm_name_length_too_long);
                return false;
            }
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            showToastShort(R.string.alarm_name_format_error);
            return false;
        }
        return true;
    }

    /**
     * 检查是否选择的有重复模式
     *
     * @return 结果
     */
    private boolean checkRepeatMode() {
        // Zero means no repeat option or weekday is selected, and such an alarm is not saved.
        if (alarmBean.getRepeatMode() == (byte) 0x00) {
            showToastShort(R.string.choose_repeat_mode_tip);
            return false;
        }
        return true;
    }

    /**
     * 显示周选择日期的dialog
     */
    private void showWeekDialog() {
        // Dropping the old instance rebuilds the dialog and its check boxes on every call, so they
        // always reflect the current repeat mode.
        weekDialog = null;
        if (weekDialog == null) {
            weekDialog = Jl_Dialog.builder()
                    .left(getString(R.string.cancel))
                    .right(getString(R.string.confirm))
                    .rightColor(Color.RED)//确定文字的颜色
                    .leftColor(Color.BLACK)//取消文字的颜色
                    .contentLayoutView(getWeekChoseView())
                    .cancel(true)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            fragment.dismiss();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            // This dialog opens only from the repeat dialog's fourth option, so
                            // repeats is set and the weekday bits are copied. If no day is ticked,
                            // the mode becomes zero and the dialog stays open.
                            refreshAlarmInfo();
                            if (alarmBean.getRepeatMode() == (byte) 0x00) {
                                showToastShort(R.string.choose_repeat_mode_tip);
                                return;
                            }
                            fragment.dismiss();
                        }
                    })
                    .build();
        }
        if (!weekDialog.isShow()) {
            weekDialog.show(getFragmentManager(), "named_alarm");
        }
    }

    /**
     * 显示重复模式选择的dialog
     */
    private void showRepeatDialog() {
        // Rebuilt on each call like the week dialog, so the preselected option follows the bean's
        // current repeat mode.
        repeatDialog = null;
        if (repeatDialog == null) {
            repeatDialog = Jl_Dialog.builder()
                    .left(getString(R.string.cancel))
                    .right(getString(R.string.confirm))
                    .rightColor(Color.RED)//确定文字的颜色
                    .leftColor(Color.BLACK)//取消文字的颜色
                    .contentLayoutView(getRepeatChoseView())
                    .cancel(true)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            fragment.dismiss();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            // If no option is ticked, the repeat mode is left as it was and a zero
                            // mode keeps the dialog open. Picking the fourth option never reaches
                            // here, because it swaps to the week dialog.
                            refreshAlarmInfo();
                            if (alarmBean.getRepeatMode() == (byte) 0x00) {
                                showToastShort(R.string.choose_repeat_mode_tip);
                                return;
                            }
                            fragment.dismiss();
                        }
                    })
                    .build();
        }
        if (!repeatDialog.isShow()) {
            repeatDialog.show(getFragmentManager(), "named_alarm");
        }
    }

    /**
     * 刷新闹铃的信息
     */
    private void refreshAlarmInfo() {
        // Only the confirming dialog's choice is copied: the name while the name dialog shows, the
        // repeat mode otherwise, so a cancelled dialog's text or boxes never reach the alarm.
        boolean naming = namedDialog != null && namedDialog.isShow();
        if (naming) {
            alarmBean.setName(etName.getText().toString());
        }
        // repeats stays null until a repeat dialog has been shown, so before that the repeat mode is
        // left as it is.
        if (repeats != null && !naming) {
            if (repeats[0].isChecked()) {
                alarmBean.setRepeatMode((byte) 0x01);
            } else if (repeats[1].isChecked()) {
                // 0x3e sets bits 1 to 5, the same mask as ticking weeks[0] through weeks[4]; 0xfe
                // on the next branch sets bits 1 to 7, covering all seven.
                alarmBean.setRepeatMode((byte) 0x3e);
            } else if (repeats[2].isChecked()) {
                alarmBean.setRepeatMode((byte) 0xfe);
            } else if (repeats[3].isChecked()) {
                // If the fourth option is ticked but the week dialog has never been built, the
                // repeat mode is kept unchanged.
                if (weeks != null) {
                    byte week = 0x00;
                    for (int i = 0; i < weeks.length; i++) {
                        if (weeks[i].isChecked()) {
                            week |= (0x01 << i);
                        }
                    }
                    // Bit 0 is kept free for the single-mode value 0x01, so weekday bits start at
                    // bit 1. With weeks[0] and weeks[2] ticked, week is 0x05 and the repeat mode
                    // becomes 0x0a.
                    alarmBean.setRepeatMode((byte) (week << 1));
                }
            }
        }
        // Updates the name and repeat labels for either branch.
        refreshView();
    }

    /**
     * 周选择日期的dialog的界面
     *
     * @return 界面view
     */
    private View getWeekChoseView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_alarm_week, null, false);
        LinearLayout linearLayout = (LinearLayout) view;
        // The layout must hold no more than seven CheckBox children, or the index runs past this
        // array; other child views are skipped.
        weeks = new CheckBox[7];
        for (int i = 0, j = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof CheckBox) {
                weeks[j] = (CheckBox) child;
                //第j天对应重复模式的第j+1位
                weeks[j].setChecked(((alarmBean.getRepeatMode() >> (++j)) & 0x01) == 0x01);
            }
        }
        return view;
    }

    /**
     * 重复模式选择的dialog的界面
     *
     * @return 界面view
     */
    private View getRepeatChoseView() {
        View view = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_alarm_repeat, null, false);
        LinearLayout linearLayout = (LinearLayout) view;
        repeats = new CheckBox[4];
        for (int i = 0, j = 0; i < linearLayout.getChildCount(); i++) {
            View child = linearLayout.getChildAt(i);
            if (child instanceof CheckBox) {
                repeats[j] = (CheckBox) child;
                // The clicked box becomes the only ticked one, so the four boxes act like radio
                // buttons.
                repeats[j++].setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        for (int k = 0; k < repeats.length; k++) {
                            repeats[k].setChecked(v == repeats[k]);
                        }
                        // The custom option hands over to the weekday dialog instead of confirming
                        // here.
                        if (repeats[3].isChecked() && repeatDialog != null) {
                            repeatDialog.dismiss();
                            showWeekDialog();

                        }
                    }
                });
            }
        }
        if (alarmBean.getRepeatMode() == 0x01) {
            repeats[0].setChecked(true);
        } else if (alarmBean.getRepeatMode() == 0x3e) {
            repeats[1].setChecked(true);
        } else if (alarmBean.getRepeatMode() == (byte) 0xfe) {
            repeats[2].setChecked(true);
        } else if (alarmBean.getRepeatMode() != 0x00) {
            repeats[3].setChecked(true);
        }
        return view;
    }

    /**
     * 显示设置名字的dialog
     */
    private void showNamedDialog() {
        if (namedDialog == null) {
            View view = LayoutInflater.from(getContext()).inflate(R.layout.item_dialog_alarm_named, null, false);
            etName = view.findViewById(R.id.et_alarm_named);
            // The text is filled only when the dialog is first built, so on reopening the field
            // shows whatever was last typed there, even after a cancel.
            etName.setText(alarmBean.getName());
            namedDialog = Jl_Dialog.builder()
                    .left(getString(R.string.cancel))
                    .right(getString(R.string.confirm))
                    .rightColor(Color.RED)//确定文字的颜色
                    .leftColor(Color.BLACK)//取消文字的颜色
                    .contentLayoutView(view)
                    .cancel(true)
                    .leftClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            fragment.dismiss();
                        }
                    })
                    .rightClickListener(new OnViewClickListener() {
                        @Override
                        public void onClick(View v, DialogFragment fragment) {
                            // The typed text is checked before refreshAlarmInfo copies it. An
                            // invalid name shows a toast and keeps the dialog open.
                            if (checkName(etName.getText().toString())) {
                                refreshAlarmInfo();
                                fragment.dismiss();
                            }
                        }
                    })
                    .build();
        }
        if (!namedDialog.isShow()) {
            namedDialog.show(getFragmentManager(), "named_alarm");
        }
    }

    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // Status 2 closes the editor. The activity check skips the call when the fragment is
            // no longer attached.
            if (status == 2
                    && getActivity() != null) {
                getActivity().finish();
            }
        }
    };


    private JL_AlramManager.AlarmManagerStateChangeCallback alarmManagerStateChangeCallback = new JL_AlramManager.AlarmManagerStateChangeCallback() {
        @Override
        public void onAlarmInfoNotChange(AlarmBean alarmBean) {
            // Reported when a save finds nothing changed; the screen stays open so the user can
            // keep editing.
            showToastShort(R.string.save_alarm_failed_no_modify);
        }

        @Override
        public void onDeviceNotConnected() {
            showToastShort(R.string.ble_not_connected);
        }

        @Override
        public void onAlarmListChange(List<AlarmBean> alarmList) {

        }

        @Override
        public void onSaveAlarmmFailed(AlarmBean alarmBean) {
            showToastShort(R.string.save_alarm_failed);
        }

        @Override
        public void onSaveAlarmSuccessed(AlarmBean alarmBean) {
            showToastShort(R.string.save_alarm_success);
            // Only a successful save or delete closes the editor; every failure below leaves it
            // open with a toast.
            if (getActivity() != null)
                getActivity().finish();
        }

        @Override
        public void onAlarmDeleteSuccessed(AlarmBean alarmBean) {//删除成功
            if (getActivity() != null)
                getActivity().finish();
        }

        @Override
        public void onAlarmDeleteFilaed(AlarmBean alarmBean) {
            showToastShort(R.string.alarm_delete_failure);
        }

        @Override
        public void onAlarmOpenOrCloseSuccessed(AlarmBean alarmBean) {

        }

        @Override
        public void onAlarmOpenOrCloseFailed(AlarmBean alarmBean) {

        }

        @Override
        public void onAlarmListReadFailed() {

        }
    };

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // One listener serves the three clickable views and tells them apart by identity.
            if (v == rlName) {
                showNamedDialog();
            } else if (v == rlRepeat) {
                showRepeatDialog();
            } else if (v == btnDeleteAlarm) {//删除闹铃
                // No confirmation is asked. The result comes back through onAlarmDeleteSuccessed
                // or onAlarmDeleteFilaed.
                JL_AlramManager.getInstance().deleteAlarm(alarmBean);
            }
        }
    };


}
