/*
 * Shows a trainer's members as a list grouped under sticky status headers, with a recommend view
 * as the list header and pull-to-refresh on top. loadProfile makes sure a ProfileData instance
 * exists, fetching the user first if needed, and then calls searchPT. searchPT asks the API for PT
 * records, parses each into PTInfoData, counts them by status, sorts them, and puts a MYFITNESS
 * row for the current user first. UserListAdapter and its headers read ptData and the three
 * counters straight from the fragment. Tapping an ACTIVE or MYFITNESS row opens a PT screen, and
 * tapping a thumbnail opens that user's profile.
 */
package kr.co.ixrerel.fitrainer;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.Locale;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.PTInfoData;
import kr.co.ixrerel.fitrainer.datatype.ProfileData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

import uk.co.senab.actionbarpulltorefresh.library.ActionBarPullToRefresh;
import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;
import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;
import uk.co.senab.actionbarpulltorefresh.library.viewdelegates.AbsListViewDelegate;

public class MainTrainerMemberListBaseFragment extends BaseFragment implements OnRefreshListener{

    /**
     * Shared by the searchPT callbacks and UserListAdapter, which indexes it by position. After
     * every searchPT response it holds the MYFITNESS row at index 0, then the parsed records.
     */
    private ArrayList<PTInfoData> ptData = new ArrayList<PTInfoData>();
    private UserListAdapter adapter;
    protected StickyListHeadersListView listView;
    protected View viewNoResult;
    /**
     * Counts from the last successful searchPT, shown in the header text. The error path leaves
     * them unchanged.
     */
    private int countExpired = 0;
    private int countPending = 0;
    private int countActive = 0;
    protected RecommendView recommendView;
    private PullToRefreshLayout mPullToRefreshLayout;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		
		View rootView = inflater.inflate(R.layout.fragment_main_trainer, container, false);
		
        adapter = new UserListAdapter(getActivity());
        listView = (StickyListHeadersListView)rootView.findViewById(R.id.main_trainer_list);

