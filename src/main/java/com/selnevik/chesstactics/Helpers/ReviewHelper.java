/*
 * Decides whether to show the Play in-app review flow and runs it. The constructor reads the
 * review switch from Settings2. showReviewIfDue checks that switch, the done flag and the usage
 * count, then either starts displayReview or calls the callback at once. displayReview requests
 * review info, launches the flow, and marks the review done once the flow finishes. The callback
 * is called on both the success and the failure branch, so the caller's next step runs either way.
 */
package com.selnevik.chesstactics.Helpers;

import android.app.Activity;

import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;
import com.selnevik.chesstactics.UI.Callback;

public class ReviewHelper {


    Boolean useApi = false;
    Settings2 prefs;
    ReviewManager reviewManager = null;
    Activity activity;

    public ReviewHelper(Activity activity) {
        this.activity = activity;
        prefs = new Settings2(activity);
        useApi = prefs.useReviewApi();
    }


    /**
     * The two steps are chained: launchReviewFlow needs the ReviewInfo from a successful
     * requestReviewFlow, so it runs inside the first listener, and the done flag is set only after
     * the launched flow completes.
     */
    private void displayReview(final Callback callback) {

        DeviceUtils.logOut("xxx displayReviewAPI START");
        reviewManager = ReviewManagerFactory.create(activity);
        Task<ReviewInfo> request = reviewManager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                if (task.isSuccessful()) {
                    // We can get the ReviewInfo object
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = reviewManager.launchReviewFlow(activity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> voidTask) {
                            // The flow has finished; continue regardless of the result.
                            DeviceUtils.logOut("xxx displayReviewAPI SUCCESS");
                            prefs.setReviewDone(true);
                            if (callback != null)
                                callback.accept(null);
                        }
                    });
                } else {
                    // There was some problem. Continue regardless of the result.
                    DeviceUtils.logOut("xxx displayReviewAPI 2: There was some problem");
                    if (callback != null)
                        callback.accept(null);
                }
            }
        });
    }

    /**
     * Returns true when the review flow was started, and the callback then fires later from the
     * flow's listeners; on false the callback is called right here before returning. Example:
     * switch on, not done, usage count 20 starts the flow; count 19 calls the callback now and
     * returns false.
     */
    public Boolean showReviewIfDue(Callback r) {
        DeviceUtils.logOut("USE API "+useApi);
        if (useApi) {

            if (!prefs.isReviewDone() && prefs.getUsageCount() >= 20) {

                try {
                    // Exceptions thrown while starting the request are printed, and the method
                    // still returns true without calling the callback.
                    displayReview(r);
                } catch (Exception e) {
                    e.printStackTrace();
                }

                return true;
            }

        }

        if (r != null)
            r.accept(null);

        return false;

    }
}
