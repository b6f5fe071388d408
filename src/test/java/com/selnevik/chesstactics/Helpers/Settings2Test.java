package com.selnevik.chesstactics.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.selnevik.chesstactics.Helpers.Settings2.SyncMode;
import com.selnevik.chesstactics.Helpers.Settings2.SyncStrategy;
import com.selnevik.chesstactics.Helpers.Settings2.Theme;
import com.selnevik.chesstactics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class Settings2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    // each step as the settings menu takes it, read back by a new Settings2 as after a restart
    @Test
    public void menuChoicesCycleAndAreKept() {
        Settings2 s = new Settings2(context);
        assertEquals(SyncMode.NeverStop, s.getSyncMode());
        s.setStopMode(s.nextStopMode());
        assertEquals(SyncMode.StopAfterError, new Settings2(context).getSyncMode());
        s.setStopMode(s.nextStopMode());
        assertEquals(SyncMode.StopAfterEach, new Settings2(context).getStopMode());
        s.setStopMode(s.nextStopMode());
        assertEquals(SyncMode.NeverStop, new Settings2(context).getSyncMode());

        assertFalse(s.isEasyMode());
        s.setSyncStrategy(s.nextSyncStrategy());
        assertTrue(new Settings2(context).isEasyMode());
        s.setSyncStrategy(s.nextSyncStrategy());
        assertEquals(SyncStrategy.Normal, new Settings2(context).getSyncStrategy());

        assertEquals(R.color.white, s.getWhiteColor());
        s.setBoardColor(s.nextBoardColor());
        Settings2.theme = Theme.DEFAULT;
        Settings2 restarted = new Settings2(context);
        assertEquals(Theme.GREY, Settings2.theme);
        assertEquals(R.color.greyThemeWhite, restarted.getWhiteColor());
        assertEquals(R.color.greyThemeGrey, restarted.getGreyColor());
        restarted.setBoardColor(restarted.nextBoardColor());
        assertEquals(R.color.grey, new Settings2(context).getGreyColor());
    }

    @Test
    public void loadCountsLaunches() {
        new Settings2(context).load();
        assertEquals(1, new Settings2(context).getLaunchCount());
        new Settings2(context).load();
        assertEquals(2, new Settings2(context).getLaunchCount());
    }
}
