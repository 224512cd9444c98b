/*
 * Checks the ad banner's life in mMainLayout. initAd appends one hidden TextView that reads AD,
 * and showAd makes it visible after setAdType(2). hideAd hides it again, and freeAd detaches it so
 * the child count returns to its starting value.
 */
package com.zennobex.android.engine;

import android.view.View;
import android.widget.TextView;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The ad slot in the main layout. */
public class AdTest extends EngineTest {
    @Test
    public void bannerIsAddedShownHiddenAndRemoved() {
        int before = app.mMainLayout.getChildCount();
        app.initAd();
        assertEquals(before + 1, app.mMainLayout.getChildCount());
        View banner = app.mMainLayout.getChildAt(before);
        assertEquals("AD", ((TextView) banner).getText().toString());
        assertEquals(View.GONE, banner.getVisibility());
        app.setAdType(2);
        app.showAd(1);
        assertEquals(View.VISIBLE, banner.getVisibility());
        app.hideAd();
        assertEquals(View.GONE, banner.getVisibility());
        app.freeAd();
        assertNull(banner.getParent());
        assertEquals(before, app.mMainLayout.getChildCount());
    }
}
