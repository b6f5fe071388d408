package com.selnevik.chesstactics.Helpers;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;

import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.board.Tactic;

public class Settings2 {

    // what happens after a solved puzzle: the next one, or the solved one in review
    public enum SyncMode {
        NeverStop, StopAfterError, StopAfterEach
    }

    public enum SyncStrategy {
        Normal, Easy
    }

    // board colours: light squares, dark squares
    public enum Theme {
        DEFAULT(R.color.white, R.color.grey),
        GREY(R.color.greyThemeWhite, R.color.greyThemeGrey);

        final int white;
        final int grey;

        Theme(int white, int grey) {
            this.white = white;
            this.grey = grey;
        }
    }

    public static Theme theme = Theme.DEFAULT;
    public static SharedPreferences cachedPreference;
    public static String DEBUG_ID = "";

    private static final long HOUR = 60 * 60 * 1000L;
    private static final long FETCH_INTERVAL = 6 * HOUR;
    private static final long FETCH_RETRY_INTERVAL = HOUR / 6;
    private static final long FRESH_INTERVAL = 24 * HOUR;

    private static final String LAUNCH_COUNT = "launchCount";
    private static final String STOP_MODE = "stopMode";
    private static final String SYNC_STRATEGY = "syncStrategy";
    private static final String BOARD_COLOR = "boardColor";
    private static final String SOUND = "sound";
    private static final String KEEP_SCREEN_ON = "keepScreenOn";
    private static final String SPACED_REPETITION = "spacedRepetition";
    private static final String ADVANCED = "advancedEnabled";
    private static final String RATED = "rated";
    private static final String USER_ID = "userId";
    private static final String INSTALL_TIME = "installTime";
    private static final String TACTIC_FETCH_TIME = "tacticFetchTime";
    private static final String TACTIC_FETCH_STARTED = "tacticFetchStarted";
    private static final String LAST_SYNC = "lastSync";
    private static final String LAST_UPDATE = "lastUpdate";
    private static final String CURRENT_TIER = "currentTier";
    private static final String TIER_FETCH_COUNT = "tierFetchCount";
    private static final String USED_TIERS = "usedTiers";
    private static final String LAST_MAX_ID = "lastMaxId";

    Context context;
    SharedPreferences prefs;

    public Settings2(Context context) {
        this.context = context;
        prefs = PreferenceManager.getDefaultSharedPreferences(context);
        theme = Theme.valueOf(prefs.getString(BOARD_COLOR, Theme.DEFAULT.name()));
    }

    private void putBoolean(String key, boolean value) {
        prefs.edit().putBoolean(key, value).apply();
    }

    private void putInt(String key, int value) {
        prefs.edit().putInt(key, value).apply();
    }

    private void putLong(String key, long value) {
        prefs.edit().putLong(key, value).apply();
    }

    private void putString(String key, String value) {
        prefs.edit().putString(key, value).apply();
    }

    private long millisSince(String key) {
        return System.currentTimeMillis() - prefs.getLong(key, 0);
    }

    // one call per start of the app
    public void load() {
        putInt(LAUNCH_COUNT, getLaunchCount() + 1);
        DEBUG_ID = DeviceUtils.getAndroidId(context);
    }

    // installs from before the user id get one
    public void migrate() {
        if (!prefs.contains(USER_ID)) {
            putString(USER_ID, DeviceUtils.randomString(context, 40));
        }
    }

    public SharedPreferences readCachedPreference() {
        return prefs;
    }

    // first launch: the larger text and controls on tablets
    public void initDefaults(Activity activity) {
        boolean tablet = DeviceUtils.isTablet(activity);
        putBoolean("largeText", tablet);
        putBoolean("showHints", tablet);
    }

    public void saveInstallTime() {
        putLong(INSTALL_TIME, System.currentTimeMillis());
    }

    public void resetStatistics() {
        setPeriodicPromptCounter(0);
        setSessionEnabled(false);
    }

    public int getLaunchCount() {
        return prefs.getInt(LAUNCH_COUNT, 0);
    }

    public int getUsageCount() {
        return getLaunchCount();
    }

    public String getUserId() {
        return prefs.getString(USER_ID, "");
    }

    public String getServerUrl() {
        return prefs.getString("serverUrl", "https://www.puzzle-sync.example");
    }

    // stop mode

