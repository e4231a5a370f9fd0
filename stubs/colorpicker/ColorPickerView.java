/*
 * Stand-in for an outside colour picker library's view: a small working picker written for this
 * project. Bars for red, green and blue (and alpha, after showAlpha(true)) set the colour, shown in
 * a swatch; after showHex(true) a hex field shows the colour and takes a typed one.
 */
package colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

public class ColorPickerView extends LinearLayout {
	private final View swatch;
	private final SeekBar[] bars = new SeekBar[4]; // alpha, red, green, blue
	private final EditText hex;
	private boolean alphaShown = false;
	private boolean updating = false;

	public ColorPickerView(Context context) {
		super(context);
		setOrientation(VERTICAL);
		swatch = new View(context);
		addView(swatch, new LayoutParams(LayoutParams.MATCH_PARENT, 120));
		for (int i = 0; i < bars.length; i++) {
			bars[i] = new SeekBar(context);
			bars[i].setMax(255);
			bars[i].setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				public void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
					if (!updating) {
						showColor(Color.argb(bars[0].getProgress(), bars[1].getProgress(),
								bars[2].getProgress(), bars[3].getProgress()));
					}
				}

				public void onStartTrackingTouch(SeekBar bar) {
				}

				public void onStopTrackingTouch(SeekBar bar) {
				}
			});
			addView(bars[i]);
		}
		bars[0].setVisibility(GONE);
		hex = new EditText(context);
		hex.setSingleLine(true);
		hex.setVisibility(GONE);
		hex.addTextChangedListener(new TextWatcher() {
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			public void afterTextChanged(Editable s) {
				if (updating) {
					return;
				}
				String text = s.toString().trim();
				if (text.length() == (alphaShown ? 8 : 6)) {
					try {
						int color = (int) Long.parseLong(text, 16);
						showColor(alphaShown ? color : (color | (bars[0].getProgress() << 24)));
					} catch (NumberFormatException e) {
						// Not a colour yet: the picker keeps its colour until the text is one.
					}
				}
			}
		});
		addView(hex);
		showColor(Color.BLACK);
	}

	public void setColor(int color) {
		showColor(color);
	}

	public int getColor() {
		return Color.argb(bars[0].getProgress(), bars[1].getProgress(), bars[2].getProgress(),
				bars[3].getProgress());
	}

	/** Without it the alpha bar is hidden and the colour keeps the alpha it was given. */
	public void showAlpha(boolean show) {
		alphaShown = show;
		bars[0].setVisibility(show ? VISIBLE : GONE);
		showColor(getColor());
	}

	public void showHex(boolean show) {
		hex.setVisibility(show ? VISIBLE : GONE);
	}

	private void showColor(int color) {
		updating = true;
		bars[0].setProgress(Color.alpha(color));
		bars[1].setProgress(Color.red(color));
		bars[2].setProgress(Color.green(color));
		bars[3].setProgress(Color.blue(color));
		swatch.setBackgroundColor(color);
		String digits = String.format("%08x", color);
		String shown = alphaShown ? digits : digits.substring(2);
		if (!shown.equals(hex.getText().toString())) {
			hex.setText(shown);
		}
		updating = false;
	}
}
