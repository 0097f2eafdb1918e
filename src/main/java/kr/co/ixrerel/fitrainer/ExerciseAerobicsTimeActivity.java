/*
 * Lets the user enter a duration for one aerobic exercise entry and shows the calories burned as a
 * per-minute rate times the minutes. onCreate reads the AerobicsData parcel from the launching
 * intent and sets up an hours picker (0–9) and a minutes picker (0–59). It picks a starting rate
 * from the stored intensity or, for a new entry, from the medium or custom rate. Every picker or
 * radio change reruns calcCalorie, which keeps minutes and burnedCalorie current. Save writes kcal
 * and amount back into the same data object and returns it with RESULT_OK; delete returns it with
 * RESULT_DELETE.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.util.Util;

public class ExerciseAerobicsTimeActivity extends ExerciseDietaryBaseActivity {

    private View delete;
    private View buttonWrapper;
    private AerobicsData data;
    private TextView textCalorie;

    private NumberPicker picker1, picker2;
    private double selectedCaloriePerMinute; // 선택한 칼로리 per min.
    private double burnedCalorie;
    private double minutes;

    private static ExerciseAerobicsTimeActivity self;

    /**
     * A radio change switches both the rate and the intensity code stored on data, so a later save
     * records the chosen level; an id not listed leaves both unchanged but still recalculates.
     */
    private RadioGroup.OnCheckedChangeListener checkedChangeListener = new RadioGroup.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(RadioGroup group, int checkedId) {
            switch(checkedId) {
                case R.id.low:
                    selectedCaloriePerMinute = data.low;
                    data.intensity = "L";
                    break;
                case R.id.medium:
                    selectedCaloriePerMinute = data.med;
                    data.intensity = "M";
                    break;
                case R.id.high:
                    selectedCaloriePerMinute = data.high;
                    data.intensity = "H";
                    break;
            }
            calcCalorie();
        }
    };

    private NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calcCalorie();
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_aerobics_time);
        self = this;
        data = (AerobicsData) getIntent().getParcelableExtra("data");

        delete = findViewById(R.id.delete);
        buttonWrapper = findViewById(R.id.button_wrapper);

        initListeners();
        setTitle(data.name);
        setRightBarButtonText(R.string.save);

        textCalorie = (TextView) findViewById(R.id.burned_calorie);
        textCalorie.setText("0kcal");

        picker1 = (NumberPicker) findViewById(R.id.picker1);
        picker2 = (NumberPicker) findViewById(R.id.picker2);
        picker1.setMinValue(0);
        picker1.setMaxValue(9);
        picker2.setMinValue(0);
        picker2.setMaxValue(59);

        // A positive stored amount means an existing entry is being edited: the button row is
        // shown, the save bar button is cleared, and the minutes are split into hours and leftover
        // minutes, e.g. 135 gives 2 h and 15 min.
        if (data.amount > 0) {
            buttonWrapper.setVisibility(View.VISIBLE);
            setRightBarButtonText(null);
            picker1.setValue((int)(data.amount / 60.));
            picker2.setValue((int)(data.amount % 60.));

            // The stored intensity code ("L", "M" or "H") picks both the rate and the checked
            // button. Any other code, such as "C", keeps the entry's own rate (cust).
            selectedCaloriePerMinute = data.cust;
            if (data.intensity != null && data.intensity.length() > 0) {
                if (data.intensity.equals("L")) {
                    selectedCaloriePerMinute = data.low;
                    ((RadioButton) findViewById(R.id.low)).setChecked(true);
                } else if (data.intensity.equals("M")) {
                    selectedCaloriePerMinute = data.med;
                    ((RadioButton) findViewById(R.id.medium)).setChecked(true);
                }
                if (data.intensity.equals("H")) {
                    selectedCaloriePerMinute = data.high;
                    ((RadioButton) findViewById(R.id.high)).setChecked(true);
                }
            }
        } else {
            // For a new entry, a low rate of 0 or NaN hides the intensity group and uses the
            // custom rate; otherwise medium is taken as the start rate and code.
            if (data.low == 0d || Double.isNaN(data.low)) {
                findViewById(R.id.intensity_wrapper).setVisibility(View.GONE);
                selectedCaloriePerMinute = data.cust;
            } else {
                selectedCaloriePerMinute = data.med;
                data.intensity = "M";
            }
        }

        // Listeners are attached only after the initial values and radio check are set, so the
        // setChecked calls above don't reach checkedChangeListener; one explicit calcCalorie
        // follows instead.
        picker1.setOnValueChangedListener(valueChangedListener);
        picker2.setOnValueChangedListener(valueChangedListener);
        ((RadioGroup) findViewById(R.id.radiogroup)).setOnCheckedChangeListener(checkedChangeListener);

        Util.focusToEditText(this, picker1);
        calcCalorie();

    }

    @Override
    public void onClickRightBarButton(View view) {
        // onClickSave finishes the activity only when the duration is nonzero; the base handler
        // runs after it either way.
        onClickSave(view);
        super.onClickRightBarButton(view);
    }

    public void checkCanSave() {

    }

    private void calcCalorie() {
        // Example: 1 h 30 min at 8.0 kcal per minute gives 90 minutes and 90 × 8.0 = 720 kcal.
        minutes = picker1.getValue() * 60 + picker2.getValue();
        burnedCalorie = selectedCaloriePerMinute * minutes;
        textCalorie.setText(Util.getBeautifiedNumberString(burnedCalorie) + "kcal");
    }

    public void onClickDelete(View view) {
        Intent intent = getIntent();
        intent.putExtra("data", data);
        setResult(RESULT_DELETE, intent);
        finish();
    }

    public void onClickSave(View view) {
        // Clearing focus commits a value still being typed into a picker's text field, so
        // calcCalorie reads what the user sees.
        picker1.clearFocus();
        picker2.clearFocus();
        calcCalorie();
        // A zero duration is refused with a toast and the activity stays open with data untouched.
        if (minutes == 0) {
            Util.makeToast(this, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
        } else {
            data.kcal = (float)burnedCalorie;
            data.amount = minutes;

            Intent intent = getIntent();
            intent.putExtra("data", data);
            setResult(Activity.RESULT_OK, intent);
            finish();
        }
    }
}
