/*
 * Shows nearby user profiles as a paged grid of nine per page, fetched from the server by the
 * device's location and by gender and age filters stored in preferences. On creation it waits a
 * second, asks the location manager for a fix, and then calls reloadRecommend, which clears the
 * shared profile list and calls loadRecommend to fetch the first batch. Each reply is appended to
 * that list, and the pager's page count is recomputed from its size. Selecting the last page
 * fetches the next batch while the server's total is not yet reached. The pending callback lets
 * only the newest request's reply change the state.
 */
package kr.co.ixrerel.fitrainer;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.library.NumberViewPagerIndicator;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RecommendView extends RelativeLayout {

    private Context context;
    private View loadingView;
    private TextView textNoRecommends;
    private TextView textToggle;
    private CustomViewPager pager;
    private MyPagerAdapter pagerAdapter;

    private boolean isShrunk = true;
    private Location currLoc;
    /**
     * skip is the server offset of the next batch to request. limit is the batch size: 45 items
     * fill exactly five pages of nine.
     */
    private int skip = 0, limit = 45;
    private boolean isFindingTrainer;
    /**
     * Number of matches the server reports for the current filters. It is compared with the list
     * size to decide whether another batch exists.
     */
    private int total;
    /**
     * Callback of the request still running, null when none is. A reply to any other is stale.
     */
    private ResponseCallback pending;

    /**
     * Heights in dp, turned into pixels when the toggle resizes this view.
     */
    public final static int HEIGHT_SHRUNK = 174;
    private final int HEIGHT_EXPANDED = 466, ITEMS_PER_PAGE = 9;

    NumberViewPagerIndicator pageIndicator;

    public RecommendView(Context context) {
        super(context);
        init(context);
    }

    public RecommendView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Inflates view_recommend with this layout as its root, so the layout's children become
     * children of this view. The location search starts here, but its runnable is posted with a
     * delay on this thread, so the pager and indicator are set up before any reload can reach
     * them.
     */
    private void init(Context context) {
        this.context = context;
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        View v = inflater.inflate(R.layout.view_recommend, this);
        v.findViewById(R.id.settings).setOnClickListener(settingsClickListener);
        loadingView = v.findViewById(R.id.loading);
        textNoRecommends = (TextView) v.findViewById(R.id.no_recommends);
        textToggle = (TextView) v.findViewById(R.id.toggle);
        textToggle.setOnClickListener(toggleClickListener);
        findLocation();

        pagerAdapter = new MyPagerAdapter(context);
        pager = (CustomViewPager) v.findViewById(R.id.pager);
        pager.setAdapter(pagerAdapter);
        // Starts with paging off to match isShrunk being true. The toggle keeps the two in step.
        pager.setPagingEnabled(false);
        pageIndicator = (NumberViewPagerIndicator) v.findViewById(R.id.page_indicator);
        pageIndicator.setViewPager(pager);
        pageIndicator.notifyDataSetChanged();
        pageIndicator.setOnPageChangeListener(pageChangeListener);

    }

    /**
     * Runs after a 1000 ms delay and registers a listener with three outcomes. A fix stores the
     * location and reloads. No provider hides the spinner, shows a hint and offers the system
     * location settings. A timeout hides the spinner and shows an unavailable message.
     */
    private void findLocation(){
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                MyLocationManager.getInstance(context).setOnFindLocationListener(new MyLocationManager.OnFindLocationListener() {
                    @Override
                    public void onFindLocation(final Location loc) {
                        // Set before reloading so that reloadRecommend takes its loading branch
                        // instead of starting another location search.
                        currLoc = loc;
                        reloadRecommend();
                    }

                    @Override
                    public void onNoProviderAvailable() {
                        loadingView.setVisibility(View.GONE);
                        textNoRecommends.setVisibility(View.VISIBLE);
                        textNoRecommends.setText(R.string.location_info_turn_on_gps);
                        AlertDialog.Builder ab = new AlertDialog.Builder(context);
                        ab.setTitle(R.string.location_info);
                        ab.setMessage(R.string.location_info_msg);
                        ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                dialog.dismiss();
                            }

                        });
                        ab.setPositiveButton(R.string.system_settings, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                final Intent viewIntent = new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS);
                                context.startActivity(viewIntent);
                            }
                        });
                        ab.show();
                    }

                    @Override
                    public void onTimeout() {
                        loadingView.setVisibility(View.GONE);
                        textNoRecommends.setVisibility(View.VISIBLE);
                        textNoRecommends.setText(R.string.location_info_unavailable);
                    }
                });
            }
        }, 1000);
    }


    /**
     * Only true changes the title and empty-state text; false leaves them as they are.
     * reloadRecommend sets the empty-state text again for either mode.
     */
    public void setIsFindingTrainer(boolean finding) {
        isFindingTrainer = finding;
        if (isFindingTrainer) {
            ((TextView) findViewById(R.id.title)).setText(R.string.recommended_trainers);
            textNoRecommends.setText(R.string.no_recommended_trainers);
        }
    }


    private OnClickListener toggleClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            // Paging is on only while expanded, so a swipe on the shrunk view does not change
            // pages.
            isShrunk = !isShrunk;
            pager.setPagingEnabled(!isShrunk);

            // The height follows the new state: 174 dp when shrunk, 466 dp when expanded. The
            // button text and icon switch between the expand and shrink forms.
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(
                    AbsListView.LayoutParams.MATCH_PARENT,
                    Util.dipToPixels(context, isShrunk ? HEIGHT_SHRUNK : HEIGHT_EXPANDED));
            textToggle.setText(isShrunk ? R.string.expand : R.string.shrink);
            Drawable icon = context.getResources().getDrawable(isShrunk ? R.drawable.button_expand : R.drawable.button_shrink);
            textToggle.setCompoundDrawablesWithIntrinsicBounds(null, null, icon, null);
            setLayoutParams(lp);
        }
    };

    /**
     * With no location yet, restarts the location search and leaves the spinner showing. Otherwise
     * it resets the offset and list, refreshes the pager, and loads the first batch.
     */
    public void reloadRecommend() {
        loadingView.setVisibility(View.VISIBLE);
        textNoRecommends.setVisibility(View.GONE);
        if (currLoc == null) {
            findLocation();
        } else {
            textNoRecommends.setText(isFindingTrainer ? R.string.no_recommended_trainers : R.string.no_recommended_members);
            skip = 0;
            profileDataList.clear();
            pagerAdapter.notifyDataSetChanged();
            pageIndicator.notifyDataSetChanged();
            // loadRecommend replaces pending, so a reply to a request made before this reload is
            // ignored as stale.
            loadRecommend();
        }
    }

    /**
     * Opens a filter dialog with two gender toggles and five age-group toggles. Save writes each
     * toggle to its preference and reloads from the first batch.
     */
    private OnClickListener settingsClickListener = new OnClickListener() {
        @Override
        public void onClick(View v) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = inflater.inflate(R.layout.view_recommend_filter, null);


            final ToggleButton man = (ToggleButton) view.findViewById(R.id.gender_man);
            final ToggleButton woman = (ToggleButton) view.findViewById(R.id.gender_woman);
            final ToggleButton age10 = (ToggleButton) view.findViewById(R.id.age10);
            final ToggleButton age20 = (ToggleButton) view.findViewById(R.id.age20);
            final ToggleButton age30 = (ToggleButton) view.findViewById(R.id.age30);
            final ToggleButton age40 = (ToggleButton) view.findViewById(R.id.age40);
            final ToggleButton age50 = (ToggleButton) view.findViewById(R.id.age50);

            AlertDialog.Builder ab = new AlertDialog.Builder(context);
            ab.setTitle(R.string.filter_title);
            ab.setView(view);
            ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    dialog.dismiss();
                }

            });
            ab.setPositiveButton(R.string.save, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                    SettingPreference.setPreference("filter_man", man.isChecked());
                    SettingPreference.setPreference("filter_woman", woman.isChecked());
                    SettingPreference.setPreference("filter_10s", age10.isChecked());
                    SettingPreference.setPreference("filter_20s", age20.isChecked());
                    SettingPreference.setPreference("filter_30s", age30.isChecked());
                    SettingPreference.setPreference("filter_40s", age40.isChecked());
                    SettingPreference.setPreference("filter_50s", age50.isChecked());

                    reloadRecommend();
                    dialog.dismiss();
                }
            });
            // The dialog is created rather than shown by the builder so that the toggle listener
            // can reach its Save button. onShow disables Save first.
            final AlertDialog dialog = ab.create();
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {
                @Override
                public void onShow(DialogInterface dialog) {
                    ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                }
            });

            // Save is only allowed with at least one gender and one age group selected
            CompoundButton.OnCheckedChangeListener checkedChangeListener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    try {
                        if (man.isChecked() || woman.isChecked()) {
                            if (age10.isChecked() || age20.isChecked() || age30.isChecked() || age40.isChecked() || age50.isChecked()) {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                            } else {
                                dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                            }
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };
            man.setOnCheckedChangeListener(checkedChangeListener);
            woman.setOnCheckedChangeListener(checkedChangeListener);
            age10.setOnCheckedChangeListener(checkedChangeListener);
            age20.setOnCheckedChangeListener(checkedChangeListener);
            age30.setOnCheckedChangeListener(checkedChangeListener);
            age40.setOnCheckedChangeListener(checkedChangeListener);
            age50.setOnCheckedChangeListener(checkedChangeListener);

            dialog.show();
            // The toggles are filled from preferences only after the dialog is shown and 200 ms
            // have passed. Each change fires the listener, which can then enable Save after onShow
            // has disabled it. With all defaults true, every toggle turns on and Save ends up
            // enabled.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    man.setChecked(SettingPreference.getPreferenceBoolean("filter_man", true));
                    woman.setChecked(SettingPreference.getPreferenceBoolean("filter_woman", true));
                    age10.setChecked(SettingPreference.getPreferenceBoolean("filter_10s", true));
                    age20.setChecked(SettingPreference.getPreferenceBoolean("filter_20s", true));
                    age30.setChecked(SettingPreference.getPreferenceBoolean("filter_30s", true));
                    age40.setChecked(SettingPreference.getPreferenceBoolean("filter_40s", true));
                    age50.setChecked(SettingPreference.getPreferenceBoolean("filter_50s", true));
                }
            }, 200);

        }
    };

    /**
     * Builds the query from the stored filters, each defaulting to true, and keeps the trailing
     * commas. For example, men only with the 20s and 30s gives "gender=male,&age=20,30,", and all
     * defaults give "gender=male,female,&age=10,20,30,40,50,".
     */
    private void loadRecommend() {
        String condition = "";

        Location loc = currLoc;

        condition += "gender=";
        if (SettingPreference.getPreferenceBoolean("filter_man", true))
            condition += "male,";

        if (SettingPreference.getPreferenceBoolean("filter_woman", true))
            condition += "female,";

        condition += "&age=";
        if (SettingPreference.getPreferenceBoolean("filter_10s", true))
            condition += "10,";
        if (SettingPreference.getPreferenceBoolean("filter_20s", true))
            condition += "20,";
        if (SettingPreference.getPreferenceBoolean("filter_30s", true))
            condition += "30,";
        if (SettingPreference.getPreferenceBoolean("filter_40s", true))
            condition += "40,";
        if (SettingPreference.getPreferenceBoolean("filter_50s", true))
            condition += "50,";

        APIWrapper api = APIWrapper.getInstance(context);
        api.searchRecommend(loc,
                condition,
                skip, limit, pending = new ResponseCallback() {
                    @Override
                    public void onError(int errorCode, String errorMsg) {
                        if (pending != this)
                            return;
                        pending = null;
                        // The failed batch is asked for again when the last page is next selected.
                        skip = Math.max(0, skip - limit);
                        loadingView.setVisibility(View.GONE);
                        // Error 405 turns the empty-state text into a tappable prompt that opens
                        // ProfileActivity. Any other error shows the plain no-results text and
                        // makes it not clickable.
                        if (errorCode == 405) {
                            if (isFindingTrainer) {
                                textNoRecommends.setText(R.string.enter_interest);
                            } else {
                                textNoRecommends.setText(R.string.enter_prof);
                            }
                            textNoRecommends.setClickable(true);
                            textNoRecommends.setOnClickListener(new OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(context, ProfileActivity.class);
                                    context.startActivity(intent);
                                }
                            });
                        } else {
                            if (isFindingTrainer) {
                                textNoRecommends.setText(R.string.no_recommended_trainers);
                            } else {
                                textNoRecommends.setText(R.string.no_recommended_members);
                            }
                            textNoRecommends.setClickable(false);
                        }
                        textNoRecommends.setVisibility(View.VISIBLE);
                    }

                    @Override
                    public void onDataReceived(JSONObject jsonResponse) {
                        if (pending != this)
                            return;
                        pending = null;
                        loadingView.setVisibility(View.GONE);
                        try {
                            // Reads result.data and result.total. Each item is parsed into a
                            // ProfileData and appended after earlier batches, so the list grows
                            // across pages.
                            JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
                            total = Integer.valueOf(jsonResponse.getJSONObject("result").getString("total"));
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject json = array.getJSONObject(i);
                                ProfileData profileData = new ProfileData();
                                profileData.parseJson(json);
                                profileDataList.add(profileData);
                            }
                            // The empty message appears only when the whole list is empty, not
                            // when one later batch comes back empty.
                            if (profileDataList.size() == 0) {
                                textNoRecommends.setVisibility(View.VISIBLE);
                            }
                            // Ceiling division into pages of nine: 45 items give 5 pages, and 46
                            // give (46 + 8) / 9 = 6.
                            pagerAdapter.setCount((profileDataList.size() + ITEMS_PER_PAGE - 1) / ITEMS_PER_PAGE);
                            pagerAdapter.notifyDataSetChanged();
                            pageIndicator.notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                });
    }

    /**
     * Shared by all parts of the view. loadRecommend appends to it, reloadRecommend clears it, the
     * pager adapter slices it into pages, and the page listener compares its size with total.
     */
    private ArrayList<ProfileData> profileDataList = new ArrayList<ProfileData>();


    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.OnPageChangeListener() {
        @Override
        public void onPageSelected(int position) {
            // Load the next batch when the last page is reached and no batch is on its way
            if (position == pagerAdapter.getCount() - 1 && profileDataList.size() < total && pending == null) {
                skip += limit;
                loadRecommend();
            }
        }

        @Override
        public void onPageScrolled(int arg0, float arg1, int arg2) {

        }

        @Override
        public void onPageScrollStateChanged(int arg0) {

        }
    };

    /**
     * The tag is the profile id that GridAdapter.getView stores on each cell. It is passed to
     * ProfileActivity as the "userid" extra.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            String userId = view.getTag().toString();
            Intent intent = new Intent(context, ProfileActivity.class);
            intent.putExtra("userid", userId);
            context.startActivity(intent);
        }
    };

    /**
     * The page count is not derived from the list. It is set through setCount after each reply,
     * and until then getCount keeps its last value.
     */
    public class MyPagerAdapter extends PagerAdapter {

        private Context context;
        private int mCount = 0;
        private LayoutInflater mInflater;

        public MyPagerAdapter(Context c) {
            context = c;
            mInflater = LayoutInflater.from(c);
        }

        public void setContext(Context context) {
            this.context = context;
        }


        /**
         * Returning POSITION_NONE makes the pager destroy and re-create every page on
         * notifyDataSetChanged, so each page rebuilds its slice from the current list.
         */
        @Override
        public int getItemPosition(Object object) {
            return POSITION_NONE;
        }

        @Override
        public int getCount() {
            return mCount;
        }

        public void setCount(int count) {
            mCount = count;
        }

        @Override
        public Object instantiateItem(View pager, int position) {
            View v = mInflater.inflate(R.layout.view_recommend_grid, null);

            GridView gridView = (GridView) v.findViewById(R.id.grid);
            // Move events are consumed, so the grid itself does not scroll. Down and up still pass
            // through, so item clicks keep working.
            gridView.setOnTouchListener(new OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    return (event.getAction() == MotionEvent.ACTION_MOVE);
                }
            });
            GridAdapter adapter = new GridAdapter(context);
            ArrayList<ProfileData> newArray = new ArrayList<ProfileData>();
            // Takes the slice for this page. Page 2 holds items 18 to 26, and the last page may hold
            // fewer.
            for (int i = position * ITEMS_PER_PAGE; i < (position + 1) * ITEMS_PER_PAGE; i++) {
                if (i < profileDataList.size())
                    newArray.add(profileDataList.get(i));
            }
            adapter.setProfileData(newArray);
            gridView.setAdapter(adapter);
            gridView.setOnItemClickListener(itemClickListener);

            // The inflated page is both added to the pager and returned as the key object that
            // isViewFromObject compares against.
            ViewPager vp = (ViewPager) pager;
            vp.addView(v, 0);
            return v;
        }

        @Override
        public boolean isViewFromObject(View pager, Object obj) {
            return pager == obj;
        }

        /**
         * Removes the page view that instantiateItem added, using the same object as the key.
         */
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            ViewPager vp = (ViewPager) container;
            View v = (View) object;
            vp.removeView(v);
        }

    }

    /**
     * Holds one page's slice of at most nine profiles. setProfileData must be called before the
     * adapter is given to a grid, or getCount would fail on a null list.
     */
    public class GridAdapter extends BaseAdapter {
        Context context;
        ArrayList<ProfileData> adapterProfileDataList;

        public GridAdapter(Context context) {
            this.context = context;
            this.inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }

        LayoutInflater inflater;


        public void setProfileData(ArrayList<ProfileData> adapterProfileDataList) {
            this.adapterProfileDataList = adapterProfileDataList;
        }


        @Override
        public int getCount() {
            Log.i("profileData.size()=" + adapterProfileDataList.size());
            return adapterProfileDataList.size();
        }

        @Override
        public Object getItem(int position) {
            return adapterProfileDataList.get(position);
        }

        @Override
        public long getItemId(int position) {
            // Every item reports id 0. Click handling reads the view's tag instead of the id.
            return 0;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Recycled cells are reused. Every field below is reset, with the placeholder image,
            // hidden trainer icon and cleared distance, so a reused cell never shows the previous
            // profile's values.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.view_grid,
                        null);
            }

            final ProfileData data = adapterProfileDataList.get(position);
            convertView.setTag(data.id);

            ImageView image = (ImageView) convertView.findViewById(R.id.grid_image);
            image.setImageResource(R.drawable.area_nearphoto);
            String imgUrl = data.profileImageThumb;
            if (imgUrl != null)
                ImageLoader.getInstance().displayImage(imgUrl, image);

            image = (ImageView) convertView.findViewById(R.id.grid_trainer_icon);
            image.setVisibility(View.GONE);

            TextView text;
            text = (TextView) convertView.findViewById(R.id.grid_distance);
            text.setText(null);
            Location loc = data.location;
            // Distance in metres from the current location. At 1000 or more it is truncated to
            // whole kilometres, so 1530 becomes "1km". Below that it is truncated to tens of
            // metres, so 537 becomes "530m" and 999.9 becomes "990m". Without either location the
            // text stays empty.
            if (currLoc != null && loc != null) {
                double distance = currLoc.distanceTo(loc);
                Log.d(position + " distance:" + distance);

                if (distance >= 1000)
                    text.setText((int) (distance / 1000) + "km");
                else
                    text.setText(((int) (distance / 10) * 10) + "m");
            }

            text = (TextView) convertView.findViewById(R.id.grid_time);
            // The elapsed time since the profile's updatedAt is formatted by Util for the given
            // context.
            text.setText(Util.getTimeElapsedString(context, data.updatedAt));


            return convertView;
        }
    }

}
