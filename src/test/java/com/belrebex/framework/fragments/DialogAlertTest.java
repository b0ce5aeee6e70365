/*
 * Drives MainActivity's alert and progress dialogs under Robolectric and checks what reaches the
 * engine through EngineRecord. Each test opens a dialog through the activity, sometimes inside
 * fromEngine, then calls settle so the main looper and the shared TaskExecutor drain before it
 * asserts. Dialogs are looked up with MessageDialogFragment.getInstance and the id the show call
 * returned. The recorded nativeDialogComplete and nativeSetDialogsOpen arguments are read back in
 * call order. The EngineRecord log and the static ImmersiveDialogFragment.sShowImmediately flag
 * outlive a single test, so the log is cleared before each test and the flag is restored in a
 * finally block.
 */
package com.belrebex.framework.fragments;

import static com.belrebex.framework.StartupChainTest.fromEngine;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
import android.widget.CheckBox;
import android.widget.GridView;
import android.widget.ProgressBar;

import com.belrebex.framework.R;
import com.belrebex.framework.TaskExecutor;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class DialogAlertTest
{
	/**
	 * Built fresh in start, and every test opens its dialogs on this instance.
	 */
	MainActivity activity;

	@Before
	public void start()
	{
		// Clears engine calls left over from an earlier test, so that get(0) in a test refers to a
		// call that this test's run caused.
		EngineRecord.clear();
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		// Runs whatever the activity posted during setup, so each test starts with an idle main
		// looper.
		ShadowLooper.idleMainLooper();
	}

	/** Lets the UI thread, then the engine's executor, then the UI thread again finish their work. */
	static void settle() throws Exception
	{
		ShadowLooper.idleMainLooper();
		new TaskExecutor( null );
		// The get call blocks until the empty task has run, for at most ten seconds; after that a
		// TimeoutException fails the test instead of hanging it.
		TaskExecutor.sharedExecutor.submit( () -> {} ).get( 10, TimeUnit.SECONDS );
		// Runs anything that the executor's work posted back to the main looper.
		ShadowLooper.idleMainLooper();
	}

	static FeralCommonDialog dialog( int id )
	{
		// Returns null once a dialog is closed, which the tests use to check that it was
		// unregistered; the cast assumes every registered dialog is a FeralCommonDialog.
		return (FeralCommonDialog) MessageDialogFragment.getInstance( id );
	}

	static List<Object[]> args( String name )
	{
		// Keeps only the argument array of each recorded call to name, in the order the calls were
		// recorded.
		return EngineRecord.calls( name ).stream().map( c -> c.args ).collect( Collectors.toList() );
	}

	static int progress( FeralCommonDialog dialog )
	{
		// Reads the bar's integer progress; the tests expect 25 for a fraction of 0.25 and 50 for
		// 0.5, so fractions appear on a 0 to 100 scale.
		return ((ProgressBar) dialog.contentView.findViewById( R.id.progress_bar )).getProgress();
	}

	@Test
	public void alertDialogHandsComponentValuesToTheEngineAndCloses() throws Exception
	{
		FeralCommonDialog.ComponentText text = new FeralCommonDialog.ComponentText();
		text.mValue = "Ada";
		FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
		boxes.mLabels = new String[]{ "Music", "Sound" };
		boxes.mIDs = new String[]{ null, null };
		boxes.mValues = new boolean[]{ false, true };
		FeralCommonDialog.ComponentProgressBar bar = new FeralCommonDialog.ComponentProgressBar();
		bar.mPercent = 0.25f;

		// Two labels and two codes are given, so the third button slot stays GONE; the code of the
		// clicked button comes back as the third nativeDialogComplete argument.
		int id = activity.showAlertDialog( "Save", "Name your city", "detail", new String[]{ "OK", "Cancel" },
			new int[]{ 5, 6 }, new FeralCommonDialog.Component[]{ text, boxes, bar }, -1f );
		settle();

		FeralCommonDialog dialog = dialog( id );
		assertTrue( dialog.getDialog().isShowing() );
		assertEquals( "OK", dialog.buttons[0].getText().toString() );
		assertEquals( View.VISIBLE, dialog.buttons[1].getVisibility() );
		assertEquals( View.GONE, dialog.buttons[2].getVisibility() );
		assertEquals( 25, progress( dialog ) );
		// Opening the first dialog tells the engine that dialogs are open.
		assertEquals( Boolean.TRUE, args( "nativeSetDialogsOpen" ).get( 0 )[0] );

		text.mEditText.setText( "Ada Lovelace" );
		GridView table = dialog.contentView.findViewById( R.id.checkbox_table );
		((CheckBox) table.getAdapter().getView( 0, null, table )).performClick();
		dialog.buttons[0].performClick();
		settle();

		Object[] call = args( "nativeDialogComplete" ).get( 0 );
		assertEquals( id, call[0] );
		// The second argument is 1 for the first button, and the third is that button's code, 5;
		// closing through hideAlertDialog reports 0 and 0 instead.
		assertEquals( 1, call[1] );
		assertEquals( 5, call[2] );
		Object[] values = (Object[]) call[3];
		assertEquals( "Ada Lovelace", values[0] );
		assertArrayEquals( new boolean[]{ true, true }, (boolean[]) values[1] );
		// The progress bar component contributes null, so values stays index-aligned with the
		// components array.
		assertNull( values[2] );
		assertNull( dialog( id ) );
		assertFalse( dialog.isAdded() );
		assertEquals( Boolean.FALSE, args( "nativeSetDialogsOpen" ).get( 1 )[0] );
	}

	@Test
	public void alertUpdatesFromTheEngineThreadActOnTheDialogByIdAndIgnoreUnknownIds() throws Exception
	{
		FeralCommonDialog.ComponentProgressBar bar = new FeralCommonDialog.ComponentProgressBar();
		int id = activity.showAlertDialog( "Loading", "Please wait", null, new String[]{ "Stop" }, new int[]{ 3 },
			new FeralCommonDialog.Component[]{ bar }, -1f );
		settle();
		FeralCommonDialog dialog = dialog( id );

		// The updates for id + 1000 match no dialog and must be dropped, without touching the open
		// dialog and without reporting a completion.
		fromEngine( () -> {
			activity.setAlertMessage( id, "Saving", "Almost there", "2 of 3" );
			activity.setAlertProgress( id, "Files", "city.sav", 0.5f, 0 );
			// Button index 1 maps to buttons[0], which the later assertion finds disabled.
			activity.setAlertDialogButton( id, 1, false );
			activity.setAlertMessage( id + 1000, "Other", "Other", "Other" );
			activity.hideAlertDialog( id + 1000 );
			return null;
		} );
		settle();

		assertEquals( "Almost there", dialog.messageView.getText().toString() );
		assertEquals( "2 of 3", dialog.footerView.getText().toString() );
		assertEquals( 50, progress( dialog ) );
		assertFalse( dialog.buttons[0].isEnabled() );
		assertTrue( args( "nativeDialogComplete" ).isEmpty() );

		fromEngine( () -> { activity.hideAlertDialog( id ); return null; } );
		settle();

		// Hiding from the engine still completes the dialog, with the button index and code both 0
		// and no values.
		assertArrayEquals( new Object[]{ id, 0, 0, null }, args( "nativeDialogComplete" ).get( 0 ) );
		assertNull( dialog( id ) );
		assertFalse( dialog.isAdded() );
	}

	@Test
	public void alertWithTimeOutClosesItselfWhenTheTimeHasPassed() throws Exception
	{
		int id = fromEngine( () -> activity.showAlertDialog( null, "Autosaved", null, null, null, null, 2.5f ) );
		settle();
		// 2.4 seconds is still short of the 2.5 second timeout, so the dialog stays added; another
		// 0.2 s brings the clock to 2.6 s, past the timeout.
		ShadowLooper.idleMainLooper( 2400, TimeUnit.MILLISECONDS );
		assertTrue( dialog( id ).isAdded() );

		ShadowLooper.idleMainLooper( 200, TimeUnit.MILLISECONDS );
		settle();

		assertNull( dialog( id ) );
		assertArrayEquals( new Object[]{ id, 0, 0, null }, args( "nativeDialogComplete" ).get( 0 ) );
	}

	@Test
	public void progressDialogFromTheEngineThreadIsReusedUntilHidden() throws Exception
	{
		// A negative fraction makes the bar indeterminate.
		int id = fromEngine( () -> activity.showProgressDialog( -1f, "Sync", "Contacting Drive", null, null, 0 ) );
		settle();
		FeralCommonDialog dialog = activity.progressDialog;
		ProgressBar bar = dialog.contentView.findViewById( R.id.progress_bar );
		assertTrue( bar.isIndeterminate() );

		// While a progress dialog is open, a further show call returns the same id and updates
		// that dialog in place.
		assertEquals( id, (int) fromEngine( () -> activity.showProgressDialog( 0.75f, "Sync", "Uploading", null, "Cancel", 9 ) ) );
		settle();

		assertSame( dialog, activity.progressDialog );
		assertEquals( "Uploading", dialog.messageView.getText().toString() );
		assertEquals( 75, bar.getProgress() );
		assertEquals( "Cancel", dialog.buttons[0].getText().toString() );

		fromEngine( () -> { activity.hideProgressDialog(); return null; } );
		settle();

		assertNull( activity.progressDialog );
		assertFalse( dialog.isAdded() );
		// After the dialog is hidden, the next progress dialog gets a new id.
		assertNotEquals( id, activity.showProgressDialog( 0f, "Sync", "Again", null, null, 0 ) );
	}

	@Test
	public void progressDialogClosedByItsOwnButtonIsNotReused() throws Exception
	{
		int id = activity.showProgressDialog( 0f, "Sync", "Uploading", null, "Stop", 4 );
		settle();
		FeralCommonDialog dialog = activity.progressDialog;
		dialog.buttons[0].performClick();
		settle();
		// The button's code 4, given as the last show argument, is reported as the third argument.
		assertEquals( 4, args( "nativeDialogComplete" ).get( 0 )[2] );
		assertFalse( dialog.isAdded() );

		// A close by the dialog's own button drops the progress dialog, so the next show opens a
		// new one with a new id.
		assertNotEquals( id, activity.showProgressDialog( 0.5f, "Sync", "Again", null, null, 0 ) );
		settle();
		assertTrue( activity.progressDialog.getDialog().isShowing() );
		assertEquals( 50, progress( activity.progressDialog ) );
	}

	@Test
	public void everyRowOfACheckboxTableIsLaidOutInTheDialog() throws Exception
	{
		FeralCommonDialog.ComponentCheckboxes boxes = new FeralCommonDialog.ComponentCheckboxes();
		boxes.mLabels = new String[]{ "Music", "Sound", "Voices" };
		boxes.mIDs = new String[3];
		boxes.mValues = new boolean[3];
		int id = activity.showAlertDialog( "Audio", "Choose what plays", null, new String[]{ "OK" }, new int[]{ 1 },
			new FeralCommonDialog.Component[]{ boxes }, -1f );
		settle();

		GridView table = dialog( id ).contentView.findViewById( R.id.checkbox_table );
		// The table has one child per label, three in all.
		assertEquals( 3, table.getChildCount() );
		Rect row = new Rect();
		for( int i = 0; i < 3; i++ )
		{
			View child = table.getChildAt( i );
			assertTrue( child.getHeight() > 0 );
			assertTrue( child.getGlobalVisibleRect( row ) );
			// A row counts as fully visible only if its visible rectangle is as tall as the row,
			// which catches rows cut off by a table that is too short.
			assertEquals( child.getHeight(), row.height() );
		}
	}

	@Test
	public void openDialogsAreCountedSoTheEngineHearsOnlyTheFirstOpenAndTheLastClose() throws Exception
	{
		int first = activity.showAlertDialog( null, "One", null, new String[]{ "OK" }, new int[]{ 1 }, null, -1f );
		int second = activity.showAlertDialog( null, "Two", null, new String[]{ "OK" }, new int[]{ 1 }, null, -1f );
		settle();
		activity.hideAlertDialog( first );
		settle();

		// Two opens and one close still produce only the first open notice, and the count stays at
		// 1.
		assertEquals( 1, args( "nativeSetDialogsOpen" ).size() );
		assertEquals( 1, activity.openDialogCount );

		dialog( second ).buttons[0].performClick();
		settle();

		assertEquals( 0, activity.openDialogCount );
		// Closing the last dialog brings the count to 0 and sends false.
		assertEquals( Boolean.FALSE, args( "nativeSetDialogsOpen" ).get( 1 )[0] );
	}

	@Test
	public void alertIdsNeverCollideWithTheIdsOfUnregisteredDialogs() throws Exception
	{
		// showTwoButtons keeps the dialog under the id its constructor took from the shared counter.
		FeralCommonDialog.showTwoButtons( activity, activity, "Question", "Really?", "Yes", "No" );
		int id = activity.showAlertDialog( "Title", "Mine", null, new String[]{ "OK" }, new int[]{ 1 }, null, -1f );
		settle();

		// The unregistered dialog took the counter value just before the alert's, so it is found
		// at id - 1.
		FeralCommonDialog other = dialog( id - 1 );
		assertEquals( "Question", other.messageView.getText().toString() );
		assertEquals( "Mine", dialog( id ).messageView.getText().toString() );
		activity.hideAlertDialog( id );
		settle();

		assertNull( dialog( id ) );
		assertTrue( other.isAdded() );
		// Hiding id leaves the neighbouring dialog registered and shown.
		assertSame( other, dialog( id - 1 ) );
	}

	@Test
	public void aSpinnerWithoutOptionsHandsBackItsValue() throws Exception
	{
		FeralCommonDialog.ComponentSpinner spinner = new FeralCommonDialog.ComponentSpinner();
		spinner.mOptions = new String[0];
		// The options array is empty, yet mValue 2 is handed back unchanged.
		spinner.mValue = 2;
		int id = fromEngine( () -> activity.showAlertDialog( null, "Pick", null, new String[]{ "OK" }, new int[]{ 1 },
			new FeralCommonDialog.Component[]{ spinner }, -1f ) );
		settle();
		dialog( id ).buttons[0].performClick();
		settle();
		assertArrayEquals( new Object[]{ 2 }, (Object[]) args( "nativeDialogComplete" ).get( 0 )[3] );
	}

	@Test
	public void aShownDialogStillClosesOnceDialogsAreQueuedAgain() throws Exception
	{
		int id = fromEngine( () -> activity.showAlertDialog( null, "Shown", null, new String[]{ "OK" }, new int[]{ 1 }, null, -1f ) );
		settle();
		FeralCommonDialog dialog = dialog( id );
		// The flag is static, so it is restored in finally to keep later tests showing dialogs
		// immediately.
		ImmersiveDialogFragment.sShowImmediately = false;
		try
		{
			dialog.buttons[0].performClick();
			settle();
		}
		finally
		{
			ImmersiveDialogFragment.sShowImmediately = true;
		}
		// Even with queuing turned on, the click still closes the dialog.
		assertFalse( dialog.isAdded() );
	}

	@Test
	public void aButtonGivenToAnOpenProgressDialogShowsAndReports() throws Exception
	{
		fromEngine( () -> activity.showProgressDialog( 0f, "Sync", "Uploading", null, null, 0 ) );
		settle();
		// The first show had no button; a second show with the label Stop and code 4 adds one to
		// the open dialog.
		fromEngine( () -> activity.showProgressDialog( 0.5f, "Sync", "Uploading", null, "Stop", 4 ) );
		settle();
		assertEquals( View.VISIBLE, activity.progressDialog.buttons[0].getVisibility() );
		activity.progressDialog.buttons[0].performClick();
		settle();
		assertEquals( 4, args( "nativeDialogComplete" ).get( 0 )[2] );
	}
}
