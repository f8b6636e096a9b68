/*
 * Controls a dim and tint overlay over the browser and a small panel for adjusting it. The
 * night-mode level comes from browser.settings: 0 is lights on, 1 is mid and 2 is lights off, and
 * level 2 keeps its own dim and tint values. show() inflates the panel into the container, sets
 * the seek bars from the stored fractions, applies the overlay, highlights the current level and
 * starts an auto-hide countdown. Moving a seek bar redraws the overlay, stores the new value,
 * applies the stored change when the finger lifts and restarts the 4.5 s hide. applyDim turns a
 * dim and tint pair into the overlay's colour.
 */
package ixnotec.best.browser;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import ixnotec.best.browser.util.ColourUtils;

public class NightModeTint {
    /**
     * Static, so it is shared by every instance. show() overwrites it on every call, and while it
     * is true no auto-hide is scheduled.
     */
    public static boolean keepVisible = false;
    private final Activity activity;
    private final ViewGroup container;
    private final Browser browser;
    private final View dimOverlay;
    private SeekBar dimSeekBar;
    private SeekBar tintSeekBar;
    private ConstraintLayout dialogView;
    private LayoutInflater inflater;
    private ImageView lightsOffButton;
    private ImageView lightsMidButton;
    private ImageView lightsOnButton;
    /**
     * At most one pending hide exists, because scheduleHide cancels the old timer before creating
     * a new one.
     */
    private CountDownTimer hideTimer;

    public NightModeTint(Activity activity, ViewGroup container, Browser browser, View dimOverlay) {
        this.activity = activity;
        this.container = container;
        this.browser = browser;
        this.dimOverlay = dimOverlay;
    }

    /**
     * Finds the three level buttons, wires their listeners again on each call and highlights the
     * button for the mode. A mode other than 0, 1 or 2 leaves every background unchanged.
     */
    private void selectLightMode(int mode) {
        lightsOffButton = dialogView.findViewById(R.id.toggleLightsOffBtn);
        lightsMidButton = dialogView.findViewById(R.id.toggleLightsMidBtn);
        lightsOnButton = dialogView.findViewById(R.id.toggleLightsOnBtn);
        lightsOffButton.setOnClickListener(lightsOffClickListener);
        lightsMidButton.setOnClickListener(lightsMidClickListener);
        lightsOnButton.setOnClickListener(lightsOnClickListener);
        switch (mode) {
            case 2:
                lightsOffButton.setBackground(browser.getDrawable(R.drawable.selected_light_bulb_bg));
                lightsOnButton.setBackground(null);
                lightsMidButton.setBackground(null);
                break;
            case 1:
                lightsMidButton.setBackground(browser.getDrawable(R.drawable.selected_light_bulb_bg));
                lightsOnButton.setBackground(null);
                lightsOffButton.setBackground(null);
                break;
            case 0:
                lightsOnButton.setBackground(browser.getDrawable(R.drawable.selected_light_bulb_bg));
                lightsOffButton.setBackground(null);
                lightsMidButton.setBackground(null);
                break;
        }
    }

