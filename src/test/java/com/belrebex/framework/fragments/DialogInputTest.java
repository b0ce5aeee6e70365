/*
 * Checks MainActivity's custom layout dialog and its text input dialogs under Robolectric, and
 * reads back the engine calls that EngineRecord records. When the first argument of
 * showTextInputDialog is true it opens a TextInputDialogFragment, and when it is false it opens a
 * TextInputFullDialogFragment; both are found under the tag text_input, and
 * activity.textInputDialog tracks the current one. Edits are reported through
 * nativeTextInputUpdate. The end of input is reported through nativeTextInputComplete, whose first
 * argument is true for Done or OK and false for Back. The ActivityController is kept so that one
 * test can send the activity to the background and back.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static com.belrebex.framework.StartupChainTest.fromEngine;

import android.app.Fragment;
import android.view.ViewGroup;
import android.widget.EditText;
import android.view.inputmethod.EditorInfo;

import com.belrebex.framework.R;
import com.belrebex.tropico3.MainActivity;

import engine.EngineRecord;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

@RunWith( RobolectricTestRunner.class )
public class DialogInputTest
{
	MainActivity activity;
	/**
	 * Kept so that a test can drive the activity's lifecycle after setup.
	 */
	ActivityController<MainActivity> controller;

	@Before
	public void start()
	{
		// Resets the recorded engine calls so that indices such as get(0) point at this test's own
		// calls.
		EngineRecord.clear();
		controller = Robolectric.buildActivity( MainActivity.class ).setup();
		activity = controller.get();
		ShadowLooper.idleMainLooper();
	}

	Fragment shown( String tag )
	{
		// Finds the fragment by the tag it was added under, or returns null if no fragment has
		// that tag.
		return activity.getFragmentManager().findFragmentByTag( tag );
	}

	static List<EngineRecord.Call> calls( String name )
	{
		return EngineRecord.calls( name );
	}

	@Test
	public void customDialogReportsTheTaggedButtonAndCloses() throws Exception
	{
		// An unknown layout name opens nothing and returns 0.
		assertEquals( 0, activity.showCustomDialog( "no_such_layout", false, false ) );

		int id = activity.showCustomDialog( "feral_custom_dialog", false, false );
		DialogAlertTest.settle();
		ContentDialogFragment fragment = (ContentDialogFragment) shown( "feral_custom_dialog" );
		assertTrue( fragment.getDialog().isShowing() );

		ViewGroup buttons = fragment.getView().findViewById( R.id.custom_dialog_buttons );
		// The button is found by its view tag, and the engine receives that same tag string.
		buttons.findViewWithTag( "ok" ).performClick();
		DialogAlertTest.settle();

		assertEquals( 1, calls( "nativeDialogCompleteCustom" ).size() );
		assertEquals( id, calls( "nativeDialogCompleteCustom" ).get( 0 ).args[0] );
		assertEquals( "ok", calls( "nativeDialogCompleteCustom" ).get( 0 ).args[1] );
		assertFalse( fragment.isAdded() );
	}

	@Test
	public void keyboardOnlyInputReportsEachEditAndTheEnd() throws Exception
	{
		activity.showTextInputDialog( true, 1, 0, null, "Rio", 12 );
		ShadowLooper.idleMainLooper();
		TextInputDialogFragment fragment = (TextInputDialogFragment) shown( "text_input" );
		assertTrue( fragment.singleLine );
		// The fifth argument supplies the starting text.
		assertEquals( "Rio", fragment.editText.getText().toString() );

		fragment.editText.append( "x" );
		assertEquals( "Riox", fragment.editText.getText().toString() );
		// Each edit reports the full text so far as the second argument.
		assertEquals( "Riox", calls( "nativeTextInputUpdate" ).get( 0 ).args[1] );

		// Back ends the input as unconfirmed, yet still hands over the current text and clears
		// textInputDialog.
		fragment.getDialog().onBackPressed();
		ShadowLooper.idleMainLooper();

		assertEquals( Boolean.FALSE, calls( "nativeTextInputComplete" ).get( 0 ).args[0] );
		assertEquals( "Riox", calls( "nativeTextInputComplete" ).get( 0 ).args[1] );
		assertNull( activity.textInputDialog );
		assertFalse( fragment.isAdded() );
	}

	@Test
	public void multiLineKeyboardInputEndsConfirmedOnTheEditorAction() throws Exception
	{
		// A third argument of 2 gives a multi-line field, where 0 gave a single line.
		activity.showTextInputDialog( true, 1, 2, null, "a", 0 );
		ShadowLooper.idleMainLooper();
		TextInputDialogFragment fragment = (TextInputDialogFragment) shown( "text_input" );
		assertFalse( fragment.singleLine );

		fragment.editText.onEditorAction( EditorInfo.IME_ACTION_DONE );
		ShadowLooper.idleMainLooper();

		assertEquals( Boolean.TRUE, calls( "nativeTextInputComplete" ).get( 0 ).args[0] );
	}

	@Test
	public void fullInputShowsItsHintAndReportsTheOverlay() throws Exception
	{
		activity.showTextInputDialog( false, 1, 0, "City name", "", 0 );
		ShadowLooper.idleMainLooper();
		TextInputFullDialogFragment fragment = (TextInputFullDialogFragment) shown( "text_input" );
		assertEquals( "City name", fragment.hintView.getText().toString() );
		// Opening the full input reports the overlay as shown, and the last overlay report after
		// OK is false.
		assertEquals( Boolean.TRUE, calls( "nativeOverlayUpdated" ).get( 0 ).args[0] );

		fragment.editText.setText( "Puerto" );
		fragment.getView().findViewById( R.id.text_input_ok ).performClick();
		ShadowLooper.idleMainLooper();

		assertEquals( Boolean.TRUE, calls( "nativeTextInputComplete" ).get( 0 ).args[0] );
		assertEquals( "Puerto", calls( "nativeTextInputComplete" ).get( 0 ).args[1] );
		List<EngineRecord.Call> overlay = calls( "nativeOverlayUpdated" );
		assertEquals( Boolean.FALSE, overlay.get( overlay.size() - 1 ).args[0] );
		assertFalse( fragment.isAdded() );
	}

	@Test
	public void secondRequestReplacesTheFirstWithoutReportingIt() throws Exception
	{
		activity.showTextInputDialog( true, 1, 0, null, "first", 0 );
		ShadowLooper.idleMainLooper();
		Fragment first = shown( "text_input" );

		activity.showTextInputDialog( true, 1, 0, null, "second", 0 );
		ShadowLooper.idleMainLooper();

		// The first fragment is removed and replaced, and neither the replacement nor
		// hideTextInputDialog reports a completion.
		assertFalse( first.isAdded() );
		TextInputDialogFragment second = (TextInputDialogFragment) shown( "text_input" );
		assertNotEquals( first, second );
		assertSame( second, activity.textInputDialog.dialogFragment );
		assertTrue( calls( "nativeTextInputComplete" ).isEmpty() );

		activity.hideTextInputDialog();
		ShadowLooper.idleMainLooper();
		assertNull( activity.textInputDialog );
		assertTrue( calls( "nativeTextInputComplete" ).isEmpty() );
	}

	@Test
	public void textComponentsKeepOnlyWhatTheirInputTypeAllows() throws Exception
	{
		FeralCommonDialog.ComponentText number = new FeralCommonDialog.ComponentText();
		number.mKeyboardMode = 3;
		FeralCommonDialog.ComponentText line = new FeralCommonDialog.ComponentText();
		FeralCommonDialog.ComponentText email = new FeralCommonDialog.ComponentText();
		email.mKeyboardMode = 5;
		FeralCommonDialog.ComponentText lines = new FeralCommonDialog.ComponentText();
		lines.mKeyboardFlags = 2;
		activity.showAlertDialog( null, "Form", null, new String[]{ "OK" }, new int[]{ 1 },
			new FeralCommonDialog.Component[]{ number, line, email, lines }, -1f );
		DialogAlertTest.settle();

		// Each value shows what GetReturnValue keeps: mode 3 keeps only digits, so 12a-3.5 becomes
		// 1235; the default drops the newline; mode 5 drops the space; flag 2 keeps the newline.
		number.mEditText.setText( "12a-3.5" );
		line.mEditText.setText( "one\ntwo" );
		email.mEditText.setText( "a b@c.org" );
		lines.mEditText.setText( "one\ntwo" );

		assertEquals( "1235", number.GetReturnValue() );
		assertEquals( "onetwo", line.GetReturnValue() );
		assertEquals( "ab@c.org", email.GetReturnValue() );
		assertEquals( "one\ntwo", lines.GetReturnValue() );
		// The last text field asks for Done, the others for Next.
		assertEquals( EditorInfo.IME_ACTION_DONE, lines.mEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION );
		assertEquals( EditorInfo.IME_ACTION_NEXT, line.mEditText.getImeOptions() & EditorInfo.IME_MASK_ACTION );
	}

	@Test
	public void enterInSingleLineInputDropsOnlyTheNewline() throws Exception
	{
		fromEngine( () -> { activity.showTextInputDialog( true, 1, 0, null, "Rio", 0 ); return null; } );
		ShadowLooper.idleMainLooper();
		TextInputDialogFragment fragment = (TextInputDialogFragment) shown( "text_input" );
		// The Enter is removed in a single-line field, leaving Rio in both the view and getText.
		fragment.editText.append( "\n" );
		assertEquals( "Rio", fragment.editText.getText().toString() );
		assertEquals( "Rio", fragment.getText() );
	}

	@Test
	public void inputBackFromTheBackgroundReportsEachEditOnce() throws Exception
	{
		for( boolean keyboardOnly : new boolean[]{ true, false } )
		{
			fromEngine( () -> { activity.showTextInputDialog( keyboardOnly, 1, 0, null, "Rio", 0 ); return null; } );
			ShadowLooper.idleMainLooper();
			Fragment fragment = shown( "text_input" );
			// Sends the activity to the background and back while the input is open.
			controller.pause().stop().restart().start().resume();
			ShadowLooper.idleMainLooper();
			// Clearing the log after the round trip leaves only the edit below, which must produce
			// exactly one update for either kind of input.
			EngineRecord.clear();
			EditText edit = keyboardOnly ? ((TextInputDialogFragment) fragment).editText : ((TextInputFullDialogFragment) fragment).editText;
			edit.append( "x" );
			assertEquals( 1, calls( "nativeTextInputUpdate" ).size() );
		}
	}
}
