/*
 * TaskManager passes this listener to the service when mirroring is activated.
 */
package com.ixvetro.libdropometer.service;

public interface MirrorCallback {
    public void onErrorGettingIP();
    public void onDisconnectedPhone();
    public void onCellularNetwork(boolean cellular);
}
