package com.selnevik.chesstactics;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.WindowManager;

import com.selnevik.chesstactics.Helpers.Settings2;
import com.selnevik.chesstactics.Helpers.TacticDatabase;
import com.selnevik.chesstactics.board.Puzzle;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

import java.util.List;

import syncserver.SyncServer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// the main menu and what its entries do, as a user reaches them from Main
@RunWith(RobolectricTestRunner.class)
public class MenuTest {

    private static final String FEN_1008 = "r4rk1/pb1qbppp/1p2p3/2pn4/3P3Q/2NBB3/PPP2PPP/R4RK1 w - - 5 15";

    private final Application app = RuntimeEnvironment.getApplication();
    private ActivityController<Main> running;
    private Main main;
    private ShadowActivity.IntentForResult menuRequest;

    @Before
    public void setUp() {
        ReflectionHelpers.setStaticField(TacticDatabase.class, "sHelper", null);
    }

    @Test
    public void mainMenuListsItsEntries() {
        MenuDialog menu = openMenu(reviewOf1008());
        assertEquals(List.of(menu.getString(R.string.PlayAgainstAI), menu.getString(R.string.OpeningTrainer),
                menu.getString(R.string.ImportPgn), menu.getString(R.string.ShareTactic),
                menu.getString(R.string.Progress), menu.getString(R.string.Settings)), entries(menu));
    }

    @Test
    public void settingsAreKeptAndChangeTheApp() {
        reviewOf1008();
        int darkSquare = color(main.findViewById(R.id.a1));
        MenuDialog menu = openMenu(main);
        tap(menu, R.string.Settings);
        tap(menu, R.string.SoundOn);
        tap(menu, R.string.DontKeepScreenOn);
        tap(menu, R.string.StopAferEachPuzzle);
        tap(menu, R.string.BoardColor);
        tap(menu, R.string.GameModeNormal);
        tap(menu, R.string.NoSpacedRepetition);
        assertTrue(entries(menu).containsAll(List.of(menu.getString(R.string.SoundOff),
                menu.getString(R.string.KeepScreenOn), menu.getString(R.string.NeverStopSolving),
                menu.getString(R.string.GameModeEasy), menu.getString(R.string.SpacedRepetition))));
        menu.onBackPressed();
        closeMenu(menu);
        assertNotEquals(darkSquare, color(main.findViewById(R.id.a1)));

        // a new process: statics start afresh
        running.pause().stop().destroy();
        Settings2.theme = Settings2.Theme.DEFAULT;
        Main.trainingMode = false;
        MenuDialog.boardColorChanged = false;
        launch();
        assertFalse((Boolean) ReflectionHelpers.getField(main.soundPlayer, "enabled"));
        assertTrue((main.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON) != 0);
        assertEquals(Settings2.SyncMode.NeverStop, main.settings.getStopMode());
        assertEquals(main.getColor(R.color.greyThemeGrey), color(main.findViewById(R.id.a1)));
        assertTrue(Main.trainingMode);
        assertEquals(1, main.settings.getPeriodicPromptCounter());
        View easyPanel = main.findViewById(R.id.llEasyMode);
        assertEquals(View.VISIBLE, easyPanel.getVisibility());

        Touch.tap(main.findViewById(R.id.btnCancelEasyMode));
        Touch.idle(3000);
        assertEquals(View.GONE, easyPanel.getVisibility());
        assertFalse(new Settings2(main).isEasyMode());
    }

