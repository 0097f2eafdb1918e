/*
 * Shows one month as a 6-row by 7-column grid of day cells that starts on the Sunday on or before
 * the month's first day. setDate computes that starting Sunday into firstDay. The adapter's
 * getView derives each cell's date by adding the cell position in days to a copy of firstDay. It
 * then colours Sundays, shows activity dots looked up by date key in mapDots, and marks the
 * focused date or today. Each setter stores its state and calls notifyDataSetChanged so the
 * visible cells are rebuilt.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.DotsData;
import kr.co.ixrerel.fitrainer.util.Log;

/**
 * 달력 그리드 뷰
 */
public class CalendarGridView extends RelativeLayout {
	private Context context;
	private GridView gridView;
	
	
	/**
	 * Date of grid cell 0, always a Sunday, because setDate steps back DAY_OF_WEEK - 1 days and
	 * Calendar numbers Sunday as 1; getView only reads clones of it.
	 */
	private Calendar firstDay;
	/**
	 * Set once in the GridAdapter constructor, so a view kept open past midnight keeps marking the
	 * old day.
	 */
	private Calendar today;
	/**
	 * Date drawn with the focus background; starts as the current moment in init and is compared
	 * by year, month and day only.
	 */
	private Calendar calFocused;
	private Date date;
	
	private GridAdapter adapter;
	
	/**
	 * Dot flags per date, keyed as built in getView; null means no cell shows dots.
	 */
	private HashMap<String, DotsData> mapDots;
	private boolean enabled = true;
	
	public CalendarGridView(Context context) {
		super(context);

		init(context);

	}
	
	public CalendarGridView(Context context, AttributeSet attrs) {
		super(context, attrs);

		init(context);
	}
	
