/*
 * Keeps the ids of connected joystick-class input devices and reports each addition and removal to
 * native code. The listener callbacks and syncDevices all hold deviceLock, so the list and the
 * native reports cannot interleave. syncDevices reconciles the list with the input manager's
 * current ids, reporting devices that appeared or vanished. activity, inputManager and
 * connectedDeviceIds must be assigned before any method runs, because the constructor sets none of
 * them.
 */
package com.belrebex.framework;

import android.hardware.input.InputManager;
import android.view.InputDevice;

import androidx.annotation.Keep;

import com.google.android.gms.common.annotation.KeepName;

import java.util.ArrayList;

@KeepName
class FeralGameControllerDetector implements InputManager.InputDeviceListener
{
	public static final Object deviceLock = new Object();
	public FeralGameActivity activity;
	public InputManager inputManager;
	/**
	 * Holds boxed Integer ids, so contains and indexOf compare by value.
	 */
	public ArrayList connectedDeviceIds;
	public boolean pendingRefresh;
	public boolean trackingEnabled;

	private static native void nativeInputDeviceRemoved(int deviceId);
	private static native void nativeInputDeviceAdded(int deviceId, String deviceName, int vendorId, int productId);

	public FeralGameControllerDetector()
	{
	}

	public static void syncDevices(FeralGameControllerDetector instance)
	{
		synchronized (deviceLock)
		{
			int[] inputDevices = instance.inputManager.getInputDeviceIds();

			// The copy is compared against the fresh device list, and the real list is rebuilt
			// from scratch.
			ArrayList previousDeviceIds = new ArrayList(instance.connectedDeviceIds);
			instance.connectedDeviceIds.clear();

			// Add new devices first, marking the known ones as still present
			for (int deviceId : inputDevices)
			{
				// deviceId autoboxes to Integer here, so this searches for the value rather than
				// using it as an index.
				int deviceIndex = previousDeviceIds.indexOf(deviceId);

				if (deviceIndex < 0)
				{
					// The lock is re-entered here, which Java monitors allow. Because the list was
					// just cleared, the contains check passes and only joystick-class devices get
					// added.
					instance.onInputDeviceAdded(deviceId);
				}
				else
				{
					// Marking with -1 keeps ids that are still present out of the removal pass.
					// Example: old [3, 7] and current [3, 9] keep 3, add 9 and report 7 as
					// removed.
					previousDeviceIds.set(deviceIndex, -1);
					instance.connectedDeviceIds.add(deviceId);
				}
			}

			// Any id left unmarked belongs to a device that has gone
			for (Object deviceId : previousDeviceIds)
			{
				if (deviceId instanceof Integer)
				{
					if ((int)deviceId >= 0)
					{
						FeralGameControllerDetector.nativeInputDeviceRemoved((int)deviceId);
					}
				}
			}
		}
	}

	@Keep
	public void setTrackingEnable(boolean trackingEnabled)
	{
		this.trackingEnabled = trackingEnabled;

		// The flag is stored before the UI-thread task is posted, so that task sees the new value.
		this.activity.runOnUiThread(new TaskRunnable(this, 0));
	}

	@Override
	public final void onInputDeviceAdded(int deviceId)
	{
		synchronized (deviceLock)
		{
			boolean isKnownDevice = this.connectedDeviceIds.contains(deviceId);

			if (!isKnownDevice)
			{
				InputDevice inputDevice = this.inputManager.getInputDevice(deviceId);

				if (inputDevice != null)
				{
					// Only devices in the joystick source class are tracked
					int flags = inputDevice.getSources();
					// Keyboards, touch screens and other non-joystick devices are never tracked or
					// reported.
					boolean isGamepadLike = (flags & InputDevice.SOURCE_CLASS_JOYSTICK) != 0;

					if (isGamepadLike)
					{
						this.connectedDeviceIds.add(deviceId);

						FeralGameControllerDetector.nativeInputDeviceAdded(deviceId, inputDevice.getName(), inputDevice.getVendorId(), inputDevice.getProductId());
					}
				}
			}
		}
	}

	@Override
	public final void onInputDeviceChanged(int deviceId)
	{
		// Unused
	}

	@Override
	public final void onInputDeviceRemoved(int deviceId)
	{
		synchronized (deviceLock)
		{
			int deviceIndex = this.connectedDeviceIds.indexOf(deviceId);

			// Only tracked ids are reported, so removing an untracked device does nothing.
			if (deviceIndex >= 0)
			{
				FeralGameControllerDetector.nativeInputDeviceRemoved(deviceId);
				// The int index selects remove(int), removing by position; passing deviceId would
				// remove by position rather than by value.
				this.connectedDeviceIds.remove(deviceIndex);
			}
		}
	}
}
