/*
 * Feeds a dialog list of program category names, with an optional extra "add manually" row at the
 * end. setData must be called before the list is shown, since getCount reads the array length.
 * canAddManually adds one row past the end of the array, and getView labels any position beyond
 * the array with the add_manually string.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

public class ExerciseProgramAdapter extends BaseAdapter {

    /**
     * Read on each getCount call, so changing it needs a list refresh to take effect.
     */
    public boolean canAddManually = false;
    private Activity activity;
    private LayoutInflater inflater = null;
    private String[] data;

    public ExerciseProgramAdapter(Activity activity) {
        this.activity = activity;
        inflater = (LayoutInflater) this.activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setData(String[] data) {
        this.data = data;
    }

    @Override
    public int getCount() {
        return data.length + (canAddManually? 1 : 0);
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.list_alertdialog_pt_category, null);
        }
        TextView text = (TextView) convertView.findViewById(R.id.text);
        // Positions inside the array show its name; the one extra position shows the add-manually
        // label.
        if (position < data.length) {
            text.setText(data[position]);
        } else {
            text.setText(activity.getResources().getString(R.string.add_manually));
        }
        return convertView;
    }
}
