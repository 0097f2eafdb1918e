/*
 * Shows one exercise's lifting-weight history as a line chart. onCreateView labels the category
 * tabs, hooks up the period radio group and the exercise label, then calls activity.init().
 * loadCategory makes sure the WeightCategories singleton is fetched once, and then parseData
 * regroups the inherited rawChartData into mapWeight (exercise id to dated weights) and
 * mapExercise (category code to exercises). getExerciseList picks a default exercise for the
 * selected category, and drawChart builds the chart from that exercise's list. A category tap or a
 * pick in the exercise dialog updates the selection and redraws, while a period change only asks
 * the activity to load data.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ChartData;
import kr.co.ixrerel.fitrainer.datatype.ChartWeightData;
import kr.co.ixrerel.fitrainer.datatype.IdNameData;
import kr.co.ixrerel.fitrainer.datatype.WeightCategories;
import kr.co.ixrerel.fitrainer.datatype.WeightTrainingData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.achartengine.GraphicalView;
import org.achartengine.chart.CubicLineChart;
import org.achartengine.chart.PointStyle;
import org.achartengine.model.XYMultipleSeriesDataset;
import org.achartengine.model.XYSeries;
import org.achartengine.renderer.XYMultipleSeriesRenderer;
import org.achartengine.renderer.XYSeriesRenderer;
import org.json.JSONObject;

public class ChartWeightFragment extends ChartBaseFragment {

	/**
	 * One weight reading on one date; parseData appends these in the order the days appear in
	 * rawChartData.
	 */
	public class DateWeightData{
		public Date date;
		public double weight;
		public DateWeightData(Date date, double weight) {
			this.date = date;
			this.weight = weight;
		}
	}
	
	/**
	 * Keyed by exercise id. A list is created only when a positive weight is seen and is filled at
	 * once, so every list stored here is non-empty.
	 */
	private HashMap<String, ArrayList<DateWeightData>> mapWeight= new HashMap<String, ArrayList<DateWeightData>>();
	/**
	 * Keyed by category code (the part field, such as "C"); an exercise is added only when its
	 * first positive weight creates its mapWeight entry.
	 */
	private HashMap<String, HashSet<IdNameData>> mapExercise= new HashMap<String, HashSet<IdNameData>>();
	
	private Calendar baseCal;
	/**
	 * Null when the current category has no exercises, which makes drawChart show the empty state.
	 */
	private String selectedExerciseId;
	/**
	 * A category code matching mapExercise keys; parseData sets it to "C" when it is still null.
	 */
	private String selectedCategory;
	private TextView selectedExercise;

	/**
	 * Exercises of the current category, read by the picker dialog; null when the category has
	 * none.
	 */
	private HashSet<IdNameData> categoryExercises;
	

	/**
	 * The context is cast to ChartActivity, so any other Context throws ClassCastException here.
	 */
	public static ChartWeightFragment newInstance(Context context) {
		ChartWeightFragment f = new ChartWeightFragment();
		f.isViewLoaded = false;
		f.context = context;
		f.activity = (ChartActivity)context;
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	/**
	 * The two always point to the same view once a category change finishes; the dialog title is
	 * read from the current one.
	 */
	private View viewCurrCategory;
	private View viewPrevCategory;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		 RelativeLayout layout = (RelativeLayout)inflater.inflate(R.layout.fragment_chart_weight, null);
		 rootView = layout;
		 
		this.inflater = inflater;
		
		// Labels are assigned by index, so the string array must list at least seven entries in
		// the same order as res, or indexing fails.
		String[] parts = getResources().getStringArray(R.array.weight_category);
		int[] res = {
			R.id.category_chest, R.id.category_back, R.id.category_leg, R.id.category_shoulder,
			R.id.category_abs,R.id.category_arm,R.id.category_etc
		};
		
		for(int i=0;i<res.length;i++){
			TextView title = (TextView)rootView.findViewById(res[i]);
			title.setText(parts[i]);
		}
		
		RadioGroup radiogroup = (RadioGroup)rootView.findViewById(R.id.radiogroup);
		radiogroup.setOnCheckedChangeListener(checkedChangeListener);
		
		// Chest starts selected, matching the "C" default that parseData falls back to.
		viewPrevCategory = rootView.findViewById(R.id.category_chest);
		viewPrevCategory.setSelected(true);
		viewCurrCategory = viewPrevCategory;
		
		selectedExercise = (TextView)rootView.findViewById(R.id.part);
		selectedExercise.setOnClickListener(partClickListener);
		
		// The flag is set before activity.init() runs, because the views that getExerciseList and
		// drawChart touch exist only from here on.
		isViewLoaded = true;
		activity.init();
		
		return rootView;
	}
	
	/**
	 * The singleton is created before the request is sent, so a second call while the request is
	 * pending takes the else branch. On error it is destroyed so the next call fetches again.
	 */
	public void loadCategory(){
		if(WeightCategories.getInstance()==null){
			WeightCategories.createInstance();
			
			Util.showLoading(getActivity());
			
			APIWrapper api = APIWrapper.getInstance(ChartWeightFragment.this.getActivity());
			api.retrieveWeightCategories(new ResponseCallback(){
	
				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					
					Util.hideLoading(ChartWeightFragment.this.getActivity());
					WeightCategories.getInstance().parseJson(jsonResponse);
					
					parseData();
				}
	
				@Override
				public void onError(int errorCode, String errorMsg) {
					Util.hideLoading(ChartWeightFragment.this.getActivity());
					Util.makeToast(ChartWeightFragment.this.getActivity(), R.string.error_network, Toast.LENGTH_LONG).show();
					
					WeightCategories.destroyInstance();
				}
				
			});
		}else{
			parseData();
		}
	}
	
	/**
	 * A tap on the category that is already selected does nothing. An id outside the seven cases
	 * keeps the old code but still moves the highlight. getExerciseList must run before drawChart
	 * so selectedExerciseId belongs to the new category.
	 */
	@Override
	public void onClickCategory(View view) {
		//check if category is not selected
		if(view.getId() != viewPrevCategory.getId()){
			viewCurrCategory = view;
			viewPrevCategory.setSelected(false);
			switch(view.getId()){
			case R.id.category_chest:
				selectedCategory= "C";
				break;
			case R.id.category_back:
				selectedCategory= "B";
				break;
			case R.id.category_leg:
				selectedCategory= "L";
				break;
			case R.id.category_shoulder:
				selectedCategory= "S";
				break;
			case R.id.category_abs:
				selectedCategory= "AB";
				break;
			case R.id.category_arm:
				selectedCategory= "A";
				break;
			case R.id.category_etc:
				selectedCategory= "E";
				break;
			}
			getExerciseList(selectedCategory);
			view.setSelected(true);
			viewPrevCategory = view;
			
			drawChart();
		}
	}
	
	@Override
	public void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Stores the inherited mContent under this key.
		outState.putString("TestFragment:Content", mContent);
	}

	@Override
	public void setChartData(ArrayList<ChartData> chartData) {
		super.setChartData(chartData);
	}

	/**
	 * Both maps are cleared first so a reload replaces the groups rather than adding to them.
	 * Example: day D1 has bench (id 7, part C, 60) and day D2 has bench at 65 and squat at 0. The
	 * result is mapWeight {7: [D1 60, D2 65]} and mapExercise {C: {7 bench}}, and squat appears
	 * nowhere. The category is kept across reloads, but the default exercise is chosen again.
	 */
	private void parseData() {
		
		mapWeight.clear();
		mapExercise.clear();
		for (int i=0; i<rawChartData.size(); i++) {
			ArrayList<ChartWeightData> data = rawChartData.get(i).weightData;
			if (data == null) continue;

			Date date = rawChartData.get(i).date;
			for (int k=0; k<data.size(); k++) {
				ChartWeightData w = data.get(k);
				String id = w.id;
				String part = w.part;
				String name = w.name;
				double weight = w.weight;
				
				Log.d(w.toString());
				
				// Readings of zero or less are dropped before any map entry is made, so an
				// exercise with no positive weight never reaches the picker.
				if(weight<=0)
					continue;
				
					ArrayList<DateWeightData> arr = mapWeight.get(id);
					if (arr == null) {
						arr = new ArrayList<DateWeightData>();
						mapWeight.put(id, arr);
						
						HashSet<IdNameData> set = mapExercise.get(part);
						if(set == null){
							set = new HashSet<IdNameData>();
							mapExercise.put(part, set);
						}
						set.add(new IdNameData(id, name));
						
						Log.d("Adding category:"+part+":"+id+":"+name);
					}
					arr.add(new DateWeightData(date, weight));
				
			}
		}
		
		if(selectedCategory == null)
			selectedCategory = "C";
		
		getExerciseList(selectedCategory);
		
		Log.d("selectedCategory "+selectedExerciseId);
		drawChart();
	}
	
	/**
	 * Chooses the exercise whose name sorts first, using String.compareTo, so uppercase letters
	 * sort before lowercase.
	 */
	public void getExerciseList(String category){
		HashSet<IdNameData> set = mapExercise.get(category);
		// With no exercises, the label is disabled so the picker dialog cannot open on a null
		// categoryExercises.
		if(set == null || set.size() == 0){
			categoryExercises = null;
			selectedExerciseId = null;
			selectedExercise.setText(R.string.chart_no_data);
			selectedExercise.setEnabled(false);
		}else{
			categoryExercises = set;
			
			// The comparator looks only at names, so two exercises with the same name collapse
			// into one entry here.
			Set<IdNameData> treeSet = new TreeSet<IdNameData>(new Comparator<IdNameData>(){

				@Override
				public int compare(IdNameData lhs, IdNameData rhs) {
					return lhs.name.compareTo(rhs.name);
				}
			}); 
			treeSet.addAll(categoryExercises);
			IdNameData data = (IdNameData)treeSet.toArray()[0];
			
			selectedExerciseId = data.id;
			selectedExercise.setText(data.name);
			selectedExercise.setEnabled(true);
		}
	}
	
	/**
	 * The flow is: clear the inherited chartData, then map readings to day slots, size the Y axis
	 * from the weights, add the plotted series plus a second series, and replace the chart view.
	 */
	@Override
	public void drawChart() {
		super.drawChart();
		
		if(context == null)
			return;
		
		if(baseCal == null)
			baseCal = Calendar.getInstance();

	    final float LABEL_TEXT_SIZE = 20.0F;
	    
	    ArrayList<Double> yWeight = new ArrayList<Double>();
	    ArrayList<Double> mins = new ArrayList<Double>();
	    ArrayList<Double> maxes = new ArrayList<Double>();
	    
	    int baseIdx = Integer.MAX_VALUE;
		
		chartData.clear();

		Log.d("drawChart");
		if(selectedExerciseId == null){
			Log.w("selectedExerciseId==null");
			showEmpty();
		}else{
			// selectedExerciseId only comes from mapExercise entries, and each has a non-empty
			// mapWeight list, so this lookup finds data.
			ArrayList<DateWeightData> weightData = mapWeight.get(selectedExerciseId);
			Log.d("weightData:size="+weightData.size());
			if(weightData.size()==0){
				showEmpty();
			}else{
			
				rootView.findViewById(R.id.chart_no_chart).setVisibility(View.GONE);
				
				Calendar today = Calendar.getInstance();
				// x holds totalDays slots filled by getXLabels, and arrChartData is indexed by the
				// same slots.
				int[] x = new int[totalDays];
				arrChartData = new ChartData[totalDays];
				
				getXLabels(x);
				
				if(baseIdx>=totalDays)
					baseIdx = totalDays-1;
				
				XYSeries weightSeries = new XYSeries("");
		
				Calendar c2 = Calendar.getInstance();
				
				// Today maps to the last slot. Example: with totalDays 90, a reading 3 days old
				// lands at index 86, and anything older than 89 days gives a negative index and is
				// skipped. When two readings share a day, arrChartData keeps the one handled last,
				// which is the earlier one in the list.
				for (int i = weightData.size()-1; i >= 0; i--) {
					DateWeightData data = weightData.get(i);
		
					Date date = data.date;
					c2.setTime(date);
					
					long diff = Util.daysBetween(date, today.getTime());
					int index = (int) (x.length - 1 - diff);
					if (index<0) continue;
					
		
					if (!Double.isNaN(data.weight)&& data.weight > 0) {
						weightSeries.add(x[index], data.weight);
						yWeight.add(data.weight);
						
						ChartData cd = new ChartData();
						cd.date = data.date;
						cd.weight = data.weight;
						arrChartData[index] = cd;
					}
					
				}
				
					
				// Collections.min throws on an empty list, which happens when every reading falls
				// outside the range. It is caught, so mins stays empty.
				try{
				mins.add( Collections.min(yWeight) );
				}catch(Exception e){e.printStackTrace();}
				
				try{
				maxes.add( Collections.max(yWeight) );
				}catch(Exception e){e.printStackTrace();}
	
				dataset = new XYMultipleSeriesDataset();
				XYSeriesRenderer weightRenderer = new XYSeriesRenderer();
				weightRenderer.setColor(colorWeight);
				weightRenderer.setPointStyle(PointStyle.CIRCLE);
				weightRenderer.setDisplayChartValues(false);
				weightRenderer.setChartValuesSpacing(10);
				weightRenderer.setLineWidth(lineWidth);
				weightRenderer.setFillPoints(true);
				weightRenderer.setChartValuesTextSize(LABEL_TEXT_SIZE);
				weightRenderer.setShowLegendItem(false);
				
				mRenderer = new XYMultipleSeriesRenderer();
				dataset.addSeries(weightSeries);
				mRenderer.addSeriesRenderer(weightRenderer);
				
				// A second series drawn as a wide vertical bar, 35dp wide for the Calorie chart
				// type and 20dp otherwise, and kept in the inherited Line field.
				Line = new XYSeries("dummy");
				dataset.addSeries(Line);
				XYSeriesRenderer lineRenderer = new XYSeriesRenderer();
				lineRenderer.setColor(colorVerticalLine);
				lineRenderer.setDisplayChartValues(false);
				lineRenderer.setLineWidth( chartType==ChartType.Calorie ? Util.dipToPixels(context, 35) : Util.dipToPixels(context, 20));
				lineRenderer.setFillPoints(false);
	
				lineRenderer.setShowLegendItem(false);
				
				mRenderer.addSeriesRenderer(lineRenderer);
				
				mRenderer.setZoomButtonsVisible(false);
				mRenderer.setPanEnabled(true,false);
				// Panning is horizontal only, from -1 to x.length.
				mRenderer.setPanLimits(new double[]{-1,x.length,0,0});
				
				mRenderer.setZoomEnabled(false,false);
				mRenderer.setShowGrid(false);
				// Chart taps are enabled only for the weekly period.
				mRenderer.setClickEnabled(chartPeriod==0);
				mRenderer.setApplyBackgroundColor(true);
				mRenderer.setBackgroundColor(Color.WHITE);
				mRenderer.setMarginsColor(Color.WHITE);
				
				mRenderer.setTextTypeface(Typeface.SANS_SERIF);
				mRenderer.setLabelsTextSize(Util.dipToPixels(context, 12));
				mRenderer.setXLabelsColor(colorLabel);
				mRenderer.setYLabelsColor(0, colorLabel);
	
				mRenderer.setLegendTextSize(Util.dipToPixels(context, 10));
				mRenderer.setLegendHeight(Util.dipToPixels(context, 30));
				
				mRenderer.setXAxisColor(colorAxis);
				mRenderer.setYAxisColor(colorAxis);
				
				mRenderer.setMargins(new int[] { Util.dipToPixels(activity, 15),
						Util.dipToPixels(activity, 40), Util.dipToPixels(activity, 15),
						Util.dipToPixels(activity, 15) });
	
				mRenderer.setYLabelsPadding(50);
				mRenderer.setXLabels(0);
				mRenderer.setSelectableBuffer(50);
	
				mRenderer.setShowGridX(true);
				// Week labels every slot, month labels every 7th slot, and other periods label
				// only where the text changes. For example, labels "Jan", "Jan", "Feb" get marks
				// at 0 and 2.
				if(chartPeriod==0){
			        for (int i = 0; i < x.length; i++) {
			        	mRenderer.addXTextLabel(i, xLabels.get(i));
			        }
				}else 	if(chartPeriod==1){
					for (int i = 0; i < x.length; i+=7) {
			        	mRenderer.addXTextLabel(i, xLabels.get(i));
					}
				}else{
					// label only where the label text changes
					String prevLabel = "";
					for (int i = 0; i < x.length; i++) {
						String label = xLabels.get(i);
						if(!label.equals(prevLabel)){
							mRenderer.addXTextLabel(i, label);
							prevLabel = label;
						}
					}
				}
				
				        	
		        // Dots are drawn only in the weekly period.
		        if(chartPeriod==0)
		        	 mRenderer.setPointSize(dotSize);
		        else
		        	 mRenderer.setPointSize(0);
		        
		        // The later setXAxisMin call, with weekStartIndex-0.5, is the one that takes
		        // effect.
		        mRenderer.setXAxisMin(-1);
				mRenderer.setXAxisMax(x[x.length-1]+0.5f);
			
				
				// Defaults of 0 and 100 remain when no reading is in range. Example: weights of 60
				// to 65 give a Y axis from 48 to 78.
				double minY = 0, maxY = 100;
				try{
				minY = Collections.min(mins);
				}catch(Exception e){e.printStackTrace();}
				
				try{
				maxY = Collections.max(maxes);
				}catch(Exception e){e.printStackTrace();}
				
				int xIdxMax = weekStartIndex+maxDays;
				if(xIdxMax>=x.length)
					xIdxMax = x.length-1;
				
				mRenderer.setYAxisMin(minY*0.8,0);
				mRenderer.setYAxisMax(maxY*1.2,0);
				
				mRenderer.setXAxisMin(weekStartIndex-0.5);
				
				chart_container = (FrameLayout)rootView.findViewById(R.id.chart_layout);
				
				// The smoothing value is 0.5 for month and quarter and 0 for week, which gives
				// straight segments.
				xyChart = new CubicLineChart(dataset, mRenderer, chartPeriod>0 ? 0.5f : 0f);
				graphicalView = new GraphicalView(getActivity(), xyChart);
				graphicalView.setOnTouchListener(chartTouchListener);
				graphicalView.setOnClickListener(chartClickListener);
				
				// The old chart view is removed first, so each redraw replaces it instead of
				// stacking views.
				chart_container.removeAllViews();
				chart_container.addView(graphicalView);
				
				showInfoLine(x, weightSeries);
			}//if(weightData.size()==0)
		}//if(selectedExerciseId == null)
		
	}
	
	/**
	 * Supplies the exercise picker rows. setData must be called before the list asks for getCount.
	 * getItem and getItemId give nothing useful, so rows map back to exercises only by position in
	 * the array.
	 */
	public class ExerciseAdapter extends BaseAdapter {
		private LayoutInflater inflater = null;
		private Activity activity;
		private IdNameData[] data;
		public boolean canAddManually = false;
		
		public ExerciseAdapter(Activity a) {
			this.activity = a;
			inflater = (LayoutInflater) this.activity
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public void setData(IdNameData[] data){
			this.data = data;
		}
		@Override
		public int getCount() {
			return data.length;
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;
			// A recycled row is reused as is; text and icon visibility are reset below for each
			// position.
			if (convertView == null)
				vi = inflater.inflate(R.layout.list_alertdialog_weight, null);
			TextView text = (TextView) vi.findViewById(R.id.text);
			text.setText(data[position].name);
			ImageView icon = (ImageView)vi.findViewById(R.id.image);
			
			WeightTrainingData weightData = WeightCategories.getExerciseWithId(data[position].id);
			// The icon is shown only when WeightCategories knows the id and has a non-empty icon
			// URL.
			if(weightData != null && weightData.icon != null && weightData.icon.length()>0){
				icon.setVisibility(View.VISIBLE);
				ImageLoader.getInstance().displayImage(weightData.icon, icon);
			}else{
				icon.setVisibility(View.GONE);
			}
			return vi;
		}

		
	}

	/**
	 * Sorts categoryExercises the same way getExerciseList does, so row order matches how the
	 * default was chosen. The dialog index then maps straight into data. This depends on
	 * categoryExercises being non-null, which getExerciseList ensures by disabling the label when
	 * the category is empty.
	 */
	private View.OnClickListener partClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());
			
			final ArrayList<String> names = new ArrayList<String>();
			
			Set<IdNameData> treeSet = new TreeSet<IdNameData>(new Comparator<IdNameData>(){

				@Override
				public int compare(IdNameData lhs, IdNameData rhs) {
					return lhs.name.compareTo(rhs.name);
				}
			}); 
			treeSet.addAll(categoryExercises);
			final IdNameData[] data = treeSet.toArray(new IdNameData[0]);
			
			for(int i=0;i<data.length;i++){
				names.add(data[i].name);
			}
			
			ExerciseAdapter adapter = new ExerciseAdapter(getActivity());
			adapter.setData(data);
			
			// viewCurrCategory must be a TextView for this cast to succeed.
			ab.setTitle(((TextView)viewCurrCategory).getText().toString());
			ab.setAdapter(adapter, new DialogInterface.OnClickListener() {
				public void onClick(DialogInterface dialog, int whichButton) {
					selectedExerciseId = data[whichButton].id;
					selectedExercise.setText(data[whichButton].name);
					drawChart();
					dialog.dismiss();
				}
			});
			ab.show();
		}
	};
	
	/**
	 * Week loads three months of data, while month and quarter both load a year. Only chartPeriod
	 * differs between the last two, and it changes the labels and smoothing in drawChart.
	 */
	private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener(){

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {
			switch (checkedId) {
				case R.id.week:
					chartPeriod = 0;
					activity.load3MonthsChartData();
					break;
				case R.id.month:
					chartPeriod = 1;
					activity.loadYearChartData();
					break;
				case R.id.quarter:
					chartPeriod = 2;
					activity.loadYearChartData();
					break;
			}
			
		}
	};
}
