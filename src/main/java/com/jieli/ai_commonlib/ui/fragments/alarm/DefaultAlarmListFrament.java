/*
 * Lists the alarms of the connected Bluetooth device and opens a settings screen to add or edit
 * one. The JL_AlramManager singleton is the data source: readAlarmList runs once when the activity
 * is created and then every 10 seconds while the fragment is started, and results come back
 * through alarmManagerStateChangeCallback, whose onAlarmListChange replaces the adapter data.
 * Switch toggles and row clicks go back to the manager, and the chosen alarm, or null for a new
 * one, is stored with setEditAlarmBean before FragmentContainerActivity is started with the
 * settings fragment's tag. Both the manager callback and a Bluetooth connection callback are
 * registered in onCreateView and removed in onDestroyView.
 */
package com.jieli.ai_commonlib.ui.fragments.alarm;

import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.chad.library.adapter.base.BaseQuickAdapter;
import com.jieli.ai_commonlib.BluetoothApplication;
import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.activitys.FragmentContainerActivity;
import com.jieli.ai_commonlib.ui.adapters.DefaultAlarmAdapter;
import com.jieli.ai_commonlib.utils.JL_AlramManager;
import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.component.Logcat;
import com.jieli.component.base.Jl_BaseFragment;
import com.jieli.component.utils.ToastUtil;

import java.util.ArrayList;
import java.util.List;

public class DefaultAlarmListFrament extends Jl_BaseFragment {
    private RecyclerView rcAlarmList;
    private DefaultAlarmAdapter mAlarmAdapter;
    private String tag = getClass().getSimpleName();
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    private Handler mHandler;


    public static DefaultAlarmListFrament newInstance() {
        return new DefaultAlarmListFrament();
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // A main-looper Handler makes readAlarmTask and each of its reposts run on the UI thread.
        mHandler = new Handler(Looper.getMainLooper());
        // The host activity's Application must be a BluetoothApplication; the returned object may
        // be null, which is why every use is checked.
        mJl_bluetoothRcsp = ((BluetoothApplication) getActivity().getApplication()).getJl_bluetoothRcsp();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Removing first keeps at most one pending read, so the first periodic read comes 10
        // seconds after start.
        mHandler.removeCallbacks(readAlarmTask);
        //10秒读取设备的闹钟列表
        mHandler.postDelayed(readAlarmTask, 10 * 1000);
    }

    @Override
    public void onStop() {
        // readAlarmTask reposts itself, so without this removal polling would go on while the
        // fragment is stopped.
        mHandler.removeCallbacks(readAlarmTask);
        super.onStop();
    }