	/**
	 * The adapter is created before setDate, so its constructor has set today and firstDay exists
	 * before the grid asks for its first cell.
	 */
	private void init(Context context) {
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_calendar_grid, this);
        date = new Date();
        if (context != null) {
            gridView = (GridView)v.findViewById(R.id.calendar_grid);
            gridView.setVerticalScrollBarEnabled(false);
            gridView.setHorizontalScrollBarEnabled(false);
			adapter = new GridAdapter(context);
			Calendar c = Calendar.getInstance();
			
			calFocused = Calendar.getInstance();
			setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
			gridView.setAdapter(adapter);
		}
	}
	
	/**
	 * Relies on the adapter built in init, since there is no null check here.
	 */
	public void setFocusedDate(Date date) {
		calFocused = Calendar.getInstance();
		calFocused.setTime(date);
		adapter.notifyDataSetChanged();
	}
	
	public void setChildEnabled(boolean enabled) {
		this.enabled = enabled;
		adapter.notifyDataSetChanged();
	}
	
	public void setDotsData(HashMap<String, DotsData> dots) {
		mapDots = dots;
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * month is Calendar's 0-based month. Example: year 2024, month 5 (June); 1 June 2024 is a
	 * Saturday, so dow is 7 and adding 1 - 7 days gives Sunday 26 May 2024 as firstDay.
	 */
	public void setDate(int year, int month) {
		Log.d("year=" + year + " month=" + month);
		Calendar c = Calendar.getInstance();
		c.set(Calendar.YEAR, year);
		c.set(Calendar.MONTH, month);
		c.set(Calendar.DAY_OF_MONTH, 1); // 설정월의 첫날
		
		int dow = c.get(Calendar.DAY_OF_WEEK); // Sun. ~ Sat.로 1~7
		
		// A month that starts on a Sunday has dow 1, so the offset is 0 and the grid begins on the
		// 1st itself.
		c.add(Calendar.DATE, 1 - dow);
		firstDay = c;
		
		if (adapter != null) {
			adapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Only year and month are used, so the grid shows the whole month holding c whatever its day.
	 */
	public void setDate(Calendar c) {
		setDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH));
	}
	
	public class GridAdapter extends BaseAdapter {
		Context context;
		LayoutInflater inflater;
		
		public GridAdapter(Context context) {
			this.context = context;
			inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			today = Calendar.getInstance();
		}

		@Override
		public int getCount() {
			// The worst case is a 31-day month starting on Saturday, which needs 6 leading cells
			// plus 31 = 37 cells, so 42 always fits; the spare cells show the next month's days.
			return 42; // 6 rows(weeks) * 7 columns(days per week)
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
		public View getView(int position, View v, ViewGroup parent) {
			Calendar c1 = null;
			
			if (v == null) {
				v = inflater.inflate(R.layout.view_calendar_day, null);
			}
			
			// Cloning keeps firstDay unchanged. Example: firstDay 26 May 2024 and position 10 give
			// 5 June 2024.
			c1 = (Calendar)firstDay.clone(); // 그리드뷰 첫번째 셀에 맞춰 설정된 날짜
			c1.add(Calendar.DATE, position);
			

			// 날짜 부분
			TextView day = (TextView)v.findViewById(R.id.day);
			day.setBackgroundDrawable(null);
			day.setText(c1.get(Calendar.DATE) + "");
			day.setTag(c1.getTime()); // 날짜 data를 태깅
			
			// 색상 지정부분
			if (c1.get(Calendar.DAY_OF_WEEK) == Calendar.SUNDAY) {
				day.setTextColor(getResources().getColor(R.color.common_red));
				
			} else {
				day.setTextColor(Color.BLACK);
			}
			
			// 해당 일 점찍기

			final String key = String.format(Locale.US, "%4d%02d%02d", c1.get(Calendar.YEAR)
					, c1.get(Calendar.MONTH) + 1, c1.get(Calendar.DATE));
			
			// The key is yyyyMMdd, with MONTH + 1 because Calendar months start at 0; 5 March 2024
			// becomes "20240305". Keys in mapDots must use this same format.
			// A recycled cell's dots belong to its earlier date; they show again only if this date
			// has dots.
			View oldDots = v.findViewById(R.id.dots_wrapper);
			if (oldDots != null) {
				oldDots.setVisibility(View.GONE);
			}
			if (mapDots != null) {
				DotsData dots = mapDots.get(key);
				if (dots != null) {
					View dotsView = v.findViewById(R.id.dots_wrapper);
					// The dots layout is inflated into a cell once and reused by later dates drawn
					// in the same cell.
					if (dotsView == null) {
						dotsView = inflater.inflate(R.layout.view_dots_calendar, null);
						((ViewGroup)v).addView(dotsView);
					}

					// These rules pin the dots to the bottom centre; they take effect only when
					// the cell root is a RelativeLayout.
					RelativeLayout.LayoutParams param = new RelativeLayout.LayoutParams(
							RelativeLayout.LayoutParams.WRAP_CONTENT,
							RelativeLayout.LayoutParams.WRAP_CONTENT);
					param.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
					param.addRule(RelativeLayout.CENTER_HORIZONTAL);
					dotsView.setLayoutParams(param);
					dotsView.setVisibility(View.VISIBLE);

					// Each of the four dots is shown or hidden on its own flag, so any combination
					// can appear.
					dotsView.findViewById(R.id.dot_aerobic).setVisibility(dots.hasAerobic ? View.VISIBLE : View.GONE);
					dotsView.findViewById(R.id.dot_weight).setVisibility(dots.hasWeight ? View.VISIBLE : View.GONE);
					dotsView.findViewById(R.id.dot_food).setVisibility(dots.hasFood ? View.VISIBLE : View.GONE);
					dotsView.findViewById(R.id.dot_schedule).setVisibility(dots.hasSchedule ? View.VISIBLE : View.GONE);

				}
			}
			
			
			// 선택된 날짜 표시 부분
			if (calFocused != null && c1.get(Calendar.YEAR) == calFocused.get(Calendar.YEAR)
					&& c1.get(Calendar.MONTH) == calFocused.get(Calendar.MONTH)
					&& c1.get(Calendar.DATE) == calFocused.get(Calendar.DATE)) {
				day.setTextColor(Color.WHITE);
				day.setBackgroundResource(R.drawable.ic_schedule_focus_b);
				
			} else if (c1.get(Calendar.YEAR) == today.get(Calendar.YEAR)
					&& c1.get(Calendar.MONTH) == today.get(Calendar.MONTH) && c1.get(Calendar.DATE) == today.get(Calendar.DATE)) {
				// Only the background changes here, so today keeps the red or black text chosen
				// above.
				day.setBackgroundResource(R.drawable.ic_schedule_today_cc);
			}
			
			return v;
		}

	}
}
