/*
 * Builds a settings popup for one viewer overlay color and its size, using the same model as the
 * color popup: a base picker color, a brightness offset in -100..100, and a size percentage. The
 * constructor loads saved values first, because the brightness bar, the size slider and the
 * preview all read those fields. It then calls applyColors, so the preview immediately shows the
 * blended color and scale. Palette touches and slider moves update the fields and re-apply them.
 * saveSettings persists the blended color plus its inputs.
 */
package com.lanvolio.unixbased.scene.setting;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.GradientDrawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import com.lanvolio.magicviewer.R;
import com.lanvolio.unixbased.config.Localization;
import com.lanvolio.unixbased.config.Prefs;

public class PosPickerPopup {

    private View rootView;
    private ImageView previewImage;
    private SeekBar brightnessBar;
    private TextView sizeText;
    /**
     * size is a percentage used both as the preview scale (70 gives 0.7) and as the slider value
     * plus 30.
     */
    private int pickerColor, brightness, size;

    public PosPickerPopup(Context context) {
        rootView = View.inflate(context, R.layout.popup_pos_picker, null);
        loadSettings(context);
        setupBrightnessBar();
        setupSizeSlider();

        // This replaces the saved color filter set in loadSettings with the recomputed blend, and
        // applies the size scale.
        applyColors();
    }

    /**
     * The cast relies on setupBrightnessBar having installed a GradientDrawable.
     */
    private void updateBarGradient() {
        int[] colors = {0xff000000, pickerColor, 0xffffffff};
        GradientDrawable drawable = (GradientDrawable) brightnessBar.getProgressDrawable();
        drawable.setColors(colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    private void applyColors() {
        int posColor = blendColor(pickerColor, brightness);
        previewImage.setColorFilter(posColor, PorterDuff.Mode.MULTIPLY);
        previewImage.setScaleX(size * 0.01f);
        previewImage.setScaleY(size * 0.01f);
    }

    private void loadSettings(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        int bgColor = prefs.getInt("viewerBackgroundColor", 0xFFE7F2FE),
                posColor = prefs.getInt("viewerPosColor", 0xFFFFFFFF),
                pickerColor = prefs.getInt("viewerPosPicker", 0xFF808080),
                bright = prefs.getInt("viewerPosBright", 100);
        // The background color is read only to tint the preview backdrop. This popup never saves
        // it.
        size = prefs.getInt("viewerPosSize", 70);

        View previewBg = rootView.findViewById(R.id.preview_bg_color);
        previewImage = rootView.findViewById(R.id.preview_text_color);
        previewBg.setBackgroundColor(bgColor | 0xff000000);
        previewImage.setColorFilter(posColor | 0xff000000, PorterDuff.Mode.MULTIPLY);

        this.pickerColor = pickerColor;
        this.brightness = bright;
    }

    private void setupSizeSlider() {
        SeekBar sizeSlider = rootView.findViewById(R.id.size_slider);
        // The slider is offset by 30, so the default size of 70 sits at progress 40. The progress
        // is set before the listener is attached, so the restore does not trigger a redraw.
        sizeSlider.setProgress(size - 30);
        sizeSlider.setOnSeekBarChangeListener(new SizeChangeListener());

        String sizeMessage = Localization.format("l10n_setting_pos_size", size);
        sizeText = rootView.findViewById(R.id.size_text);
        sizeText.setText(sizeMessage);
    }

    public View getView() {
        return rootView;
    }

    /**
     * Only the blended color is derived; picker, brightness and size are saved raw so the popup
     * can restore its controls.
     */
    public void saveSettings(Context context) {
        SharedPreferences prefs = Prefs.getPrefs(context);
        int posColor = blendColor(pickerColor, brightness);
        prefs.edit()
                .putInt("viewerPosColor", posColor)
                .putInt("viewerPosPicker", pickerColor)
                .putInt("viewerPosBright", brightness)
                .putInt("viewerPosSize", size)
                .apply();
    }

    private void setupBrightnessBar() {
        ImageView colorPicker = rootView.findViewById(R.id.color_picker);
        colorPicker.setOnTouchListener(new PosTouchListener());

        brightnessBar = rootView.findViewById(R.id.brightness_bar);
        // The progress is restored before the listener is attached, so brightness is not rewritten
        // during setup.
        brightnessBar.setProgress(brightness + 100);
        brightnessBar.setOnSeekBarChangeListener(new BrightnessChangeListener());

        int[] colors = {0xff000000, pickerColor, 0xffffffff};
        GradientDrawable drawable = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, colors);
        brightnessBar.setProgressDrawable(drawable);
    }

    /**
     * Identical to ColorPickerPopup.blendColor. For example, gray 0xFF808080 at +100 becomes
     * 0xFFFFFFFF, and at -100 it becomes 0xFF000000.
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

    private class SizeChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0 gives size 30, the smallest scale (0.3). The label and preview are
            // refreshed on every change.
            size = progress + 30;
            String sizeMessage = Localization.format("l10n_setting_pos_size", size);
            sizeText.setText(sizeMessage);
            applyColors();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class BrightnessChangeListener implements SeekBar.OnSeekBarChangeListener {

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            // Progress 0..200 maps to brightness -100..+100.
            brightness = progress - 100;
            applyColors();
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
        }
    }

    private class PosTouchListener implements View.OnTouchListener {

        @SuppressLint("ClickableViewAccessibility")
        @Override
        public boolean onTouch(View v, MotionEvent event) {
            ImageView imageView = (ImageView) v;
            // As in the color popup, the touch coordinates are treated as bitmap pixels.
            // Transparent pixels consume the event without changing the color, pure white is
            // turned into gray at +100 brightness, and any other pixel resets brightness to 0.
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
                    brightnessBar.setProgress(200);  // Apply gray at full brightness
                } else {
                    pixel |= 0xFF000000;
                    brightnessBar.setProgress(100);  // Apply pixel with original brightness
                }

                // The picker color is set after setProgress has already fired the brightness
                // listener. That is why applyColors runs again here with the new color.
                pickerColor = pixel;
                updateBarGradient();
                applyColors();
                return true;
            } else {
                return false;
            }
        }
    }
}
