/*
 * Builds a radial menu of six view buttons stacked at one rest point. A click while the menu is
 * closed fans the buttons out on a circle above that point and fades in a background. A click
 * while it is open forwards the button id to the listener, records that button as the selected one
 * and collapses the menu. Opening and animated closing send R.id.stop_spectrum at the start and
 * R.id.restart_spectrum when the animation ends, while an immediate close sends only the restart.
 * The selected button is kept on top of the stack so it is the one seen while collapsed.
 */
package com.taltabex.common;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewPropertyAnimator;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.taltabex.tuner.R;
import com.taltabex.tuner.TunerPagerActivity;

import java.lang.ref.WeakReference;

public class RadialButtonLayout extends FrameLayout implements View.OnClickListener {
    View btn_menu_main;
    View btn_menu_needle;
    View btn_menu_fork;
    View btn_menu_spectrum;
    View btn_menu_sonogram;
    View btn_menu_3d;
    View btn_menu_instrument;

    /**
     * Length in milliseconds of every button move and background fade.
     */
    private static final long DURATION_SHORT = 200;

    /**
     * When false, hiding also fades the sonogram, 3D and instrument buttons to alpha 0, and
     * showing them brings them back to 1.
     */
    boolean isPurchased;
    private Toast toast;
    private boolean isOpen = false;
    View backgroud_fill;
    View menu_extra_buttons;

    /**
     * The button kept on top of the collapsed stack, and marked selected while the menu is open.
     * It starts as the instrument button.
     */
    View lastViewClicked = null;

    public interface RadialMenuClickListener {
        public void onClick(int id);
    }

    RadialMenuClickListener menuListener;
    private WeakReference<Context> weakContext;

    public RadialButtonLayout(Context context) {
        this(context, null);
    }

    public RadialButtonLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    /**
     * The 3D and sonogram buttons must be looked up before UpdatePurchased, which sets their
     * drawables and alpha. The context must be a TunerPagerActivity, or the cast in
     * UpdatePurchased throws. The extra buttons stay gone until an opening animation has finished.
     */
    public RadialButtonLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        weakContext = new WeakReference<Context>(context);

        LayoutInflater.from(context).inflate(R.layout.circle_menu, this);

        this.isInEditMode();

        backgroud_fill = findViewById(R.id.backgroud_fill);
        btn_menu_needle = findViewById(R.id.btn_menu_needle);
        btn_menu_fork = findViewById(R.id.btn_menu_fork);
        btn_menu_sonogram = findViewById(R.id.btn_menu_sonogram);
        btn_menu_3d = findViewById(R.id.btn_menu_3d);

        UpdatePurchased(context, true);

        btn_menu_spectrum = findViewById(R.id.btn_menu_spectrum);

        btn_menu_needle.setOnClickListener(this);
        btn_menu_fork.setOnClickListener(this);
        btn_menu_sonogram.setOnClickListener(this);
        btn_menu_3d.setOnClickListener(this);
        btn_menu_spectrum.setOnClickListener(this);

