/*
 * Collects a free-text schedule entry. onCreate focuses the field and opens the keyboard. The
 * right bar button puts the typed text, even if empty, under "pt_do" on the launching intent, sets
 * RESULT_OK and finishes, and ScheduleAddActivity passes that text back to its own caller.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;

import kr.co.ixrerel.fitrainer.util.Util;

public class ScheduleAddManuallyActivity extends BaseActivity {
	public static ScheduleAddManuallyActivity self;
	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_schedule_add_manually);
		self = this;

		edit = (EditText) findViewById(R.id.edit);
		edit.requestFocus();

		initListeners();

		setTitle(R.string.add_schedule_manually);
		setRightBarButtonText(R.string.add);
		Util.showKeyboard(this, edit);
	}

	@Override
	public void onClickRightBarButton(View v) {
		super.onClickRightBarButton(v);

		Intent i = getIntent();
		i.putExtra("pt_do", edit.getText().toString());

		setResult(RESULT_OK, i);
		finish();
	}
}
