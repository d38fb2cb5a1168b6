// Working replacement for the colour picker preference library's ColorPickerDialog: a dialog with a
// preview swatch, a row of preset colours and A/R/G/B sliders; "确定" hands the colour to the listener.
package net.margaritov.preference.colorpicker;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Colours are picked here from preset swatches and ARGB sliders, not from the library's hue and
 * saturation panels.
 */
public class ColorPickerDialog extends Dialog {
    private static final int[] PRESETS = {Color.BLACK, Color.RED, 0xFFFF9800, Color.YELLOW, Color.GREEN, Color.BLUE,
            0xFF9C27B0, Color.WHITE};

    public interface OnColorChangedListener {
        void onColorChanged(int color);
    }

    private int color;
    private boolean alphaSliderVisible;
    private OnColorChangedListener listener;
    private View preview;
    private final SeekBar[] bars = new SeekBar[4];

    public ColorPickerDialog(Context context, int initialColor) {
        super(context);
        color = initialColor;
    }

    public void setOnColorChangedListener(OnColorChangedListener listener) {
        this.listener = listener;
    }

    public void setAlphaSliderVisible(boolean visible) {
        alphaSliderVisible = visible;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle("选择颜色");
        Context ctx = getContext();
        int pad = (int) (12 * ctx.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(pad, pad, pad, pad);
        preview = new View(ctx);
        root.addView(preview, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, pad * 4));
        LinearLayout row = new LinearLayout(ctx);
        for (final int preset : PRESETS) {
            View swatch = new View(ctx);
            swatch.setBackgroundColor(preset);
            swatch.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    setColor((color & 0xFF000000) | (preset & 0x00FFFFFF));
                }
            });
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, pad * 3, 1);
            lp.setMargins(pad / 4, pad / 2, pad / 4, pad / 2);
            row.addView(swatch, lp);
        }
        root.addView(row);
        for (int i = 0; i < 4; i++) {
            bars[i] = new SeekBar(ctx);
            bars[i].setMax(255);
            bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser) {
                        setColor(Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(),
                                bars[3].getProgress()));
                    }
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            root.addView(bars[i]);
        }
        bars[0].setVisibility(alphaSliderVisible ? View.VISIBLE : View.GONE);
        Button ok = new Button(ctx);
        ok.setText("确定");
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) {
                    listener.onColorChanged(color);
                }
                dismiss();
            }
        });
        root.addView(ok);
        setContentView(root);
        setColor(alphaSliderVisible ? color : color | 0xFF000000);
    }

    private void setColor(int value) {
        color = value;
        preview.setBackgroundColor(value);
        bars[0].setProgress(Color.alpha(value));
        bars[1].setProgress(Color.red(value));
        bars[2].setProgress(Color.green(value));
        bars[3].setProgress(Color.blue(value));
    }
}
