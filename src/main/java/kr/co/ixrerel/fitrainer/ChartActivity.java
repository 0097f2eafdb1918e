/*
 * Hosts two chart fragments, body fat and weight, as switchable tabs, and loads their shared chart
 * data from the API. onCreate reads the intent extras and builds the fragments, or recovers them
 * after a restore. It then sets their chart types and shows the tab given by "index", adding the
 * fragments on a fresh start. loadChartData fetches a date range, fills chartData, hands it to
 * both fragments and triggers drawing. init starts the default three-month load once both
 * fragments report isViewLoaded.
 */
package kr.co.ixrerel.fitrainer;

import android.app.FragmentTransaction;
import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ChartData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 차트 화면 액티비티
 * 체지방률, 체중 차트 프래그먼트를 포함하고 있다.
 */
public class ChartActivity extends BaseActivity {

	/**
	 * Set in onCreate; the API callbacks use it as the context that shows and hides the loading
	 * indicator.
	 */
	public static ChartActivity self;
	
	/**
	 * Highlighted tab; it starts as chart_tab1, so onClickTab ignores a first click on that tab.
	 */
	private TextView prevTab;
	
	private ChartBaseFragment currentFrag;
	
	private Date date;
	
	private String userId;
	private String userName;
	
	private boolean initialized = false;
	
	/**
	 * Index 0 is the fat chart and index 1 the weight chart, matching tab1/tab2 and the tags
	 * "chart0"/"chart1".
	 */
	private ChartBaseFragment[] frags = new ChartBaseFragment[2];

