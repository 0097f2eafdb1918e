/*
 * Lets the user define a new aerobic exercise from a name, a calorie total, and either a duration
 * or a distance, then returns it to the caller as an AerobicsData extra under "data". The spinner
 * picks the mode. Its listener points the picker fields at the visible picker pair and recomputes
 * amount, which the picker listener keeps in minutes (time mode) or in whole units plus tenths
 * (distance mode). The text watcher and the picker listener both end in checkCanSave, which
 * enables or disables the save button. Saving turns the calorie total into a per-unit rate before
 * finishing with RESULT_OK.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.NumberPicker;
import android.widget.Spinner;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.UserData;

public class ExerciseAerobicsAddActivity extends ExerciseDietaryBaseActivity {
    /**
     * Assigned in onCreate. The static textWatcher has no outer instance, so this reference is its
     * only way to reach the activity's fields.
     */
    private static ExerciseAerobicsAddActivity self;

    private EditText editName, editCalorie;
    private Spinner spinner;
    private NumberPicker picker1;
    private NumberPicker picker2;
    /**
     * In time mode this is minutes; in distance mode it is a distance with one decimal. It stays 0
     * until a picker changes, which keeps saving disabled.
     */
    private double amount;

    static TextWatcher textWatcher = new TextWatcher() {
        @Override
        public void afterTextChanged(Editable s) {
            // Runs after every edit of either field, including the setText at the end of onCreate,
            // so self must already be set by then.
            self.checkCanSave();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_aerobics_add);

        // Must be set before the name is filled in below, because that setText fires the watcher,
        // which dereferences self.
        self = this;

        Intent i = getIntent();
        // The caller may prefill the name with its search text. A null here leaves the field
        // empty.
        String name = i.getStringExtra("name");
        editName = (EditText) findViewById(R.id.add_name);
        editCalorie = (EditText) findViewById(R.id.add_calorie);
        editName.addTextChangedListener(textWatcher);
        editCalorie.addTextChangedListener(textWatcher);
        spinner = (Spinner) findViewById(R.id.add_spin);
        spinner.setOnItemSelectedListener(itemSelectedListener);

        picker1 = (NumberPicker) findViewById(R.id.picker1);
        picker2 = (NumberPicker) findViewById(R.id.picker2);
        // Time mode starts visible, with 0–9 hours and 0–59 minutes.
        picker1.setMinValue(0);
        picker1.setMaxValue(9);

        picker2.setMinValue(0);
        picker2.setMaxValue(59);

        picker1.setOnValueChangedListener(valueChangedListener);
        picker2.setOnValueChangedListener(valueChangedListener);
        // The distance pickers stay hidden until the spinner switches to distance.
        findViewById(R.id.distance_wrapper).setVisibility(View.GONE);

        initListeners();

        setTitle(R.string.aerobics_add_manually);
        setRightBarButtonText(R.string.save);
        // Stays disabled until checkCanSave sees a name, a calorie value and a non-zero amount.
        setRightBarButtonEnabled(false);

        editName.setText(name);

    }

    @Override
    public void onClickRightBarButton(View v) {
        AerobicsData data = new AerobicsData();
        data.name = editName.getText().toString();
        // kcal is parsed as a whole number, then stored as a rate instead of a total. Only one of
        // cust and dist is set.
        data.kcal = Integer.parseInt(editCalorie.getText().toString());
        data.amount = amount;
        if (spinner.getSelectedItemPosition() == 0) {
            // Time mode gives calories per minute. For example, 300 kcal over 1 h 30 min gives
            // amount 90, so cust = 300/90 ≈ 3.33.
            data.cust = data.kcal/amount;
        } else {
            // Distance mode gives calories per distance unit per unit of body weight. For example,
            // 330 kcal over 5.5 at weight 60 gives 330/5.5/60 = 1.0.
            data.dist = data.kcal/amount/UserData.weight;
        }

        // The launching intent is reused to carry the result.
        Intent intent = getIntent();
        intent.putExtra("data", data);
        setResult(RESULT_OK, intent);
        finish();

        super.onClickRightBarButton(v);
    }
    public void checkCanSave() {
        // Both fields are read through self, which is this instance after onCreate. An amount of
        // 0, such as 0 h 0 min, blocks saving even when both texts are filled.
        if (!(self.editCalorie.getText().toString().length() == 0 || self.editName
                .getText().toString().length() == 0) && amount != 0) {
            self.setRightBarButtonEnabled(true);
        } else {
            self.setRightBarButtonEnabled(false);
        }

    }
    private NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            // amount is recomputed here and on a spinner change, so it follows the mode on screen.
            if (spinner.getSelectedItemPosition() == 0) {
                // For example, pickers at 1 and 30 give 1*60+30 = 90 minutes.
                amount = picker1.getValue() * 60
                        + picker2.getValue();
            } else {
                // For example, pickers at 5 and 5 give 5 + 5/10.0 = 5.5. The 10.0 stops the tenths
                // from truncating to 0.
                amount = picker1.getValue() + picker2.getValue()
                        / 10.0;
            }
            checkCanSave();
        }
    };
    /**
     * Repoints picker1 and picker2 at the visible pair, so the value listener reads the pickers on
     * screen. Listeners and ranges are set again on every switch.
     */
    private AdapterView.OnItemSelectedListener itemSelectedListener = new AdapterView.OnItemSelectedListener() {
        @Override
        public void onItemSelected(AdapterView<?> adapterView, View view, int i,
                                   long l) {
            if (i == 0) { // time
                picker1 = (NumberPicker) findViewById(R.id.picker1);
                picker2 = (NumberPicker) findViewById(R.id.picker2);
                picker1.setOnValueChangedListener(valueChangedListener);
                picker2.setOnValueChangedListener(valueChangedListener);

                picker1.setMinValue(0);
                picker1.setMaxValue(9);
                picker2.setMinValue(0);
                picker2.setMaxValue(59);

                findViewById(R.id.time_wrapper).setVisibility(View.VISIBLE);
                findViewById(R.id.distance_wrapper).setVisibility(View.GONE);
            } else { // distance
                // The distance pair covers 0–99 whole units and 0–9 tenths.
                picker1 = (NumberPicker) findViewById(R.id.picker1_distance);
                picker2 = (NumberPicker) findViewById(R.id.picker2_distance);
                picker1.setOnValueChangedListener(valueChangedListener);
                picker2.setOnValueChangedListener(valueChangedListener);


                picker1.setMinValue(0);
                picker1.setMaxValue(99);
                picker2.setMinValue(0);
                picker2.setMaxValue(9);

                findViewById(R.id.time_wrapper).setVisibility(View.GONE);
                findViewById(R.id.distance_wrapper).setVisibility(View.VISIBLE);
            }
            // amount follows the pickers now on screen, in the new mode's unit.
            valueChangedListener.onValueChange(picker1, picker1.getValue(), picker1.getValue());
        }

        @Override
        public void onNothingSelected(AdapterView<?> adapterView) {
        }
    };
}
