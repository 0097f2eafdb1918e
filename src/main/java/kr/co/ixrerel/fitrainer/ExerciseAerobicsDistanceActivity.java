/*
 * Lets the user enter a distance for a distance-rated exercise received as "data", and shows the
 * calories burned live as rate × distance × body weight. Both pickers feed calcCalorie, which also
 * refreshes the distance and burnedCalorie fields that onClickSave writes back into the same
 * object before returning it with RESULT_OK. onClickDelete returns the object unchanged with
 * RESULT_DELETE. An incoming amount above 0 marks an existing entry: the pickers are preloaded and
 * the button wrapper replaces the right bar text.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.TextView;
import android.widget.Toast;

import kr.co.ixrerel.fitrainer.datatype.AerobicsData;
import kr.co.ixrerel.fitrainer.datatype.UserData;
import kr.co.ixrerel.fitrainer.util.Util;

public class ExerciseAerobicsDistanceActivity extends ExerciseDietaryBaseActivity {
    private static ExerciseAerobicsDistanceActivity self;

    private AerobicsData data;

    private double weight;
    private double distance;
    private double burnedCalorie;
    private double pickedAmount = 0;
    private TextView textCalorie;
    private NumberPicker picker1;
    private NumberPicker picker2;
    private View buttonWrapper;
    private View delete;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exercise_aerobics_distance);
        self = this;
        Intent i = getIntent();
        data = i.getParcelableExtra("data");

        delete = findViewById(R.id.delete);
        buttonWrapper = findViewById(R.id.button_wrapper);

        // Body weight is read once here and used for every recalculation.
        weight = UserData.weight;

        initListeners();
        setTitle(data.name);
        setRightBarButtonText(R.string.save);

        textCalorie = (TextView)findViewById(R.id.burned_calorie);
        textCalorie.setText("0kcal");

        picker1 = (NumberPicker) findViewById(R.id.picker1);
        picker2 = (NumberPicker) findViewById(R.id.picker2);

        picker1.setMinValue(0);
        picker1.setMaxValue(99);

        picker2.setMinValue(0);
        picker2.setMaxValue(9);

        // Editing an existing entry: amount 5.5 splits into 5 and round(0.5*10) = 5. Rounding
        // keeps a value like 5.4999 from becoming 4 tenths.
        if (data.amount > 0) {
            buttonWrapper.setVisibility(View.VISIBLE);
            setRightBarButtonText(null);

            picker1.setValue((int) data.amount);
            picker2.setValue((int)Math.round((data.amount - ((int)data.amount))*10));
        }

        picker1.setOnValueChangedListener(valueChangedListener);
        picker2.setOnValueChangedListener(valueChangedListener);

        Util.focusToEditText(this, picker1);
        // Called once directly, so preloaded values show a total before any picker changes.
        calcCalorie();

    }

    public void checkCanSave() {
    }

    @Override
    public void onClickRightBarButton(View v) {
        onClickSave(v);
        super.onClickRightBarButton(v);
    }

    private void calcCalorie() {
        // For example, pickers 5 and 5 give 5.5. With dist 1.0 and weight 60 that is 1.0 × 5.5 ×
        // 60 = 330 kcal, the inverse of the rate ExerciseAerobicsAddActivity stores.
        distance = picker1.getValue() + picker2.getValue() / 10.0;
        burnedCalorie = data.dist * distance * weight;
        textCalorie.setText(Util.getBeautifiedNumberString(burnedCalorie) + "kcal");
    }

    private NumberPicker.OnValueChangeListener valueChangedListener = new NumberPicker.OnValueChangeListener() {
        @Override
        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
            calcCalorie();
        }
    };

    public void onClickDelete(View view) {
        Intent intent = getIntent();
        intent.putExtra("data", data);
        setResult(RESULT_DELETE, intent);
        finish();
    }


    public void onClickSave(View view) {

        // Clearing focus lets a number still being typed into a picker's field be committed before
        // calcCalorie reads it.
        picker1.clearFocus();
        picker2.clearFocus ();

        calcCalorie();
        // A zero distance is rejected with a toast, and the screen stays open.
        if (distance == 0){
            Util.makeToast(this, R.string.error_invalid_value, Toast.LENGTH_SHORT).show();
        } else {
            // kcal narrows to float. amount keeps the distance so a later edit can preload the
            // pickers.
            data.kcal = (float) burnedCalorie;

            data.amount = distance;

            Intent intent = getIntent();
            intent.putExtra("data", data);
            setResult(RESULT_OK, intent);
            finish();
        }
    }

}
