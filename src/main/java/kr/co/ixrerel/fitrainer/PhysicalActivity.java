/*
 * Shows one user's body measurements for a single day and lets them be edited and saved: height,
 * weight, muscle, fat, fat percentage, blood pressure, glucose and activity level. Values reach
 * the shared fields from the server for the chosen day, from UserData when the server answers not
 * found, or from the newest MMS text. Each of these paths ends in showValues, which fills the
 * boxes. Watchers on the boxes keep the fat percentage current and switch the save button on or
 * off through checkCanSave. Saving runs a chain of calls: updateUser, then updatePhysical or
 * createPhysical, then writeToSHealth, which finishes the activity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.DialogInterface;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.text.MessageFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.PhysicalData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.shealth.SHealthHandler;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class PhysicalActivity extends BaseActivity {

	/**
	 * Static handle to the running instance, so that the anonymous watchers and API callbacks can
	 * pass it to Util and call back into it.
	 */
	private static PhysicalActivity self;
	private View rootView;
	private EditText editHeight, editWeight, editMuscle, editFat, editFatPercent, editSys, editDia, editGlucose;
	private TextView textActivity;
	private String userId;
	/**
	 * The day being shown or saved, with month counted from 1 and not from 0 as Calendar counts
	 * it.
	 */
	private int year, month, day, activityIndex = -1;
	/**
	 * Values loaded or parsed for the day; a value of 0 means the box stays empty. fatPercent
	 * holds a fraction (0.1 for 10%) after a load.
	 */
	private double height, weight, muscle, fat, fatPercent, glucose, activity;
	private int sys, dia; 
	/**
	 * True only when the server returned a record for the day, and that makes save call
	 * updatePhysical instead of createPhysical.
	 */
	private boolean hasData;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_physical);
		
		self = this;
		
		// When the intent names no user, the logged-in user's id from preferences is used.
		userId = getIntent().getStringExtra("userid");
		if (userId == null) {
			userId = SettingPreference.getPreference("uid");
		}
		
		Calendar c = Calendar.getInstance();
		// A date extra of 0 or none leaves the calendar at the current day.
		Long dateMillis  = getIntent().getLongExtra("date", 0);
		if (dateMillis > 0) {
			selectedDate = new Date(dateMillis);
			c.setTime(selectedDate);
		}
		year = c.get(Calendar.YEAR);
		// Calendar months start at 0, so 1 is added here and subtracted again wherever a Calendar
		// or GregorianCalendar is built from month.
		month = c.get(Calendar.MONTH)+1;
		day = c.get(Calendar.DAY_OF_MONTH);
		
		((TextView) findViewById(R.id.date)).setText(Util.getDateStringFull(selectedDate));
		
		initListeners();
		
		setTitle(R.string.physical_title);
		setRightBarButtonText(R.string.save);
		// Saving starts disabled and is enabled only by checkCanSave.
		setRightBarButtonEnabled(false);
		
		showCalendar(findViewById(android.R.id.content));
		
		editHeight = (EditText) findViewById(R.id.physical_height);
		editWeight = (EditText) findViewById(R.id.physical_weight);
		editMuscle = (EditText) findViewById(R.id.physical_muscle);
		editFat = (EditText) findViewById(R.id.physical_fat);
		editFatPercent = (EditText) findViewById(R.id.physical_fat_percentage);
		editSys = (EditText) findViewById(R.id.physical_bp_sys);
		editDia = (EditText) findViewById(R.id.physical_bp_dia);
		editGlucose = (EditText) findViewById(R.id.physical_glucose);
		textActivity = (TextView) findViewById(R.id.physical_activity);
		
		// Weight and fat get the watcher that also recomputes the fat percentage, and every other
		// box only rechecks whether saving is allowed.
		editHeight.addTextChangedListener(textWatcher);
		editWeight.addTextChangedListener(textWatcherWeightFat);
		editMuscle.addTextChangedListener(textWatcher);
		editFat.addTextChangedListener(textWatcherWeightFat);
		editFatPercent.addTextChangedListener(textWatcher);
		editSys.addTextChangedListener(textWatcher);
		editDia.addTextChangedListener(textWatcher);
		editGlucose.addTextChangedListener(textWatcher);
		
		findViewById(R.id.physical_height_title).requestFocus();
		
		String from = getIntent().getStringExtra("from");
		// An MMS launch fills the fields from the message and never loads from the server, so
		// hasData stays false and save creates a new record. Activity also stays 0 there, so the
		// user must pick one before saving.
		if (from != null && from.equals("MMS")) {
			parseMMS();
		} else {
			loadUserPhysicalInfo();
			checkCanSave();
		}
	}
	
 
	public void onClickActivity(View view) {
		
		AlertDialog.Builder ab=new AlertDialog.Builder(this);

		final String[] cs = getResources().getStringArray(R.array.signup_activity_choice);
		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, cs);
		
		ab.setTitle(R.string.signup_choose_activity); 
		ab.setAdapter(adapter, new DialogInterface.OnClickListener() {          
			@Override
		    public void onClick(DialogInterface dialog, int whichButton) {
				activityIndex = whichButton;
				// Picks the activity value at the same position as the chosen label, so
				// Constant.ACTIVITY_INDEX needs at least as many entries as the
				// signup_activity_choice array.
				activity = Constant.ACTIVITY_INDEX[whichButton];
				textActivity.setText(cs[whichButton]);
				checkCanSave();
				dialog.dismiss();
			};
		});
		ab.show();
	}
	
	@Override
	public void onClickDay(View view) {
		super.onClickDay(view);
		
		// The tapped day view carries its Date as its tag, and the fields are reloaded for that
		// day.
		Date date = (Date) view.getTag();
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH)+1;
		day = c.get(Calendar.DAY_OF_MONTH);
		
		Util.showLoading(this);
		loadUserPhysicalInfo();
	}
	
	public void checkCanSave() {
		// These locals shadow the fields, so checking the boxes never changes the stored values.
		// Example: height "170" and an empty weight box make Double.valueOf throw, so weight stays
		// 0 here and the button is disabled.
		double height = 0, weight = 0;
		try {
			height = Double.valueOf(editHeight.getText().toString());
			weight = Double.valueOf(editWeight.getText().toString());
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		if (editHeight.getText().toString().length() == 0 ||
				editWeight.getText().toString().length() == 0 ||
				activity <= 0 ||
				Double.isNaN(activity) ||
				height <= 0 ||
				weight <= 0) {
			setRightBarButtonEnabled(false);
			
		} else {
			setRightBarButtonEnabled(true);
		}
	}
	
	TextWatcher textWatcherWeightFat = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		// Recomputes the percentage from the weight and fat boxes and truncates it to one decimal.
		// Weight 70 and fat 12.34 give 12.34/70*1000 = 176.28, then the int 176, then 17.6. An
		// empty or non-numeric box clears the percentage. A zero in either box leaves it as it
		// was.
		public void afterTextChanged(Editable s) {
			String strWeight = editWeight.getText().toString();
			String strFat = editFat.getText().toString();
			try {
				Float weight = Float.parseFloat(strWeight);
				Float fat = Float.parseFloat(strFat);
				if (weight > 0 && fat > 0) {
					float fatPercent = (int)(fat/weight * 1000) / 10f;
					editFatPercent.setText(String.valueOf(fatPercent));
				}
				
			} catch (Exception e) {
				editFatPercent.setText(null);
				e.printStackTrace();
			}
			
			self.checkCanSave();
		}
	};
	
	TextWatcher textWatcher = new TextWatcher() {
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
		public void onTextChanged(CharSequence s, int start, int before, int count) {}
		public void afterTextChanged(Editable s) {
			checkCanSave();
		}
	};
	
	
	private void loadUserPhysicalInfo() {
		Util.showLoading(this);
		
		APIWrapper api = APIWrapper.getInstance(this);
		api.retrievePhysical(userId, year, month, day, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				hasData = false;
				// Any error except not found is shown to the user. Not found means the day has no
				// record, so the profile values in UserData fill the form instead.
				if (errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
					showError(errorCode, errorMsg);
				
				} else {
					height = UserData.height;
					weight = UserData.weight;
					muscle = UserData.muscle;
					fat = Double.isNaN(UserData.fat) ? 0 : UserData.fat;
					// This line has no NaN guard, so a NaN fat gives a NaN percentage, and
					// showValues leaves that box empty because NaN > 0 is false.
					fatPercent = UserData.fat/UserData.weight;
					glucose = Double.isNaN(UserData.glucose) ? 0 : UserData.glucose;
					sys = Double.isNaN(UserData.sys) ? 0 : UserData.sys;
					dia = Double.isNaN(UserData.dia) ? 0 : UserData.dia;
					activity = Double.isNaN(UserData.activity) ? 0 : UserData.activity;

					showValues();
				}
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				try {
					// A response without result.data.phy throws and is only logged, so hasData
					// keeps its earlier value and the form is left unchanged.
					JSONObject phy = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONObject("phy");
					hasData = true;
					// optDouble gives NaN for a missing key. Height and weight are not reset to 0,
					// but NaN still fails the > 0 checks in showValues, so those boxes come out
					// empty.
					height = phy.optDouble("height");
					weight = phy.optDouble("weight");
					muscle = phy.optDouble("muscle");
					fat = phy.optDouble("fat");
					if (Double.isNaN(fat)) {
						fat = 0;
					}
					fatPercent = fat / weight;
					// When bpressure is absent, the day has no blood pressure.
					if (phy.optJSONObject("bpressure") != null) {
						sys = phy.getJSONObject("bpressure").optInt("sys");
						dia = phy.getJSONObject("bpressure").optInt("dia");
					} else {
						sys = 0;
						dia = 0;
					}
					glucose = phy.optDouble("glucose");
					if (Double.isNaN(glucose)) {
						glucose = 0;
					}
					activity = phy.optDouble("activity");
					if (Double.isNaN(activity)) {
						activity = 0;
					}
					
					showValues();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}				
			}
		});	
	}
	
	private void showValues() {
		// Each setText fires that box's watcher. Setting weight and then fat makes the weight/fat
		// watcher write a one-decimal percentage, and the line below then overwrites it with the
		// two-decimal value.
		editHeight.setText(height > 0 ? "" + height : "");
		editWeight.setText(weight > 0 ? "" + weight : "");
		editMuscle.setText(muscle > 0 ? "" + muscle : "");
		editFat.setText(fat > 0 ? "" + fat : "");
		// The stored fraction is shown as a percentage: fat 6.1 with weight 61 gives 0.1, shown as
		// "10.00".
		editFatPercent.setText((fatPercent > 0) ? String.format("%.2f", fatPercent * 100) : "");
		editSys.setText(sys > 0 ? "" + sys : "");
		editDia.setText(dia > 0 ? "" + dia : "");
		editGlucose.setText(glucose > 0 ? "" + glucose : "");
		if (activity > 0) {
			textActivity.setText(Util.getActivityText(this, activity));
		}
		checkCanSave();
	}
	
	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);
		Util.showLoading(this);
		// These two parses have no try, so they rely on the button being enabled only after
		// checkCanSave has found both boxes to hold positive numbers.
		height = Double.valueOf(editHeight.getText().toString());
		weight = Double.valueOf(editWeight.getText().toString());

		// An optional box that is empty or fails to parse keeps the field's earlier loaded or
		// parsed value rather than 0. The percentage read here is the number shown in the box,
		// such as 10.0, not a fraction.
		try { muscle = Double.valueOf(editMuscle.getText().toString()); } catch (Exception e) {}
		try { fat = Double.valueOf(editFat.getText().toString()); } catch (Exception e) {}
		try { fatPercent = Double.valueOf(editFatPercent.getText().toString()); } catch (Exception e) {}
		try { sys = Integer.valueOf(editSys.getText().toString()); } catch (Exception e) {}
		try { dia = Integer.valueOf(editDia.getText().toString()); } catch (Exception e) {}
		try { glucose = Double.valueOf(editGlucose.getText().toString()); } catch (Exception e) {}
		
		final PhysicalData data = new PhysicalData(height, weight, muscle, fat, fatPercent, sys, dia, glucose, activity);
		final APIWrapper api = APIWrapper.getInstance(this);
		
		// update user profile first.
		
		if (ProfileData.getInstance() == null) {
			ProfileData.readFromPreference(this);
		}
		ProfileData profileData = ProfileData.getInstance();
		// A trainer saving a member's day keeps the trainer's own numbers.
		if (userId.equals(profileData.id)) {
			profileData.height = height;
			profileData.weight = weight;
			profileData.activity = (float) activity;
		}

		
		// The profile is updated first, and the day's record is written only from this call's
		// success callback. If the profile update fails, only a toast is shown and nothing else is
		// saved.
		api.updateUser(profileData, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				Log.i(errorMsg);
				Util.hideLoading(self);
				Util.makeToast(self, errorMsg, Toast.LENGTH_LONG).show();
				
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Log.i(jsonResponse.toString());
				try {
					// The profile returned by the server replaces the local copy and is stored
					// back to preferences. A parse failure is only logged, and the day's record is
					// still written.
					ProfileData.getInstance().parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
					ProfileData.getInstance().writeToPreference(self);
				} catch (JSONException e) {e.printStackTrace();}
				
				if (hasData) {
					api.updatePhysical(userId, data, year, month, day, new ResponseCallback() {
						
						@Override
						public void onError(int errorCode, String errorMsg) {
							Util.hideLoading(self);
							// Error code 504 is handled like a success: the success toast is
							// shown, the refresh result is set and the activity finishes, all
							// without the SHealthHandler write.
							if (errorCode != 504) {
								showError(errorCode, errorMsg);	
							} else {
								Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
								self.setResult(BaseActivity.RESULT_REFRESH_REQUIRED, getIntent());
								finish();
							}
						}
						
						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							Util.hideLoading(self);
							Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
							self.setResult(BaseActivity.RESULT_REFRESH_REQUIRED, getIntent());
							// writeToSHealth is left to finish the activity, whether or not the
							// SHealthHandler write happens.
							writeToSHealth(data);
						}
					});	
					
				} else {
					api.createPhysical(userId, data, year, month, day, new ResponseCallback() {
						
						@Override
						public void onError(int errorCode, String errorMsg) {
							Util.hideLoading(self);
							if (errorCode != 504) {
								showError(errorCode, errorMsg);
							} else {
								Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
								self.setResult(BaseActivity.RESULT_REFRESH_REQUIRED, getIntent());
								finish();
							}
						}
						
						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							Util.hideLoading(self);
							Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
							self.setResult(BaseActivity.RESULT_REFRESH_REQUIRED, getIntent());
							writeToSHealth(data);
						}
					});	
				}
			}
		});
	}
	
	private void writeToSHealth(final PhysicalData data) {
		// With the use_shealth preference off, the activity finishes at once.
		if (SettingPreference.getPreferenceBoolean("use_shealth")) {
			Log.i("WRITING TO SHEALTH...");
			
			// A MSG_CONNECTED message means the S Health connection is up; the activity finishes
			// only after that write.
			Handler handler = new Handler() {
				// Messages other than MSG_CONNECTED are ignored, so in that case the activity
				// stays open.
				public void handleMessage(Message msg) {
					switch (msg.what) {
					case SHealthHandler.MSG_CONNECTED:
						Log.i("SHEALTH CONNECTED.");
						insertIntoSHealth(data);
						finish();
						break;
					}
				};
			};
			
			if (SHealthHandler.getInstance(self.getApplicationContext()).isConnected()) {
				insertIntoSHealth(data);
				finish();
			} else {
				SHealthHandler.getInstance(self.getApplicationContext()).connectService(handler);
			}
			
		} else {
			finish();
		}
	}
	
	private void insertIntoSHealth(PhysicalData data) {
		Date now = new Date();
		// The record is timestamped on the chosen day at the current clock time, with month taken
		// back to Calendar's 0-based form.
		Date date = new GregorianCalendar(year, month-1, day, now.getHours(), now.getMinutes(), now.getSeconds()).getTime();
		
		long start = date.getTime();
		TimeZone tz = TimeZone.getDefault();
		// The offset is that of the default time zone at the present moment, not at the chosen
		// day.
		long offsetFromUtc = tz.getOffset(now.getTime());
		SHealthHandler.getInstance(self.getApplicationContext()).insertWeight(start, offsetFromUtc, data.weight);
		
		// Weight is always written, while blood pressure is written only when both readings are
		// positive and glucose only when it is positive.
		if (data.bp != null && data.bp.sys > 0 && data.bp.dia > 0) {
			SHealthHandler.getInstance(self.getApplicationContext()).insertBloodPressure(start, offsetFromUtc, data.bp.sys, data.bp.dia);
		}
		
		if (data.glucose > 0) {
			SHealthHandler.getInstance(self.getApplicationContext()).insertBloodGlucose(start, offsetFromUtc, data.glucose);
		}
	}
	

	
	private void parseMMS() {
		ContentResolver contentResolver = self.getContentResolver();
		String[] projection = new String[] { "_id" };
		Uri uri = Uri.parse("content://mms");
		// Only the newest MMS row, the one with the highest _id, is read.
		Cursor cursor = contentResolver.query(uri, projection, null, null, "_id desc limit 1");
		
		if (cursor.getCount() == 0) {
			cursor.close();
			return;
		}
		cursor.moveToFirst();
		String id = cursor.getString(cursor.getColumnIndex("_id"));
		cursor.close();

		// The sender number is used only in the log line below.
		String number = parseNumber(id);
		String msg = parseMessage(id);

		Log.i("MMSReceiver.java | parseMMS", "|" + number + "|" + msg);
		
		// [인바디]
		// 인바디결과(2014.06.24 17:11)
		// 체중 : 61kg / 근육 : 26.1kg / 체지방 : 6.0%

		try {
			// The date sits between the opening parenthesis after the marker and the first space
			// after the marker, and its dot-separated parts give year, month and day. Any failure,
			// such as a missing marker, a null message or fewer than three parts, is caught and
			// logged. Fields already assigned before the failure keep their new values.
			int pos = msg.indexOf("인바디결과(");
			int pos1 = msg.indexOf("(", pos);
			int pos2 = msg.indexOf(" ", pos);
			String date = msg.substring(pos1+1, pos2).trim();
			Log.i("data="+date);
			String[] dateParts = date.split("\\.");
			year = Integer.parseInt(dateParts[0]);
			month = Integer.parseInt(dateParts[1]);
			day = Integer.parseInt(dateParts[2]);
			Calendar c = Calendar.getInstance();
			c.set(year, month-1, day);
			selectedDate = c.getTime();
			((TextView) findViewById(R.id.date)).setText(Util.getDateStringFull(selectedDate));
			
			int pos3 = msg.indexOf(")", pos2);
			// The text after the closing parenthesis is split on "/" into weight, muscle and fat
			// percentage. Each part is stripped of everything except digits, dots and minus signs.
			String[] data = msg.substring(pos3+1).split("\\/");
			weight = Double.parseDouble(data[0].replaceAll("[^\\d.-]", ""));
			muscle = Double.parseDouble(data[1].replaceAll("[^\\d.-]", ""));
			// Fat mass is worked out from the percentage and truncated to one decimal. Weight 61
			// and 6.0% give 3.66, then 3.6, and a fraction of 3.6/61 ≈ 0.059, which showValues
			// displays as "5.90".
			fat = weight * Double.parseDouble(data[2].replaceAll("[^\\d.-]", "")) / 100.0;
			fat = (int) (fat * 10.0) / 10.0;
			fatPercent = fat / weight;
			showValues();
			
		} catch (Exception e) {
			e.printStackTrace();
		}				
	}
	
	private String parseNumber(String id) {
		String result = null;
		
		// Returns the address of the first address row of this message with type 137, or null when
		// there is none.
		Uri uri = Uri.parse(MessageFormat.format("content://mms/{0}/addr", id));
		String[] projection = { "address" };
		String selection = "msg_id = ? and type = 137";
		String[] selectionArgs = { id };
		Cursor cursor = self.getContentResolver().query(uri, projection, selection, selectionArgs, "_id asc limit 1");
		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}
		cursor.moveToFirst();
		result = cursor.getString(cursor.getColumnIndex("address"));
		cursor.close();
		return result;
	}

	private String parseMessage(String id) {

		String result = null;

		Uri uri = Uri.parse("content://mms/part");
		String[] projection = new String[] { "mid", "_id", "ct", "_data",
				"text" };
		String selection = null;
		String[] selectionArgs = null;
		// The query has no selection, so every part of every MMS is scanned, and only the parts
		// whose mid matches the message id are used.
		Cursor cursor = self.getContentResolver().query(uri, projection,
				selection, selectionArgs, null);
		Log.i("MMSReceiver.java | parseMessage", "|mms 메시지 갯수 : " + cursor.getCount() + "|");

		if (cursor.getCount() == 0) {
			cursor.close();
			return result;
		}

		cursor.moveToFirst();
		while (!cursor.isAfterLast()) {
			String mid = cursor.getString(cursor.getColumnIndex("mid"));
			if (id.equals(mid)) {
				String partId = cursor.getString(cursor.getColumnIndex("_id"));
				String type = cursor.getString(cursor.getColumnIndex("ct"));

				// Only text/plain parts are read, and when several match, the last one scanned
				// wins. A part with no _data path holds its text inline, and otherwise the text is
				// streamed from its part URI.
				if ("text/plain".equals(type)) {

					String data = cursor.getString(cursor
							.getColumnIndex("_data"));
					if (TextUtils.isEmpty(data)) {
						result = cursor.getString(cursor.getColumnIndex("text"));
					} else {
						result = parseMessageWithPartId(partId);
					}
				}
			}

			cursor.moveToNext();
		}
		cursor.close();
		return result;
	}

	private String parseMessageWithPartId(String id) {

		Uri partURI = Uri.parse("content://mms/part/" + id);
		InputStream is = null;
		StringBuilder sb = new StringBuilder();
		try {
			is = self.getContentResolver().openInputStream(partURI);
			if (is != null) {
				InputStreamReader isr = new InputStreamReader(is, "UTF-8");
				BufferedReader reader = new BufferedReader(isr);
				String line = reader.readLine();
				// Reading stops at the end of the stream or at the first empty line, and lines are
				// joined with no separator, so text after a blank line is dropped.
				while (!TextUtils.isEmpty(line)) {
					sb.append(line);
					line = reader.readLine();
				}
			}
		} catch (IOException e) {
			e.printStackTrace();
		} finally {
			if (is != null) {
				try {
					is.close();
				} catch (IOException e) {
				}
			}
		}
		return sb.toString();
	}
	

}
