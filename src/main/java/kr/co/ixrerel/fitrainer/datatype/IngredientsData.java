/*
 * Accumulates nutrient totals. reset sets all five to zero, and each addIngredients call adds one
 * item's values; for example, adding 100 and then 250 kcal leaves calorie at 350.
 */
package kr.co.ixrerel.fitrainer.datatype;

public class IngredientsData
{
	public double	calorie;
	public double	sodium;
	public double	carbohydrate;
	public double	protein;
	public double	fat;
	
	public void reset()
	{
		calorie = 0;
		fat = 0.0;
		protein = 0.0;
		carbohydrate = 0.0;
		sodium = 0.0;
	}
	
	public void addIngredients(double Kcal, double Na, double Carbo, double Protein, double FAT)
	{
		calorie += Kcal;
		sodium += Na;
		carbohydrate += Carbo;
		protein += Protein;
		fat += FAT;
	}
}
