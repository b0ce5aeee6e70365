/*
 * Carries one float beside the superclass's saved state through a Parcel; the Parcel constructor
 * and writeToParcel must handle the float in the same order, after the superclass data, and
 * CREATOR rebuilds the state through that constructor.
 */
package savedstate;

import android.os.Parcel;
import android.os.Parcelable;
import android.preference.Preference;

/**
 * SeekBarPreference's instance state: the value of a preference that is not persisted.
 */
public class SavedState extends Preference.BaseSavedState
{
	public float value;

	public SavedState(Parcelable superState)
	{
		super(superState);
	}

	public SavedState(Parcel source)
	{
		super(source);
		value = source.readFloat();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		super.writeToParcel(dest, flags);
		dest.writeFloat(value);
	}

	public static final Parcelable.Creator<SavedState> CREATOR = new Parcelable.Creator<SavedState>()
	{
		@Override
		public SavedState createFromParcel(Parcel in)
		{
			return new SavedState(in);
		}

		@Override
		public SavedState[] newArray(int size)
		{
			return new SavedState[size];
		}
	};
}