        menu_extra_buttons = findViewById(R.id.menu_extra_buttons);
        menu_extra_buttons.setVisibility(View.GONE);
        btn_menu_instrument = findViewById(R.id.btn_menu_instrument);
        btn_menu_instrument.setOnClickListener(this);
        lastViewClicked = btn_menu_instrument;
        lastViewClicked.bringToFront();
    }

    /**
     * Moves a button back to the rest point, either at once or over DURATION_SHORT. After an
     * animated hide, each other button's end callback raises lastViewClicked again, so it ends on
     * top whatever order the animations finish in.
     */
    private final void hide(final View child, boolean immediate, boolean keepAlpha) {
        if (immediate) {
            child.setTranslationX(0);
            child.setTranslationY(0);
            if (keepAlpha && !isPurchased) {
                child.setAlpha(0);
            }
            lastViewClicked.bringToFront();
        } else {
            ViewPropertyAnimator animator = child.animate().setDuration(DURATION_SHORT).translationX(0).translationY(0);
            if (keepAlpha && !isPurchased) {
                animator = animator.alpha(0);
            }
            animator
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            if (child != lastViewClicked)
                                lastViewClicked.bringToFront();
                        }
                    })
                    .start();
        }
    }

    /**
     * Places child at position 1..6 on a circle of radius pixels, 60 degrees apart, with
     * the centre 200 dp above the rest point. For example, density 2 gives a radius of 200 and an
     * offset of 400. Position 1 gives an angle of 4.5 * 60 = 270 degrees, so x = 0 and y = -600,
     * straight up. Position 2, at 330 degrees, gives x ≈ 173 and y = -500.
     */
    private final void show(final View child, int position, int radius, boolean keepAlpha) {
        float offsetY = getResources().getDisplayMetrics().density * 200;
        float x;
        float y;

        float angle = (float) ((position + 3.5f) * 2 * Math.PI / 6);
        x = radius * (float) Math.cos(angle);
        y = radius * (float) Math.sin(angle) - offsetY;

        ViewPropertyAnimator animator = child.animate()
                .setDuration(DURATION_SHORT)
                .translationX(x)
                .translationY(y)
                .alpha(1);

        if (keepAlpha && !isPurchased) {
            animator.alpha(1);
        }

        animator.start();
    }

    /**
     * Clears the selection mark and makes the layout non-clickable, so taps on the layout itself
     * are handled only while the menu is open. An animated close stops the spectrum first and
     * restarts it when the background fade ends. An immediate close sets everything at once and
     * restarts straight away.
     */
    public void CloseMenu(boolean immediate) {
        lastViewClicked.setSelected(false);
        lastViewClicked.bringToFront();

        hide(btn_menu_spectrum, immediate, false);
        hide(btn_menu_needle, immediate, false);
        hide(btn_menu_fork, immediate, false);
        hide(btn_menu_sonogram, immediate, true);
        hide(btn_menu_3d, immediate, true);
        hide(btn_menu_instrument, immediate, true);
        isOpen = false;
        this.setClickable(false);

        menu_extra_buttons.setVisibility(View.GONE);

        if (immediate) {
            backgroud_fill.setAlpha(0f);
            backgroud_fill.setVisibility(View.INVISIBLE);
            RestartSpectrum();
        } else {
            StopSpectrum();
            backgroud_fill.animate()
                    .setDuration(DURATION_SHORT)
                    .alpha(0)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            backgroud_fill.setVisibility(View.INVISIBLE);
                            RestartSpectrum();
                        }
                    })
                    .start();
        }
    }

    /**
     * Both spectrum signals are sent as menu ids through the listener, and nothing happens when no
     * listener is set.
     */
    void RestartSpectrum() {
        if (null == menuListener) {
            return;
        }
        menuListener.onClick(R.id.restart_spectrum);
    }

    void StopSpectrum() {
        if (null == menuListener) {
            return;
        }

        menuListener.onClick(R.id.stop_spectrum);
    }


    /**
     * When purchased, sets the full drawables at full alpha, except during construction, where the
     * layout's own drawables are kept. When not purchased, sets the off drawables at alpha 0, so
     * the two buttons cannot be seen at rest.
     */
    public void UpdatePurchased(Context c, boolean initializing) {
        isPurchased = ((TunerPagerActivity) c)
                .IsAdsRemovalPurchased();

        if (isPurchased) {
            if (initializing) {
                return;
            }

            ((ImageView) btn_menu_3d).setImageDrawable(c.getResources().getDrawable(R.drawable.view_button_3d));
            ((ImageView) btn_menu_3d).setAlpha(1f);
            ((ImageView) btn_menu_sonogram).setImageDrawable(c.getResources().getDrawable(R.drawable.view_button_sonogram));
            ((ImageView) btn_menu_sonogram).setAlpha(1f);
        } else {
            ((ImageView) btn_menu_3d).setImageDrawable(c.getResources().getDrawable(R.drawable.view_button_3d_off));
            ((ImageView) btn_menu_3d).setAlpha(0f);
            ((ImageView) btn_menu_sonogram).setImageDrawable(c.getResources().getDrawable(R.drawable.view_button_sonogram_off));
            ((ImageView) btn_menu_sonogram).setAlpha(0f);
        }
    }

    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        if (this.isInEditMode()) {
            return;
        }
    }

    public void onButtonClicked(View v) {
        switch (v.getId()) {
            default:
                break;
        }
    }

    /**
     * Receives clicks from the six buttons and, once the menu has been opened, from the layout
     * itself.
     */
    @Override
    public void onClick(View v) {
        bringToFront();
        // Already open: drop the mark, and let the switch below handle the click and then close
        // the menu.
        if (isOpen) {
            lastViewClicked.setSelected(false);
        } else {
            StopSpectrum();
            final int radius = (int) (getResources().getDisplayMetrics().density * 100);

            lastViewClicked.setSelected(true);

            show(btn_menu_spectrum, 1, radius, false);
            show(btn_menu_needle, 2, radius, false);
            show(btn_menu_fork, 3, radius, false);
            show(btn_menu_sonogram, 4, radius, true);
            show(btn_menu_3d, 5, radius, true);
            show(btn_menu_instrument, 6, radius, true);

            isOpen = true;

            // Lets a tap on the open layout outside the buttons reach this method. The layout's id
            // matches no case below, so the tap just closes the menu and leaves the selection
            // unchanged.
            setOnClickListener(this);

            this.setClickable(true);

            backgroud_fill.setAlpha(0f);
            backgroud_fill.setVisibility(View.VISIBLE);
            // The extra buttons appear and the spectrum restarts only after the fade-in ends.
            backgroud_fill.animate()
                    .setDuration(DURATION_SHORT)
                    .alpha(1)
                    .setListener(new AnimatorListenerAdapter() {
                        @Override
                        public void onAnimationEnd(Animator animation) {
                            super.onAnimationEnd(animation);
                            menu_extra_buttons.setVisibility(View.VISIBLE);
                            RestartSpectrum();
                        }
                    })
                    .start();

            this.bringToFront();
            return;
        }

        // Every case does the same thing: notify the listener when one is set, and make the
        // clicked button the selected one so it stays on top after closing.
        switch (v.getId()) {
            case R.id.btn_menu_needle:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }
                break;
            case R.id.btn_menu_fork:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }
                break;
            case R.id.btn_menu_spectrum:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }

                break;
            case R.id.btn_menu_sonogram:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }

                break;
            case R.id.btn_menu_3d:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }
                break;
            case R.id.btn_menu_instrument:
                if (menuListener != null) {
                    menuListener.onClick(v.getId());
                    lastViewClicked = v;
                } else {
                    lastViewClicked = v;
                }
                break;
        }
        CloseMenu(false);

        this.bringToFront();
    }

    /**
     * Puts the view with this id on top without changing any selection mark. View.NO_ID is
     * ignored, and any other id must belong to a view inside this layout.
     */
    public void selectButton(int button_id) {
        if (View.NO_ID == button_id)
            return;

        lastViewClicked = findViewById(button_id);
        lastViewClicked.bringToFront();
    }

    /**
     * Moves the selection mark from the old button to newView, raises newView and redraws. newView
     * must not be null.
     */
    public void setLastViewClicked(View newView) {
        if (lastViewClicked != null)
            lastViewClicked.setSelected(false);


        lastViewClicked = newView;
        lastViewClicked.setSelected(true);
        lastViewClicked.bringToFront();
        lastViewClicked.invalidate();
        invalidate();
    }

    public void setMenuListener(RadialMenuClickListener listener) {
        menuListener = listener;
    }
}
