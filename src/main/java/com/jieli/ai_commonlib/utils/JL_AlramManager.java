/*
 * Wraps a JL_BluetoothRcsp object in one shared instance that runs alarm requests on a connected
 * Bluetooth device and turns their results into events for registered listeners. init registers an
 * RCSP callback and must run before any call that uses the RCSP object; release removes that
 * registration. Each request method checks for a connected device, then sends the request with a
 * respond handler. A non-zero send result or a non-zero response status becomes a failure event,
 * and status 5 sends again. Alarm lists arrive separately through the RCSP callback, and a stored
 * edit bean holds the alarm currently being edited.
 */
package com.jieli.ai_commonlib.utils;

import android.bluetooth.BluetoothDevice;

import com.jieli.bluetooth.bean.AlarmBean;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcsp;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspCallback;
import com.jieli.bluetooth.rcsp.JL_BluetoothRcspRespond;

import java.util.ArrayList;
import java.util.List;

public class JL_AlramManager {
    /**
     * Created lazily by getInstance; every caller shares this one instance and its listener list.
     */
    private static JL_AlramManager mInstance;
    private JL_BluetoothRcsp mJl_bluetoothRcsp;
    /**
     * Listeners are notified in registration order; registering one already present by equals does
     * nothing.
     */
    private List<AlarmManagerStateChangeCallback> callbacks = new ArrayList<>();
    /**
     * Registered by init. Only onAlarmListCallback does anything beyond super: it forwards each
     * list the device reports to the listeners.
     */
    private JL_BluetoothRcspCallback callback = new JL_BluetoothRcspCallback() {
        @Override
        public void onConnection(BluetoothDevice device, int status) {
            super.onConnection(device, status);

        }

        @Override
        public void onAlarmListCallback(List<AlarmBean> list) {
            super.onAlarmListCallback(list);
            notifyOnAlarmListChange(list);
        }
    };
    /**
     * setEditAlarmBean stores the bean as given, while getEditAlarmBean returns the result of
     * copy() instead, or null when none is set.
     */
    private AlarmBean editAlarmBean;
    public void setEditAlarmBean(AlarmBean editAlarmBean){
        this.editAlarmBean = editAlarmBean;
    }
    public AlarmBean getEditAlarmBean(){
        return editAlarmBean==null?null:editAlarmBean.copy();
    }

    public AlarmBean getAvailableAddAlarm(){
        return mJl_bluetoothRcsp.getAvailableAddAlarm();
    }

    public boolean isAlarmFilled(){
        return mJl_bluetoothRcsp.isAlarmFilled();
    }

    private JL_AlramManager() {

    }

    public static JL_AlramManager getInstance() {
        if (mInstance == null)
            mInstance = new JL_AlramManager();

        return mInstance;
    }

    /**
     * Must run before every method that reads mJl_bluetoothRcsp, which is null until then; release
     * unregisters from whichever object was passed last.
     */
    public void init(JL_BluetoothRcsp jl_bluetoothRcsp) {
        this.mJl_bluetoothRcsp = jl_bluetoothRcsp;
        this.mJl_bluetoothRcsp.registerBluetoothCallback(callback);

    }


    /**
     * Unregisters from the RCSP object but keeps the singleton and its listeners, so init can be
     * called again.
     */
    public void release() {
        mJl_bluetoothRcsp.unregisterBluetoothCallback(callback);
    }

    /**
     * Each request reports its result as a success or failure event. onAlarmListChange comes only
     * from the RCSP callback, and onAlarmInfoNotChange only from saveAlarm when the bean is
     * unchanged.
     */
    public interface AlarmManagerStateChangeCallback {
        void onDeviceNotConnected();

        void onAlarmOpenOrCloseFailed(AlarmBean bean);

        void onAlarmOpenOrCloseSuccessed(AlarmBean bean);

        void onAlarmDeleteSuccessed(AlarmBean bean);

        void onAlarmDeleteFilaed(AlarmBean bean);

        void onAlarmListChange(List<AlarmBean> list);

        void onAlarmListReadFailed();

        void onSaveAlarmmFailed(AlarmBean bean);

        void onSaveAlarmSuccessed(AlarmBean bean);

        void onAlarmInfoNotChange(AlarmBean bean);
    }

    public void registerAlarmManagerStateChangeCallback(AlarmManagerStateChangeCallback callback) {
        if (!callbacks.contains(callback)) {
            callbacks.add(callback);
        }
    }

    public void unregisterAlarmManagerStateChangeCallback(AlarmManagerStateChangeCallback callback) {
        if (callbacks.contains(callback)) {
            callbacks.remove(callback);
        }
    }

