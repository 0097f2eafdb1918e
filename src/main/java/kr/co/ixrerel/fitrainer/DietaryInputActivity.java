/*
 * Collects how much of one food was eaten and hands the result back to the screen that started it,
 * either for a new FoodData or for an existing DietaryData being edited. The amount is a whole
 * part in picker1 plus a quarter in picker2, expressed in the serving or capacity unit chosen in
 * the spinner. Every picker change reruns calcCalorie, which asks the base class's getDietaryData
 * for the scaled calories and nutrients. Save writes intake, calorie and unit into the DietaryData
 * and finishes with RESULT_OK; delete returns it unchanged with RESULT_DELETE. When editing, the
 * stored totals are first scaled back to per-unit figures so recalculation starts from the food's
 * base values.
 */
package kr.co.ixrerel.fitrainer;

import android.os.Bundle;
import android.os.Handler;
import android.os.Parcelable;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.datatype.DietaryData;
import kr.co.ixrerel.fitrainer.datatype.FoodData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

public class DietaryInputActivity extends ExerciseDietaryBaseActivity {

    /**
     * Spinner labels: one entry, or two when the food has both a serving unit and a capacity unit,
     * serving first and capacity second.
     */
    private ArrayList<String> units = new ArrayList<String>();

    private NumberPicker picker1;
    private NumberPicker picker2;
    private Spinner spinner;
    private TextView textAutoCalc;
    private View buttonWrapper;

    /**
     * Upper limits for picker1: max1 while counting servings with two units offered, max2 for the
     * capacity unit or a lone unit.
     */
    private final int max1=10;
    private final int max2=999;

    private FoodData food;
    private DietaryData dietary;
    private double amount;

