/*
 * Checks the slide-in overlay that holds the FeralNet and settings tabs: how it starts, opens on a
 * tab, follows a drag and closes on back. startOverlay and animate are shared with the other
 * overlay tests. startOverlay calls getFeralOverlay twice, and animate idles the looper for a
 * second. Each open or close is read back from the engine record through overlayReports.
 */
package com.belrebex.framework.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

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
public class OverlayPagesTest
{
	MainActivity activity;

	@Before
	public void start()
	{
		EngineRecord.clear();
		activity = Robolectric.buildActivity( MainActivity.class ).setup().get();
		ShadowLooper.idleMainLooper();
	}

	/** The engine's first call creates the overlay; the next, once started, shows it (hidden). */
	static FeralOverlay startOverlay( MainActivity activity )
	{
		FeralOverlay overlay = activity.getFeralOverlay();
		activity.getFeralOverlay();
		ShadowLooper.idleMainLooper();
		return overlay;
	}

	/** Runs the UI thread until the overlay's animations have ended. */
	static void animate()
	{
		ShadowLooper.idleMainLooper( 1, TimeUnit.SECONDS );
	}

	static List<Object> overlayReports()
	{
		// Maps each nativeOverlayUpdated call to its first argument, the reported open state, so
		// one open and close reads [true, false].
		return EngineRecord.calls( "nativeOverlayUpdated" ).stream().map( c -> c.args[0] ).collect( Collectors.toList() );
	}

	@Test
	public void overlayOpensOnATabAndBackClosesIt()
	{
		FeralOverlay overlay = startOverlay( activity );
		assertTrue( overlay.tabs.get( 0 ) instanceof FeralOverlay_FeralNet );
		assertTrue( overlay.tabs.get( 1 ) instanceof SettingsListFragment );
		assertTrue( overlay.started );
		assertFalse( overlay.getDialog().isShowing() );
		assertFalse( overlay.isOverlayOpened() );

		overlay.showTab( 1 );
		animate();
		assertTrue( overlay.isOverlayOpened() );
		assertTrue( overlay.getDialog().isShowing() );
		assertEquals( "Settings", overlay.titleView.getText().toString() );
		// Open means a translation of 0; closed means -screenWidth, as checked after back.
		assertEquals( 0f, overlay.rootView.getTranslationX(), 0f );
		assertEquals( List.of( true ), overlayReports() );

		overlay.getDialog().dispatchKeyEvent( new KeyEvent( KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK ) );
		animate();
		assertFalse( overlay.isOverlayOpened() );
		assertFalse( overlay.getDialog().isShowing() );
		assertEquals( -overlay.screenWidth, overlay.rootView.getTranslationX(), 0f );
		assertEquals( List.of( true, false ), overlayReports() );
	}

	@Test
	public void aDragSnapsOpenOnlyFromHalfTheScreenWidth()
	{
		FeralOverlay overlay = startOverlay( activity );
		int width = overlay.screenWidth;

		// A drag position counts from the left edge: with width 1080, position 270 sets
		// translation 270 - 1080 = -810, and the dialog is already showing.
		overlay.animatePosition( width / 4 );
		ShadowLooper.idleMainLooper();
		assertEquals( width / 4 - width, overlay.rootView.getTranslationX(), 0f );
		assertTrue( overlay.getDialog().isShowing() );
		// Releasing one pixel short of half the width (539 of 1080) snaps shut; releasing at
		// exactly 540, below, snaps open.
		overlay.animatePositionEnd( width / 2 - 1 );
		animate();
		assertFalse( overlay.isOverlayOpened() );
		assertFalse( overlay.getDialog().isShowing() );

		overlay.animatePosition( width / 2 );
		overlay.animatePositionEnd( width / 2 );
		animate();
		assertTrue( overlay.isOverlayOpened() );
		assertEquals( 0f, overlay.rootView.getTranslationX(), 0f );
		// The partial drag that snapped shut still reported an open and a close before the final
		// open.
		assertEquals( List.of( true, false, true ), overlayReports() );
	}

	@Test
	public void aTabAskedForBeforeTheOverlayStartsOpensOnceItHasStarted()
	{
		FeralOverlay overlay = activity.getFeralOverlay();
		// Asked before start: the overlay stays unstarted but records tab 1 as current, and opens
		// it once the second getFeralOverlay starts it.
		overlay.showTab( 1 );
		assertFalse( overlay.started );
		assertEquals( 1, overlay.currentTab );

		activity.getFeralOverlay();
		animate();
		assertTrue( overlay.isOverlayOpened() );
		assertEquals( "Settings", overlay.titleView.getText().toString() );
		assertTrue( overlay.getChildFragmentManager().findFragmentById( com.belrebex.framework.R.id.dialog_overlay_content ) instanceof SettingsListFragment );
		// An unknown tab answers null.
		assertNull( overlay.sendCommand( 7, 0, "x" ) );
	}
}
