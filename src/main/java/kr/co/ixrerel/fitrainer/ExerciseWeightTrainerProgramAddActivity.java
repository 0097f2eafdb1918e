/*
 * Lets the user pick exercises from a searchable list into a horizontal basket and save them as a
 * named trainer program. Tapping a list row appends that exercise to the basket, and the basket's
 * chips are rebuilt from the list after every add or delete. Typing in the search field refilters
 * the list through WeightCategories. The add button creates a new exercise on the server, reloads
 * the categories and reruns the search. The save bar button asks for a name, then posts the basket
 * items in basket order and finishes with RESULT_REFRESH_REQUIRED on success.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.AdapterView.OnItemSelectedListener;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Arrays;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramData;
import kr.co.ixrerel.fitrainer.datatype.TrainerProgramItemData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.datatype.WeightTrainingData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class ExerciseWeightTrainerProgramAddActivity extends ExerciseDietaryBaseActivity {
	
	/**
	 * Static handle to the current instance, used as the Context in dialogs, callbacks and delayed
	 * runnables; each onCreate overwrites it.
	 */
	private static ExerciseWeightTrainerProgramAddActivity self;

	private ListView listView;
	private ExerciseAdapter adapter = null;
	
	private HorizontalScrollView basketView;
	/**
	 * Ordered selection that saveProgram posts as-is. addToBasket does not check for repeats, so
	 * the same exercise can appear more than once. Positions in this list double as the
	 * delete-icon tags.
	 */
	private ArrayList<WeightTrainingData> basket = new ArrayList<WeightTrainingData>();
	
	private EditText editSearch;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_weight_trainerprogram_add);
		
		self = this;
		initListeners();
		
		setTitle(R.string.add_trainer_program);
		setRightBarButtonText(R.string.save);
		
		listView = (ListView) findViewById(R.id.list);
		listView.setOnItemClickListener(itemClickListener);
		
		adapter = new ExerciseAdapter(ExerciseWeightTrainerProgramAddActivity.this);
		// Starts with the full exercise list; startSearch later swaps in filtered results.
		adapter.setData(WeightCategories.getInstance().getExercises());
		listView.setAdapter(adapter); 
		
		basketView = (HorizontalScrollView) findViewById(R.id.search_basket);
		
		editSearch = (EditText) findViewById(R.id.search_edit);
		editSearch.addTextChangedListener(textWatcher);
	}

	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);
		
		final View addView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_exercise_add, null);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
	    builder.setTitle(R.string.enter_exercise_name_tp);
	    builder.setView(addView);
	    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	@Override
			public void onClick(DialogInterface dialog, int whichButton) {
	    		dialog.dismiss();
	    	}
	    });
	    // Only a non-empty name triggers saveProgram; the dialog is dismissed either way. An empty
	    // basket still posts a program with no items.
	    builder.setPositiveButton(R.string.save, new DialogWeightPositiveClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	EditText editName = (EditText) addView.findViewById(R.id.exercise_add_edit);
	        	String name = editName.getText().toString();
	        	if (name != null && name.length() > 0) {
	        		saveProgram(name);
	        	}
	        	dialog.dismiss();
	        }
	    });
	    // The dialog is built before it is shown so the watcher below can reach its buttons. Save
	    // is disabled in onShow because the buttons only exist once the dialog is shown. After
	    // that, the name watcher enables Save while the field has text.
	    final AlertDialog dialog = builder.create();
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	        }
	    });
	    EditText editName = (EditText) addView.findViewById(R.id.exercise_add_edit);
	    editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
	    });
	    dialog.show();
	    
	    // The keyboard request runs 200 ms after show(), once the dialog window is up.
	    new Handler().postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		Util.showKeyboard(self, editName);
	    	}
	    }, 200);
	}
	
	/**
	 * Copies each basket entry's id, name and part into a new item with the two trailing
	 * constructor values set to 0. Items keep basket order.
	 */
	private void saveProgram(String name) {
		Util.showLoading(self);

		TrainerProgramData data = new TrainerProgramData();
		data.name = name;
		for (int i=0; i<basket.size(); i++) {
			data.allItems.add(new TrainerProgramItemData(basket.get(i).id, basket.get(i).name, basket.get(i).part, 0, 0));
		}
		
		APIWrapper.getInstance(self).createTrainerProgram(data, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
				// Returns the launching intent with RESULT_REFRESH_REQUIRED so the caller reloads
				// its programs.
				setResult(RESULT_REFRESH_REQUIRED, getIntent());
				finish();
			}
		});
	}
	
	
	/**
	 * Chains two requests: create the exercise, then refetch all categories. The loading indicator
	 * stays up until the second call finishes or either call fails. On success the fresh data
	 * replaces WeightCategories' contents and startSearch refilters with the current query, so the
	 * new exercise shows up if it matches.
	 */
	private void addExercise(String category, String name){
		Util.showLoading(self);
		APIWrapper.getInstance(self).createWeightCategory(category, name, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				APIWrapper.getInstance(self).retrieveWeightCategories(new ResponseCallback() {
					@Override
					public void onError(int errorCode, String errorMsg) {
						Util.hideLoading(self);
						showError(errorCode, errorMsg);
					}
					@Override
					public void onDataReceived(JSONObject jsonResponse) {
						Util.hideLoading(self);
						WeightCategories.getInstance().parseJson(jsonResponse);
						startSearch();
					}
				});
			}
		});
	}

	/**
	 * Shows only each exercise's name. setData must run before the adapter is attached, since
	 * getCount reads the list directly.
	 */
	public class ExerciseAdapter extends BaseAdapter {
		
		private LayoutInflater inflater = null;
		private Activity activity;
		private ArrayList<WeightTrainingData> exerciseList;
		
		public ExerciseAdapter(Activity a) {
			activity = a;
			inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}
		
		/**
		 * Keeps the given list reference; the caller must call notifyDataSetChanged, as
		 * startSearch does.
		 */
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
			// Every id is 0, so itemClickListener looks rows up by position.
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// Inflates a row only when there is no recycled view to reuse.
			if (convertView == null) {
				vi = inflater.inflate(R.layout.list_trainerprogram, null);
			}
			WeightTrainingData data = exerciseList.get(position);
			
			TextView text = (TextView) vi.findViewById(R.id.text);
			text.setText(data.name);
			
			return vi;
		}
	}
	
	
	public void onClickReset(View view) {
		// Clearing the text fires textWatcher, which restores the full exercise list.
		editSearch.setText(null);
	}
	
	public void onClickAdd(View view) {
		final View addView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.view_exercise_add_tp, null);
		
		EditText editName = (EditText) addView.findViewById(R.id.edit);
		// Prefills the new exercise's name with whatever was typed in the search field.
		editName.setText(editSearch.getText().toString());
		
		final Spinner spinner = (Spinner) addView.findViewById(R.id.spinner);
	    String[] listArray = getResources().getStringArray(R.array.select_part); 
	    String[] listArray1 = getResources().getStringArray(R.array.weight_category);
	    // The spinner shows the select_part entries followed by the weight_category entries, minus
	    // the last one. Position 0 counts as "nothing chosen": OK stays disabled there, and any
	    // other position p maps to category code index p - 1.
	    final ArrayList<String> list = new ArrayList<String>();
	    list.addAll(new ArrayList<String>(Arrays.asList(listArray)));
	    list.addAll(new ArrayList<String>(Arrays.asList(listArray1)));
	    list.remove(list.size()-1);
	    ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_spinner, list);
		spinner.setAdapter(adapter);
		
		AlertDialog.Builder builder = new AlertDialog.Builder(self);
	    builder.setTitle(R.string.add_exercise_manually);
	    builder.setView(addView);
	    builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
	    	@Override
			public void onClick(DialogInterface dialog, int whichButton) {
	    		dialog.dismiss();
	    	}
	    });
	    builder.setPositiveButton(android.R.string.ok, new DialogWeightPositiveClickListener() {
	        public void onClick(DialogInterface dialog, int whichButton) {
	        	EditText editName = (EditText) addView.findViewById(R.id.edit);
	        	String name = editName.getText().toString();
	        	if (name != null && name.length() > 0) {
	        		// Example: spinner position 3 sends getCategoryCodes()[2] with the typed name.
	        		addExercise(WeightCategories.getCategoryCodes()[spinner.getSelectedItemPosition()-1], name);
	        	}
	        	dialog.dismiss();
	        }
	    });
	    final AlertDialog dialog = builder.create();
	    // Both this listener and the name watcher require a non-empty name and a spinner position
	    // above 0 before enabling OK. Whichever input changes last re-checks both.
	    spinner.setOnItemSelectedListener(new OnItemSelectedListener() {
			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				if (position > 0 && editName.getText().toString().length() > 0)
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				else
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
			}
			@Override
			public void onNothingSelected(AdapterView<?> arg0) {
			}
	    });
	    dialog.setOnShowListener(new DialogInterface.OnShowListener() {
	        @Override
	        public void onShow(DialogInterface dialog) {
	            ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
	        }
	    });
	    editName.addTextChangedListener(new TextWatcher() {
			@Override
			public void afterTextChanged(Editable s) {
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() > 0 && spinner.getSelectedItemPosition() > 0) {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(true);
				} else {
					dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(false);
				}
			}
	    });
	    dialog.show();
	    
	    new Handler().postDelayed(new Runnable() {
	    	@Override
	    	public void run() {
	    		Util.showKeyboard(self, editName);
	    	}
	    }, 200);
	}
	
	/**
	 * A non-empty query shows search results; an empty one restores the full list. Either way the
	 * list is redrawn.
	 */
	private void startSearch() {
		String query = editSearch.getText().toString();
		if (query.length() > 0) 
			adapter.setData(WeightCategories.getInstance().searchExercises(query));
		else 
			adapter.setData(WeightCategories.getInstance().getExercises());
		adapter.notifyDataSetChanged();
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
			startSearch();
		}
		
	};

	private OnItemClickListener itemClickListener = new OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
			// Reads from the adapter's current, possibly filtered, list, so the position matches
			// the row the user sees.
			WeightTrainingData data = (WeightTrainingData) adapter.getItem(position);
			addToBasket(data);
		}
		
	};

	/**
	 * Makes the basket visible, appends the item, then rebuilds every chip.
	 */
	private void addToBasket(WeightTrainingData data) {
		self.basketView.setVisibility(View.VISIBLE);
		basket.add(data);
		reconstructBasket();
	}

	/**
	 * Clears and re-inflates every chip so each delete tag equals its current basket index.
	 * Example: in [A, B, C], deleting B (tag "1") leaves [A, C], and C's chip is rebuilt with tag
	 * "1". An empty basket is hidden, and the loop then adds nothing.
	 */
	private void reconstructBasket() {
		LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout basketWrapper = (LinearLayout) findViewById(R.id.search_basket_wrapper);
		
		basketWrapper.removeAllViews();
		if (basket.size() == 0) {
			self.basketView.setVisibility(View.GONE);
		}
		for (int i=0; i<basket.size(); i++) {
			WeightTrainingData data = basket.get(i);
			View itemView = inflater.inflate(R.layout.view_basket_item_trainerprogram, null);
			// Each chip gets a fixed width of 90 dp and wraps its content in height.
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(Util.dipToPixels(this, 90), LinearLayout.LayoutParams.WRAP_CONTENT);
			TextView title = (TextView) itemView.findViewById(R.id.basket_title);
			ImageView delete = (ImageView) itemView.findViewById(R.id.basket_delete);
			
			title.setText(data.name);
			delete.setOnClickListener(onBasketDeleteClickListener);
			delete.setTag(""+i);
			
			basketWrapper.addView(itemView, i, params);
		}
		
		// Scrolls to the right end after 100 ms, once the new chips are laid out, so the newest
		// item is visible.
		basketView.postDelayed(new Runnable() {
			@Override
			public void run() {
				basketView.fullScroll(HorizontalScrollView.FOCUS_RIGHT);
			}
		}, 100);
	}

	private OnClickListener onBasketDeleteClickListener = new OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Parses the tag back to an int so remove(int) deletes by position rather than by
			// object.
			int index = Integer.valueOf(v.getTag().toString());
			
			basket.remove(index);
			
			reconstructBasket();
		}
	};

}