    private View.OnClickListener lightsOffClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // Acts only when the level actually changes. This handler saves the level and updates
            // the highlight, but does not redraw the overlay or schedule a hide itself.
            if (browser.settings.getNightModeLevel() != 2) {
                selectLightMode(2);
                browser.settings.setNightModeLevel(2, browser);
            }
        }
    };

    private View.OnClickListener lightsMidClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (browser.settings.getNightModeLevel() != 1) {
                selectLightMode(1);
                browser.settings.setNightModeLevel(1, browser);
                // Mid level uses the normal stored dim and tint values, and the panel hides after
                // 4.5 s.
                applyDim(browser.settings.getDimLevel(), browser.settings.getTintLevel());
                scheduleHide(4500);
            }
        }
    };

    private View.OnClickListener lightsOnClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            if (browser.settings.getNightModeLevel() != 0) {
                selectLightMode(0);
                browser.settings.setNightModeLevel(0, browser);
                // Lights on clears the overlay, and the panel hides almost at once (100 ms).
                applyDim(0, 0);
                scheduleHide(100);
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener dimChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private SharedPreferences.Editor editor;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Level 2 writes the lights-off dim value and every other level writes the normal one.
            // The editor that comes back is kept and applied when the finger lifts.
            editor = browser.settings.getNightModeLevel() == 2 ? browser.settings.setLightsOffDimLevel(progress, false) : browser.settings.setDimLevel(progress, false);
            if (hideTimer != null) {
                hideTimer.start();
            }
            // Progress is divided by 100 to give the overlay fraction, so 35 becomes 0.35. The
            // tint half comes from the stored value for the current level.
            float alpha = (float) progress / 100;
            float tintAlpha = browser.settings.getNightModeLevel() == 2 ? browser.settings.getLightsOffTintLevel() : browser.settings.getTintLevel();
            applyDim(alpha, tintAlpha);
            scheduleHide(4500);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            // The editor is null if the bar was touched without any progress change, so there is
            // nothing to apply.
            if (editor != null) {
                editor.apply();
            }
        }
    };

    private SeekBar.OnSeekBarChangeListener tintChangeListener = new SeekBar.OnSeekBarChangeListener() {
        private SharedPreferences.Editor editor;

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // The same split as the dim listener: level 2 stores the lights-off tint value, and
            // every other level stores the normal tint.
            editor = browser.settings.getNightModeLevel() == 2 ? browser.settings.setLightsOffTintLevel(progress, false) : browser.settings.setTintLevel(progress, false);
            if (hideTimer != null) {
                hideTimer.start();
            }
            // The tint fraction is progress divided by 100, and the dim half is read back from the
            // stored setting for the current level.
            float tintAlpha = (float) progress / 100;
            float alpha = browser.settings.getNightModeLevel() == 2 ? browser.settings.getLightsOffDimLevel() : browser.settings.getDimLevel();
            applyDim(alpha, tintAlpha);
            scheduleHide(4500);
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            if (editor != null) {
                editor.apply();
            }
        }
    };

    public void hide(String from) {
        // The from text is used only for the log line. Calling hide while not showing does
        // nothing, and a pending hide timer is not cancelled here.
        if (isShowing()) {
            Log.d("NIGHTMODEHIDE", from);
            container.removeView(dialogView);
            dialogView = null;
        }
    }

    public void scheduleHide(int msToWait) {
        if (hideTimer != null) {
            hideTimer.cancel();
        }

        // Used only as a delay: the ticks do nothing and just onFinish acts, hiding the panel
        // after msToWait.
        hideTimer = new CountDownTimer(msToWait, 1) {
            @Override
            public void onTick(long l) {

            }

            @Override
            public void onFinish() {
                hide("hid after delay");
            }
        };
        hideTimer.start();
    }

    public boolean isShowing() {
        return dialogView != null;
    }

    /**
     * When the panel is already up, this only restarts a 4.5 s hide, ignoring msFromNowToHide,
     * unless keepVisible is set, which cancels a pending hide.
     */
    public void show(boolean shouldKeepVisible, int msFromNowToHide) {
        // Stored before the early return, so it also decides whether hides get scheduled later for
        // a panel that is already up.
        keepVisible = shouldKeepVisible;
        if (isShowing()) {
            if (!keepVisible) {
                scheduleHide(4500);
            } else if (hideTimer != null) {
                hideTimer.cancel();
            }
            return;
        }
        inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (inflater == null) {
            return;
        }
        dialogView = (ConstraintLayout) inflater.inflate(R.layout.night_mode_tint_dialog, null);
        // The container is cleared so the panel is its only child.
        container.removeAllViews();
        ConstraintLayout.LayoutParams layoutParams = (ConstraintLayout.LayoutParams) container.getLayoutParams();
        // With the toolbar at the bottom, the container's existing layout params are changed in
        // place to pin it to the bottom of browser_layout with no top constraint.
        if (browser.settings.getToolbarPosition().equals("btm")) {
            layoutParams.bottomToBottom = R.id.browser_layout;
            layoutParams.topToTop = ConstraintSet.UNSET;
            container.requestLayout();
        }
        container.addView(dialogView, 0, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        dimSeekBar = dialogView.findViewById(R.id.dimSeekBar);
        float dimSeekBarAlpha = browser.settings.getNightModeLevel() == 2 ? browser.settings.getLightsOffDimLevel() : browser.settings.getDimLevel();
        float tintSeekBarAlpha = browser.settings.getNightModeLevel() == 2 ? browser.settings.getLightsOffTintLevel() : browser.settings.getTintLevel();
        // Stored levels are fractions from 0 to 1, scaled to progress with truncation, so 0.357
        // becomes 35.
        dimSeekBar.setProgress((int) (dimSeekBarAlpha * 100));
        tintSeekBar = dialogView.findViewById(R.id.tintSeekBar);
        tintSeekBar.setProgress((int) (tintSeekBarAlpha * 100));
        // Listeners are attached only after the initial setProgress calls, so filling the bars
        // does not write settings or restart the timer.
        dimSeekBar.setOnSeekBarChangeListener(dimChangeListener);
        tintSeekBar.setOnSeekBarChangeListener(tintChangeListener);
        applyDim(dimSeekBarAlpha, tintSeekBarAlpha);
        selectLightMode(browser.settings.getNightModeLevel());
        if (!keepVisible) {
            scheduleHide(msFromNowToHide);
        }
    }

    /**
     * Redraws the overlay from stored settings for the current level. Level 2 uses the lights-off
     * values, level 1 the normal ones, and any other level clears the overlay.
     */
    public void refreshTint() {
        float dimSeekBarAlpha;
        float tintSeekBarAlpha;
        if (browser.settings.getNightModeLevel() == 2) {
            dimSeekBarAlpha = browser.settings.getLightsOffDimLevel();
            tintSeekBarAlpha = browser.settings.getLightsOffTintLevel();
        } else if (browser.settings.getNightModeLevel() == 1) {
            dimSeekBarAlpha = browser.settings.getDimLevel();
            tintSeekBarAlpha = browser.settings.getTintLevel();
        } else {
            applyDim(0, 0);
            return;
        }
        applyDim(dimSeekBarAlpha, tintSeekBarAlpha);
    }

    /**
     * The overlay alpha is the larger of dim and tint. The red channel is (1 - dim) × tint, green
     * is 0.4 of red, and blue is 0, so the colour weakens as dim rises. For dim 0.5 and tint 0.6:
     * red 0.3, green 0.12, blue 0, alpha 0.6.
     */
    public void applyDim(float alpha, float tintAlpha) {
        if (browser != null && dimOverlay != null) {
            float alphaFlip = (1 - alpha);
            float red = alphaFlip * tintAlpha;
            float green = 0.4f * alphaFlip * tintAlpha;
            float blue = 0f * alphaFlip * tintAlpha;
            Log.d("SCREENDIM", "Alpha " + alpha + " red:" + red + " green:" + green + " blue:" + blue + " = " + ColourUtils.toHexString(ColourUtils.argb(alpha, red, green, blue)));
            dimOverlay.setBackgroundColor(ColourUtils.argb(Math.max(alpha, tintAlpha), red, green, blue));
            // When both values are below 0.03 the overlay becomes GONE, so near-zero settings
            // leave no view over the page.
            dimOverlay.setVisibility(alpha < 0.03f && tintAlpha < 0.03f ? View.GONE : View.VISIBLE);
        }
    }

    public boolean isAutoEnabledOnResume() {
        // True only when night mode is on (level 1 or 2) and the dialog trigger setting equals
        // "onResumeOrFirstEnabled".
        return browser.settings.getNightModeLevel() != 0 && browser.settings.getNightModeDialogTrigger().equals("onResumeOrFirstEnabled");
    }

}
