package com.selnevik.chesstactics.sync;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.preference.PreferenceManager;

import com.selnevik.chesstactics.Helpers.BackgroundSyncService;
import com.selnevik.chesstactics.Helpers.CloudSync;
import com.selnevik.chesstactics.Helpers.Settings2;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.Main;
import com.selnevik.chesstactics.MenuDialog;
import com.selnevik.chesstactics.R;
import com.selnevik.chesstactics.Touch;
import com.selnevik.chesstactics.board.Puzzle;
import com.selnevik.chesstactics.board.Tactic;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import syncserver.SyncServer;

// the sync jobs as Main starts them, against the server stand-in on a free port
@RunWith(RobolectricTestRunner.class)
public class SyncTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private SyncServer server;
    private TacticDatabase db;

    @Before
    public void setUp() throws Exception {
        server = SyncServer.start(0);
        PreferenceManager.getDefaultSharedPreferences(app).edit()
                .putString("serverUrl", "http://127.0.0.1:" + server.port()).commit();
        // CloudSync's AsyncTasks run at once on the thread that starts them
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // TacticDatabase keeps its helper in a static: a fresh one for this test's application
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
        db = new TacticDatabase(app).open();
    }

    @After
    public void tearDown() {
        db.close();
        server.stop();
    }

    @Test
    public void fetchAddsTheServersTacticsOnce() {
        fetch();
        int fetched = db.countNonBadTactics();
        assertTrue(fetched > 0);
        Tactic tactic = db.getTacticByCloudId("70002");
        assertEquals("e4f6 g8h8 f6d5", tactic.tacticLine);
        assertEquals("new", tactic.localStatus);

        fetch();
        assertEquals(0, count("SELECT COUNT(*) - COUNT(DISTINCT cloudID) FROM tactics"));
        assertEquals(fetched, db.countNonBadTactics());

        // not a first launch (no starter store copied): the app serves a fetched tactic
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("launchCount", 1).commit();
        Main main = Robolectric.buildActivity(Main.class).setup().get();
        Touch.idle(3000);
        assertTrue(main.currentTactic.cloudId.startsWith("7000"));
    }

    @Test
    public void uploadSendsPlaysAndServerAppliesRatingChange() {
        fetch();
        Puzzle play = solve("70003");

        syncRatings("UPDATE_RATINGS");
        assertEquals(1500 + play.getTacticRatingChange(), server.rating("70003"));
        assertEquals(0, count("SELECT COUNT(*) FROM play WHERE sentToServer = 0"));
    }

    @Test
    public void freshRatingsUpdateLocalRatings() throws Exception {
        fetch();
        // another player fails the puzzle: the server re-rates it
        JSONObject other = new JSONObject().put("list", new JSONArray().put(new JSONObject()
                .put("FEN", db.getTacticByCloudId("70002").fen).put("ratingChange", 25)))
                .put("userRating", 1600).put("id", "other");
        assertEquals("OK", CloudSync.postJson(other, new Settings2(app).getServerUrl()
                + "/remote/chesstactics/rating_update.php"));

        syncRatings("FETCH_FRESH_RATINGS_FROM_SERVER");
        assertEquals(1325, db.getTacticByCloudId("70002").rating);
        assertEquals(1500, db.getTacticByCloudId("70003").rating);
    }

    @Test
    public void ratingAPuzzleSendsTheFlag() {
        fetch();
        rate("70002", R.string.Nice);
        assertEquals("nice", server.flags("70002"));
    }

    @Test
    public void withoutServerEachJobFailsQuietly() {
        fetch();
        solve("70003");
        server.stop();

        fetch();
        syncRatings("UPDATE_RATINGS");
        syncRatings("FETCH_FRESH_RATINGS_FROM_SERVER");
        rate("70002", R.string.Nice);
        assertEquals(3, db.countNonBadTactics());
        assertEquals(1, count("SELECT COUNT(*) FROM play WHERE sentToServer = 0"));
        assertEquals(1300, db.getTacticByCloudId("70002").rating);
    }

    // Main.startBackgroundSync, as Main's start and onStop (syncIfNeeded) call it
    private void fetch() {
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        Main.startBackgroundSync(activity, new Settings2(activity), false);
        runStartedService();
    }

    // the intent Main.syncRatings starts at onStop
    private void syncRatings(String job) {
        Intent intent = new Intent(app, BackgroundSyncService.class);
        intent.putExtra(job, "");
        intent.putExtra("userID", 1);
        intent.putExtra("userRating", db.getLastNewUserRating(1));
        BackgroundSyncService.enqueueWork(app, intent);
        runStartedService();
    }

    // the play Main records when a puzzle is solved at the first try
    private Puzzle solve(String cloudId) {
        Puzzle play = new Puzzle(db.getTacticByCloudId(cloudId), db);
        play.recordAttempt();
        play.saveSuccess(false);
        return play;
    }

    // the rate menu as PuzzleInfoPanel.openRatePuzzleMenu opens it, and a tap on one of its entries
    private void rate(String cloudId, int entry) {
        Main.activeTactic = db.getTacticByCloudId(cloudId);
        Intent intent = new Intent(app, MenuDialog.class).putExtra("RATE_PUZZLE", "RATE_PUZZLE")
                .putExtra("FROM_USER", true);
        MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, intent).setup().get();
        Touch.tapEntry(menu.findViewById(R.id.llContainer), menu.getString(entry));
    }

    // the service Main started, run as Android runs it: it handles the intent on its worker thread
    private void runStartedService() {
        Intent intent = shadowOf(app).getNextStartedService();
        ServiceController<BackgroundSyncService> service =
                Robolectric.buildService(BackgroundSyncService.class, intent).create().startCommand(0, 1);
        Looper worker = ReflectionHelpers.getField(service.get(), "mServiceLooper");
        shadowOf(worker).idle();
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        service.destroy();
    }

    private long count(String query) {
        SQLiteDatabase sql = SQLiteDatabase.openDatabase(db.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        try {
            return DatabaseUtils.longForQuery(sql, query, null);
        } finally {
            sql.close();
        }
    }
}
