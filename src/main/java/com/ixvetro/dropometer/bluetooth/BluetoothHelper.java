package com.ixvetro.dropometer.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

/**
 * Connection to the project's injection device over BLE GATT. With no adapter, Bluetooth off or
 * no device address in the project, connect does nothing.
 */
public class BluetoothHelper {

    public interface UIConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private static final String TAG = "BluetoothHelper";

    private final Activity activity;
    private final Project project;
    private final UIConnectionListener listener;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;

    private final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                IxvetroLogger.writeLine(TAG, "Connected to " + project.getDeviceAddress());
                g.discoverServices();
                if (listener != null) {
                    activity.runOnUiThread(listener::onConnected);
                }
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                IxvetroLogger.writeLine(TAG, "Disconnected, status " + status);
                if (listener != null) {
                    activity.runOnUiThread(listener::onDisconnected);
                }
            }
        }
    };

    public BluetoothHelper(Activity activity, Project project, UIConnectionListener listener) {
        this.activity = activity;
        this.project = project;
        this.listener = listener;
    }

    public void onCreate() {
        BluetoothManager manager = (BluetoothManager) activity.getSystemService(Context.BLUETOOTH_SERVICE);
        adapter = manager == null ? null : manager.getAdapter();
    }

    /**
     * Reconnects to the device when the screen comes back.
     */
    public void onResume() {
        if (gatt == null) {
            connect();
        }
    }

    public void onPause() {
        if (gatt != null) {
            gatt.disconnect();
            gatt.close();
            gatt = null;
        }
    }

    public void onDestroy() {
        onPause();
    }

    /**
     * Opens a GATT connection to the project's device address. The result arrives through the
     * listener.
     */
    public void connect() {
        String address = project.getDeviceAddress();
        if (adapter == null || !adapter.isEnabled() || address == null || !BluetoothAdapter.checkBluetoothAddress(address)) {
            IxvetroLogger.writeLine(TAG, "No device to connect to");
            return;
        }
        if (ContextCompat.checkSelfPermission(activity, Manifest.permission.BLUETOOTH_CONNECT) != PackageManager.PERMISSION_GRANTED) {
            IxvetroLogger.writeLine(TAG, "No permission to connect");
            return;
        }
        if (gatt != null) {
            gatt.close();
        }
        gatt = adapter.getRemoteDevice(address).connectGatt(activity, false, gattCallback);
    }
}
