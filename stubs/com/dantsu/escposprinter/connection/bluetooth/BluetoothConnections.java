// Replaces the ESC/POS printer library com.dantsu.escposprinter, which no registry reachable here serves.
package com.dantsu.escposprinter.connection.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;

import java.util.Set;

/** The paired devices of the phone's Bluetooth adapter. */
public class BluetoothConnections {

    /** One connection per paired device; null when the phone has no Bluetooth adapter. */
    public BluetoothConnection[] getList() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        if (adapter == null) {
            return null;
        }
        Set<BluetoothDevice> paired = adapter.getBondedDevices();
        BluetoothConnection[] connections = new BluetoothConnection[paired.size()];
        int i = 0;
        for (BluetoothDevice device : paired) {
            connections[i++] = new BluetoothConnection(device);
        }
        return connections;
    }
}