    @Test
    public void shareSendsFenAndImage() throws Exception {
        MenuDialog menu = openMenu(reviewOf1008());
        tap(menu, R.string.ShareTactic);
        tap(menu, R.string.ShareFEN);
        Intent send = shadowOf(menu).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(FEN_1008, send.getStringExtra(Intent.EXTRA_TEXT));
        closeMenu(menu);

        menu = openMenu(main);
        tap(menu, R.string.ShareTactic);
        tap(menu, R.string.ShareImage);
        closeMenu(menu);
        ShadowActivity.IntentForResult chooser = shadowOf(main).getNextStartedActivityForResult();
        send = chooser.intent.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.parse("content://com.selnevik.chesstactics/images/image.png"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // the receiving app opens the address through the app's provider
        Bitmap png = BitmapFactory.decodeStream(app.getContentResolver().openInputStream(send.getParcelableExtra(Intent.EXTRA_STREAM)));
        View board = main.boardController.chessboardLayout;
        assertEquals(List.of(board.getWidth(), board.getHeight()), List.of(png.getWidth(), png.getHeight()));
        assertEquals("image/png", send.resolveType(app));
    }

    @Test
    public void progressChartsTheRatingsOfThePlays() {
        launchWith1008();
        // no plays yet
        assertEquals(0, chart(Robolectric.buildActivity(Progress.class).setup().get()).length);

        solve1008();
        int first = main.tacticDatabase.getLastNewUserRating(1);
        Touch.idle(1000);
        Puzzle second = new Puzzle(main.tacticDatabase.getTacticByCloudId("1002"), main.tacticDatabase);
        second.recordAttempt();
        second.saveSuccess(false);

        MenuDialog menu = openMenu(main);
        tap(menu, R.string.Progress);
        Progress progress = Robolectric.buildActivity(Progress.class, shadowOf(menu).getNextStartedActivity()).setup().get();
        assertArrayEquals(new float[] { first, second.newUserRating }, chart(progress), 0);
    }

    @Test
    public void unratedPuzzleAsksForARatingAndStoresIt() {
        // the rating is sent to no server here (SyncTest checks the sending)
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("serverUrl", "http://127.0.0.1:1").commit();
        launchWith1008();
        main.tacticDatabase.updateRatingById(0, main.currentTactic.rowId);
        // the app reopens the puzzle left open, now unrated
        running.pause().stop().destroy();
        launch();
        assertEquals(0, main.currentTactic.rating);
        solve1008();

        menuRequest = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(73, menuRequest.requestCode);
        MenuDialog menu = Robolectric.buildActivity(MenuDialog.class, menuRequest.intent).setup().get();
        assertEquals(List.of(menu.getString(R.string.Easy), menu.getString(R.string.Medium),
                menu.getString(R.string.Hard), menu.getString(R.string.IncorrectFlawed),
                menu.getString(R.string.Nice)), entries(menu));
        tap(menu, R.string.Hard);
        closeMenu(menu);
        assertEquals("HARD", main.tacticDatabase.getTacticByCloudId("1008").flags);
    }

    @Test
    public void reviewIsAskedForAfterTwentyUses() {
        launch();
        assertFalse(main.settings.isReviewDone());
        running.pause().stop().destroy();
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("launchCount", 19).commit();
        launch();
        assertTrue(main.settings.isReviewDone());
    }

    @Test
    public void loadingFetchesTheFirstTacticsAndOpensMain() throws Exception {
        SyncServer server = SyncServer.start(0);
        try {
            PreferenceManager.getDefaultSharedPreferences(app).edit()
                    .putString("serverUrl", "http://127.0.0.1:" + server.port()).commit();
            Loading loading = Robolectric.buildActivity(Loading.class).setup().get();
            // the fetch runs on its own thread, then Loading opens Main on the main thread
            for (long end = System.currentTimeMillis() + 10000; !loading.isFinishing() && System.currentTimeMillis() < end; ) {
                Touch.idle(50);
            }
            assertEquals(Main.class.getName(), shadowOf(loading).getNextStartedActivity().getComponent().getClassName());
            assertTrue(new TacticDatabase(app).open().countNonBadTactics() > 0);
        } finally {
            server.stop();
        }
    }

    // first launch with puzzle 1008 as the one left open, stop mode StopAfterEach
    private void launchWith1008() {
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString("uncommittedTactic", "1008")
                .putString("stopMode", "StopAfterEach").commit();
        launch();
        assertEquals("1008", main.currentTactic.cloudId);
    }

    private void solve1008() {
        Touch.tapSquare(main, "h4");
        Touch.tapSquare(main, "h7");
        Touch.idle(5000);
    }

    // 1008 solved: it opens in review
    private Main reviewOf1008() {
        launchWith1008();
        solve1008();
        assertEquals(Main.AppMode.Analyze, main.mode);
        return main;
    }

    private void launch() {
        running = Robolectric.buildActivity(Main.class).setup();
        main = running.get();
        Touch.idle(3000);
    }

    // the menu button, as Main opens the menu dialog over itself
    private MenuDialog openMenu(Main main) {
        Touch.tap(main.findViewById(R.id.imgMenu));
        running.pause();
        menuRequest = shadowOf(main).getNextStartedActivityForResult();
        return Robolectric.buildActivity(MenuDialog.class, menuRequest.intent).setup().get();
    }

    // the menu closed: its result goes back to Main, which comes to the front again
    private void closeMenu(MenuDialog menu) {
        assertTrue(menu.isFinishing());
        shadowOf(main).receiveResult(menuRequest.intent, shadowOf(menu).getResultCode(), shadowOf(menu).getResultIntent());
        running.resume();
        Touch.idle(1000);
    }

    private static List<String> entries(MenuDialog menu) {
        return Touch.entries(menu.findViewById(R.id.llContainer));
    }

    private static void tap(MenuDialog menu, int entry) {
        Touch.tapEntry(menu.findViewById(R.id.llContainer), menu.getString(entry));
    }

    private static int color(View square) {
        return ((ColorDrawable) square.getBackground()).getColor();
    }

    private static float[] chart(Progress progress) {
        return ReflectionHelpers.getField(progress.findViewById(R.id.chartRatings), "m_data");
    }
}
