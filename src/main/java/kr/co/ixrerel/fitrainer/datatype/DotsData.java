/*
 * Four flags that mark which kinds of records exist (aerobic, weight, food, schedule), all set
 * together by the constructor.
 */
package kr.co.ixrerel.fitrainer.datatype;

public class DotsData {
	public boolean hasAerobic;
	public boolean hasWeight;
	public boolean hasFood;
	public boolean hasSchedule;
	
	public DotsData(boolean hasAerobic, boolean hasWeight, boolean hasFood,
			boolean hasSchedule) {
		super();
		this.hasAerobic = hasAerobic;
		this.hasWeight = hasWeight;
		this.hasFood = hasFood;
		this.hasSchedule = hasSchedule;
	}
}
