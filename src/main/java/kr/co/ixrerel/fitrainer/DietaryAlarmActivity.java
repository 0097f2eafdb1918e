/*
 * Handles a meal reminder opened with a meal request code and an optional date. The code selects
 * the breakfast, lunch or dinner category and label. When the is_slacktivism setting is on, a list
 * of quick portion choices is shown. A pick fetches the user's profile for that day, derives a
 * calorie figure and saves one dietary entry, then a dialog confirms it. When the setting is off,
 * the reminder is forwarded to the trainer or user main screen with the same code and date.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.DietaryCategories;
import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.DietarySlacktivismData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONException;
import org.json.JSONObject;

public class DietaryAlarmActivity extends ExerciseDietaryBaseActivity {
	private static DietaryAlarmActivity self;
	/**
	 * Entries sent together by saveDietary(); each quick pick adds one.
	 */
	private ArrayList<DietaryData> dietaryData = new ArrayList<DietaryData>();

	private String savedDietaryId;
	private String mealType;
	private String cat;
	private int selectedSlackIndex;
	private String[] slacktivismItems;
	private Date date;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		self = this;

		// The extra key must match the one the sender used. A missing code reads as 0 and a
		// missing date means now.
		int reqCode = getIntent().getIntExtra("dietray_alarm", 0);
		long dateMillis = getIntent().getLongExtra("date", 0);
		if (dateMillis == 0) {
			date = new Date();
		} else {
			date = new Date(dateMillis);
		}
		Log.d("DietaryAlarmActivity " + reqCode);
		if (reqCode == Constant.REQ_CODE_BREAKFAST) {
			cat = DietaryCategories.getCategoryCodes()[0];
			mealType = getResources().getString(R.string.breakfast);
		} else if (reqCode == Constant.REQ_CODE_LUNCH) {
			cat = DietaryCategories.getCategoryCodes()[1];
			mealType = getResources().getString(R.string.lunch);
		} else {
			cat = DietaryCategories.getCategoryCodes()[2];
			mealType = getResources().getString(R.string.dinner);
		}

		slacktivismItems = getResources().getStringArray(R.array.dietary_slacktivism);
		if (SettingPreference.getPreferenceBoolean("is_slacktivism")) {
			AlertDialog.Builder ab = new AlertDialog.Builder(this); 
			ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_alertdialog, slacktivismItems);
			ab.setTitle(mealType);
			ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					// The clicked list position indexes the multiplier array and
					// DietarySlacktivismData.categories later, so the list may have at most five
					// items.
					selectedSlackIndex = whichButton;
					saveDietary(cat);
					dialog.dismiss();
				}
			}); 
			ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
					finish();
				}
			});
			ab.show();
		} else {
			Intent intent = null;
			// The trainer screen opens only when a session id, the is_trainer key and a uid are
			// all stored; every other case goes to the user screen.
			if (SettingPreference.getSessionId() != null && SettingPreference.contains("is_trainer") && SettingPreference.getPreference("uid") != null) {
				boolean is_trainer = SettingPreference.getPreferenceBoolean("is_trainer");
				Log.i("isTrainer:" + is_trainer);
				if (is_trainer) intent = new Intent(this, MainTrainerActivity.class);
				else intent = new Intent(this, MainUserActivity.class);
			} else {
				intent = new Intent(this, MainUserActivity.class);
			}
	
			intent.putExtra("dietray_alarm", reqCode);
			intent.putExtra("date", date.getTime());
			// The main screen starts as the root of a fresh task, and this activity finishes right
			// after.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
			startActivity(intent);
			finish();
		}
	}

	private void saveDietary(final String dietaryCategory) {
		final float[] multiplier = { 0.5f, 1f, 1.5f, 2f, 0f };

		Util.showLoading(self);
		String userId = SettingPreference.getPreference("uid");
		Calendar calendar = Calendar.getInstance();
		if (date != null) calendar.setTime(date);

		APIWrapper api = APIWrapper.getInstance(self);
		api.retrieveToday(userId, calendar.getTime(), new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				try {
					JSONObject data = jsonResponse.getJSONObject("result").getJSONObject("data");
					JSONObject phy = data.getJSONObject("today").optJSONObject("phy");
					String birthday = data.getJSONObject("today").getJSONObject("user").getJSONObject("dob").getString("full");
					String gender = data.getJSONObject("today").getJSONObject("user").getString("gender");

					int age = Util.getAge(birthday);
					// Any gender string other than exactly MALE counts as not male in the calorie
					// formula.
					boolean isMale = "MALE".equals(gender);

					// parseJson fills UserData's static weight, height and activity, which the
					// next line reads.
					UserData.parseJson(self, phy);
					int recommendedCalorie = Util.getRecommendedCalorie(UserData.weight, UserData.height, age, isMale, UserData.activity);
					// A third of the daily recommendation times the chosen factor, e.g. 2100 kcal
					// at position 1 gives 2100 * 1 / 3 = 700, position 0 gives 350 and position 4
					// gives 0; the int cast truncates.
					int calorie = (int) (recommendedCalorie * multiplier[selectedSlackIndex] / 3f);
					String slackCat = DietarySlacktivismData.categories[selectedSlackIndex];
					DietaryData slackData  = new DietaryData(null, dietaryCategory, calorie, calorie, null, null);
					slackData.setSlacktivismData(self, slackCat, calorie);
					dietaryData.add(slackData);
					saveDietary();
				} catch (JSONException e) {
					Util.hideLoading(self);
					showError(APIWrapper.ERROR_INVALID_JSON, null);
					e.printStackTrace();
				}
			}
		});
	}

	private void saveDietary() {
		APIWrapper api = APIWrapper.getInstance(this);

		Calendar calendar = Calendar.getInstance();
		if (date != null) calendar.setTime(date);

		// The same date used to fetch the profile is sent with the entries.
		api.createDietary(dietaryData, calendar.getTime(), new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				showResult();
			}
		});
	}

	private void showResult() {
		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		ab.setTitle(null);
		// The message names the meal and the text of the chosen item.
		ab.setMessage(String.format(getResources().getString(R.string.dietary_alarm_confirm), mealType, slacktivismItems[selectedSlackIndex]));

		ab.setNegativeButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
				// The OK button tells other screens to refresh before closing.
				Util.sendBroadcastRefresh(self);
				finish();
			}
		});
		ab.setPositiveButton(R.string.modify, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which) {
				// Modify opens the user main screen in a new task with REQ_CODE_NONE and no date.
				Intent intent = new Intent(self, MainUserActivity.class);
				intent.putExtra("dietray_alarm", Constant.REQ_CODE_NONE);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
				startActivity(intent);
				finish();
			}
		});

		ab.show();
	}
}
