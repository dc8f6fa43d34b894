package com.google.android.play.core.review;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import com.google.android.play.core.tasks.Task;

/**
 * Stand-in for Play Core's ReviewManagerFactory: an app store that grants every review-flow
 * request and completes each launched flow at once (no store page is shown).
 */
public class ReviewManagerFactory {
    public static ReviewManager create(Context context) {
        return new ReviewManager() {
            @Override
            public Task requestReviewFlow() {
                Task task = new Task();
                task.Complete(true, new ReviewInfo() {
                });
                return task;
            }

            @Override
            public Task launchReviewFlow(Activity activity, ReviewInfo info) {
                Log.i("Review", "review flow launched and completed by the app store stand-in");
                Task task = new Task();
                task.Complete(true, null);
                return task;
            }
        };
    }
}
