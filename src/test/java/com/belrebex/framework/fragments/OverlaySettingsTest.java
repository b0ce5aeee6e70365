/*
 * Exercises the settings tab of the overlay: the entry list SettingsListFragment builds, the
 * preference pages it opens, and the values SeekBarPreference and NumberEditPreference store in
 * the activity's preferences. openPage opens the overlay on tab 1 and clicks a list entry by
 * position. click finds a preference's row in the page's root adapter and clicks it, which opens
 * its dialog, and pressOk confirms that dialog. Each helper idles the main looper before
 * returning, so the next step sees the opened page or the stored value.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.preference.CheckBoxPreference;
import android.preference.DialogPreference;
import android.preference.Preference;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.belrebex.framework.R;
import com.belrebex.framework.layoutComponents.HideablePreferenceCategory;
import com.belrebex.framework.layoutComponents.NumberEditPreference;
import com.belrebex.framework.layoutComponents.SeekBarPreference;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class OverlaySettingsTest
{
	MainActivity activity;

	@Before
	public void start()
	{
		EngineRecord.clear();
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** Opens the overlay on the settings list and opens the entry at position. */
	static SettingsListFragment.PreferencesPage openPage( MainActivity activity, int position )
	{
		FeralOverlay overlay = OverlayPagesTest.startOverlay( activity );
		overlay.showTab( 1 );
		OverlayPagesTest.animate();
		SettingsListFragment list = activity.getOrCreateSettingsFragment();
		( (ListView) list.getView().findViewById( R.id.settings_list ) ).performItemClick( null, position, position );
		ShadowLooper.idleMainLooper();
		// The opened page is the child fragment that the list click places in R.id.settings_page.
		return (SettingsListFragment.PreferencesPage) list.getChildFragmentManager().findFragmentById( R.id.settings_page );
	}

	/** Clicks the preference's row in the page's list, as a tap would. */
	static void click( SettingsListFragment.PreferencesPage page, String key )
	{
		Preference preference = page.findPreference( key );
		ListView list = page.getView().findViewById( android.R.id.list );
		ListAdapter adapter = page.getPreferenceScreen().getRootAdapter();
		// Rows are matched by identity with the preference, not by key; a preference with no row
		// gets no click.
		for( int i = 0; i < adapter.getCount(); i++ )
		{
			if( adapter.getItem( i ) == preference )
			{
				list.performItemClick( null, i, i );
			}
		}
		ShadowLooper.idleMainLooper();
	}

	static void pressOk( DialogPreference preference )
	{
		( (AlertDialog) preference.getDialog() ).getButton( DialogInterface.BUTTON_POSITIVE ).performClick();
		ShadowLooper.idleMainLooper();
	}

	@Test
	public void settingsListShowsTheHeaderAndTheInternalPageOnlyWhenItsPreferenceIsSet()
	{
		activity.getFeralOverlay();
		SettingsListFragment list = activity.getOrCreateSettingsFragment();
		// Without the internal preference, only the General header and its page are listed.
		assertEquals( 2, list.entries.size() );
		assertTrue( list.entries.get( 0 ).isHeader );
		assertEquals( "General", activity.getString( list.entries.get( 0 ).titleResId ) );
		assertFalse( list.entries.get( 1 ).isHeader );
		assertEquals( "general", list.entries.get( 1 ).tag );
		// A release build, as the engine answers.
		assertFalse( EngineRecord.calls( "nativeGetBuildType" ).isEmpty() );

		// Stored before a second activity is built; that activity's list then gains a third entry.
		activity.getPreferences().edit().putBoolean( "feralinternal harmfulinternalfeatures", true ).commit();
		MainActivity internal = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Position 2 is the Internal entry, which has no tag.
		SettingsListFragment.PreferencesPage page = openPage( internal, 2 );
		list = internal.getOrCreateSettingsFragment();
		assertEquals( 3, list.entries.size() );
		assertEquals( "Internal", internal.getString( list.entries.get( 2 ).titleResId ) );
		assertNull( list.entries.get( 2 ).tag );
		// The headers come first, then the page's own preferences.
		assertEquals( "internal", page.getPreferenceScreen().getPreference( 0 ).getKey() );
		assertTrue( ( (CheckBoxPreference) page.findPreference( "feralinternal harmfulinternalfeatures" ) ).isChecked() );
	}

	@Test
	public void generalPageStoresTheSeekBarAndNumberValues()
	{
		SettingsListFragment.PreferencesPage page = openPage( activity, 1 );
		SharedPreferences preferences = activity.getPreferences();

		HideablePreferenceCategory category = (HideablePreferenceCategory) page.findPreference( "display" );
		assertFalse( category.hidden );
		// The display category's hidden state follows the engine's answer for hidedisplaysettings,
		// the first bool preference asked for.
		assertEquals( "hidedisplaysettings", EngineRecord.calls( "nativeGetPreferenceBool" ).get( 0 ).args[0] );

		SeekBarPreference seek = (SeekBarPreference) page.findPreference( "ScrollSpeed" );
		assertEquals( "5.0", seek.getSummary().toString() );
		click( page, "ScrollSpeed" );
		// The bar's progress is the value minus one: a stored 5.0 shows as 4, and setting 7 stores
		// 8 with the summary 8.0.
		assertEquals( 4, seek.seekBar.getProgress() );
		seek.seekBar.setProgress( 7 );
		pressOk( seek );
		assertEquals( 8, preferences.getInt( "ScrollSpeed", 0 ) );
		assertEquals( "8.0", seek.getSummary().toString() );

		NumberEditPreference number = (NumberEditPreference) page.findPreference( "AutosaveInterval" );
		click( page, "AutosaveInterval" );
		number.getEditText().setText( "15" );
		pressOk( number );
		// The number is stored as a string and shown as the summary.
		assertEquals( "15", preferences.getString( "AutosaveInterval", null ) );
		assertEquals( "15", number.getSummary().toString() );

		// Negative numbers are not allowed here: they are stored as 0.
		click( page, "AutosaveInterval" );
		number.getEditText().setText( "-3" );
		pressOk( number );
		assertEquals( "0", preferences.getString( "AutosaveInterval", null ) );
	}

	@Test
	public void aSeekBarWithoutAStoredValueStoresTheDefaultItDeclares()
	{
		SettingsListFragment.PreferencesPage page = openPage( activity, 1 );
		// Adding a SeekBarPreference with defaultValue 7 and no stored Zoom value writes 7 under
		// its key right away.
		page.getPreferenceScreen().addPreference( new SeekBarPreference( activity, Robolectric.buildAttributeSet()
			.addAttribute( android.R.attr.key, "Zoom" ).addAttribute( android.R.attr.defaultValue, "7" ).build() ) );
		assertEquals( 7, activity.getPreferences().getInt( "Zoom", -1 ) );
	}

	@Test
	public void aNumberReachesTheChangeListenerOnceAndAsANumber()
	{
		SettingsListFragment.PreferencesPage page = openPage( activity, 1 );
		NumberEditPreference number = (NumberEditPreference) page.findPreference( "AutosaveInterval" );
		List<Object> heard = new ArrayList<>();
		// Collects each value the listener receives; OK is pressed once, so exactly one entry is
		// expected.
		number.setOnPreferenceChangeListener( ( preference, value ) -> heard.add( value ) );
		click( page, "AutosaveInterval" );
		number.getEditText().setText( "-3" );
		pressOk( number );
		// Typed text -3 arrives once, as the Integer 0 rather than as a string.
		assertEquals( List.of( 0 ), heard );
	}
}
