/*
 * A month calendar control made of a header label, previous and next buttons, and an
 * InfiniteViewPager of CalendarGridView pages. CalendarPagerAdapter creates and removes the grid
 * views for its 3 pages, and CalendarPagerInfiniteAdapter wraps it to set each page up. Each
 * page's month is selectedDate moved by the page position minus the pager's getOffsetAmount()
 * months. Both adapters return POSITION_NONE, so notifyDataSetChanged makes the pager build its
 * pages again with the current dotsData and selectedDate. The header is rewritten on each page
 * change and on setSelectedDate.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;

import kr.co.ixrerel.fitrainer.datatype.DotsData;
import kr.co.ixrerel.fitrainer.library.InfinitePagerAdapter;
import kr.co.ixrerel.fitrainer.library.InfiniteViewPager;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

/**
 * 달력 컨트롤 뷰
 */
public class CalendarView extends FrameLayout {
	private Context context;
	
	/**
	 * Shared by both nav buttons; any view whose id is not calendar_prev moves one page forward,
	 * with animation.
	 */
	private View.OnClickListener onClickNav = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			
			int nCurrent = infPager.getCurrentItem();
			
			if (v.getId() == R.id.calendar_prev) {
				infPager.setCurrentItem(nCurrent - 1, true);
				
			} else {
				infPager.setCurrentItem(nCurrent + 1, true);
			}
		}
	};

	private CalendarPagerAdapter adapter;
	private CalendarPagerInfiniteAdapter infAdapter;
	private InfiniteViewPager infPager;
	/**
	 * One map shared by every page; each page receives it when instantiated.
	 */
	private HashMap<String, DotsData> dotsData;

	/**
	 * Anchor for paging. The page at getOffsetAmount() shows this date's month, and every page
	 * focuses this date.
	 */
	private Date selectedDate;
	
	/**
	 * Used only to write the header text during init.
	 */
	private Date date;
	private Calendar firstDay;
	
	public CalendarView(Context context, AttributeSet attrs) {
		super(context, attrs);
		init(context);
	}
	
	public CalendarView(Context context) {
		super(context);
		init(context);
	}
	
	/**
	 * Relies on infAdapter from init; the rebuilt pages pick up the new map in instantiateItem.
	 */
	public void setDotsData(HashMap<String, DotsData> dots) {
		dotsData = dots;

		infAdapter.notifyDataSetChanged();
	}
	
	/**
	 * Updates the header, rebuilds the pages around the new anchor, and returns the pager to item
	 * 0, the same item set in init.
	 */
	public void setSelectedDate(Date date) {
		selectedDate = date;


		TextView txtToday = (TextView)findViewById(R.id.calendar_today);
		String strDate = Util.getFormattedDateString(getResources().getString(R.string.year_month_date_format_calendar),
				date);
		txtToday.setText(strDate);
		infAdapter.notifyDataSetChanged();
		infPager.setCurrentItem(0);
	}

	/**
	 * Logs each touch event and otherwise keeps the default FrameLayout handling.
	 */
	public boolean onTouchEvent(MotionEvent ev) {
		Log.w("CalendarView onTouchEvent " + ev.toString());
		return super.onTouchEvent(ev);
	}

	/**
	 * The listeners and the inner adapters use infPager, dotsData and selectedDate, so these must
	 * be assigned here before any page is built or clicked.
	 */
	private void init(Context context) {
		selectedDate = new Date();
		
		LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		final View v = inflater.inflate(R.layout.view_calendar, this);

		v.findViewById(R.id.calendar_prev).setOnClickListener(onClickNav);
		v.findViewById(R.id.calendar_next).setOnClickListener(onClickNav);
		
		date = new Date();


		final TextView txtToday = (TextView)v.findViewById(R.id.calendar_today);
		String strDate = Util.getFormattedDateString(getResources().getString(R.string.year_month_date_format_calendar),
				date);
		txtToday.setText(strDate);
		// The header click only logs the inflated view's height.
		txtToday.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View clicked) {
				Log.i("v.getHeight() " + v.getHeight());
			}
		});
		
		adapter = new CalendarPagerAdapter(context);


		infPager = (InfiniteViewPager)v.findViewById(R.id.calendar_pager);


		infAdapter = new CalendarPagerInfiniteAdapter(adapter);
		infPager.setAdapter(infAdapter);
		infPager.setCurrentItem(0);
		// Example: with selectedDate in March and position equal to getOffsetAmount() + 2, c moves
		// to May and the header shows May.
		infPager.setOnPageChangeListener(new ViewPager.OnPageChangeListener() {
			@Override
			public void onPageSelected(int position) {
				Log.d("onPageSelected " + position);
				int offsetAmount = infPager.getOffsetAmount();

				Calendar c = Calendar.getInstance();
				c.setTime(selectedDate);
				c.add(Calendar.MONTH, position - offsetAmount);

				String strDate = Util.getFormattedDateString(getResources().getString(R.string.year_month_date_format_calendar),
						c.getTime());
				txtToday.setText(strDate);
			}

			@Override
			public void onPageScrolled(int arg0, float arg1, int arg2) {

			}

			@Override
			public void onPageScrollStateChanged(int arg0) {

			}
		});
	}
	
	/**
	 * Sets up each page after the wrapped adapter creates it: dots, month and focus.
	 */
	public class CalendarPagerInfiniteAdapter extends InfinitePagerAdapter {

		public CalendarPagerInfiniteAdapter(PagerAdapter adapter) {
			super(adapter);
		}

		@Override
		public int getItemPosition(Object object) {
			// Makes every existing page count as changed, so notifyDataSetChanged replaces them
			// all.
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			CalendarGridView viewCalendar = (CalendarGridView) super.instantiateItem(pager, position);

			viewCalendar.setDotsData(dotsData);

			int offsetAmount = infPager.getOffsetAmount();
			Log.i("CalendarView -- instantiateItem position=" + position + " realCount=" + offsetAmount);
			
			Calendar c = Calendar.getInstance();
			c.setTime(selectedDate);
			
			c.add(Calendar.MONTH, position - offsetAmount);
			
			// setDate uses only the year and month of c, so the day kept from selectedDate does
			// not affect the grid.
			viewCalendar.setDate(c);
			viewCalendar.setFocusedDate(selectedDate);
			
			// Tags the page with its pager position as a string.
			viewCalendar.setTag("" + position);
			return viewCalendar;
		}
	}

	/**
	 * Supplies fresh page views. instantiateItem builds a new CalendarGridView each time and
	 * destroyItem removes it, so no grid is reused between positions.
	 */
	public class CalendarPagerAdapter extends PagerAdapter {
		private int mCount = 0;
		private int prevPosition = 1;
		private Context context;
		
		public CalendarPagerAdapter(Context context) {
			this.context = context;
		}

		@Override
		public int getItemPosition(Object object) {
			Log.d("--- getItemPosition");
			return POSITION_NONE;
		}

		@Override
		public Object instantiateItem(ViewGroup pager, int position) {
			LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			CalendarGridView viewCalendar = new CalendarGridView(context);
			Log.d("CalendarPagerAdapter -- instantiateItem " + position);
			pager.requestDisallowInterceptTouchEvent(false);
			// Adding at index 0 places the new page beneath the existing children.
			pager.addView(viewCalendar, 0);
			Log.d("CalendarPagerAdapter -- instantiateItem obj=" + viewCalendar);
			return viewCalendar;
		}

		@Override
		public int getCount() {
			return 3; // 이전, 현재, 다음달을 위한 3 page
		}
		
		public void setCount(int count) {
			mCount = count;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// Works because instantiateItem returns the page view itself as the key object.
			return view == object;
		}
		
		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			Log.d("CalendarPagerAdapter destroyItem " + position);
			container.removeView((View)object);
		}
		
	}

}
