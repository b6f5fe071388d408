package com.selnevik.chesstactics.Helpers;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;

// runs one sync job with the server per intent, on its own worker thread
public class BackgroundSyncService extends IntentService {

    public BackgroundSyncService() {
        super("BackgroundSyncService");
    }

    public static void enqueueWork(Context context, Intent work) {
        context.startService(work);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        TacticDatabase tacticStore = new TacticDatabase(this);
        tacticStore.open();
        CloudSync cloudSync = new CloudSync(this, tacticStore);

        if (intent.hasExtra("FETCH_FRESH_RATINGS_FROM_SERVER")) {
            cloudSync.fetchFreshRatings();
        } else if (intent.hasExtra("UPDATE_RATINGS")) {
            cloudSync.uploadRatingUpdate(intent.getIntExtra("userID", 1), intent.getIntExtra("userRating", 1200));
        } else {
            boolean firstTime = tacticStore.countNonBadTactics() == 0;
            cloudSync.fetchTacticsLimit(false, CloudSync.pageSize, firstTime);
        }
    }
}
