/*
 * Starts a background HTTP server on a fixed port when the launcher screen is created. It shows
 * the device's Wi-Fi address and that port for a browser to open, and ends the server thread when
 * the screen is destroyed.
 */
package com.zalmeren.bilibilidownloadtransfer.ui;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.format.Formatter;
import android.widget.TextView;

import com.zalmeren.bilibilidownloadtransfer.R;
import com.zalmeren.bilibilidownloadtransfer.server.ServerThread;

public class MainActivity extends AppCompatActivity {

    /**
     * The tests connect to this port and expect the connection to be refused once the screen is
     * destroyed.
     */
    public static final int PORT = 8866;
    private ServerThread serverThread;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        serverThread = new ServerThread(PORT);
        serverThread.start();
        // 同一局域网内的浏览器打开此地址
        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // getIpAddress gives the address as an int, which formatIpAddress turns into dotted form;
        // with loopback as the Wi-Fi address this yields 127.0.0.1.
        String ip = Formatter.formatIpAddress(wifiManager.getConnectionInfo().getIpAddress());
        ((TextView) findViewById(R.id.address)).setText("http://" + ip + ":" + PORT + "/");
    }

    @Override
    protected void onDestroy() {
        serverThread.destroy();
        super.onDestroy();
    }
}
