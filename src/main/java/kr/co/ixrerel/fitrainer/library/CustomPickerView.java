/*
 * A compound view with up and down buttons around a text field that starts at "1". Both buttons
 * share one click listener: it parses the field, steps it by one, refuses any result that is not
 * positive, rounds to one decimal place and writes the value back, dropping the fraction when the
 * value is whole.
 */
package kr.co.ixrerel.fitrainer.library;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.RelativeLayout;

import kr.co.ixrerel.fitrainer.R;

public class CustomPickerView extends RelativeLayout {

	private Context context;
	private EditText edit;

	public CustomPickerView(Context context) {
		super(context);
		this.context = context;
		setup();
	}

	public CustomPickerView(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
		setup();
	}

	public CustomPickerView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
		setup();
	}

	public void setContext(Context context) {
		this.context = context;
	}

	/**
	 * Each constructor calls this after storing context, because the inflater is fetched through
	 * that context. Calling setContext later does not re-inflate the layout.
	 */
	private void setup() {
		final LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		if (inflater != null) {

			inflater.inflate(R.layout.view_custom_picker, this);

			findViewById(R.id.custom_picker_up).setOnClickListener(clickListener);
			findViewById(R.id.custom_picker_down).setOnClickListener(clickListener);
			edit = (EditText) findViewById(R.id.custom_picker_edit);
			edit.setText("1");
			edit.setSelectAllOnFocus(true);
			edit.requestFocus();

		}
	}

	private OnClickListener clickListener = new OnClickListener() {
		@Override
		public void onClick(View v) {

			String num = edit.getText().toString();

			try {
				double d = Double.parseDouble(num);
				double n = d;
				if (v.getId() == R.id.custom_picker_up) {
					n = d + 1;
				} else {
					n = d - 1;
				}
				// A result of zero or below keeps the old value. From 1, pressing down gives 0, so
				// 1 stays; from 0.5, down gives -0.5, so 0.5 stays.
				if (n <= 0) {
					n = d;
				}
				// round to one decimal place
				n = ((int) Math.round(n * 10)) / 10.0;
				// (int)n*10 casts before it multiplies. For 3.0 both sides are 30, so "3" is
				// shown; for 2.5 they are 20 and 25, so "2.5" is shown.
				if ((int)n*10 == (int)(10*n)) {
					edit.setText("" + (int)n);
				} else {
					edit.setText("" + n);
				}

			} catch (Exception e) {
				// Text that is not a number makes parseDouble throw, so the field is left as the
				// user typed it.
				e.printStackTrace();
			}
		}
	};
}
