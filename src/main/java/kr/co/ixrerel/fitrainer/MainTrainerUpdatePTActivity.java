/*
 * Lets a personal-training (PT) record be viewed, edited and saved, or its contract cancelled.
 * onCreate takes the PT id from the intent and loads the record with retrievePT into the shared
 * ptInfo, and showPTInfo copies it into the views. The session, date and category pickers each
 * write into ptInfo and then call checkCanSave, which enables or disables the save button. Saving
 * copies the goal text into ptInfo and sends the whole object with updatePT. The static self field
 * lets the network callbacks and dialogs reach this activity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnShowListener;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnFocusChangeListener;
import android.view.WindowManager.LayoutParams;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.NumberPicker.OnValueChangeListener;
import android.widget.TextView;
import android.widget.Toast;

import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTrainerUpdatePTActivity extends BaseActivity {
	/**
	 * Set in onCreate, so it holds the most recently created instance; callbacks use it for
	 * loading indicators, toasts and dialogs.
	 */
	public static MainTrainerUpdatePTActivity self;
	/**
	 * The single working copy of the record: filled by retrievePT, changed by every picker, and
	 * sent whole to updatePT.
	 */
	private PTInfoData ptInfo = new PTInfoData();
	private TextView textSession, textCategory, textContract, textExpiration;
	private EditText editGoal;
	/**
	 * The other party's username from the intent; it is used only in the cancel-contract
	 * confirmation text.
	 */
	private String name;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_trainer_update_pt);
		self = this;
		
		ptInfo.id = getIntent().getStringExtra("id");
		name = getIntent().getStringExtra("username");
		
		initListeners();
		
		setTitle(R.string.pt_info);
		setRightBarButtonText(R.string.save);
		// Save starts disabled; checkCanSave enables it only once the loaded or edited data passes
		// its checks.
		setRightBarButtonEnabled(false);
				
		textSession = (TextView)findViewById(R.id.main_trainer_update_pt_session);
		textCategory = (TextView)findViewById(R.id.main_trainer_update_pt_program);
		textContract = (TextView)findViewById(R.id.main_trainer_update_pt_contract);
		textExpiration = (TextView)findViewById(R.id.main_trainer_update_pt_expiration);
		editGoal = (EditText)findViewById(R.id.main_trainer_update_pt_goal_edit);
		
		// With no profile loaded, or a profile that is not a trainer, every field is disabled and
		// the save text is cleared, so the screen is read-only.
		if (ProfileData.getInstance() == null || !ProfileData.getInstance().isTrainer) {
			textSession.setEnabled(false);
			textCategory.setEnabled(false);
			textContract.setEnabled(false);
			textExpiration.setEnabled(false);
			editGoal.setEnabled(false);
			setRightBarButtonText(null);
		}
		
		Util.showLoading(MainTrainerUpdatePTActivity.this);
		APIWrapper api = APIWrapper.getInstance(MainTrainerUpdatePTActivity.this);
		api.retrievePT(ptInfo.id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				try {
					// Expects result.data.pt with sessions {done, total}, cat {id, name}, an
					// optional goal, and begin/end ISO date strings. A missing required key
					// throws, and the exception is only printed, so showPTInfo and checkCanSave
					// are skipped and save stays disabled.
					JSONObject pt = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONObject("pt");
					ptInfo.sessionDone = pt.getJSONObject("sessions").getInt("done");
					ptInfo.sessionTotal = pt.getJSONObject("sessions").getInt("total");
					ptInfo.category = pt.getJSONObject("cat").getString("id");
					ptInfo.categoryName = pt.getJSONObject("cat").getString("name");
					// optString gives an empty string for a missing goal instead of failing the
					// whole parse.
					ptInfo.goal = pt.optString("goal");
					ptInfo.contractDate = Util.getDateFromISODateString(pt.getString("begin"));
					ptInfo.expirationDate = Util.getDateFromISODateString(pt.getString("end"));	
					self.showPTInfo();
					self.checkCanSave();
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
	}
	

	/**
	 * The picker opens on orgDate, or on today when it is null. The target TextView's id decides
	 * which field is written: the contract id updates contractDate, and any other id updates
	 * expirationDate.
	 */
	private void showPicker(Date orgDate, final TextView textView) {
		Calendar c = Calendar.getInstance();
		if (orgDate != null) {
			c.setTime(orgDate);
		}
		int year = c.get(Calendar.YEAR);
		int month = c.get(Calendar.MONTH);
		int day = c.get(Calendar.DAY_OF_MONTH);
		DatePickerDialog dialog = new DatePickerDialog(this, new DatePickerDialog.OnDateSetListener() {
			
			@Override
			public void onDateSet(DatePicker view, int year, int monthOfYear, int dayOfMonth) {
				
				// Builds local midnight of the chosen day; monthOfYear is 0-based, as both
				// DatePicker and GregorianCalendar use.
				Date date = new GregorianCalendar(year, monthOfYear, dayOfMonth).getTime();
				DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);
				String strDate = format.format(date);
				if (textView.getId() == R.id.main_trainer_update_pt_contract) {
					// A contract date later than the expiration date is rejected with a toast, and
					// nothing changes. after() is strict, so equal dates pass: with expiration on
					// the 10th, picking the 10th is accepted and the 11th is refused.
					if (ptInfo.expirationDate != null && date.after(ptInfo.expirationDate)) {
						Util.makeToast(self, R.string.error_contract_date, Toast.LENGTH_LONG).show();
						return;
					}
					ptInfo.contractDate = date;
				} else {
					// This mirrors the contract check: an expiration date earlier than the
					// contract date is rejected, and the same day is allowed.
					if (ptInfo.contractDate != null && date.before(ptInfo.contractDate)) {
						Util.makeToast(self, R.string.error_expiration_date, Toast.LENGTH_LONG).show();
						return;
					}
					ptInfo.expirationDate = date;
				}
				textView.setText(strDate);
				checkCanSave();
			}
		}, year, month, day);
		dialog.show();
	}
	
	public void onClickContractDate(View view) {
		showPicker(ptInfo.contractDate, textContract);
	}

	public void onClickExpirationDate(View view) {
		showPicker(ptInfo.expirationDate, textExpiration);
	}
	
	public void onClickSession(View view) {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View pickerView = inflater.inflate(R.layout.view_picker_session, null);
		final NumberPicker pickerDone = (NumberPicker)pickerView.findViewById(R.id.picker_picker1);
		pickerDone.setMinValue(0);
		// The done picker's maximum follows the total. A total of 0 (not loaded yet) would give
		// the invalid range 0..0, so 1 is used instead.
		pickerDone.setMaxValue(ptInfo.sessionTotal == 0 ? 1 : ptInfo.sessionTotal);
		pickerDone.setValue(ptInfo.sessionDone);
		
		final NumberPicker pickerTotal = (NumberPicker)pickerView.findViewById(R.id.picker_picker2);
		pickerTotal.setMinValue(1);
		pickerTotal.setMaxValue(Constant.MAX_PT_SESSION);
		// The total's minimum is 1, so a total confirmed through this dialog is never 0; a stored
		// 0 is shown as 1.
		pickerTotal.setValue(ptInfo.sessionTotal != 0 ? ptInfo.sessionTotal : 1);
		
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(R.string.session);
		ab.setView(pickerView);
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// Clearing focus commits any number typed into a picker's text field before
				// getValue reads it.
				pickerDone.clearFocus();
				pickerTotal.clearFocus();
 				ptInfo.sessionDone = pickerDone.getValue();
		    	ptInfo.sessionTotal = pickerTotal.getValue();
		    	textSession.setText(String.format("%d/%d", ptInfo.sessionDone, ptInfo.sessionTotal));
				dialog.dismiss();
				checkCanSave();
			}
		});
		ab.show();
		
		// Lowering the total also lowers done's maximum, and NumberPicker clamps the current value
		// to the new range. For example, done 8 of 10, with the total changed to 5, leaves done at
		// 5, so done never exceeds total.
		pickerTotal.setOnValueChangedListener(new OnValueChangeListener() {
			@Override
			public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
				pickerDone.setMaxValue(newVal);
			}
		});
	}
	
	/**
	 * Null dates leave the existing text untouched; the dates are formatted in the locale's medium
	 * style.
	 */
	private void showPTInfo() {
		if (ptInfo != null) {
			textSession.setText(String.format("%d/%d", ptInfo.sessionDone, ptInfo.sessionTotal));
			textCategory.setText(ptInfo.categoryName);
			editGoal.setText(ptInfo.goal);
			DateFormat format = DateFormat.getDateInstance(DateFormat.MEDIUM);					
			
			if (ptInfo.contractDate != null) {
				String strDate = format.format(ptInfo.contractDate);
				textContract.setText(strDate);
			}
			if (ptInfo.expirationDate != null) {
				String strDate = format.format(ptInfo.expirationDate);
				textExpiration.setText(strDate);
			}		
		}
	}
	
	/**
	 * Fetches the category list on every tap. The adapter's canAddManually adds one extra row
	 * after the categories, at index cs.length.
	 */
	public void onClickCategory(View view) {
		Util.showLoading(MainTrainerUpdatePTActivity.this);
		APIWrapper api = APIWrapper.getInstance(MainTrainerUpdatePTActivity.this);
		api.searchPTCategories(new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				try {
					ArrayList<String> categoryNames = new ArrayList<String>();
					final JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
					for (int i = 0 ; i < array.length() ; i++) {
						// Index i of categoryNames matches index i of array. That lets the click
						// handler read the id from the same array element.
						categoryNames.add(array.getJSONObject(i).getJSONObject("pt").getString("name"));
					}
					
					AlertDialog.Builder ab = new AlertDialog.Builder(self);
					final String[] cs = categoryNames.toArray(new String[0]);
					ExerciseProgramAdapter adapter = new ExerciseProgramAdapter(self);
					adapter.canAddManually = true;
					adapter.setData(cs);
					ab.setTitle(R.string.program);
					ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int whichButton) {
							try {
								// The extra row after the categories is "add manually"
								if (whichButton == cs.length) {
									showAddManually();
								} else {
									// The id is read from the array element itself, while the
									// display name came from its pt sub-object.
									ptInfo.category = array.getJSONObject(whichButton).getString("id");
									textCategory.setText(cs[whichButton]);
								}
							} catch (JSONException e) {
								e.printStackTrace();
							}
							dialog.dismiss();
							checkCanSave();
						}
					});
					
					AlertDialog dialog = ab.create();
					// Clearing these window flags and requesting a visible soft input let the
					// keyboard appear for this list dialog.
					dialog.getWindow().clearFlags(LayoutParams.FLAG_NOT_FOCUSABLE | LayoutParams.FLAG_ALT_FOCUSABLE_IM);
					dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_VISIBLE);
					dialog.show();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
			}
		});
		
	}
	
	/**
	 * Asks for a new category name and creates it on the server. An empty name does nothing. On
	 * success the new category is shown and kept for saving.
	 */
	private void showAddManually() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View addView = inflater.inflate(R.layout.view_exercise_add, null);
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.add_manually);
		ab.setView(addView);
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		ab.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				EditText editName = (EditText)addView.findViewById(R.id.exercise_add_edit);
				// This local name shadows the field of the same name and holds the new category
				// text.
				final String name = editName.getText().toString();
				if (name != null && name.length() > 0) {
					Util.showLoading(self);
					APIWrapper api = APIWrapper.getInstance(self);
					api.createPTCategory(name, new ResponseCallback() {
						@Override
						public void onError(int errorCode, String errorMsg) {
							Util.hideLoading(self);
							self.showError(errorCode, errorMsg);
						}
						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							Util.hideLoading(self);
							textCategory.setText(name);
							// The new category's id is taken from result.data.id, and the label
							// shows the typed name.
							ptInfo.category = jsonResponse.optJSONObject("result").optJSONObject("data").optString("id");
							checkCanSave();
						}
					});
					
					// This runs before the server replies, so it still sees the old category; the
					// success callback checks again with the new id.
					checkCanSave();
				}
				dialog.dismiss();
			}
		});
		// The dialog is created before the focus listener is attached, because the listener needs
		// the dialog's window.
		final AlertDialog dialog = ab.create();
		EditText edit = (EditText)addView.findViewById(R.id.exercise_add_edit);
		edit.setOnFocusChangeListener(new OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					// Once the name field gains focus, the keyboard is forced to stay visible.
					dialog.getWindow().setSoftInputMode(LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
				}
			}
		});
		dialog.show();
	}
	
	
	@Override
	public void onClickRightBarButton(View v) {
		super.onClickRightBarButton(v);
		
		// The goal is read from the edit box only at save time; goal typing does not affect
		// whether save is enabled.
		ptInfo.goal = editGoal.getText().toString();
		Util.showLoading(MainTrainerUpdatePTActivity.this);
		APIWrapper api = APIWrapper.getInstance(MainTrainerUpdatePTActivity.this);
		api.updatePT(ptInfo, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
				// Other screens are told by broadcast to reload before this activity closes.
				Util.sendBroadcastRefresh(self);
				finish();
			}
		});
		
	}
	
	public void onClickCancelContract(View V) {
		final String id = ptInfo.id;		
		
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View confirmView = inflater.inflate(R.layout.view_cancel_contract, null);
		TextView text = (TextView)confirmView.findViewById(R.id.cancel_contract_text);
		final EditText edit = (EditText)confirmView.findViewById(R.id.cancel_contract_edit);
		
		final String confirmString = getResources().getString(R.string.confirm); 
		String message;
		// Trainer or member wording is chosen, and both are formatted with the other party's name
		// and the confirmation word to type.
		if (ProfileData.getInstance() != null && ProfileData.getInstance().isTrainer) {
			message = String.format(getResources().getString(R.string.confirm_cancel_contract_trainer), name, confirmString);
		} else {
			message = String.format(getResources().getString(R.string.confirm_cancel_contract_user), name, confirmString);
		}
		text.setText(message);
		
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.stop_pt);
		ab.setView(confirmView);
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		// This default handler is replaced after show() with one that calls expirePT; the
		// builder's version would only dismiss.
		ab.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int whichButton) {
				dialog.dismiss();
			}
		});
		
		final AlertDialog alert = ab.create();
		// The OK button stays disabled until the confirmation word is typed
		alert.setOnShowListener(new OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				((AlertDialog)dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);				
			}
		});
		edit.addTextChangedListener(new TextWatcher() {
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				// The match ignores case, so the confirmation word in any case enables OK, and any
				// other text disables it again.
				if (s.length() > 0 && s.toString().equalsIgnoreCase(confirmString)) {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
				} else {
					alert.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
				}
			}
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			public void afterTextChanged(Editable s) {  }
		});
		
		alert.show();
		
		
		// getButton returns the button only after show(). Setting a View listener directly also
		// means a click no longer auto-dismisses the dialog; the handler dismisses it itself.
		alert.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				expirePT(id);
				alert.dismiss();
			}
		});
		
		// The 300 ms delay gives the dialog time to appear before the keyboard is requested for
		// the confirmation field.
		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				Util.showKeyboard(self, edit);
			}
		}, 300);
	}
	
	/**
	 * On success this broadcasts a refresh, shows a toast and returns RESULT_OK with the launching
	 * intent. A caller checking RESULT_OK, as MainTrainerUserTodayActivity does, can then reload.
	 */
	private void expirePT(String id) {
		Util.showLoading(MainTrainerUpdatePTActivity.this);
		APIWrapper api = APIWrapper.getInstance(MainTrainerUpdatePTActivity.this);
		api.expirePT(id, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.sendBroadcastRefresh(self);
				Util.makeToast(self, R.string.success_cancel_contract, Toast.LENGTH_LONG).show();
				
				Intent intent = getIntent();
				setResult(RESULT_OK, intent);
				finish();
			}
		});
	}
	
	/**
	 * Save is enabled only when total > 0, done ≤ total, a category id is set and both dates are
	 * set. For example, 3/10 with everything set enables it, while 0/0 or 11/10 disables it. The
	 * goal is not checked.
	 */
	private void checkCanSave() {
		if (ptInfo.sessionTotal > 0 && ptInfo.sessionTotal >= ptInfo.sessionDone
				&& ptInfo.category != null && ptInfo.contractDate != null && ptInfo.expirationDate != null) {
			setRightBarButtonEnabled(true);
		} else {
			setRightBarButtonEnabled(false);
		}
	}
}