    @Override
    public void onDestroyView() {
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
        }
        JL_AlramManager.getInstance().unregisterAlarmManagerStateChangeCallback(alarmManagerStateChangeCallback);
        super.onDestroyView();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_alarm_list, container, false);
        rcAlarmList = view.findViewById(R.id.rc_alarm_list);
        // The adapter is built before the callbacks are registered, so a callback never finds
        // mAlarmAdapter null.
        initListView();
        // Registered with each new view, as onDestroyView removes both.
        JL_AlramManager.getInstance().registerAlarmManagerStateChangeCallback(alarmManagerStateChangeCallback);
        if (mJl_bluetoothRcsp != null) {
            mJl_bluetoothRcsp.registerBluetoothCallback(callback);
        }
        Logcat.e(tag, "-----------------onCreateView------------");
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initTopView();
        // This immediate read fills the list at once; the periodic reads from onStart follow.
        JL_AlramManager.getInstance().readAlarmList();
    }

    private void initTopView() {
        String title = "闹钟";
        // The cast requires the host to be a FragmentContainerActivity, or it throws
        // ClassCastException.
        FragmentContainerActivity activity = (FragmentContainerActivity) getActivity();
        activity.setRightClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the manager reports the alarm slots as full, only a toast is shown and no
                // settings screen opens.
                if (JL_AlramManager.getInstance().isAlarmFilled()) {
                    ToastUtil.showToastShort(R.string.alarm_set_num_is_full);
                    return;
                }
                //添加一个闹钟，置空时间表
                JL_AlramManager.getInstance().setEditAlarmBean(null);
                toAlarmSettingFragment();
            }
        });
        activity.setTitle(title);
        activity.updateRightViewIcon(R.mipmap.ic_add);
    }


    private void initListView() {
        // Starts empty; rows arrive through onAlarmListChange.
        mAlarmAdapter = new DefaultAlarmAdapter(new ArrayList<AlarmBean>());
        mAlarmAdapter.setOnAlarmOpenStateChangeListener(new DefaultAlarmAdapter.OnAlarmOpenStateChangeListener() {
            @Override
            public void onAlarmOpen(View view, AlarmBean data, boolean isOpen) {
                JL_AlramManager.getInstance().openOrCloseAlram(data);
            }
        });
        mAlarmAdapter.setOnItemClickListener(new BaseQuickAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(BaseQuickAdapter adapter, View view, int position) {
                // No header is added, so the clicked position is also the index into the data
                // list.
                AlarmBean data = mAlarmAdapter.getData().get(position);
                JL_AlramManager.getInstance().setEditAlarmBean(data);
                toAlarmSettingFragment();
            }
        });
        mAlarmAdapter.setOnAlarmOpenStateChangeListener(new DefaultAlarmAdapter.OnAlarmOpenStateChangeListener() {
            @Override
            public void onAlarmOpen(View view, AlarmBean data, boolean isOpen) {
                JL_AlramManager.getInstance().openOrCloseAlram(data);
            }
        });
        rcAlarmList.setAdapter(mAlarmAdapter);
        rcAlarmList.setLayoutManager(new LinearLayoutManager(getContext()));
    }


    /**
     * The alarm to edit travels through JL_AlramManager's edit bean, not the intent; the intent
     * only carries the settings fragment's class name under "fragment_tag".
     */
    protected void toAlarmSettingFragment() {
        if (getContext() == null){
            return;
        }
        Intent intent = new Intent(getContext(), FragmentContainerActivity.class);
        intent.putExtra("fragment_tag", DefaultAlarmSettingFragment.class.getSimpleName());
        getContext().startActivity(intent);
    }

    private JL_AlramManager.AlarmManagerStateChangeCallback alarmManagerStateChangeCallback = new JL_AlramManager.AlarmManagerStateChangeCallback() {

        @Override
        public void onAlarmOpenOrCloseFailed(AlarmBean alarmBean) {
            // The text follows the bean's isOpen flag: with isOpen true the close-failure text
            // shows, and with false the open-failure text. Rebinding every row then redraws the
            // switches from the adapter data.
            showToastShort(alarmBean.isOpen() ? R.string.alarm_close_failure : R.string.alarm_open_failure);
            mAlarmAdapter.notifyDataSetChanged();
        }

        @Override
        public void onAlarmOpenOrCloseSuccessed(AlarmBean alarmBean) {
            // Uses the same isOpen-to-text mapping as the failure case: true gives the
            // close-success text.
            showToastShort(alarmBean.isOpen() ? R.string.alarm_close_success : R.string.alarm_open_success);
        }


        @Override
        public void onAlarmListChange(List<AlarmBean> list) {
            // The adapter takes the manager's list directly, without a copy.
            mAlarmAdapter.setNewData(list);
        }

        @Override
        public void onAlarmListReadFailed() {
            showToastShort(R.string.alarm_list_read_failed);
        }

        @Override
        public void onAlarmInfoNotChange(AlarmBean alarmBean) {

        }

        @Override
        public void onAlarmDeleteSuccessed(AlarmBean alarmBean) {

        }

        @Override
        public void onAlarmDeleteFilaed(AlarmBean alarmBean) {

        }

        @Override
        public void onDeviceNotConnected() {

        }

        @Override
        public void onSaveAlarmSuccessed(AlarmBean alarmBean) {

        }

        @Override
        public void onSaveAlarmmFailed(AlarmBean alarmBean) {

        }
    };

    /**
     * Each run reads the list and posts itself again 10 seconds later, forming a loop that only
     * removeCallbacks in onStart or onStop breaks.
     */
    private Runnable readAlarmTask = new Runnable() {
        @Override
        public void run() {
            JL_AlramManager.getInstance().readAlarmList();
            mHandler.postDelayed(readAlarmTask, 10 * 1000);
        }
    };

    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);
            // The activity check covers a callback that arrives after the fragment has left its
            // activity; on status 2 the whole host activity is closed.
            if (status == 2 && getActivity() != null) {
                getActivity().finish();
            }
        }
    };
}