    public SyncMode getStopMode() {
        return SyncMode.valueOf(prefs.getString(STOP_MODE, SyncMode.NeverStop.name()));
    }

    public void setStopMode(SyncMode mode) {
        putString(STOP_MODE, mode.name());
    }

    public SyncMode nextStopMode() {
        SyncMode[] modes = SyncMode.values();
        return modes[(getStopMode().ordinal() + 1) % modes.length];
    }

    // game mode

    public SyncStrategy getSyncStrategy() {
        return SyncStrategy.valueOf(prefs.getString(SYNC_STRATEGY, SyncStrategy.Normal.name()));
    }

    public void setSyncStrategy(SyncStrategy strategy) {
        putString(SYNC_STRATEGY, strategy.name());
    }

    public SyncStrategy nextSyncStrategy() {
        SyncStrategy[] strategies = SyncStrategy.values();
        return strategies[(getSyncStrategy().ordinal() + 1) % strategies.length];
    }

    public boolean isEasyMode() {
        return getSyncStrategy() == SyncStrategy.Easy;
    }

    // board colours

    public void setBoardColor(Theme boardColor) {
        theme = boardColor;
        putString(BOARD_COLOR, boardColor.name());
    }

    public Theme nextBoardColor() {
        Theme[] themes = Theme.values();
        return themes[(theme.ordinal() + 1) % themes.length];
    }

    // the colour shown beside the menu entry
    public int getBoardColor() {
        return theme.grey;
    }

    public int getWhiteColor() {
        return theme.white;
    }

    public int getGreyColor() {
        return theme.grey;
    }

    public int getHintColor() {
        return R.color.hint;
    }

    public int getLightHighlightColor() {
        return R.color.highlightedSquare_Light;
    }

    public int getDarkHighlightColor() {
        return R.color.highlightedSquare_Dark;
    }

    public int getLineColor() {
        return Color.argb(200, 235, 133, 96);
    }

    // toggles

    public boolean isSoundOn() {
        return prefs.getBoolean(SOUND, true);
    }

    public boolean isSoundEnabled() {
        return isSoundOn();
    }

    public void setSoundOn(boolean on) {
        putBoolean(SOUND, on);
    }

    public boolean isKeepScreenOn() {
        return prefs.getBoolean(KEEP_SCREEN_ON, false);
    }

    public void setKeepScreenOn(boolean on) {
        putBoolean(KEEP_SCREEN_ON, on);
    }

    public boolean isSpacedRepetition() {
        return prefs.getBoolean(SPACED_REPETITION, false);
    }

    public boolean isTrainingMode() {
        return isSpacedRepetition();
    }

    public void setSpacedRepetition(boolean on) {
        putBoolean(SPACED_REPETITION, on);
    }

    // once the menu has allowed the advanced controls they stay
    public boolean isAdvancedAllowed() {
        return prefs.getBoolean(ADVANCED, false);
    }

    public boolean isUnlocked() {
        return isAdvancedAllowed();
    }

    public void setAdvancedEnabled(boolean enabled) {
        putBoolean(ADVANCED, enabled);
    }

    public boolean isImmersiveMode() {
        return prefs.getBoolean("fullscreen", false);
    }

    public boolean isFullscreen() {
        return isImmersiveMode();
    }

    public boolean isLargeText() {
        return prefs.getBoolean("largeText", false);
    }

    public boolean isHintsEnabled() {
        return prefs.getBoolean("showHints", false);
    }

    public boolean isAnimationEnabled() {
        return prefs.getBoolean("animations", true);
    }

    // session and training

    public boolean isSessionEnabled() {
        return prefs.getBoolean("sessionEnabled", false);
    }

    public void setSessionEnabled(boolean enabled) {
        putBoolean("sessionEnabled", enabled);
    }

    public int getPeriodicPromptCounter() {
        return prefs.getInt("periodicPromptCounter", 0);
    }

    public void setPeriodicPromptCounter(int counter) {
        putInt("periodicPromptCounter", counter);
    }

    // the puzzle left unsolved when the app stopped, by cloud id
    public String getUncommittedTactic() {
        return prefs.getString("uncommittedTactic", null);
    }

    public void setUncommittedTactic(Tactic tactic) {
        putString("uncommittedTactic", tactic == null ? null : tactic.cloudId);
    }

    // review of the app

