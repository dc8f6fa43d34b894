/*
 * Carries the ReviewManager and Activity from the review-info request to its completion, then
 * passes them with the task to RateApp.
 */
package com.taltabex.common.utils;

import android.app.Activity;

import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewFlowListener implements OnCompleteListener {
    private final ReviewManager reviewManager;
    private final  Activity activity;

    public ReviewFlowListener(ReviewManager reviewManager, Activity activity) {
        this.reviewManager = reviewManager;
        this.activity = activity;
    }

    @Override
    public final void onComplete(Task task) {
        // RateApp starts the review flow only when this task succeeded.
        RateApp.onReviewInfoReceived(reviewManager, activity, task);
    }
}
