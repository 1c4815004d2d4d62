package com.jieli.ai_commonlib.ui.activitys;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.jieli.jl_aimate.MainApplication;
import com.jieli.jl_aimate.ui.MainActivity;
import com.jieli.speaker.Host;
import com.jieli.speaker.Speaker;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 13: the library's connect screen, started by a caller: search, list, connect, finish. */
@RunWith(RobolectricTestRunner.class)
public class DeviceConnectActivityTest {

    /** The app opened, its own connect screen left, and DeviceConnectActivity started from MainActivity. */
    private Host open() throws Exception {
        Host host = Host.start();
        host.back();
        assertTrue(host.top() instanceof MainActivity);
        host.top().startActivity(new Intent(host.top(), DeviceConnectActivity.class));
        host.settle(300);
        assertTrue(host.top() instanceof DeviceConnectActivity);
        return host;
    }

    /** Searches and waits for the end of the 6 s scan. */
    private void search(Host host, String button) {
        host.tap(button);
        assertNotNull(host.find("正在搜索…"));
        host.settle(6500);
        assertNotNull(host.find("请选择要连接的设备"));
        assertNotNull(host.find(Speaker.NAME));
    }

    @Test
    public void searchesListsConnectsAndFinishes() throws Exception {
        Host host = open();
        assertNotNull(host.find("请打开音箱并靠近手机"));
        search(host, "搜索设备");
        // the first row is selected
        host.tap("连接");
        host.settle(2000);
        assertTrue(host.top() instanceof MainActivity);
        assertNotNull(MainApplication.getApplication().getJl_bluetoothRcsp().getConnectedDevice());
    }

    @Test
    public void aFailedConnectOffersASearchAgain() throws Exception {
        Host host = open();
        search(host, "搜索设备");
        host.speaker.refuseConnects(-1);
        host.tap(Speaker.NAME);
        host.tap("连接");
        host.settle(10000);
        assertTrue(host.top() instanceof DeviceConnectActivity);
        assertNotNull(host.find("连接失败"));
        host.speaker.refuseConnects(0);
        search(host, "重新搜索");
    }
}
