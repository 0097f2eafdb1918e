/*
 * Lets the user create a custom food and send it to the server. Name, amount and calorie are
 * required, and a text watcher on those three fields enables the save button only while all hold
 * text. Carbohydrate, protein, fat and sodium are optional and default to 0. The unit spinner's
 * last entry opens a dialog that adds one custom unit, restoring the previous choice when
 * cancelled. On save the fields are parsed and passed to APIWrapper.createFood. On success the
 * activity finishes with RESULT_REFRESH_REQUIRED and returns the food name in its intent.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.NewFoodData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class DietaryAddActivity extends BaseActivity {
	/**
	 * Static reference to the running instance; it serves as the dialog's context and is used by
	 * the API callbacks.
	 */
	private static DietaryAddActivity self = null;
	private String userId;

	private EditText editName;
	private EditText editAmount;
	private EditText editCalorie;
	private EditText editCarbo;
	private EditText editProtein;
	private EditText editFat;
	private EditText editSodium;
	private Spinner  spinUnit;
	private View viewAddition;

	private ArrayList<String> spinnerItems;
	private ArrayAdapter spinnerAdapter;

	/**
	 * Last real unit picked. Leaving the add-unit dialog without saving restores it, so the
	 * spinner does not stay on the add entry.
	 */
	private int prevSelectedIndex;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dietary_add);
		self = this;

		initListeners();
		setTitle(R.string.add_food);
		setRightBarButtonText(R.string.save);

		editName = (EditText) findViewById(R.id.dietary_add_name);
		editAmount = (EditText) findViewById(R.id.dietary_add_amount);
		editCalorie = (EditText) findViewById(R.id.dietary_add_calorie);
		editName.addTextChangedListener(textWatcher);
		editAmount.addTextChangedListener(textWatcher);
		editCalorie.addTextChangedListener(textWatcher);

		editCarbo = (EditText) findViewById(R.id.dietary_add_carbo);
		editProtein = (EditText) findViewById(R.id.dietary_add_protein);
		editFat = (EditText) findViewById(R.id.dietary_add_fat);
		editSodium = (EditText) findViewById(R.id.dietary_add_sodium);

		spinUnit = (Spinner) findViewById(R.id.dietary_add_spin);
		spinUnit.setOnItemSelectedListener(itemSelectedListener);
		// Copied into a mutable ArrayList because custom units are inserted into it; the
		// resource's last entry is the one that opens the add-unit dialog.
		spinnerItems = new ArrayList<String>(Arrays.asList(getResources().getStringArray(R.array.units)));
		spinnerAdapter = new ArrayAdapter(this, android.R.layout.simple_spinner_dropdown_item, spinnerItems);
		spinUnit.setAdapter(spinnerAdapter);

		// A name passed by the caller prefills the field. setText fires the watcher, so
		// checkCanSave runs at once and leaves save disabled while amount and calorie are empty.
		String name = getIntent().getStringExtra("name");
		if (name != null) {
			editName.setText(name);
		}
	}

	/**
	 * Only emptiness is checked here; whether the numbers parse is decided on save.
	 */
	public void checkCanSave() {
		if (editName.getText().toString().length() == 0 || 
				editAmount.getText().toString().length() == 0 || 
				editCalorie.getText().toString().length() == 0) {
			setRightBarButtonEnabled(false);
		} else {
			setRightBarButtonEnabled(true);
		}
	}

	private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
		@Override
		public void onItemSelected(AdapterView<?> parent,
				View view, int position, long id) {
			// Selecting the last entry opens the dialog instead of being recorded, so
			// prevSelectedIndex keeps the earlier choice for a cancel.
			if (position == spinnerItems.size() - 1) {
				showAddUnitDialog();
			} else {
				prevSelectedIndex = position;
			}
		}

		@Override
		public void onNothingSelected(AdapterView<?> parent) {
		}
	};

	TextWatcher textWatcher = new TextWatcher() {
		@Override
		public void beforeTextChanged(CharSequence s,
				int start, int count, int after) {}

		@Override
		public void onTextChanged(CharSequence s,
				int start, int before, int count) {}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs after every edit of name, amount or calorie, keeping the save button in step
			// with them.
			DietaryAddActivity.this.checkCanSave();
		}
	};

	private void showAddUnitDialog() {
		final View addView = ((LayoutInflater)
				getSystemService(Context.LAYOUT_INFLATER_SERVICE)).
				inflate(R.layout.view_dietary_unit_add, null);

		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.add_custom_unit);

		ab.setView(addView);
		// Back or a tap outside cancels as the cancel button does.
		ab.setOnCancelListener(new DialogInterface.OnCancelListener() {
			// Back or a tap outside leaves the spinner on the add entry unless the earlier choice
			// is restored here.
			public void onCancel(DialogInterface dialog) {
				spinUnit.setSelection(prevSelectedIndex);
			}
		});
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				spinUnit.setSelection(prevSelectedIndex);
				dialog.dismiss();
			}
		});
		ab.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText editName = (EditText) addView.findViewById(R.id.add_edit); 
				String name = editName.getText().toString();
				if (name != null && name.length() > 0) {
					String[] units = getResources().getStringArray(R.array.units);
					int pos;
					// When the list is longer than the resource, a custom unit already sits just
					// before the add entry and is replaced; otherwise the new unit is inserted
					// there. E.g. with 5 resource entries, the first save inserts at 4 (size 6)
					// and a later save overwrites index 4.
					if (spinnerItems.size() > units.length) {
						pos = spinnerItems.size() - 2;
						spinnerItems.set(pos, name);
					} else {
						pos = spinnerItems.size() - 1;
						spinnerItems.add(pos, name);
					}
					spinnerAdapter.notifyDataSetChanged();
					spinUnit.setSelection(pos);
					prevSelectedIndex = pos;
				}
				dialog.dismiss();
			}
		});

		final AlertDialog dialog = ab.create();
		// The save button starts disabled on show, and the watcher below enables it only while the
		// field has text, so an empty unit name cannot be saved.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog) dialog ).getButton(AlertDialog.BUTTON_POSITIVE ).setEnabled(false);
			}
		});

		final EditText editName = (EditText) addView.findViewById(R.id.add_edit); 
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s,
					int start, int count, int after) {}

			@Override
			public void onTextChanged(CharSequence s,
					int start, int before, int count) {
				if (s.length() > 0) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE ).setEnabled(true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE ).setEnabled(false);
				}
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		dialog.show();
		// The focus request is posted through a Handler to run 200 ms later, after show() has
		// returned.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				editName.requestFocus();
			}
		}, 200);
	}

	/**
	 * Expands or collapses the optional nutrient section; the arrow icon and title colour follow
	 * its new visibility.
	 */
	public void onClickAdditional(View view) {
		View wrapper = findViewById(R.id.dietary_add_additionals_wrapper);
		ImageView icon = (ImageView) findViewById(R.id.dietary_add_additional_icon);
		TextView text = (TextView) findViewById(R.id.dietary_add_additional_title);
		boolean visible = wrapper.getVisibility() == View.VISIBLE;
		if (visible) {
			wrapper.setVisibility(View.GONE);
			icon.setImageResource(R.drawable.ic_arrow_right_89);
			text.setTextColor(getResources().getColor(R.color.text_label));
		} else {
			wrapper.setVisibility(View.VISIBLE);
			icon.setImageResource(R.drawable.ic_arrow_down_b);
			text.setTextColor(getResources().getColor(R.color.title_blue));
		}
	}

	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);

		Util.showLoading(this);
		final String name = editName.getText().toString();
		double amount;
		int calorie;
		double carbo = 0;
		double protein = 0;
		double fat = 0;
		double sodium = 0;
		// Only non-emptiness is enforced beforehand. Text that does not parse is refused here.
		try {
			// Calorie goes through Integer.valueOf, so a value such as 250.5 also fails here;
			// empty optional fields skip parsing and stay 0.
			amount = Double.valueOf(editAmount.getText().toString());
			calorie = Integer.valueOf(editCalorie.getText().toString());
			if (editCarbo.getText().length() > 0) {
				carbo = Double.valueOf(editCarbo.getText().toString());
			}
			if (editProtein.getText().length() > 0) {
				protein = Double.valueOf(editProtein.getText().toString());
			}
			if (editFat.getText().length() > 0) {
				fat = Double.valueOf(editFat.getText().toString());
			}
			if (editSodium.getText().length() > 0) {
				sodium = Double.valueOf(editSodium.getText().toString());
			}
		} catch (NumberFormatException e) {
			Util.hideLoading(this);
			Util.makeToast(this, R.string.error_enter_valid_value, Toast.LENGTH_SHORT).show();
			return;
		}
		// The selected entry's text is sent as the unit, custom units included.
		String unit = spinUnit.getSelectedItem().toString();

		NewFoodData food = new NewFoodData(null, name, calorie, 1.0, unit, carbo, protein, fat, sodium, amount, "", "");
		APIWrapper api = APIWrapper.getInstance(this);
		Util.showLoading(this);
		api.createFood(food, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				// On error the indicator is hidden and the form stays open with its values, so the
				// save can be tried again.
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
				// The saved name goes back in this activity's own intent together with
				// RESULT_REFRESH_REQUIRED, so the caller receives it.
				DietaryAddActivity.this.getIntent().putExtra("name", name);
				self.setResult(RESULT_REFRESH_REQUIRED, DietaryAddActivity.this.getIntent());
				DietaryAddActivity.this.finish();
			}
		});
	}
}
