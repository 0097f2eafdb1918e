/*
 * Edits the weight and repetition count of each item in a trainer program passed as the parcelable
 * "data" extra, then records it as a weight-training entry for one date. The date comes from the
 * "date" extra in milliseconds, or the current time when absent, and is split into year, month and
 * day for the update and delete requests. Each item gets a row tagged with its index, and
 * updateProgramData reads rows back into allItems by those tags. A non-null programData.idx marks
 * an existing entry: cancel is swapped for delete, and save updates instead of creating.
 */
package kr.co.ixrerel.fitrainer;

import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class ExerciseWeightTrainerProgramInputActivity extends ExerciseDietaryBaseActivity {
	
	private static ExerciseWeightTrainerProgramInputActivity self;
	
	private TrainerProgramData programData;
	private String userId;
	private int year, month, day;
	
	private View buttonSave;
	private EditText editSets;
	private LinearLayout listWrapper;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_weight_trainerprogram_input);
		
		self = this;
		// The "data" extra is required; it is dereferenced right away.
		programData = getIntent().getParcelableExtra("data");
		Log.d("ExerciseWeightTrainerProgramInputActivity programData="+programData.toString());
		
		Calendar calendar = Calendar.getInstance();
		// A missing extra yields 0, so the calendar keeps the current time and selectedDate is not
		// assigned here.
		Long dateMillis = getIntent().getLongExtra("date", 0);
		if (dateMillis > 0) {
			selectedDate = new Date(dateMillis);
			calendar.setTime(selectedDate);
		}
		year = calendar.get(Calendar.YEAR);
		// Calendar.MONTH is zero-based, so March (2) is stored as 3.
		month = calendar.get(Calendar.MONTH) + 1;
		day = calendar.get(Calendar.DATE);
		
		initListeners();
		
		setTitle(programData.name);
		userId  = getIntent().getStringExtra("userid"); 
		
        listWrapper = (LinearLayout) findViewById(R.id.list);
        editSets = (EditText) findViewById(R.id.edit_sets);
		editSets.addTextChangedListener(textWatcher);
        buttonSave = findViewById(R.id.button_save);
        
        // A sets value of 0 means nothing is set yet, so it starts at 1 and enables save.
        // Otherwise setting the text fires textWatcher, which enables save for a positive count.
        if (programData.sets == 0) {
        	increaseSets();
        } else {
        	editSets.setText(String.valueOf(programData.sets));
        }
        
        if (programData.idx != null){
        	findViewById(R.id.button_cancel).setVisibility(View.GONE);
        	findViewById(R.id.button_delete).setVisibility(View.VISIBLE);
        }
		reconstructList();
	}
	
	private void increaseSets() {
    	programData.sets++;
    	buttonSave.setEnabled(true);
    	editSets.setText(String.valueOf(programData.sets));
	}

	/**
	 * Never goes below 0, and save is disabled when the count reaches 0.
	 */
	private void decreaseSets() {
    	if (programData.sets > 0) {
        	programData.sets--;
        	if (programData.sets == 0) {
        		buttonSave.setEnabled(false);
        	}
        	editSets.setText(String.valueOf(programData.sets));
    	}
	}

	private void reconstructList() {
		LayoutInflater inflater = LayoutInflater.from(self);
		View view;
		TrainerProgramItemData data;
		TextView name;
		EditText weight, times;
		
		listWrapper.removeAllViews();
		
		for (int i=0; i<programData.allItems.size(); i++) {
			data = programData.allItems.get(i);
			view = inflater.inflate(R.layout.list_trainerprogram_item, null, false);
			listWrapper.addView(view);
			// Rows are tagged "0", "1", … in allItems order; updateProgramData finds them by the
			// same strings, so the list must be rebuilt whenever allItems changes.
			view.setTag(""+i);
			
			name = (TextView) view.findViewById(R.id.text);
			weight = (EditText) view.findViewById(R.id.edit_weight);
			times = (EditText) view.findViewById(R.id.edit_times);
			
			name.setText(data.name);
			weight.setText(String.valueOf(data.weight));
			times.setText(String.valueOf(data.times));
			
			// The last row hides its divider line.
			if (i == programData.allItems.size()-1) {
				view.findViewById(R.id.line).setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Throws on the first empty or non-numeric field, leaving earlier items already updated.
	 * Weight accepts decimals such as "12.5", while times must be a whole number, so "12.5"
	 * throws.
	 */
	public void updateProgramData() throws NumberFormatException {
		View view;
		EditText editWeight;
		EditText editTimes;
		
		double weight;
		int times;
		
		for (int i=0; i<programData.allItems.size(); i++) {
			view = listWrapper.findViewWithTag(""+i);
			editWeight = (EditText) view.findViewById(R.id.edit_weight);
			editTimes = (EditText) view.findViewById(R.id.edit_times);
			
			weight = Double.valueOf(editWeight.getText().toString());
			times = Integer.valueOf(editTimes.getText().toString());
			
			programData.allItems.get(i).weight = weight;
			programData.allItems.get(i).times = times;
		}
	}

	public void onClickMinus(View view) {
		decreaseSets();
	}

	public void onClickPlus(View view) {
		try {
			updateProgramData();
		} catch (NumberFormatException e) {
			// An empty or non-numeric field is refused on save; the set count changes anyway.
		}
		increaseSets();
	}

	public void onClickCancel(View view) {
		finish();
	}

	/**
	 * Sends the refresh broadcast on both outcomes; only success sets a result and closes.
	 */
	public void onClickDelete(View view) {
		Util.showLoading(self);
		APIWrapper.getInstance(self).deleteWeightTraining(userId, year, month, day, programData.idx, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				Util.sendBroadcastRefresh(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				setResult(RESULT_REFRESH_REQUIRED, getIntent());
				Util.sendBroadcastRefresh(self);
				finish();
			}
		});
	}

	public void onClickSave(View view) {
		try {
			updateProgramData();
		} catch (NumberFormatException e) {
    		Util.makeToast(self, R.string.error_enter_valid_value, Toast.LENGTH_SHORT).show();
			return;
		}
		
		// Stores each item's last weight and times in preferences under keys built from the item
		// id, e.g. id + "_tpweight".
		for (int i=0; i<programData.allItems.size(); i++) {
			TrainerProgramItemData data = new TrainerProgramItemData(programData.allItems.get(i));
			String itemId = data.id;
			
			SettingPreference.setPreference(itemId+"_tpweight", data.weight);
			SettingPreference.setPreference(itemId+"_tptimes", data.times);
		}

		Util.showLoading(self);

		// An update returns RESULT_REFRESH_REQUIRED, while a create returns RESULT_OK; both
		// broadcast a refresh and finish.
		if (programData.idx != null){
			APIWrapper.getInstance(self).updateWeightTrainingTP(userId, programData, year, month, day, new ResponseCallback() {
				@Override
				public void onError(int errorCode, String errorMsg) {
					Util.hideLoading(self);
					showError(errorCode, errorMsg);
				}
				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					Util.hideLoading(self);
					setResult(RESULT_REFRESH_REQUIRED, getIntent());
					Util.sendBroadcastRefresh(self);
					finish();
				}
			});
		} else {
			APIWrapper.getInstance(self).createWeightTrainingTP(userId ,selectedDate, programData, new ResponseCallback() {
				@Override
				public void onError(int errorCode, String errorMsg) {
					Util.hideLoading(self);
					showError(errorCode, errorMsg);
				}
				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					Util.hideLoading(self);
					setResult(RESULT_OK, getIntent());
					Util.sendBroadcastRefresh(self);
					finish();
				}
			});
		}
	}
	
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void afterTextChanged(Editable s) {
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			// Typing "12" sets programData.sets to 12 and enables save. Typing "0" or clearing the
			// field only disables save, so programData.sets keeps its previous value.
			if (s.length() > 0) {
				int sets = Integer.parseInt(s.toString());
				if (sets > 0) {
		        	programData.sets = sets;
		        	buttonSave.setEnabled(true);
				} else {
					buttonSave.setEnabled(false);
				}
			} else {
				buttonSave.setEnabled(false);
			}
		}
		
	};

}
