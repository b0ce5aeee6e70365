/*
 * Keeps the detector's bluetoothProfile and bluetoothConnected in step with the headset profile
 * proxy. notifyAudioRoute is called only when the connected flag actually changes, so repeated
 * binds or unbinds send no extra notices.
 */
package com.belrebex.framework;

import android.bluetooth.BluetoothProfile;

/**
 * Binds the headset profile to the audio detector, which needs it to tell whether a Bluetooth
 * device is connected. Devices already connected when the profile binds count at once.
 */
public final class BluetoothProfileListener implements BluetoothProfile.ServiceListener {
    public final FeralAudioDeviceDetector detector;

    public BluetoothProfileListener(FeralAudioDeviceDetector detector) {
        this.detector = detector;
    }

    @Override
    public final void onServiceConnected(int profile, BluetoothProfile proxy) {
        detector.bluetoothProfile = proxy;
        // Any connected device counts; whether there are one or several makes no difference.
        final boolean connected = !proxy.getConnectedDevices().isEmpty();
        if (connected != detector.bluetoothConnected) {
            detector.bluetoothConnected = connected;
            detector.notifyAudioRoute();
        }
    }

    @Override
    public final void onServiceDisconnected(int profile) {
        // With the profile gone no device can be seen, so a set flag is cleared and the route
        // change reported once.
        detector.bluetoothProfile = null;
        if (detector.bluetoothConnected) {
            detector.bluetoothConnected = false;
            detector.notifyAudioRoute();
        }
    }
}
