/*
 * Draws an intake-versus-recommended calorie bar from a layout inflated into this view: a
 * full-width reference bar, the intake bar, two labels and a caution icon. Callers store the
 * intake and recommended values, which also update their "kcal" labels, and then call showBar.
 * showBar scales the intake bar against the reference bar's width and animates it open with
 * ResizeAnimation. Because widths are read from measured views, showBar needs a completed layout;
 * before that the reference width is 0 and the bar stays empty.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Service;
import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import kr.co.ixrerel.fitrainer.util.Util;

public class BarView extends RelativeLayout {

    private TextView foodsCalorie;
    private int      recommendedCalorie;
    private int      intake;
    private View iconCaution;
    private View intakeBar;

    public BarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public BarView(Context context) {
        super(context);
        init(context);
    }

    private void init(Context context) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Service.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_bar, this);
        this.setBackgroundColor(Color.WHITE);
        intakeBar = v.findViewById(R.id.today_dietary_bar);
        foodsCalorie = (TextView) v.findViewById(R.id.today_food_calorie);
        iconCaution = v.findViewById(R.id.today_dietary_caution);
    }

    public void setIntakeCalorie(int cal) {
        this.intake = cal;
        foodsCalorie.setText(Util.getBeautifiedNumberString(cal) + "kcal");
    }

    public void setRecommendedCalorie(int cal) {
        this.recommendedCalorie = cal;
        TextView text = (TextView) findViewById(R.id.today_food_recommended);
        text.setText(Util.getBeautifiedNumberString(cal) + "kcal");
    }

    public void showBar() {
        View maxBar = findViewById(R.id.today_dietary_bar_max);
        int maxWidth = maxBar.getWidth();
        int calcWidth;

        // Intake above the recommendation clamps the bar to full width. For example, maxWidth 400,
        // intake 1000 and recommended 2000 give 400 × 0.5 = 200. If both values are 0, the float
        // division is NaN and the int cast yields 0.
        if (intake > recommendedCalorie) {
            calcWidth = maxWidth;
        } else {
            calcWidth = (int) (maxWidth * ((float) intake / (float) recommendedCalorie));
        }

        LayoutParams bar_params = (LayoutParams) intakeBar.getLayoutParams();
        // Each call regrows the bar from width 0 while keeping its current height.
        ResizeAnimation a = new ResizeAnimation(intakeBar, 0, bar_params.height, calcWidth, bar_params.height);
        a.setDuration(500);
        a.setInterpolator(new AccelerateInterpolator(0.5f));

        intakeBar.setVisibility(View.VISIBLE);
        intakeBar.startAnimation(a);

        // The recommendedCalorie > 0 test keeps the caution icon and red text off when no
        // recommendation is set, even though the bar is drawn at full width.
        if (intake > recommendedCalorie && recommendedCalorie > 0) {
            iconCaution.setVisibility(View.VISIBLE);
            foodsCalorie.setTextColor(getResources().getColor(R.color.common_red_caution));
        } else {
            iconCaution.setVisibility(View.GONE);
            foodsCalorie.setTextColor(getResources().getColor(R.color.text));
        }
    }

    /**
     * Resizes a view by blending the from-values linearly into the to-values and writing the
     * result into its RelativeLayout.LayoutParams, so the view must sit in a RelativeLayout.
     */
    public class ResizeAnimation extends Animation {
        private float mToHeight;
        private float mToWidth;

        private float mFromHeight;
        private float mFromWidth;

        private View mView;

        public ResizeAnimation(View v, float fromWidth, float fromHeight, float toWidth, float toHeight) {
            mToHeight = toHeight;
            mToWidth = toWidth;
            mFromHeight = fromHeight;
            mFromWidth = fromWidth;
            mView = v;
        }

        @Override
        protected void applyTransformation(float interpolatedTime, Transformation t) {
            // For example, width from 0 to 200 at interpolatedTime 0.5 gives 100. The int casts
            // below truncate fractions.
            float height = (mToHeight - mFromHeight) * interpolatedTime + mFromHeight;
            float width = (mToWidth - mFromWidth) * interpolatedTime + mFromWidth;
            RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) mView.getLayoutParams();
            p.height = (int) height;
            p.width = (int) width;
            // Changing the params alone does not re-lay out the view, so each frame asks for
            // layout.
            mView.requestLayout();
        }
    }
}