    /**
     * Lets the delayed keyboard runnable in initialize reach the activity.
     */
    private static DietaryInputActivity self = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_dietary_input);

        setRightBarButtonText(R.string.add3);

        self = this;

        picker1 = (NumberPicker)findViewById(R.id.picker1);
        picker2 = (NumberPicker)findViewById(R.id.picker2);
        textAutoCalc = (TextView)findViewById(R.id.text);
        buttonWrapper = findViewById(R.id.button_wrapper);


        Parcelable data = getIntent().getParcelableExtra("data");
        // The extra's type decides the mode: a FoodData means a new entry with an empty
        // DietaryData.
        if (data instanceof FoodData) { // adding new dietary
            food = (FoodData)data;
            dietary = new DietaryData();

        } else { // editing, this is dietary data
            dietary = (DietaryData)data;
            food = dietary.food;

            Log.d("dietary input:dietary=" + dietary.toString());

            double capacity;

            // The negated comparison sends zero, negative and NaN capacities alike to the 1.0
            // fallback.
            if (!(food.capacity > 0)) {
                capacity = 1.0;
            } else {
                capacity = food.capacity;
            }

            // Turns the stored totals back into values per intake unit times capacity. A missing
            // capacity counts as 1. Example: calorie 300, intake 2, no capacity gives 150.
            food.calorie = (food.calorie / dietary.intake) * capacity;
            food.sodium = (food.sodium / dietary.intake) * capacity;
            food.carbohydrate = (food.carbohydrate / dietary.intake) * capacity;
            food.protein = (food.protein / dietary.intake) * capacity;
            food.fat = (food.fat / dietary.intake) * capacity;

            // Only edit mode shows the delete button row and drops the right bar button label.
            buttonWrapper.setVisibility(View.VISIBLE);

            setRightBarButtonText(null);

            Log.d("editing dietary:" + dietary.toString());
        }

        initListeners();

        setTitle(food.name);

        initialize();
    }

    @Override
    public void onClickRightBarButton(View view) {
        // super runs even when onClickSave refused a zero amount and kept the screen open.
        onClickSave(view);

        super.onClickRightBarButton(view);
    }

    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
            // Position 1 of two units is the capacity unit and may go to 999; position 0 is
            // servings, capped at 10. With one unit the limit set in initialize stays.
            if (units.size() == 2 && position == 1) {
                picker1.setMaxValue(max2);
            } else if (units.size() == 2 && position == 0) {
                picker1.setMaxValue(max1);
            }
        }

        @Override
        public void onNothingSelected(AdapterView<?> parent) {

        }
    };

    // sets up the unit spinner and the amount pickers
    private void initialize() {

        String servingUnit = "";

        if (food.servingUnit != null && food.servingUnit.length() > 0) {
            servingUnit = food.servingUnit;
        }

        // Example: servingUnit "bowl", capacity 210, capUnit "g" gives the labels "bowl(210g)" and
        // "g". Only a capUnit gives just "g"; no capUnit gives the serving unit alone, or "" when
        // that is missing too.
        if (food.capUnit != null && food.capUnit.length() > 0) {
            if (servingUnit.length() > 0) {
                servingUnit += String.format(Locale.US, "(%d%s)", (int)food.capacity, food.capUnit);
                units.add(servingUnit);
            }
            units.add(food.capUnit);
        } else {
            units.add(servingUnit);
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, R.layout.list_spinner, units);

        spinner = (Spinner)findViewById(R.id.spinner);
        spinner.setAdapter(adapter);
        spinner.setOnItemSelectedListener(itemSelectedListener);


        picker1.setMinValue(0);

        // With two units the spinner starts on servings, so the smaller limit applies.
        if (units.size() == 1) {
            picker1.setMaxValue(max2);
        } else {
            picker1.setMaxValue(max1);
        }

        picker2.setMinValue(0);
        picker2.setMaxValue(3);
        // Index 0 to 3 stands for 0, .25, .5 and .75; calcCalorie maps it back through its ratios
        // array.
        picker2.setDisplayedValues(new String[]{"0", "25", "5", "75"});

        picker1.setOnValueChangedListener(valueChangeListener);
        picker2.setOnValueChangedListener(valueChangeListener);

        // An edited entry is restored in the capacity unit, or in servings when the food has none.
        // A fraction that is not an exact quarter leaves picker2 at 0.
        if (dietary.intake > 0) {
            double picked = dietary.intake;
            if (dietary.food.capUnit != null && dietary.food.capUnit.length() > 0) {
                // The capacity unit is the second label when a serving unit also exists, otherwise
                // the only one.
                if (spinner.getCount() > 1) {
                    spinner.setSelection(1);
                } else {
                    spinner.setSelection(0);
                }
            } else {
                // Without a capacity unit the stored intake is multiplied by the serving size;
                // e.g. intake 1.5 with serving 1 shows picker1 1 and picker2 index 2.
                picked = dietary.intake * food.serving;
            }

            // Raised before setValue so a restored amount above 10 is not clamped by the servings
            // limit.
            picker1.setMaxValue(max2);
            picker1.setValue((int)picked);

            double decimal = picked - (int)picked;

            if (decimal == 0) {
                picker2.setValue(0);
            } else if (decimal == 0.25) {
                picker2.setValue(1);
            } else if (decimal == 0.5) {
                picker2.setValue(2);
            } else if (decimal == 0.75) {
                picker2.setValue(3);
            }
        } else {
            // A new food with only a capacity unit starts at its full capacity, e.g. 210 for 210
            // g; any other food starts at 1.
            if (food.servingUnit == null && food.capUnit != null) {
                picker1.setValue((int)food.capacity);
            } else {
                picker1.setValue(1);
            }
        }

        // Focuses picker1's text field; the keyboard is opened from a Handler 100 ms later through
        // the static self.
        final EditText edit = Util.findEditText(picker1);
        Util.focusToEditText(this, picker1);

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                Util.showKeyboard(self, edit);
            }
        }, 100);

        // Fills the calorie and nutrient labels for the starting picker values.
        calcCalorie();
    }

    private NumberPicker.OnValueChangeListener valueChangeListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calcCalorie();
        }
    };

    /**
     * Amount is picker1 plus the quarter picked in picker2: p1 = 2, p2 = 3 gives 2.75. Passing the
     * selected unit label lets getDietaryData decide how the amount scales the food. The result
     * fills the summary text and the four nutrient labels.
     */
    private void calcCalorie() {
        int p1 = picker1.getValue();
        int p2 = picker2.getValue();

        double base = 0;

        double ratios[] = {0, 0.25, 0.5, 0.75};

        base += p1;
        base += ratios[p2];

        amount = base;

        // A local result that shadows the field; the field keeps the entry being saved.
        DietaryData dietary = getDietaryData(food, (float)amount, spinner.getSelectedItem().toString());
        String calorieText = Util.getDietaryString(dietary, null) + " " + Util.getBeautifiedNumberString(dietary.calorie) + "kcal";

        textAutoCalc.setText(calorieText);

        String sodium = Util.getBeautifiedNumberString(dietary.food.sodium);
        String carbo = Util.getBeautifiedNumberString(dietary.food.carbohydrate);
        String protein = Util.getBeautifiedNumberString(dietary.food.protein);
        String fat = Util.getBeautifiedNumberString(dietary.food.fat);

        ((TextView)findViewById(R.id.dietary_ingredients_sodium)).setText(sodium);
        ((TextView)findViewById(R.id.dietary_ingredients_carbo)).setText(carbo);
        ((TextView)findViewById(R.id.dietary_ingredients_protein)).setText(protein);
        ((TextView)findViewById(R.id.dietary_ingredients_fat)).setText(fat);

    }

    public void onClickSave(View view) {
        // Clearing focus commits a number typed into a picker's text field before calcCalorie
        // reads getValue.
        picker1.clearFocus();
        picker2.clearFocus();

        calcCalorie();

        // Zero, e.g. both pickers at 0, is refused with a toast and the screen stays open.
        if (amount == 0) {
            Util.makeToast(this, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
            return;
        }

        DietaryData newDietary = getDietaryData(food, (float)amount, spinner.getSelectedItem().toString());

        // Only food, intake, calorie and unit are overwritten; any other field of the edited entry
        // is kept as it was.
        dietary.food = food;
        dietary.intake = newDietary.intake;
        dietary.calorie = newDietary.calorie;
        dietary.unit = newDietary.unit;

        // The result goes back on the launching intent under the same "data" key it arrived with.
        getIntent().putExtra("data", dietary);
        setResult(RESULT_OK, getIntent());

        finish();
    }

    public void onClickDelete(View view) {
        // Hands back the entry as loaded so the caller can find and remove it.
        getIntent().putExtra("data", dietary);
        setResult(RESULT_DELETE, getIntent());

        finish();
    }
}