    public boolean useReviewApi() {
        return DeviceUtils.isMarshmallowOrLater();
    }

    public boolean isReviewDone() {
        return prefs.getBoolean(RATED, false);
    }

    public boolean isReviewPromptDisabled() {
        return isReviewDone();
    }

    public void setReviewDone(boolean done) {
        putBoolean(RATED, done);
    }

    public void setRated(boolean rated) {
        setReviewDone(rated);
    }

    // database steps done once

    public boolean isTacticsIndexCreated() {
        return prefs.getBoolean("tacticsIndexCreated", false);
    }

    public void setTacticsIndexCreated(boolean created) {
        putBoolean("tacticsIndexCreated", created);
    }

    public boolean isAvgSolvedColumnAdded() {
        return prefs.getBoolean("avgSolvedColumnAdded", false);
    }

    public void setAvgSolvedColumnAdded(boolean added) {
        putBoolean("avgSolvedColumnAdded", added);
    }

    public boolean isOpeningTablesCreated() {
        return prefs.getBoolean("openingTablesCreated", false);
    }

    public void setOpeningTablesCreated(boolean created) {
        putBoolean("openingTablesCreated", created);
    }

    public boolean isInitialSyncDone() {
        return prefs.getBoolean("initialSyncDone", false);
    }

    public void setInitialSyncDone(boolean done) {
        putBoolean("initialSyncDone", done);
    }

    // sync with the server

    // a fetch is due when the last one is older than the interval; one that started and never completed is retried sooner
    public boolean isTacticFetchDue(boolean retryFailed) {
        if (retryFailed && prefs.getBoolean(TACTIC_FETCH_STARTED, false)) {
            return millisSince(TACTIC_FETCH_TIME) >= FETCH_RETRY_INTERVAL;
        }
        return millisSince(TACTIC_FETCH_TIME) >= FETCH_INTERVAL;
    }

    public void saveTacticFetchTime() {
        putLong(TACTIC_FETCH_TIME, System.currentTimeMillis());
    }

    public void markTacticFetchStarted() {
        putBoolean(TACTIC_FETCH_STARTED, true);
    }

    public void markSyncComplete() {
        putBoolean(TACTIC_FETCH_STARTED, false);
        putLong(LAST_SYNC, System.currentTimeMillis());
    }

    public long getLastFetchMillis() {
        return prefs.getLong(LAST_SYNC, 0);
    }

    // after a day without sync, ask for the tactics added since then instead of going on through the tiers
    public boolean shouldLoadFresh() {
        long lastSync = getLastFetchMillis();
        return lastSync > 0 && millisSince(LAST_SYNC) >= FRESH_INTERVAL;
    }

    // ratings re-rated on the server since this time are fetched
    public long getLastUpdate() {
        return prefs.getLong(LAST_UPDATE, prefs.getLong(INSTALL_TIME, 0));
    }

    public void markFreshRatingsFetched() {
        putLong(LAST_UPDATE, System.currentTimeMillis());
    }

    public boolean shouldFetchFreshRatings() {
        return System.currentTimeMillis() - getLastUpdate() >= FRESH_INTERVAL;
    }

    // the unsent plays of either mode go up at each stop (CloudSync sends only what is unsent)
    public boolean shouldUpdateRatings(boolean easyMode) {
        return true;
    }

    public String getCurrentTier() {
        return prefs.getString(CURRENT_TIER, "");
    }

    public int getTierFetchCount() {
        return prefs.getInt(TIER_FETCH_COUNT, 0);
    }

    public void setTierFetchCount(int count) {
        putInt(TIER_FETCH_COUNT, count);
    }

    // the tiers fetched so far, comma separated
    public String getUsedTiers() {
        return prefs.getString(USED_TIERS, "");
    }

    public String getLastMaxIdSetting() {
        return prefs.getString(LAST_MAX_ID, "");
    }

    public void setTierInfo(String tier, String tierTopId) {
        putString(CURRENT_TIER, tier);
        putString(LAST_MAX_ID, tierTopId);
        String usedTiers = getUsedTiers();
        if (!("," + usedTiers + ",").contains("," + tier + ",")) {
            putString(USED_TIERS, usedTiers.isEmpty() ? tier : usedTiers + "," + tier);
        }
    }

    public void saveFetchedCount(int count) {
        setTierFetchCount(getTierFetchCount() + count);
    }
}
