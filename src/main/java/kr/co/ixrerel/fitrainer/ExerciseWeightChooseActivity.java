/*
 * Lists the weight exercises of one category passed in the intent, filters them as the search box
 * changes, and opens the input screen for the chosen exercise on the date passed in. The add
 * button opens a dialog, prefilled with the search text, that creates a new exercise on the
 * server. After that the activity reloads every category into the shared WeightCategories
 * instance, re-runs the search and scrolls to the last row. A result from the input screen closes
 * this screen too, and a refresh request is passed up to the caller.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.datatype.WeightTrainingData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class ExerciseWeightChooseActivity extends ExerciseDietaryBaseActivity {

	private static ExerciseWeightChooseActivity self;

	private ArrayList<WeightTrainingData> exercises;
	private ExerciseAdapter adapter;
	private String category;
	private String categoryName;
	private ListView exerciseList;
	private EditText editSearch;
	private String userId;
	private Date selectedDate;
	/**
	 * Set when the add dialog is saved and read by startSearch to scroll to the new entry; cleared
	 * after that scroll or when either add request fails.
	 */
	private boolean exerciseAdded;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_weight_trainerprogram_add);

		self = this;
		adapter = new ExerciseAdapter(this);

		userId = getIntent().getStringExtra("userid");

		category = getIntent().getStringExtra("category");
		categoryName = WeightCategories.getCategoryName(this, category);

		// A missing or non-positive date extra leaves selectedDate null.
		Long dateMillis = getIntent().getLongExtra("date", 0);
		if (dateMillis > 0) {
			selectedDate = new Date(dateMillis);
		}

		initListeners();

		setTitle(String.format(getResources().getString(R.string.weight_choose_title_format), categoryName));

		exerciseList = (ListView) findViewById(R.id.list);

		// The adapter starts with the full, unfiltered list for this category.
		exercises = WeightCategories.getInstance().getExercises(category);
		adapter.setData(exercises);

		exerciseList.setAdapter(adapter);
		exerciseList.setOnItemClickListener(itemClickListener);

		editSearch = (EditText) findViewById(R.id.search_edit);
		editSearch.addTextChangedListener(textWatcher);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// An OK result from the input screen closes this screen as well. A refresh request is
		// forwarded with this screen's own intent, so the caller sees the same code. Any other
		// result leaves this screen open.
		if (resultCode == Activity.RESULT_OK) {
			finish();
		} else if (resultCode == RESULT_REFRESH_REQUIRED) {
			setResult(RESULT_REFRESH_REQUIRED, getIntent());
			finish();
		}
	}

	/**
	 * Clearing the text fires textWatcher, which restores the full list.
	 */
	public void onClickReset(View view) {
		editSearch.setText(null);
	}

	/**
	 * The current search text becomes the initial value of the new exercise name.
	 */
	public void onClickAdd(View view) {
		addExercise(editSearch.getText().toString());
	}

	/**
	 * Queries the shared WeightCategories each time rather than filtering the adapter's list, so
	 * results reflect the most recently parsed categories; an empty query shows the whole
	 * category.
	 */
	private void startSearch() {
		String q = editSearch.getText().toString();
		if (q.length() > 0) {
			adapter.setData(WeightCategories.getInstance().searchExercises(category, q));
		} else {
			adapter.setData(WeightCategories.getInstance().getExercises(category));
		}
		adapter.notifyDataSetChanged();
		// After an add, the new entry is taken to be the last row, so the list scrolls there; e.g.
		// with 8 rows it selects position 7.
		if (exerciseAdded) {
			exerciseList.setSelection(adapter.getCount() - 1);
			exerciseAdded = false;
		}
	}

	/**
	 * Builds the add dialog; name is only an initial value the user can edit before saving.
	 */
	private void addExercise(final String name) {

		final View addView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_exercise_add, null);
		final EditText editName = (EditText) addView.findViewById(R.id.exercise_add_edit);
		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(String.format(getResources().getString(R.string.weight_add_manually_format), categoryName));
		ab.setView(addView);
		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				Util.hideKeyboard(self, editName);
				dialog.dismiss();
			}
		});
		ab.setPositiveButton(R.string.save, new DialogWeightPositiveClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {
				exerciseAdded = true;

				// Reads the name from the dialog view at click time, and only a non-empty name is
				// sent to the server.
				EditText editName = (EditText) addView.findViewById(R.id.exercise_add_edit);
				String _name = editName.getText().toString();
				if (_name != null && _name.length() > 0) {
					addCategory(_name);
				}

				Util.hideKeyboard(self, editName);
				dialog.dismiss();
			}
		});
		final AlertDialog dialog = ab.create();

		// The Save button starts disabled each time the dialog is shown.
		dialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				AlertDialog adlg = (AlertDialog) dialog;
				adlg.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
		});

		// Enables Save while the field has text and disables it again when the field is emptied.
		editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				try {
					if (s.length() > 0) {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
					} else {
						dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		// The initial value is set 150 ms after the dialog is shown rather than before, so the
		// watcher runs once the dialog is up and a non-empty value can re-enable Save.
		new Handler().postDelayed(new Runnable() {
			public void run() {
				editName.setText(name);
			}
		}, 150);
		dialog.show();
	}

	/**
	 * Two-step server update: create the exercise under this category, then fetch all categories
	 * again. The loading indicator stays up until the second reply or until either request fails.
	 */
	private void addCategory(String name) {
		Util.showLoading(self);
		final APIWrapper api = APIWrapper.getInstance(self);
		api.createWeightCategory(category, name, new ResponseCallback() {

			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				exerciseAdded = false;
				Util.makeToast(self, R.string.error_save, Toast.LENGTH_LONG).show();
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				// 모든 운동종목을 다시 받는다.
				api.retrieveWeightCategories(new ResponseCallback() {

					@Override
					public void onError(int errorCode, String errorMsg) {
						Util.hideLoading(self);
						exerciseAdded = false;
						Util.makeToast(self, R.string.error_network, Toast.LENGTH_LONG).show();
					}

					@Override
					public void onDataReceived(JSONObject jsonResponse) {
						Util.hideLoading(self);
						// Replaces the shared category data, then startSearch rebuilds the
						// adapter's list from it under the current query and scrolls to the new
						// row.
						WeightCategories.getInstance().parseJson(jsonResponse);
						exercises = WeightCategories.getInstance().getExercises(category);
						adapter.notifyDataSetChanged();
						startSearch();
					}
				});
			}
		});
	}

	/**
	 * Every change in the search box runs the search again at once.
	 */
	private TextWatcher textWatcher = new TextWatcher() {

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
			startSearch();
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void afterTextChanged(Editable s) {
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

			Intent intent = new Intent(self, ExerciseWeightInputActivity.class);
			intent.putExtra("userid", userId);
			intent.putExtra("data", (WeightTrainingData) adapter.getItem(position));
			// selectedDate is passed as epoch milliseconds; request code 0 brings the result back
			// to onActivityResult.
			intent.putExtra("date", selectedDate.getTime());
			intent.putExtra("category", category);
			startActivityForResult(intent, 0);

		}
	};

	/**
	 * Shows exercise names with optional icons. setData keeps the given list by reference without
	 * refreshing, so callers call notifyDataSetChanged afterwards.
	 */
	public class ExerciseAdapter extends BaseAdapter {

		private Activity activity;
		private LayoutInflater inflater = null;
		private ArrayList<WeightTrainingData> exerciseList;

		public ExerciseAdapter(Activity activity) {
			this.activity = activity;
			inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(ArrayList<WeightTrainingData> data) {
			exerciseList = data;
		}

		@Override
		public int getCount() {
			return exerciseList.size();
		}

		@Override
		public Object getItem(int position) {
			return exerciseList.get(position);
		}

		@Override
		public long getItemId(int position) {
			// Every item reports id 0; the click listener relies on position instead.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// Recycled rows are reused as they are; name and icon are set on every call, so no
			// values from an earlier row remain.
			if (convertView == null)
				v = inflater.inflate(R.layout.list_trainerprogram, null);

			WeightTrainingData data = exerciseList.get(position);
			TextView text = (TextView) v.findViewById(R.id.text);
			text.setText(data.name);

			Log.d(data.name + " " + data.icon);
			ImageView icon = (ImageView) v.findViewById(R.id.image);
			// A null or empty icon hides the image view, so a recycled row never shows another
			// exercise's icon; otherwise the image loader loads it from the icon string.
			if (data.icon != null && data.icon.length() > 0) {
				icon.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(data.icon, icon);
			} else {
				icon.setVisibility(View.GONE);
			}
			return v;
		}
	}
}
