/*
 * Tracks where game audio can go and whether the game holds audio focus. onReceive takes
 * wired-headset and Bluetooth broadcasts and updates the flags. When the headset or Bluetooth flag
 * flips, it calls notifyAudioRoute, which passes the combined state to listenerActivity.
 * requestAudioFocus asks for game-usage focus through activity, and onAudioFocusChange keeps
 * audioFocusGranted current afterwards. activity must be set before requestAudioFocus is called,
 * and bluetoothProfile must be set before any Bluetooth device can count as connected.
 */
package com.belrebex.framework;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioFocusRequest;
import android.media.AudioManager;

public class FeralAudioDeviceDetector extends BroadcastReceiver implements AudioManager.OnAudioFocusChangeListener
{
	public FeralGameActivity activity;
	public boolean headsetPlugged;
	public boolean microphoneConnected;
	public boolean bluetoothConnected;
	public boolean audioFocusGranted;
	/**
	 * While null, state changes are still recorded but nobody is told.
	 */
	public FeralGameActivity listenerActivity;
	/**
	 * While null, bluetoothConnected is set false on every Bluetooth broadcast that carries a
	 * device.
	 */
	public BluetoothProfile bluetoothProfile;

	public final void notifyAudioRoute()
	{
		if (this.listenerActivity != null)
		{
			// A wired headset and a Bluetooth device both count as external output; the microphone
			// flag only ever comes from a wired headset.
			this.listenerActivity.externalAudioChanged(this.headsetPlugged || this.bluetoothConnected, this.microphoneConnected);
		}
	}

	public final void requestAudioFocus()
	{
		AudioManager audioManager = (AudioManager)this.activity.getSystemService(Context.AUDIO_SERVICE);

		if (audioManager != null)
		{
			AudioAttributes attributes = new AudioAttributes.Builder().
				setContentType(AudioAttributes.CONTENT_TYPE_MUSIC).
				setUsage(AudioAttributes.USAGE_GAME).
				build();

			AudioFocusRequest request = new AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN).
				setAudioAttributes(attributes).
				setAcceptsDelayedFocusGain(true).
				setOnAudioFocusChangeListener(this).
				build();

			this.audioFocusGranted = audioManager.requestAudioFocus(request) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
		}
	}

	@Override
	public final void onAudioFocusChange(int focusChange)
	{
		// Every real change is recorded: only full AUDIOFOCUS_GAIN sets the flag, so transient or
		// duckable losses clear it too.
		if (focusChange != AudioManager.AUDIOFOCUS_NONE)
		{
			this.audioFocusGranted = focusChange == AudioManager.AUDIOFOCUS_GAIN;
		}
	}

	@Override
	public final void onReceive(Context context, Intent intent)
	{
		String action = intent.getAction();

		if (action != null)
		{
			if (action.equals("android.intent.action.HEADSET_PLUG"))
			{
				// A missing extra defaults to 0, so it reads as unplugged and as having no
				// microphone.
				boolean newHeadsetPlugged = intent.getIntExtra("state", 0) == 1;
				boolean newMicrophoneConnected = intent.getIntExtra("microphone", 0) == 1;

				// Only a plug change triggers notification; a microphone-only change updates the
				// field silently.
				boolean changed = this.headsetPlugged != newHeadsetPlugged;

				this.headsetPlugged = newHeadsetPlugged;
				// Unplugging always clears the microphone flag, even if the broadcast still
				// reports a microphone.
				this.microphoneConnected = this.headsetPlugged && newMicrophoneConnected;

				if (changed)
				{
					this.notifyAudioRoute();
				}
			}
			else if (action.equals("android.bluetooth.device.action.ACL_CONNECTED") || action.equals("android.bluetooth.device.action.ACL_DISCONNECTED") || action.equals("android.bluetooth.adapter.action.STATE_CHANGED"))
			{
				// Broadcasts with no device extra are ignored entirely.
				BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);

				if (device != null)
				{
					boolean previousBluetoothConnected = this.bluetoothConnected;

					// The connection state is re-read from the profile instead of inferred from
					// the action, so connect, disconnect and adapter broadcasts are handled alike.
					this.bluetoothConnected = this.bluetoothProfile != null && this.bluetoothProfile.getConnectionState(device) == BluetoothProfile.STATE_CONNECTED;

					if (previousBluetoothConnected != this.bluetoothConnected)
					{
						this.notifyAudioRoute();
					}
				}
			}
		}
	}
}
