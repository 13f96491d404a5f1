/*
 * Builds a settings popup for choosing two viewer colors, the background and the OSD, each stored
 * as a base picker color plus a brightness offset. The constructor inflates the layout, wires the
 * two radio buttons, reads saved values into the fields and then sets up the palette touch
 * listener and the brightness bar, in that order. The radio buttons choose which pair of fields
 * (bgPicker/bgBright or osdPicker/osdBright) later palette touches and slider moves write to. Each
 * change goes through blendColor into the two preview views. saveSettings writes both blended
 * colors and their raw inputs back to the same preference keys.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.SeekBar;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.common.AppConfig;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;

public class ColorPickerPopup {

    private RadioButton bgColorCheck;
    private View rootView, previewBg;
    private ImageView previewText;
    private SeekBar brightnessBar;
    /**
     * Picker fields hold opaque base colors. Bright fields hold offsets from -100 (black) through
     * 0 (unchanged) to +100 (white), matching slider progress minus 100.
     */
    private int bgPicker, bgBright, osdPicker, osdBright;

    public ColorPickerPopup(Context context) {
        rootView = View.inflate(context, R.layout.popup_color_picker, null);
        bindChecks();
        loadSettings(context);
        setupBrightnessBar();
    }

    /**
     * Recomputes both preview colors from the current fields. It is called after every slider move
     * or palette pick, so the two previews always reflect unsaved edits.
     */
    private void applyColors() {
        int bgColor = blendColor(bgPicker, bgBright),
                osdColor = blendColor(osdPicker, osdBright);
        previewBg.setBackgroundColor(bgColor);
        previewText.setColorFilter(osdColor, PorterDuff.Mode.MULTIPLY);
    }

    /**
     * The previews first show the saved blended colors with alpha forced to opaque. The picker and
     * brightness values are kept only in the fields, for later blending and for positioning the
     * slider. The constructor does not call applyColors, so the saved colors stay on screen until
     * the first edit.
     */
    private void loadSettings(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        int bgColor = prefs.getInt("viewerBackgroundColor", 0xFFE7F2FE),
                osdColor = prefs.getInt("viewerOsdColor", 0xFFFFFFFF),
                bgPicker = prefs.getInt("viewerBackgroundPicker", 0xFF0080FF),
                bgBright = prefs.getInt("viewerBackgroundBright", 90),
                osdPicker = prefs.getInt("viewerOsdPicker", 0xFF808080),
                osdBright = prefs.getInt("viewerOsdBright", 100);

        previewBg = rootView.findViewById(R.id.preview_bg_color);
        previewText = rootView.findViewById(R.id.preview_text_color);
        previewBg.setBackgroundColor(bgColor | 0xff000000);
        previewText.setColorFilter(osdColor | 0xff000000, PorterDuff.Mode.MULTIPLY);

        this.bgPicker = bgPicker;
        this.bgBright = bgBright;
        this.osdPicker = osdPicker;
        this.osdBright = osdBright;
    }

    private void bindChecks() {
        // One listener is shared by both radio buttons, so switching fires it twice, once for the
        // button losing its check and once for the one gaining it. Each run reads which button is
        // checked, not isChecked. It reads brightnessBar, which is only assigned later in
        // setupBrightnessBar, so no check change may happen before the constructor finishes.
        RadioButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                if (bgColorCheck.isChecked()) {
                    // The progress is offset by 100, so a brightness of 90 puts the bar at 190.
                    brightnessBar.setProgress(bgBright + 100);
                } else {
                    brightnessBar.setProgress(osdBright + 100);
                }
                updateBarGradient();
            }
        };

        bgColorCheck = rootView.findViewById(R.id.bg_color_check);
        RadioButton osdColorCheck = rootView.findViewById(R.id.osd_color_check);

        bgColorCheck.setText(Localization.translate("l10n_setting_bg_color"));
        bgColorCheck.setOnCheckedChangeListener(listener);
        osdColorCheck.setText(Localization.translate("l10n_setting_osd_color"));
        osdColorCheck.setOnCheckedChangeListener(listener);
    }

    private void updateBarGradient() {
        // The gradient runs black, then the base color, then white, mirroring blendColor: the left
        // half darkens toward black and the right half lightens toward white. The cast only holds
        // once setupBrightnessBar has installed a GradientDrawable.
        int[] colors = {0xff000000, bgColorCheck.isChecked() ? bgPicker : osdPicker, 0xffffffff};
        GradientDrawable drawable = (GradientDrawable) brightnessBar.getProgressDrawable();
        drawable.setColors(colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Stores the blended colors for the viewer and also the picker and brightness inputs, so that
     * loadSettings can restore the slider position and gradient. apply() writes asynchronously.
     */
    public void saveSettings(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        int bgColor = blendColor(bgPicker, bgBright),
                osdColor = blendColor(osdPicker, osdBright);

        if (AppConfig.DEBUG) {
            Log.i("3R_Setting", "Save colors");
            Log.v("3R_Setting", "Background color: " + bgColor);
            Log.v("3R_Setting", "Background picker: " + bgPicker);
            Log.v("3R_Setting", "Background bright: " + bgBright);
            Log.v("3R_Setting", "OSD color: " + osdColor);
            Log.v("3R_Setting", "OSD picker: " + osdPicker);
            Log.v("3R_Setting", "OSD bright: " + osdBright);
        }

        prefs.edit()
                .putInt("viewerBackgroundColor", bgColor)
                .putInt("viewerBackgroundPicker", bgPicker)
                .putInt("viewerBackgroundBright", bgBright)
                .putInt("viewerOsdColor", osdColor)
                .putInt("viewerOsdPicker", osdPicker)
                .putInt("viewerOsdBright", osdBright)
                .apply();
    }

    private void setupBrightnessBar() {
        ImageView colorPicker = rootView.findViewById(R.id.color_picker);
        colorPicker.setOnTouchListener(new ColorPickTouchListener());

        brightnessBar = rootView.findViewById(R.id.brightness_bar);
        // setProgress runs before the change listener is attached, so restoring the position does
        // not overwrite a brightness field or redraw the previews.
        if (bgColorCheck.isChecked()) {
            brightnessBar.setProgress(bgBright + 100);
        } else {
            brightnessBar.setProgress(osdBright + 100);
        }
        brightnessBar.setOnSeekBarChangeListener(new BrightnessChangeListener());

        // The initial gradient always uses bgPicker, whichever radio button starts checked.
        int[] colors = {0xff000000, bgPicker, 0xffffffff};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    /**
     * Moves each RGB channel toward white for a positive bright value, or scales it toward black
     * for a negative one. For example, 0xFF0080FF at 90 gives red 0+0.9*255 = 229, green
     * 128+0.9*127 = 242 and blue 255, which is 0xFFE5F2FF. At -50 the scale is 0.5, so green 128
     * becomes 64. The input alpha is dropped and the result is always opaque. Compound += on an
     * int truncates the float sum.
     */
    private int blendColor(int color, int bright) {
        int red = (color & 0xff0000) >> 16, green = (color & 0xff00) >> 8, blue = (color & 0xff),
                valueR = 0xff - red, valueG = 0xff - green, valueB = 0xff - blue;
        float ratio = bright * 0.01f;
        if (ratio > 0) {
            red += ratio * valueR;
            green += ratio * valueG;
            blue += ratio * valueB;
        } else if (ratio < 0) {
            float scale = ratio + 1.0f;
            red = (int) (red * scale);
            green = (int) (green * scale);
            blue = (int) (blue * scale);
        }

        return 0xff000000 | (red << 16) | (green << 8) | blue;
    }

    private class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            if (bgColorCheck.isChecked()) {
                // Only the target selected by the radio buttons is changed. Progress 0 gives -100
                // and progress 200 gives +100.
                bgBright = progress - 100;
            } else {
                osdBright = progress - 100;
            }
            applyColors();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {

        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {

        }
    }

    private class ColorPickTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imageView = (ImageView) v;
            // The view-local touch coordinates are used directly as bitmap pixel coordinates.
            // Returning true keeps the touch stream coming, so dragging keeps re-picking colors,
            // while touches outside the bitmap return false.
            Bitmap bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
            if (bitmap == null) return false;
            int x = (int) event.getX(), y = (int) event.getY();
            if (x >= 0 && x < bitmap.getWidth() && y >= 0 && y < bitmap.getHeight()) {
                int pixel = bitmap.getPixel(x, y);
                // Don't select empty space
                if ((pixel & 0xFF000000) == 0) {
                    return true;
                } else if (pixel == 0xFFFFFFFF) {  // Pure white is replaced by gray
                    pixel = 0xFF808080;
                    // Progress 200 means brightness +100, so the gray 128 blends to 128+127 = 255
                    // and the result stays white. The setProgress call also fires the brightness
                    // listener before the picker is replaced.
                    brightnessBar.setProgress(200);  // Apply gray at full brightness
                } else {
                    pixel |= 0xFF000000;
                    // Progress 100 means brightness 0, so blendColor returns the pixel unchanged.
                    brightnessBar.setProgress(100);  // Apply pixel with original brightness
                }
                if (bgColorCheck.isChecked()) {
                    bgPicker = pixel;
                } else {
                    osdPicker = pixel;
                }
                updateBarGradient();
                applyColors();
                return true;
            } else {
                return false;
            }
        }
    }
}