    public void openOrCloseAlram(final AlarmBean alarmBean) {
        if (!checkDeviceConnected())
            return;
        // A non-zero return from the send call is reported as a failure at once; onRespond handles
        // the device's later answer.
        if (mJl_bluetoothRcsp.openOrCloseAalarm(alarmBean, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                // Status 5 re-runs the whole method, repeating the connection check and resending,
                // with no retry count. Any other non-zero status is a failure.
                if (status == 5) {
                    openOrCloseAlram(alarmBean);
                } else if (status != 0) {
                    notifyOnAlarmOpenOrCloseFailed(alarmBean);
                } else {
                    notifyOnAlarmOpenOrCloseSuccessed(alarmBean);
                }
            }
        }) != 0) {
            notifyOnAlarmOpenOrCloseFailed(alarmBean);
        }

    }

    public void deleteAlarm(final AlarmBean alarmBean) {
        if (!checkDeviceConnected())
            return;
        if (mJl_bluetoothRcsp.deleteAlarm(alarmBean.getIndex(), new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                // Same status handling as openOrCloseAlram: 5 sends again, any other non-zero
                // status fails, and 0 succeeds.
                if (status == 5) {
                    deleteAlarm(alarmBean);
                } else if (status != 0) {
                    notifyOnAlarmDeleteFailed(alarmBean);
                } else {
                    notifyOnAlarmDeleteSuccessed(alarmBean);
                }
            }
        }) != 0) {
            notifyOnAlarmDeleteFailed(alarmBean);
        }
    }

    public void saveAlarm(final AlarmBean alarmBean) {
        if (!checkDeviceConnected())
            return;
        // An unchanged bean is reported through onAlarmInfoNotChange and nothing is sent; a
        // status-5 resend runs this check again.
        if (!mJl_bluetoothRcsp.isAlarmChange(alarmBean)) {
            notifyOnAlarmInfoNotChange(alarmBean);
            return;
        }
        if (mJl_bluetoothRcsp.addOrModifyAlarm(alarmBean, new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                if (status == 5) {
                    saveAlarm(alarmBean);
                } else if (status != 0) {
                    notifyOnSaveAlramFailed(alarmBean);
                } else {
                    notifyOnSaveAlramSuccessed(alarmBean);
                }
            }
        }) != 0) {
            notifyOnSaveAlramFailed(alarmBean);
        }
    }

    public void readAlarmList() {
        // Unlike the other requests, a missing device returns here without notifying
        // onDeviceNotConnected.
        if (mJl_bluetoothRcsp.getConnectedDevice() == null) return;
        if (mJl_bluetoothRcsp.readAlarmList(new JL_BluetoothRcspRespond() {
            @Override
            public void onRespond(int status, int result) {
                super.onRespond(status, result);
                // Status 0 notifies nothing here; the list itself reaches listeners only through
                // onAlarmListCallback.
                if (status == 5) {
                    readAlarmList();
                } else if (status != 0) {
                    notifyOnAlarmListReadFailed();
                }
            }
        }) != 0) {
            notifyOnAlarmListReadFailed();
        }
    }

    /**
     * Notifies every listener of the missing device before returning false, so callers only need
     * to return.
     */
    private boolean checkDeviceConnected() {
        boolean isConnected = mJl_bluetoothRcsp.getConnectedDevice() != null;
        if (!isConnected) notifyOnDeviceNotConnected();
        return isConnected;

    }

    private void notifyOnDeviceNotConnected() {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onDeviceNotConnected();
        }
    }

    private void notifyOnAlarmOpenOrCloseFailed(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmOpenOrCloseFailed(alarmBean);
        }
    }

    private void notifyOnAlarmOpenOrCloseSuccessed(AlarmBean alarmBean) {

        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmOpenOrCloseSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmDeleteSuccessed(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmDeleteSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmDeleteFailed(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmDeleteFilaed(alarmBean);
        }
    }

    private void notifyOnAlarmListChange(List<AlarmBean> list) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmListChange(list);
        }
    }

    private void notifyOnAlarmListReadFailed() {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmListReadFailed();
        }
    }

    private void notifyOnSaveAlramFailed(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onSaveAlarmmFailed(alarmBean);
        }
    }

    private void notifyOnSaveAlramSuccessed(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onSaveAlarmSuccessed(alarmBean);
        }
    }

    private void notifyOnAlarmInfoNotChange(AlarmBean alarmBean) {
        for(AlarmManagerStateChangeCallback callback:callbacks){
            callback.onAlarmInfoNotChange(alarmBean);
        }
    }
}
