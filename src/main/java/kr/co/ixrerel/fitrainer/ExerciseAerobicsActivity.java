/*
 * Shows and edits one user's aerobic exercise records for a single day, plus the comment thread
 * attached to that day's record. onCreate reads the user id and date from the intent and stores
 * the activity in the static self field. PlaceholderFragment then builds the comment list, whose
 * header holds the category row, and starts the first load. Every server call (search, create,
 * update, delete) that succeeds passes its response to parseJson, which refills aerobicsData and
 * the totals. reconstructView then redraws the category row, its detail rows and the top-3 line.
 * New entries come from a search activity or the slacktivism dialog, and edits come back through
 * onActivityResult; isModified tells the caller to refresh on back.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.AerobicsSlacktivismData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExerciseAerobicsActivity extends ExerciseDietaryBaseActivity {
	
	/**
	 * The fragment is a static nested class, so it reaches this activity's fields only through
	 * this reference, which onCreate must set before the fragment's onCreateView runs.
	 */
	private static ExerciseAerobicsActivity self;           // 자신
	
	/**
	 * Filled by parseJson in the server's order, then sorted in place by kcal, highest first,
	 * whenever showTop3 finds its label.
	 */
	private ArrayList<AerobicsData> aerobicsData = new ArrayList<AerobicsData>();
	
	private int REQUEST_CHOOSE = 100;  // 항목 선택이 완료된 경우의 콜백 ID
	/**
	 * Static because the static fragment reads it; the list header gets this id so that
	 * loadCategories can find it under rootView.
	 */
	private static int VIEW_ID_BASE_WRAPPER = 3000; // 동적으로 바뀌는 항목 선택의 WRAPPER ID
	/**
	 * Category rows get ids counting up from this base; with the single category built here, the
	 * one row is 1000.
	 */
	private int VIEW_ID_BASE_PART = 1000;           // 동적으로 바뀌는 항목 선택의 PART ID
	/**
	 * Detail rows inside a category get 2000, 2001 and so on with no gaps, because both the
	 * placement loop and the title count stop at the first missing id.
	 */
	private int VIEW_ID_BASE_DETAIL = 2000;
	private String userId;
	
	/**
	 * Id of the day's record, used to load and post comments; it is set to null when the server
	 * answers 404 for the day.
	 */
	private String id;
	/**
	 * Becomes true after any successful create, update or delete, so that leaving the screen
	 * returns RESULT_REFRESH_REQUIRED.
	 */
	private boolean isModified;    // 내부 항목에 변화가 있는 경우
	/**
	 * Category row that new detail views are added to; onClickAdd replaces it with the id of the
	 * row whose add button was tapped.
	 */
	private int selectedViewId;
	/**
	 * Date sent to the search, update and delete calls; month is 1-based (Calendar.MONTH + 1).
	 */
	private int year;
	private int month;
	private int day;
	
	/**
	 * Recomputed by parseJson: minutes from time-based entries, calories from all entries
	 * including slacktivism, and distance from distance-based entries.
	 */
	int totalMinutes;
	float totalCalorie;
	double totalDistance;
	
	private EditText editComment;
	private ListView listComment;
	private View rootView;
	private RelativeLayout headerView;
	
	   // refresh broadcast 받는 곳
    public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {

		// Reloads the day only when a local "broadcast" action carries the message "refresh";
		// other messages are ignored.
		@Override
		public void onReceive(Context context, Intent intent) {
			
			if(intent.getStringExtra("message").equals("refresh")) {
				loadUserAerobicsInfo();
			}
			
		}
	};
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_exercise_weight);
		// Must come before the fragment is added below, because its onCreateView dereferences
		// self.
		self = this;
		
		IntentFilter intentFilter = new IntentFilter();
		intentFilter.addAction("broadcast");
		// Paired with the unregister call in onDestroy.
		LocalBroadcastManager.getInstance(this).registerReceiver(mIntentReceiver, intentFilter);
		
		userId = getIntent().getStringExtra("userid");
		// The inherited adapter is created here so that the fragment can attach it to the comment
		// list.
		adapter = new CommentAdapter(this);
		
		selectedViewId = VIEW_ID_BASE_PART;
		
		Calendar c = Calendar.getInstance();
		// The extra defaults to 0, so without a positive date the calendar keeps the current time
		// and selectedDate keeps its inherited value.
		Long dateMillis = getIntent().getLongExtra("date", 0);
		
		// 인텐트로 넘어온 날짜 적용
		if(dateMillis > 0) {
			selectedDate = new Date(dateMillis.longValue());
			c.setTime(selectedDate);
		}

		
		// For example, 5 March gives MONTH 2, so month becomes 3.
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		
		((TextView)findViewById(R.id.date)).setText(Util.getDateStringFull(selectedDate));

		initListeners();
		
		
		setTitle(R.string.aerobics);
		setRightBarButtonText(R.string.weight_summary);
		
		
		// Added only on first creation; after a recreation the fragment manager restores the
		// existing fragment.
		if (savedInstanceState == null) {
			getFragmentManager().beginTransaction()
					.add(R.id.container, new PlaceholderFragment())
					.commit();
		}

		
	}
	
	@Override
	protected void onDestroy() {
		LocalBroadcastManager.getInstance(this).unregisterReceiver(mIntentReceiver);
		super.onDestroy();
	}
	
	   /**
	    * Wires the comment editor and list into the activity through self, then draws an empty
	    * category and requests the day's data.
	    */
	   public static class PlaceholderFragment extends BaseFragment {

			public PlaceholderFragment() {
			}
			
			@Override
			public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
				View rootView = inflater.inflate(R.layout.fragment_exercise_aerobics, container, false);
				
				self.rootView = rootView;
				self.editComment = (EditText)rootView.findViewById(R.id.comment_edit);
				self.editComment.setOnEditorActionListener(self.editActionListener);
				
				self.listComment = (ListView)rootView.findViewById(R.id.comment_list);
				// The header spans the list's width and wraps its content's height, so the
				// category row scrolls together with the comments.
				AbsListView.LayoutParams lp = new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, AbsListView.LayoutParams.WRAP_CONTENT);
				self.headerView = new RelativeLayout(self);
				self.headerView.setLayoutParams(lp);
				
				// This id is how loadCategories finds the header and refills it.
				self.headerView.setId(ExerciseAerobicsActivity.VIEW_ID_BASE_WRAPPER);
				self.listComment.addHeaderView(self.headerView);
				self.listComment.setAdapter(self.adapter);

				
				self.setSlacktivism(rootView);
				self.showCalendar(rootView);
				
				// Draws the empty category right away; the load callback redraws it once the
				// server answers.
				self.loadCategories();
				self.loadUserAerobicsInfo();
				
				return rootView;
			}
			
	   }
	   
	   
	/**
	 * Handles results in this order: a new pick from the search screen (REQUEST_CHOOSE with data),
	 * a delete request from a detail screen, then a time or distance update.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if(requestCode == REQUEST_CHOOSE && data != null) {
			AerobicsData ae = data.getParcelableExtra("data");
			Log.d(ae.name + " " +  Util.getBeautifiedNumberString(ae.kcal));
			
			// Appended before saveAerobics because saveAerobics sends only the last list element.
			aerobicsData.add(ae);
			
			// 해당 카테고리에서 부분을 선택했음
			findViewById(selectedViewId);
			
			addAerobicsExerciseView(ae);
			// The create response replaces the list through parseJson and reconstructView.
			saveAerobics();
			showTop3();
			
		}
		
		else if(resultCode == RESULT_DELETE) {  // 운동 세부사항 액티비티로부터 삭제 요청이 왔을 때
			AerobicsData ae = data.getParcelableExtra("data");
			deleteAerobicsData(ae);
		}
		
		else if(requestCode == REQUEST_UPDATE_AEROBICS_DATA && data != null) {  // 유산소 운동시간/거리 업데이트
			AerobicsData ae = data.getParcelableExtra("data");
			updateAerobicsData(ae);
		}
	}
	
	@Override
	protected void doBack() {
		// When something changed, the launching intent is returned with RESULT_REFRESH_REQUIRED;
		// otherwise the result is left as it was.
		Intent intent = getIntent();
		if(isModified) {
			setResult(RESULT_REFRESH_REQUIRED, intent);
		}
		super.doBack();
	}
	
	@Override
	public void onBackPressed() {
		// Same result handling as doBack, for the hardware back key.
		Intent intent = getIntent();
		if(isModified) {
			setResult(RESULT_REFRESH_REQUIRED, intent);
		}
		super.onBackPressed();
	}

	public void onClickDay(View view) {
		super.onClickDay(view);
		// The tapped day view carries its Date as a tag; the loading indicator is hidden in the
		// search callback.
		Date today = (Date)view.getTag();
        
		Calendar c = Calendar.getInstance();
		c.setTime(today);
		year = c.get(Calendar.YEAR);
		month = c.get(Calendar.MONTH) + 1;
		day = c.get(Calendar.DAY_OF_MONTH);
		
		Util.showLoading(this);
		loadUserAerobicsInfo();
	}
	
	// 유산소 운동 정보에 세부 항목을 추가하는 함수
	private void addAerobicsExerciseView(AerobicsData aerobics) {
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// Details are added to the row named by selectedViewId; if that row is absent, nothing is
		// drawn.
		View parent = findViewById(selectedViewId);
	
		if(parent != null) {
			RelativeLayout detailWrapper = (RelativeLayout)parent.findViewById(R.id.category_part_detail_wrapper);

			View detailView = inflater.inflate(R.layout.view_aerobics_detail, null);
			// onClickPart reads this tag to decide which editor to open.
			detailView.setTag(aerobics);  // 클릭 시 세부사항을 변경하기 위한 Tag 추가
			detailView.setOnClickListener(onClickPart);

			TextView detailTitle = (TextView)detailView.findViewById(R.id.detail_title);
			detailTitle.setText(aerobics.name);
			
			TextView detailMinutesUnit = ((TextView)detailView.findViewById(R.id.detail_minutes_unit));
			TextView detailMinutes = ((TextView)detailView.findViewById(R.id.detail_minutes));
			detailMinutes.setText(Util.getBeautifiedNumberString(aerobics.amount));
			// A positive dist marks a distance entry, whose amount is shown in km; otherwise the
			// amount is in minutes.
			if(aerobics.dist > 0) {
				detailMinutesUnit.setText("km");
			} else {
				detailMinutesUnit.setText(R.string.minutes);
			}
			
			
			TextView detailCalorie = ((TextView)detailView.findViewById(R.id.detail_calorie));
			detailCalorie.setText(Util.getBeautifiedNumberString(aerobics.kcal));
			
			// Finds the first free detail id; for example, with 2000 and 2001 present, the new
			// view gets 2002 and is placed below 2001. Only the first view has no BELOW rule.
			int i = 0;
			while(true) {
				View view = detailWrapper.findViewById(VIEW_ID_BASE_DETAIL+i);
				if(view == null) {
					RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
					if(i > 0) {
						params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_DETAIL+i-1);
					}
					detailView.setId(VIEW_ID_BASE_DETAIL+i);
					detailWrapper.addView(detailView, params);
					
					// Called after the new view is added, so the count includes it.
					updateCategoryTitle();
					break;
				}
				i++;
			}

			// 슬랙티비즘의 경우에는 minute/distance를 표시할 필요가 없다
			if(aerobics.isSlacktivism) {
				detailView.findViewById(R.id.detail_minutes_wrapper).setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * Clears the shown comments and asks the server for the day. A 404 means no record exists, so
	 * the list, id and totals are reset and the empty view is drawn; other errors are shown and
	 * the current data is kept.
	 */
	private void loadUserAerobicsInfo() {
		clearComments();

		APIWrapper api = APIWrapper.getInstance(this);
		api.searchAerobicsDaily(userId, year, month, day, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				if(errorCode != HttpURLConnection.HTTP_NOT_FOUND) {
					showError(errorCode, errorMsg);
				} else {
					aerobicsData.clear();
					id = null;
					totalMinutes = 0;
					totalCalorie = 0;
					
					reconstructView();
				}
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				parseJson(jsonResponse);
				reconstructView();
			}
		});
	}
	
	/**
	 * Counts consecutive detail ids from 2000 up to the first missing one; three rows give a title
	 * like "Aerobics(3)". The row named by selectedViewId must exist.
	 */
	private void updateCategoryTitle() {
		
		View selectedView = findViewById(selectedViewId);
		RelativeLayout detailWrapper = (RelativeLayout)selectedView.findViewById(R.id.category_part_detail_wrapper);
		int i = 0;
		
		while(true) {
			View view = detailWrapper.findViewById(VIEW_ID_BASE_DETAIL+i);
			if(view == null) {
				break;
			}
			i++;
		}
		
		TextView textCategory = (TextView)selectedView.findViewById(R.id.category_title);
		textCategory.setText(String.format("%s(%d)", getResources().getString(R.string.aerobics), i));
	
	}
	
	
	// 유산소 운동 카테고리 뷰를 새로 구성하는 함수
	private void loadCategories() {

		// The single entry means the loop below builds one row with id 1000.
		String[] partCode = { this.getResources().getString(R.string.aerobics) };

		int partCount = partCode.length;
		LayoutInflater inflater = (LayoutInflater) this.getSystemService(Context.LAYOUT_INFLATER_SERVICE);

		RelativeLayout parent = (RelativeLayout)self.rootView.findViewById(VIEW_ID_BASE_WRAPPER);
		// Removes the old category row together with its detail views, so reconstructView starts
		// numbering details from 2000 again.
		parent.removeAllViews();

		for(int i=0; i<partCount; i++) {
			
			View partView = inflater.inflate(R.layout.view_aerobics_category, null);
			partView.setId(VIEW_ID_BASE_PART+i);
			String catCode = partCode[i];
			
			TextView title = (TextView)partView.findViewById(R.id.category_title);
				
			// Starts at a count of 0, which updateCategoryTitle raises as details are added.
			title.setText(String.format("%s(%d)", catCode, 0));
			
			RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		
			// Each row after the first is placed below the previous one.
			if(i > 0) {
				params.addRule(RelativeLayout.BELOW, VIEW_ID_BASE_PART+i-1);
			}
			parent.addView(partView, params);
			
			Log.d(i + " "+ partCode[i]);
		}

	}

	/**
	 * Uses the AerobicsData tag set in addAerobicsExerciseView: slacktivism entries reopen the
	 * intensity dialog in update mode, while other entries open the distance or time editor
	 * depending on dist.
	 */
	public View.OnClickListener onClickPart = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			Log.d("tag=" + v.getTag().toString());
			AerobicsData data = (AerobicsData)v.getTag();
			String id = data.id;
			String name = data.name;
			
			// 슬랙티비즘의 경우에는 따로 처리한다.
			if(data.isSlacktivism) {
				showSlacktivismSelection(data, true);
			} else {
				if(data.dist > 0) {
					Intent intent = new Intent(self, ExerciseAerobicsDistanceActivity.class);
					intent.putExtra("data", data);
					startActivityForResult(intent, REQUEST_UPDATE_AEROBICS_DATA);
				} else {
					Intent intent = new Intent(self, ExerciseAerobicsTimeActivity.class);
					intent.putExtra("data", data);
					startActivityForResult(intent, REQUEST_UPDATE_AEROBICS_DATA);
				}
			}
		}
		
	};
	
	
	public void onClickArrow(View view) {
	}
	
	public void onClickAdd(View view) {
		// The add button's grandparent is the category row, and its id is remembered as
		// selectedViewId.
		View parent = (View)((View)view.getParent()).getParent();
		Log.d("parent id=" + parent.getId());
		
		int i = parent.getId() - VIEW_ID_BASE_PART;

		selectedViewId = parent.getId();  // 추가 버튼을 누른 카테고리 Id를 저장한다.
		
		// 슬랙티비즘 모드가 켜진 경우... 슬랙티비즘 선택화면을 별도로 띄운다.
		if(isSlacktivismOn) {
			AerobicsData data = new AerobicsData();
			showSlacktivismSelection(data, false);
		} else {
			// 운동 종류를 검색하는 액티비티로 이동해서, 운동 종류를 고른다.
			Intent intent = new Intent(this, ExerciseAerobicsSearchActivity.class);
			startActivityForResult(intent, REQUEST_CHOOSE);
		}
	}
	
	
	/**
	 * Shows the intensity levels as a list. The picked index selects both a factor from times and
	 * a category from AerobicsSlacktivismData.categories, so their order must match the string
	 * array. In update mode the entry is updated and a delete button is added; otherwise the entry
	 * is appended and created on the server.
	 */
	private void showSlacktivismSelection(final AerobicsData data, final boolean isUpdate) {

		AlertDialog.Builder ab = new AlertDialog.Builder(this);
		
		String[] _cs = getResources().getStringArray(R.array.aerobics_slacktivism);
		ArrayList<String> csArray = new ArrayList<String>(Arrays.asList(_cs));
		// The array's last entry is dropped, so it is never offered as a choice.
		csArray.remove(csArray.size()-1);
		
		final String[] cs = csArray.toArray(new String[0]);
		ArrayAdapter<String> adapter = new ArrayAdapter<String> (this, R.layout.list_alertdialog, cs);
		
		ab.setTitle(R.string.exercise_strength);
		
		final float[] times = new float[] {1.8f, 4f, 4.6f, 5f};
		ab.setAdapter(adapter, new DialogInterface.OnClickListener() {			
			@Override
			public void onClick(DialogInterface dialog, int whichButton) {

				// The cast truncates: weight 60 with factor 1.8 gives 108 kcal, and with factor 4
				// it gives 240.
				int calorie = (int)(UserData.weight * times[whichButton]);
				final String slackCat = AerobicsSlacktivismData.categories[whichButton];

				// slackData is the same object as data, so the passed-in entry is changed in
				// place.
				final AerobicsData slackData = data;
				slackData.kcal = calorie;
				slackData.setSlacktivismData(self, slackCat);
				if(isUpdate) {
					updateAerobicsData(slackData);
				} else {
					// Appended before saving because saveAerobics sends the last element.
					aerobicsData.add(slackData);
					saveAerobics();	
				}
				dialog.dismiss();
			}
		});
		
		ab.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
			
			@Override
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		});
		
		// Deleting is offered only when an existing entry is edited.
		if(isUpdate) {
			ab.setPositiveButton(R.string.delete, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					deleteAerobicsData(data);
					dialog.dismiss();
				}
			});
		}
		
		ab.show();
	}
	
	// 주어진 카테고리/상세 항목을 업데이트 한다.
	private void updateAerobicsData(AerobicsData data) {
		
		APIWrapper api = APIWrapper.getInstance(this);
		api.updateAerobics(userId, data, year, month, day, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				showError(errorCode, errorMsg);
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				isModified = true;
				parseJson(jsonResponse);
				reconstructView();
			}
		});
		
	}
	
	// 주어진 카테고리/상세 항목을 삭제한다.
	private void deleteAerobicsData(AerobicsData data) {
		// The server deletes by the entry's idx for the current year, month and day.
		Log.d("deleting:" + data.toString());
		
		APIWrapper api = APIWrapper.getInstance(this);
		api.deleteAerobics(userId, year, month, day, data.idx, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				showError(errorCode, errorMsg);
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				isModified = true;
				parseJson(jsonResponse);
				reconstructView();
			}
		});
		
	}
	
    public void onClickRightBarButton(View view) {
    	// 우측 상단 버튼을 눌렀을 때, 유산소 summary 화면으로 이동한다.
    	super.onClickRightBarButton(view);
        // summary_type 2 selects the aerobic summary for this user.
        Intent intent = new Intent(this, ExerciseSummaryActivity.class);
        intent.putExtra("userid", userId);
        intent.putExtra("summary_type", 2);
        startActivity(intent);
    }

	/**
	 * Sends only the last element of aerobicsData, dated by selectedDate rather than the year,
	 * month and day fields, so the list must not be empty when this is called.
	 */
	private void saveAerobics() {
		APIWrapper api = APIWrapper.getInstance(this);
		
		api.createAerobics(userId, selectedDate, aerobicsData.get(aerobicsData.size()-1), new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				showError(errorCode, errorMsg);
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				isModified = true;
				parseJson(jsonResponse);
				reconstructView();
			}
		});
		
		
	}
	
	// 유산소 운동 정보가 바뀌는 등의 경우에 뷰를 다시 그리는 함수
	public void reconstructView() {
		loadCategories();
		
		for(int i=0; i<aerobicsData.size(); i++) {
			addAerobicsExerciseView(aerobicsData.get(i));
		}
		
		showTop3();
		
	}

	// 유산소 Top3를 보여주는 함수
	private void showTop3() {
		TextView top3 = (TextView)findViewById(R.id.aerobics_top3);
		if(top3 != null) {
			Collections.sort(aerobicsData, new Comparator<AerobicsData>() {
				  public int compare(AerobicsData lhs, AerobicsData rhs) {

				    // Returns -1 when lhs has more kcal, so larger values sort first.
				    return rhs.kcal == lhs.kcal? 0 : rhs.kcal - lhs.kcal < 0 ? -1 : 1;
				  }			
			});		
			
			String s = "";
			for(int i=0; i<aerobicsData.size() && i<3;i++) {
				if(i>0) {
					s = s + ", ";
				}
				s = s + aerobicsData.get(i).name;
			}
			top3.setText((int)totalCalorie + "kcal / " + s);

		}
	}
	
	// 총 몇 분 유산소를 수행했는지, 유산소 항목별로 채운다.
	private void parseJson(JSONObject jsonResponse) {

		aerobicsData.clear();
		totalMinutes = 0;
		totalCalorie = 0;
		totalDistance = 0;

		try {
			id = jsonResponse.getJSONObject("result").getJSONObject("data").getString("id");
			JSONArray aes = jsonResponse.getJSONObject("result").getJSONObject("data").getJSONArray("aes");
			
			for(int i=0; i<aes.length(); i++) {
				JSONObject ae = aes.getJSONObject(i);
				String idx = ae.getString("idx");

				JSONObject def = ae.optJSONObject("def");  // 슬랙티비즘의 경우 def 자체가 없다.
				if(def != null) { // 슬랙티비즘 운동이 아닌 경우
					JSONObject cat = def.getJSONObject("cat");
					// This local id is the category id and shadows the field, so loadComments
					// below still gets the record id.
					String id = cat.optString("id");
					String name = cat.optString("name");

					double amount = def.optDouble("amount");
					double calorie = def.optDouble("calorie");

					double weight = UserData.weight;

					double low = 0;
					double med = 0;
					double high = 0;
					JSONObject catCalorie = cat.optJSONObject("calorie");
					// When the category has no calorie object, the low, med and high levels stay
					// 0.
					if(catCalorie != null) {
						low = catCalorie.optDouble("low");
						med = catCalorie.optDouble("med");
						high = catCalorie.optDouble("high");
					}

					String unit = def.getString("unit");


					// Unit "D", in either case, marks distance: 300 kcal over 5 km at weight 60
					// gives a rate of 1.0 per km per kg. Time entries store calories per minute
					// instead, for example 200 kcal over 40 minutes gives 5.0.
					if(unit.equalsIgnoreCase("D")) {
						AerobicsData data = new AerobicsData(id, idx, name, low, med, high, 0, unit, calorie/amount/weight, amount);
						data.kcal = (float)calorie;
						aerobicsData.add(data);
						totalDistance += amount;
					} else {
						AerobicsData data = new AerobicsData(id, idx, name, low, med, high, calorie/amount, unit, 0, amount);
						data.kcal = (float)calorie;
						aerobicsData.add(data);
						// The compound assignment truncates to int at each addition, so 30.5
						// minutes adds 30.
						totalMinutes += amount;
					}
					
					totalCalorie += calorie;
					
					
				} else { // 슬랙티비즘
					String slackCat = ae.getJSONObject("slack").getString("cat");
					int slackCalorie = ae.getJSONObject("slack").getInt("calorie");
					
					AerobicsData data = new AerobicsData();
					data.idx = idx;
					data.kcal = slackCalorie;
					data.setSlacktivismData(this, slackCat);
					
					totalCalorie += slackCalorie;
					aerobicsData.add(data);
				}

			}

			// Comments are requested only after every entry has parsed.
			loadComments(id, "aerobic");
		} catch (JSONException e) {
			e.printStackTrace();
		}


	}

	public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {
		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			onClickSendComment(null);
			return true;
		}

	};

	public void onClickSendComment(View view) {
		// The field is cleared before the request, so the text is not kept if posting fails.
		String comment = editComment.getText().toString();
		editComment.setText(null);

		APIWrapper api = APIWrapper.getInstance(this);
		Util.hideKeyboard(this, editComment);
		Util.showLoading(this);
		// Posts to the day's record id under the "aerobic" type; on success the comment list is
		// reloaded.
		api.createComment(id, "aerobic", comment, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				loadComments(id, "aerobic");
			}
		});
	}

}