        recommendView = new RecommendView(getActivity());
        // The recommend header starts at its shrunk height. It is not selectable, so clicks on it
        // never reach itemClickListener.
        AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, Util.dipToPixels(getActivity(), RecommendView.HEIGHT_SHRUNK));
        recommendView.setLayoutParams(lp);
        listView.addHeaderView(recommendView, null, false);

        listView.setAdapter(adapter);
        listView.setOnItemClickListener(itemClickListener);
        viewNoResult = rootView.findViewById(R.id.main_trainer_no_result);
        
        mPullToRefreshLayout = (PullToRefreshLayout)rootView.findViewById(R.id.ptr_layout);
        // The sticky list wraps an inner list, so the custom delegate is registered for it. That
        // lets the library test the inner list's scroll position when deciding whether a pull may
        // start.
        ActionBarPullToRefresh.from(getActivity())
                .theseChildrenArePullable(listView)
                .listener(this)
                .useViewDelegate(StickyListHeadersListView.class, new StickyListViewDelegate())
                .setup(mPullToRefreshLayout);
        
		return rootView;
	}
    
    /**
     * Nothing runs here when a pull starts. The indicator is cleared only by setRefreshComplete at
     * the end of either searchPT callback.
     */
    @Override
    public void onRefreshStarted(View view) {
    }
    
	@Override
	public void refresh() {
		
	}
	
    /**
     * If no profile is loaded, retrieveUser runs first and searchPT follows only on success. On
     * error the no-result view is shown and no search is made. If a profile exists, the search
     * starts at once.
     */
    protected void loadProfile(final boolean expiredOnly) {
        APIWrapper api = APIWrapper.getInstance(getActivity());
        if (ProfileData.getInstance() == null) {
            Util.showLoading(getActivity());
            api.retrieveUser(null, new ResponseCallback() {
                @Override
                public void onError(int errorCode, String errorMsg) {
                    Util.hideLoading(getActivity());
                    ((BaseActivity)getActivity()).showError(errorCode, errorMsg);
                    viewNoResult.setVisibility(View.VISIBLE);
                }

                @Override
                public void onDataReceived(JSONObject jsonResponse) {
                    Util.hideLoading(getActivity());

                    // The instance is created before parsing, so a parse failure still leaves a
                    // non-null instance and the search still runs. Later calls then skip the
                    // fetch.
                    ProfileData profileData = ProfileData.createInstance();
                    try {
                        profileData.parseJson(jsonResponse.getJSONObject("result").getJSONObject("data"));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }

                    searchPT(expiredOnly);
                }
            });
        } else {
            searchPT(expiredOnly);
        }
    }
    
    /**
     * Falls back to the stored preferences when no profile is in memory. The row is inserted at
     * index 0 with a null PT id, an empty goal, no category and zero sessions, so its second text
     * line stays empty.
     */
    private void addMyFitness() {
    	if( ProfileData.getInstance() == null ) {
    		ProfileData.readFromPreference(getActivity());
    	}
    	String thumbUrl = ProfileData.getInstance().profileImageThumb;
        String userid = ProfileData.getInstance().id;
        String username = ProfileData.getInstance().name;
        ptData.add(0, new PTInfoData(null, userid, username, "MYFITNESS", null, null, "", null, null, 0, 0, thumbUrl, null));
    }

    public void searchPT(final boolean expiredOnly) {
        Util.showLoading(getActivity());
        viewNoResult.setVisibility(View.GONE);
        APIWrapper api = APIWrapper.getInstance(getActivity());
        String type = null;
        // A null type searches all records. "expired" limits the search to expired ones.
        if( expiredOnly == true) {
        	type = "expired";
        }
        api.searchPT(type, new ResponseCallback() {

            @Override
            public void onError(int errorCode, String errorMsg) {
                Util.hideLoading(getActivity());
            	// On error the list is left with only the MYFITNESS row, and the no-result view is
            	// shown over it.
            	ptData.clear();
            	addMyFitness();
            	adapter.notifyDataSetChanged();
                
                viewNoResult.setVisibility(View.VISIBLE);
                
                mPullToRefreshLayout.setRefreshComplete();
            }

            @Override
            public void onDataReceived(JSONObject jsonResponse) {
                Util.hideLoading(getActivity());

                try {
                    ptData.clear();
                    // The list and counters are reset before parsing. A JSONException partway
                    // through keeps the records parsed so far, skips the sort, and still adds the
                    // MYFITNESS row.
                    countExpired = countPending = countActive = 0;

                    JSONArray array;
                    array = jsonResponse.getJSONObject("result").getJSONArray("data");

                    for (int i = 0; i < array.length(); i++) {
                        JSONObject pto = array.getJSONObject(i);

                        // id, own.USER.id, nick and pt.status are read with get*, so a record
                        // missing any of them throws and ends the whole loop. The other fields are
                        // optional and read with opt*.
                        JSONObject own = pto.getJSONObject("own").getJSONObject("USER");
                        String pid = pto.getString("id");
                        String uid = own.getString("id");
                        String username = own.getString("nick");
                        String thumbUrl = null;
                        if( own.optJSONObject("profile") != null ) {
                        	// With a profile object but no thumb key, optString gives an empty
                        	// string rather than null.
                        	thumbUrl = own.optJSONObject("profile").optString("thumb");
                        }

                        String status = pto.getJSONObject("pt").getString("status");
                        String categoryId = null, categoryName = null;
                        String goal = null;
                        Date startDate = null, endDate = null;
                        int totalSession = 0, doneSession = 0;
                        Date sessionUpdateDate = null;

                        JSONObject pt = pto.getJSONObject("pt");
                        if (pt.optJSONObject("cat") != null) {
                            categoryId = pt.getJSONObject("cat").getString("id");
                            categoryName = pt.getJSONObject("cat").getString("name");
                        }
                        goal = pt.optString("goal", null);

                        // A missing or empty begin leaves startDate null; end and s_at below
                        // follow the same rule.
                        if (pt.optString("begin").length() > 0) {
                            String d = pt.optString("begin");
                            startDate = Util.getDateFromISODateString(d);
                        }

                        if (pt.optString("end").length() > 0) {
                            String d = pt.optString("end");
                            endDate = Util.getDateFromISODateString(d);
                        }

                        // When sessions is present, both done and total must be ints, or the loop
                        // throws.
                        if (pt.optJSONObject("sessions") != null) {
                            JSONObject session = pt.getJSONObject("sessions");
                            doneSession = session.getInt("done");
                            totalSession = session.getInt("total");
                        }
                        
                        if( pt.optString("s_at").length() > 0 ) {
                            String d = pt.optString("s_at");
                            sessionUpdateDate = Util.getDateFromISODateString(d);
                        }

                        ptData.add(new PTInfoData(pid, uid, username, status, categoryId, categoryName, goal, startDate, endDate, totalSession, doneSession, thumbUrl, sessionUpdateDate));
                        // Any status other than ACTIVE or PENDING is counted as expired.
                        if (status.equals("ACTIVE")) countActive++;
                        else if (status.equals("PENDING")) countPending++;
                        else {
                            countExpired++;
                        }
                    }

                    // Take PENDING against ACTIVE: compareTo is positive, neither is EXPIRED, and
                    // the negation is negative, so PENDING comes first. The final order is
                    // PENDING, ACTIVE, EXPIRED. Equal ACTIVE or EXPIRED statuses sort by name.
                    // Other equal statuses return 0, and the stable sort keeps them in response
                    // order.
                    Collections.sort(ptData, new Comparator<PTInfoData>() {
                        @Override
                        public int compare(PTInfoData p1, PTInfoData p2) {
                            // EXPIRED last, other statuses in reverse alphabetical order
                            int statusOrder = p1.status.compareTo(p2.status);
                            if (statusOrder == 0) {
                                if (p1.status.equals("ACTIVE") || p1.status.equals("EXPIRED")) {
                                    // order by name
                                    return p1.name.compareTo(p2.name);
                                }
                            } else {
                                if (p1.status.equals("EXPIRED")) {
                                    return 1;
                                } else if (p2.status.equals("EXPIRED")) {
                                    return -1;
                                }
                            }
                            return -p1.status.compareTo(p2.status);
                        }
                    });

                } catch (JSONException e) {
                    e.printStackTrace();
                }
                // Added after sorting so it stays at index 0 whatever the comparator does.
                addMyFitness();
                adapter.notifyDataSetChanged();
                
                mPullToRefreshLayout.setRefreshComplete();
            }
        });
    }

    /**
     * The record comes from the row's tag, not from position, so the offset from the recommend
     * header does not matter. Only ACTIVE and MYFITNESS rows respond.
     */
    private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            PTInfoData ptInfo = (PTInfoData) view.getTag();
            if (ptInfo.status.equals("ACTIVE") || ptInfo.status.equals("MYFITNESS")) {
                Intent intent;
                // An ACTIVE record with no goal, no category or zero total sessions opens the
                // update screen. For example, goal "lose weight" with sessionTotal 0 goes there.
                // MYFITNESS and complete ACTIVE records open the today screen.
                if ((ptInfo.goal == null || ptInfo.category == null || ptInfo.sessionTotal == 0) && (ptInfo.status.equals("MYFITNESS") == false)) {
                    intent = new Intent(getActivity(), MainTrainerUpdatePTActivity.class);
                } else {
                    intent = new Intent(getActivity(), MainTrainerUserTodayActivity.class);
                }
                intent.putExtra("id", ptInfo.id);
                intent.putExtra("userid", ptInfo.userId);
                intent.putExtra("username", ptInfo.name);
                intent.putExtra("category", ptInfo.categoryName);
                intent.putExtra("thumb", ptInfo.thumbUrl);
                // Started through the activity, so the result goes to the activity's
                // onActivityResult with request code 0.
                getActivity().startActivityForResult(intent, 0);
            }
        }
    };

    private View.OnClickListener imageClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The tag is the userId that getView put on the thumbnail.
            String uid = v.getTag().toString();
            Intent intent = new Intent(getActivity(), ProfileActivity.class);
            intent.putExtra("userid", uid);
            startActivity(intent);
        }
    };

    /**
     * Holds no data of its own. Counts, rows and headers all read the fragment's ptData and
     * counters, so notifyDataSetChanged must follow every change to them.
     */
    public class UserListAdapter extends BaseAdapter implements StickyListHeadersAdapter{

        private LayoutInflater inflater;

        public UserListAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }

        @Override
        public int getCount() {
            return ptData.size();
        }

        @Override
        public Object getItem(int position) {
            return ptData.get(position);
        }

        @Override
        public long getItemId(int position) {
            // The id is just the position, so it shifts when the list is rebuilt.
            return position;
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            // Rows are recycled. Every view set below is set again on each call so that no state
            // from a previous row shows through.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.list_main_trainer, parent, false);
            }
            TextView text = (TextView) convertView.findViewById(R.id.text);
            TextView text2 = (TextView) convertView.findViewById(R.id.text2);
            RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.image);
            TextView cancel = (TextView) convertView.findViewById(R.id.cancel);
            ImageView newIcon = (ImageView) convertView.findViewById(R.id.image_new);
            ImageView delete = (ImageView) convertView.findViewById(R.id.delete);

            PTInfoData info = ptData.get(position);
            // The row tag is what itemClickListener reads. The cancel and delete views also carry
            // the record.
            convertView.setTag(info);
            cancel.setTag(ptData.get(position));

            text.setText(info.name);

            // Category id is tested, but the name is shown with the sessions. A category named
            // "Pilates" with 3 of 10 sessions done reads "Pilates 3/10".
            if (info.category != null) {
                text2.setText(String.format(Locale.US, "%s %d/%d", info.categoryName, info.sessionDone, info.sessionTotal));
            } else {
                text2.setText(null);
            }
            // Resets to the placeholder first, so a recycled row never shows the previous user's
            // photo while the new one loads.
            thumb.setImageResource(R.drawable.area_profilephoto_cc);
            Util.showProfileImage(ptData.get(position).thumbUrl, thumb);
            thumb.setTag(info.userId);
            thumb.setOnClickListener(imageClickListener);
            // Both icons start hidden, and each status branch shows only what it needs.
            delete.setVisibility(View.GONE);
            newIcon.setVisibility(View.GONE);

            if (ptData.get(position).status.equals("ACTIVE") || ptData.get(position).status.equals("MYFITNESS")) {
                cancel.setVisibility(View.GONE);
                if( info.sessionUpdateDate != null ) {
                	Calendar sessionUpdate = Calendar.getInstance();
                	sessionUpdate.setTime(info.sessionUpdateDate);
                	Calendar now = Calendar.getInstance();
                	// The new icon shows when the update is less than 24*60*60*1000 = 86,400,000 ms
                	// before now. A future update gives a negative difference, so it also shows.
                	if( now.getTimeInMillis() - sessionUpdate.getTimeInMillis() < 24*60*60*1000 ) {
                		newIcon.setVisibility(View.VISIBLE);
                	}
                }
            } else if (ptData.get(position).status.equals("EXPIRED")) {
                delete.setVisibility(View.VISIBLE);
                delete.setTag(ptData.get(position));
                cancel.setVisibility(View.GONE);
            } else {
                cancel.setVisibility(View.VISIBLE);
            }

            return convertView;
        }

        /**
         * Recycled header views keep their TextView in a HeaderViewHolder tag. The label is the
         * status name with its count, such as the active label followed by "(4)". MYFITNESS has no
         * count, and any other status gets empty text.
         */
        @Override
        public View getHeaderView(int position, View convertView, ViewGroup parent) {
            HeaderViewHolder holder;
            if (convertView == null) {
                holder = new HeaderViewHolder();
                convertView = inflater.inflate(R.layout.list_header, parent, false);
                holder.text = (TextView) convertView.findViewById(R.id.text);
                convertView.setTag(holder);
            } else {
                holder = (HeaderViewHolder) convertView.getTag();
            }
            String text = "";
            if (ptData.get(position).status.equals("ACTIVE")) {
                text = String.format(Locale.US, "%s(%d)", getResources().getString(R.string.active_member), countActive);
            } else if (ptData.get(position).status.equals("EXPIRED")) {
                text = String.format(Locale.US, "%s(%d)", getResources().getString(R.string.expired_member), countExpired);
            } else if (ptData.get(position).status.equals("PENDING")) {
                text = String.format(Locale.US, "%s(%d)", getResources().getString(R.string.waiting_member), countPending);
            } else if( ptData.get(position).status.equals( "MYFITNESS")) {
            	text = getResources().getString(R.string.my_fitness);
            }
            holder.text.setText(text);
            return convertView;
        }

        @Override
        public long getHeaderId(int position) {
            // Adjacent rows with the same status share one sticky header. That is why searchPT
            // sorts by status before the list is shown.
            return ptData.get(position).status.hashCode();
        }

        class ViewHolder {
            TextView text, text2, cancel;
            ImageView delete, newIcon;
            ImageView thumb;
        }

        class HeaderViewHolder {
            TextView text;
        }
    }
    
    /**
     * The pull check runs on the inner list that StickyListHeadersListView wraps, because the
     * library's list logic works on an AbsListView's scroll state.
     */
    public class StickyListViewDelegate extends AbsListViewDelegate
    {
        @Override
        public boolean isReadyForPull(View view, float x, float y)
        {
            StickyListHeadersListView slhl = (StickyListHeadersListView)view;
            return super.isReadyForPull(slhl.getWrappedList(), x, y);
        }
    }
}
