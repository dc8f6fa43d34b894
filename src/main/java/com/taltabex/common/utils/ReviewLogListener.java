/*
 * Single shared completion callback for the launched review flow; RateApp only logs that the flow
 * finished, whatever the task outcome.
 */
package com.taltabex.common.utils;

import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

public final class ReviewLogListener implements OnCompleteListener {
    public final static ReviewLogListener instance = new ReviewLogListener();

    private ReviewLogListener() {
    }

    @Override
    public final void onComplete(Task task) {
        RateApp.onReviewFlowFinished(task);
    }
}