	/**
	 * The same list object goes to both fragments on each load; it is cleared and refilled on each
	 * successful response.
	 */
	private ArrayList<ChartData> chartData = new ArrayList<ChartData>();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_chart);
		self = this;
		
		prevTab = (TextView)findViewById(R.id.chart_tab1);
		
		date = new Date();
		// With no "date" extra the time is -1 milliseconds.
		date.setTime(getIntent().getLongExtra("date", -1L));
		
		userId = getIntent().getStringExtra("userid");
		userName = getIntent().getStringExtra("username");
		
		initListeners();
		setTitle(R.string.chart);
		if (savedInstanceState == null) {
			frags[0] = ChartBodyFragment.newInstance(this);
			frags[1] = ChartWeightFragment.newInstance(this);
		} else {
			// The pages the FragmentManager restored, tied to this activity again.
			for (int i = 0; i < frags.length; i++) {
				// These tags must match the ones given in initializeChartFragments, or the lookup
				// returns null.
				frags[i] = (ChartBaseFragment) getFragmentManager().findFragmentByTag("chart" + i);
				frags[i].context = this;
				frags[i].activity = this;
			}
		}
		// The types are set again after a restore as well as on a fresh start.
		frags[0].setChartType(ChartBaseFragment.ChartType.Fat);
		frags[1].setChartType(ChartBaseFragment.ChartType.Weight);

		// Must be 0 or 1, since showTab indexes frags and a two-element tab id array with it.
		int index = getIntent().getIntExtra("index", 0);
		showTab(index);

		// Restored fragments are already attached by the FragmentManager, so they are added only
		// on a fresh start.
		if (savedInstanceState == null)
			initializeChartFragments();
		
	}
	
	/**
	 * Example: called on 10 May, this loads 10 February to 10 May; nothing loads until both views
	 * exist.
	 */
	public void init() {
		if (frags[0].isViewLoaded && frags[1].isViewLoaded) {
			Calendar to = Calendar.getInstance();
			Calendar from = Calendar.getInstance();
			
			from.add(Calendar.MONTH, -3);
			loadChartData(from, to);
			
		}
	}
	
	
	private void initializeChartFragments() {
		try {
			initialized = true;
			
			FragmentTransaction trans = getFragmentManager().beginTransaction();
			// Both fragments share R.id.container; showTab and onClickTab switch between them by
			// hiding and showing.
			trans.add(R.id.container, frags[0], "chart0");
			trans.add(R.id.container, frags[1], "chart1");
			trans.commit();
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	
	/**
	 * 화면의 탭 표시 function
	 * @param index
	 */
	private void showTab(int index) {
		// 초기에 tab 보여주기

		FragmentTransaction trans = getFragmentManager().beginTransaction();
		// Only the chosen fragment stays visible.
		for (int i = 0; i < frags.length; i++) {
			if (i == index)
				trans.show(frags[i]);
			else
				trans.hide(frags[i]);

		}

		trans.commit();
		
		currentFrag = frags[index];
		// With index 0 this call returns at once, because prevTab already is tab1.
		onClickTab(findViewById(new int[]{R.id.chart_tab1, R.id.chart_tab2}[index]));
		
	}
	
	public void load3MonthsChartData() {
		Calendar to = Calendar.getInstance();
		Calendar from = Calendar.getInstance();
		
		from.add(Calendar.MONTH, -3);
		loadChartData(from, to);
	}
	
	/**
	 * Example: called on 10 May 2024, this loads 10 May 2023 to 10 May 2024.
	 */
	public void loadYearChartData() {
		Calendar to = Calendar.getInstance();
		Calendar from = Calendar.getInstance();
		
		from.add(Calendar.YEAR, -1);
		loadChartData(from, to);
	}
	
	public void loadChartData(Calendar from, Calendar to) {
		APIWrapper api = APIWrapper.getInstance(this);
		
		Util.showLoading(self);
		
		api.retrieveChart(userId, from.getTime(), to.getTime(), new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				// On error both charts are drawn with whatever data they already hold.
				for (int i = 0; i < frags.length; i++) {
					frags[i].drawChart();
				}
				Util.hideLoading(self);
			}
			
			@Override
			public void onDataReceived(JSONObject json) {
				try {
					
					// If parsing fails partway, the list keeps the entries added so far and no
					// chart is redrawn, but loading is still hidden below.
					chartData.clear();
					// Expects the response shape {"result": {"data": [...]}} with one chart entry
					// per array element.
					JSONArray data = json.getJSONObject("result").getJSONArray("data");
					
					for (int i = 0; i < data.length(); i++) {
						JSONObject j = data.getJSONObject(i);
						chartData.add(ChartData.parseJson(j));
						
					}
					for (int i = 0; i < frags.length; i++) {
						frags[i].setChartData(chartData);
					}
					
					// The fat chart draws directly; the weight chart goes through loadCategory, so
					// frags[1] must be a ChartWeightFragment.
					frags[0].drawChart();
					((ChartWeightFragment)frags[1]).loadCategory();
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				Util.hideLoading(self);
			}
		});
	}
	
	/**
	 * 카테고리 버튼 클릭 이벤트
	 * @param view
	 */
	public void onClickCategory(View view) {
		// Forwards to whichever fragment is visible.
		currentFrag.onClickCategory(view);
	}
	
	
	public void onClickTab(View view) {
		
		TextView v = (TextView)view;
		// A click on the already highlighted tab changes nothing.
		if (v.getId() == prevTab.getId())
			return;
		
		prevTab.setTextColor(Color.WHITE);
		v.setTextColor(getResources().getColor(R.color.title_blue));

		prevTab.setBackgroundResource(0);
		v.setBackgroundResource(R.drawable.area_tab_w);
		
		prevTab = v;
		FragmentTransaction trans = getFragmentManager().beginTransaction();
		trans.hide(currentFrag);
		
		// An unknown view id falls back to index 0, the fat chart.
		int index = 0;
		
		switch (v.getId()) {
			case R.id.chart_tab1 : index = 0; break;
			case R.id.chart_tab2 : index = 1; break;
		}
		
		currentFrag = frags[index];
		trans.show(currentFrag);
		
		trans.commit();
		
	}
}
