package com.taltabex.common;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewTreeObserver;

/**
 * Calls back once on the view's next draw. invoked is per instance, so a reused instance never
 * calls back again and adds no listener.
 */
public class NextDrawListener {
	public void addNextDrawListener(final View theView, final Callback callback) {
		if (invoked) return;
		final Handler handler = new Handler(Looper.getMainLooper());

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			theView.getViewTreeObserver().addOnDrawListener(new ViewTreeObserver.OnDrawListener() {
				@Override
				public void onDraw() {
					if (NextDrawListener.this.invoked) return;

					NextDrawListener.this.invoked = true;
					callback.callback();

					// Removal is posted to a later turn, because removing an OnDrawListener while
					// draw listeners are being dispatched is not allowed.
					handler.post(() -> {
						if (theView.getViewTreeObserver().isAlive())
							theView.getViewTreeObserver().removeOnDrawListener(this);
					});
				}
			});
			return;
		}

		// Older APIs: use a pre-draw listener instead.
		theView.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				if (NextDrawListener.this.invoked) return true;

				NextDrawListener.this.invoked = true;

				callback.callback();

				handler.post(() -> {
					if (theView.getViewTreeObserver().isAlive())
						theView.getViewTreeObserver().removeOnPreDrawListener(this);
				});
				// Returning true lets the frame proceed with drawing.
				return true;
			}
		});
	}

	boolean invoked = false;

	public interface Callback {
		void callback();
	}
}
