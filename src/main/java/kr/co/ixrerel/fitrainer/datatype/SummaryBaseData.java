/*
 * Base type that carries just the date a summary belongs to.
 */
package kr.co.ixrerel.fitrainer.datatype;

import java.util.Date;

public class SummaryBaseData {
	public Date date;
	public SummaryBaseData(){
		
	}
}
