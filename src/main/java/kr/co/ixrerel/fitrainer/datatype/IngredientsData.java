package kr.co.ixrerel.fitrainer.datatype;

public class IngredientsData
{
	public int		calorie;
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
	
	/**
	 * calorie is int, so each += truncates the running sum. For example, 0 + 99.7 gives 99, and
	 * adding 0.6 twice to 10 leaves 10.
	 */
	public void addIngredients(double Kcal, double Na, double Carbo, double PN, double FAT)
	{
		calorie += Kcal;
		sodium += Na;
		carbohydrate += Carbo;
		protein += PN;
		fat += FAT;
	}
}
