/*
 * Daily aerobics summary that formats its calories, minutes and kilometres into one display line.
 */
package kr.co.ixrerel.fitrainer.datatype;

import android.content.Context;

import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.util.Util;

public class AerobicsSummaryData extends SummaryBaseData {

	public double km;
	public int mins;
	public int calories;
		
	public AerobicsSummaryData(Date date, int min, double km, int cal) {
		super();
		this.date = date;
		this.mins = min;
		this.km = km;
		this.calories = cal;
	}
	
	/**
	 * Only positive parts are included. For example, 350 calories and 95 minutes give "350 kcal /
	 * 1h 35m". With zero calories, the text starts with " / ".
	 */
	public String getText(Context context) {
		String s = "";
		if (calories > 0) {
			s = String.format(Locale.US, "%d kcal", calories);
		}		
		if (mins > 0) {
			s = s + String.format(" / %dh %dm", mins / 60, mins%60);
		}
		if (km > 0){
			s = s + String.format(" / %skm", Util.getBeautifiedNumberString(km));
		}
		return s;
	}
}
