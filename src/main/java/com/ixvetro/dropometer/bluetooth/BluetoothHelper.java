package com.ixvetro.dropometer.bluetooth;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.pm.PackageManager;

import androidx.core.content.ContextCompat;

import com.ixvetro.dropometer.model.InjectionData;
import com.ixvetro.dropometer.model.TiltData;
import com.ixvetro.libdropometer.model.Project;
import com.ixvetro.libdropometer.service.IxvetroLogger;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

/**
 * Connection to the project's injection device over BLE GATT. With no adapter, Bluetooth off or
 * no device address in the project, connect does nothing.
 *
 * Commands are ASCII lines written in one piece to the device's command characteristic (the RX
 * characteristic of a UART service): the action code, then the command's fields, each ending in
 * '\n'. The fields of InjectionData already end in '\n', except the action and the cycle number.
 * inject "1", extract "2", cycle "3": code, liquid volume, syringe volume, flow rate (cycle: then the
 * cycle number). refill "4", empty "5", stop "0". tilt "6": code, angle, rate, images to capture.
 * Calibration steps: left "7", right "8", left x5 "9", right x5 "10"; calibrated "11".
 */
public class BluetoothHelper {

    public interface UIConnectionListener {
        void onConnected();

        void onDisconnected();
    }

    private static final String TAG = "BluetoothHelper";
    private static final UUID SERVICE = UUID.fromString("6e400001-b5a3-f393-e0a9-e50e24dcca9e");
    private static final UUID COMMAND = UUID.fromString("6e400002-b5a3-f393-e0a9-e50e24dcca9e");

    private final Activity activity;
    private final Project project;
    private final UIConnectionListener listener;
    private BluetoothAdapter adapter;
    private BluetoothGatt gatt;
    // Set on the GATT thread once the services are discovered, cleared on disconnection.
    private volatile BluetoothGattCharacteristic command;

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
                command = null;
                if (listener != null) {
                    activity.runOnUiThread(listener::onDisconnected);
                }
            }
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            BluetoothGattService service = g.getService(SERVICE);
            command = service == null ? null : service.getCharacteristic(COMMAND);
            if (command == null) {
                IxvetroLogger.writeLine(TAG, "The device has no command characteristic");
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
        command = null;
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
     * listener. A live connection is kept.
     */
    public void connect() {
        if (isConnected()) {
            return;
        }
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

    /**
     * Connected and the command characteristic found.
     */
    public boolean isConnected() {
        return gatt != null && command != null;
    }

    public boolean isAdapterEnabled() {
        return adapter != null && adapter.isEnabled();
    }

    public void inject(InjectionData d) {
        send(pump(d));
    }

    public void extract(InjectionData d) {
        send(pump(d));
    }

    public void cycle(InjectionData d) {
        send(pump(d) + d.getCycleNumber() + "\n");
    }

    private static String pump(InjectionData d) {
        return d.getAction() + "\n" + d.getLiquidVolume() + d.getSyringeVolume() + d.getFlowRate();
    }

    public void refill() {
        send("4\n");
    }

    public void empty() {
        send("5\n");
    }

    public void stop() {
        send("0\n");
    }

    public void tilt(TiltData t) {
        send("6\n" + t.getTiltAngle() + "\n" + t.getTiltRate() + "\n" + t.getCaptureNumber() + "\n");
    }

    public void stepLeft() {
        send("7\n");
    }

    public void stepRight() {
        send("8\n");
    }

    public void stepLeft5() {
        send("9\n");
    }

    public void stepRight5() {
        send("10\n");
    }

    public void notifyCalibrated() {
        send("11\n");
    }

    /**
     * Writes the command in one piece; without a connection it is only logged.
     */
    @SuppressWarnings("deprecation")
    private void send(String message) {
        BluetoothGattCharacteristic c = command;
        BluetoothGatt g = gatt;
        if (g == null || c == null) {
            IxvetroLogger.writeLine(TAG, "Not connected, command not sent: " + message.replace("\n", " "));
            return;
        }
        c.setValue(message.getBytes(StandardCharsets.US_ASCII));
        if (!g.writeCharacteristic(c)) {
            IxvetroLogger.writeLine(TAG, "Command not written: " + message.replace("\n", " "));
        }
    }
}
