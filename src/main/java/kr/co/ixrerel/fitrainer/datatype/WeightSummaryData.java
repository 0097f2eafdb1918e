/*
 * Records which of six body parts were trained on a date, and turns those flags into a
 * comma-separated list of localized category names.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Date;

import kr.co.ixrerel.fitrainer.R;

public class WeightSummaryData extends SummaryBaseData {
	
	public boolean chest;
	public boolean back;
	public boolean leg;
	public boolean shoulder;
	public boolean abs;
	public boolean arm;
	
	public WeightSummaryData(Date date, boolean fchest, boolean fback,
			boolean fleg, boolean fshoulder, boolean fabs,
			boolean farm) {
		super();
		this.date = date;
		chest = fchest;
		back = fback;
		leg = fleg;
		shoulder = fshoulder;
		abs = fabs;
		arm = farm;
	}

	public String getText(Context context) {
		String[] categoryNames = context.getResources().getStringArray(R.array.weight_category);
		
		// Order must match the first six weight_category entries, the positions WeightCategories
		// pairs with C, B, L, S, AB and A; e.g. back and arm give names[1] and names[5] joined by
		// ", ", and no flags give an empty string.
		boolean[] done = new boolean[] { chest, back, leg, shoulder, abs, arm };
		
		String result = "";
		for(int i = 0; i < done.length; ++i) {
			if(done[i]) {
				if(result.length() > 0) result += ", ";
				result += categoryNames[i];
			}
		}
		return result;
	}
}
