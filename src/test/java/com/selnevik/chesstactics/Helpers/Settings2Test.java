package com.selnevik.chesstactics.Helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.content.Context;

import com.selnevik.chesstactics.Helpers.Settings2.SyncMode;
import com.selnevik.chesstactics.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Settings2Test {

    private final Context context = RuntimeEnvironment.getApplication();

    // each tap of a settings entry steps to the next choice, and from the last back to the first
    // (MenuTest takes each one step through the app)
    @Test
    public void menuChoicesCycle() {
        Settings2 s = new Settings2(context);
        for (SyncMode mode : List.of(SyncMode.StopAfterError, SyncMode.StopAfterEach, SyncMode.NeverStop)) {
            s.setStopMode(s.nextStopMode());
            assertEquals(mode, s.getStopMode());
        }
        s.setSyncStrategy(s.nextSyncStrategy());
        s.setSyncStrategy(s.nextSyncStrategy());
        assertFalse(s.isEasyMode());
        s.setBoardColor(s.nextBoardColor());
        s.setBoardColor(s.nextBoardColor());
        assertEquals(R.color.white, s.getWhiteColor());
        assertEquals(R.color.grey, s.getGreyColor());
    }
}
