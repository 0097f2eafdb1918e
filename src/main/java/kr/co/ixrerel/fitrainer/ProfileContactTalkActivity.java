/*
 * Shows a chat-style thread of comments attached to a contact, lets the user post new comments,
 * and can delete the contact. On create it either takes an existing contact id from the intent or
 * first creates a contact for the given user through the API, and only then loads the comments.
 * Each successful load clears and refills the shared commentData list, which the inner adapter
 * reads directly, then scrolls to the newest row and broadcasts "refresh_contact". A local
 * broadcast whose message is "refresh" triggers a reload; the receiver is registered in onCreate
 * and unregistered in onDestroy.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.CommentData;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import se.emilsjolander.stickylistheaders.StickyListHeadersAdapter;
import se.emilsjolander.stickylistheaders.StickyListHeadersListView;

public class ProfileContactTalkActivity extends BaseActivity {

    /**
     * Set in onCreate and used as the Context by every API callback and broadcast call, so it
     * refers to the most recently created instance.
     */
    private static ProfileContactTalkActivity self;
	private StickyListHeadersListView listView;
	private View noResult;
    private EditText editComment;
	
	/**
	 * contactId stays null until the "id" extra or the createContact response fills it; loading,
	 * sending and deleting all send it to the API.
	 */
	private String contactId, userId, userName, myId;
	/**
	 * Written only by loadComments and read by the adapter by position, so any change must be
	 * followed by notifyDataSetChanged.
	 */
	private ArrayList<CommentData> commentData = new ArrayList<CommentData>();
	private CommentAdapter adapter;

    /**
     * Only the exact message "refresh" reloads. loadComments and sendComment broadcast
     * "refresh_contact" on the same action, and since that is not "refresh", their own broadcasts
     * do not start another load.
     */
    public BroadcastReceiver mIntentReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String message = intent.getStringExtra("message");
            if (message.equals("refresh")){
                loadComments();
            }
        }
    };
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView (R.layout.activity_profile_contact_talk);
        self = this;

        //브로드 캐스트
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("broadcast");
        // Paired with the unregister in onDestroy.
        LocalBroadcastManager.getInstance(self).registerReceiver(mIntentReceiver, intentFilter);
		
		myId = getIntent().getStringExtra("myid");
		
		userId = getIntent().getStringExtra("userid");
		userName = getIntent().getStringExtra("username");

        initListeners();
		setTitle(userName);

		listView = (StickyListHeadersListView) findViewById(R.id.talk_list);
		listView.setAreHeadersSticky(false);
		adapter = new CommentAdapter(self);
		listView.setAdapter(adapter);

		noResult = findViewById(R.id.no_result_text);
		final View editSend = findViewById(R.id.comment_send);

		editComment = (EditText) findViewById(R.id.comment_edit);
		// The send button is enabled only while the field holds text: typing "a" enables it, and
		// deleting it again disables it.
		editComment.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				if (s.length() == 0)
					editSend.setEnabled(false);
				else
					editSend.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});
		editComment.setOnFocusChangeListener(new View.OnFocusChangeListener() {
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus){
					// After 250 ms, selects the last row so the newest comment is shown when the
					// field gains focus.
					new Handler().postDelayed(new Runnable() {
						@Override
						public void run() {
							listView.setSelection(adapter.getCount()-1);
						}
					}, 250);
				}
			}
		});
		editComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				new Handler().postDelayed(new Runnable() {
					@Override
					public void run() {
						listView.setSelection(adapter.getCount()-1);
					}
				}, 250);
			}
		});

		editSend.setOnClickListener(onClickSendComment);

		// The matching hideLoading runs in whichever callback finishes the chain: a loadComments
		// callback, or createContact's onError.
		Util.showLoading(this);
		
		// Two entry modes. Without a "userid" extra the contact already exists and its id comes
		// from "id". With one, a contact is created for that user first, and comments load only
		// after its id is known.
		if (userId == null) {
			contactId = getIntent().getStringExtra("id");
			
			loadComments ();

		}
		else {
			APIWrapper.getInstance(this).createContact(userId, new ResponseCallback() {

				@Override
				public void onError(int errorCode, String errorMsg) {
					Util.hideLoading(self);
					
					// Error code 306 gets its own toast; every other code goes to the generic
					// showError.
					if (errorCode == 306) {
						Util.makeToast(self, R.string.error_cannot_make_contact, Toast.LENGTH_LONG).show();
					}
					else {
						showError (errorCode, errorMsg);
					}
				}

				@Override
				public void onDataReceived(JSONObject jsonResponse) {
					try {
						// The new contact's id is read from result.data.id.
						contactId = jsonResponse.getJSONObject("result").getJSONObject("data").getString("id");
						loadComments();
					}
					catch (Exception e) {
						e.printStackTrace();
					}

				}
			});
		}
	}
	
	public TextView.OnEditorActionListener editActionListener = new TextView.OnEditorActionListener() {

		@Override
		public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
			// Every editor action sends the comment, and returning true marks the action as
			// handled.
			sendComment();


			return true;
		}

	};
	
	private void sendComment() {
		
		// The text is read before the field is cleared. Clearing it fires onTextChanged with
		// length 0, which disables the send button again.
		String comment = editComment.getText().toString();
		editComment.setText(null);
		
		APIWrapper api = APIWrapper.getInstance(self);

		Util.showLoading(self);
		
		// Comments are posted under the type "CONTACT". On success this broadcasts
		// "refresh_contact" once, and loadComments broadcasts it again when its own load succeeds.
		api.createComment(contactId, "CONTACT", comment, new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				self.showError (errorCode, errorMsg);
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);

				loadComments();
                Intent intentRefresh = new Intent("broadcast");
                intentRefresh.putExtra("message", "refresh_contact");
                LocalBroadcastManager.getInstance(self).sendBroadcast(intentRefresh);
			}
		});
	}
	
	private void loadComments () {
		APIWrapper.getInstance(this).searchComments(contactId, "CONTACT", new ResponseCallback() {
			
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				
				// A 404 is treated as an empty thread and shows the no-result view. commentData is
				// not cleared here, so rows from an earlier load stay in the list.
				if (errorCode == HttpURLConnection.HTTP_NOT_FOUND) {
					noResult.setVisibility(View.VISIBLE);
				}
				else {					
					showError (errorCode, errorMsg);
				}
			}
			
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				
				noResult.setVisibility(View.GONE);
				
				try {
					// The list is cleared before parsing. If a JSONException stops the loop
					// partway, the entries parsed so far are kept and still shown by the notify
					// below.
					commentData.clear();
					
					JSONArray array = jsonResponse.getJSONObject("result").getJSONArray("data");
					for (int i = 0; i < array.length(); i++) {
						JSONObject obj = array.getJSONObject(i);
						String id = obj.getString("id");
						Date date = Util.getDateFromISODateString(obj.getString("created_at"));
						// The author is read from own.USER. The thumbnail stays null when there is
						// no "profile" object, and optString gives "" when "thumb" is missing.
						JSONObject user = obj.getJSONObject("own").getJSONObject("USER");
						String _userId = user.getString("id");
						String name = user.getString("nick");
						String thumb = null;
						if (user.optJSONObject("profile") != null)
							thumb = user.optJSONObject("profile").optString("thumb");
						
						String text = "";
						// A comment without cmt.txt keeps the empty text instead of aborting the
						// whole parse.
						try {
							text = obj.getJSONObject("cmt").getString("txt");
						}
						catch (Exception e) {
						}
						
						CommentData data = new CommentData(id, date, _userId, name, thumb, text);
						commentData.add(data);
					}
				}
				catch (JSONException e) {
					e.printStackTrace();
				}
				
				adapter.notifyDataSetChanged();
				// Scrolls to the newest comment after each load.
				listView.setSelection(adapter.getCount()-1);
                Intent intentRefresh = new Intent("broadcast");
                intentRefresh.putExtra("message", "refresh_contact");
                LocalBroadcastManager.getInstance(self).sendBroadcast(intentRefresh);
			}
		});
	}
	
	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);
		
		// The contact's display name is inserted into the delete-confirmation message.
		String msg = String.format(getResources().getString(R.string.delete_contact_confirm), userName);
		
		AlertDialog.Builder ab=new AlertDialog.Builder(this);
	    ab.setMessage(msg)
	    	.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

				@Override
				public void onClick(DialogInterface dialog, int which) {
					dialog.dismiss();
				}
			})
			.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					
					APIWrapper api = APIWrapper.getInstance(self);
					Util.showLoading(self);
					api.deleteContact(contactId, new ResponseCallback() {
						
						@Override
						public void onError(int errorCode, String errorMsg) {
							Util.hideLoading(self);
							showError (errorCode, errorMsg);
						}
						
						@Override
						public void onDataReceived(JSONObject jsonResponse) {
							Util.hideLoading(self);
							
							// On a successful delete, hands the original intent back with
							// RESULT_REFRESH_REQUIRED before closing.
							self.setResult(RESULT_REFRESH_REQUIRED, getIntent());
							finish();
						}
					});
				}
			}).show();
	}
	

	/**
	 * Reads the outer commentData and myId directly instead of holding its own copy, so it always
	 * reflects the last load.
	 */
	public class CommentAdapter extends BaseAdapter implements StickyListHeadersAdapter {
		private Activity activity;
		private LayoutInflater inflater = null;
		
		public CommentAdapter(Activity activity) {
			
			this.activity = activity;
			inflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		public int getCount() {
			return commentData.size ();
		}
		
		// 1 for own comments, 0 for others
		@Override
		public int getItemViewType(int position) {
			// For example, with myId "7", a comment whose author id is "7" is type 1 and uses the
			// "mine" layout. Any other author is type 0.
			if (commentData.get(position).userId.equals(myId)) {
				return 1;
			}
			else {
				return 0;
			}
		}
		
		@Override
		public int getViewTypeCount() {
			// Declaring two types makes the list recycle only views of the same type, which
			// getView relies on when it reuses convertView without re-checking the layout.
			return 2;
		}

		@Override
		public Object getItem(int position) {			
			// Rows are looked up by position in commentData rather than through getItem or
			// getItemId.
			return null;
		}
		

		@Override
		public long getItemId(int position) {
			return 0;
		}
		
		class ViewHolder {
            TextView text;
            TextView text2;
            TextView cancel;
            ImageView thumb;
            ImageView newIcon;
            ImageView delete;
		}
		
		class HeaderViewHolder {
			TextView text;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View vi = convertView;

			if (convertView == null) {
				
				// A layout is inflated only when there is no recycled view. Each type gets its own
				// row layout.
				if (getItemViewType(position) == 0) {
					vi = inflater.inflate(R.layout.list_contact_talk, null);
				}
				else {
					vi = inflater.inflate(R.layout.list_contact_talk_mine, null);
				}
				
			}
			
			
			final CommentData data = commentData.get(position);
			
			
			TextView name = (TextView) vi.findViewById(R.id.name);
			// Rows are filled by findViewById on every call. The name view may be absent from a
			// row layout, hence the null check.
			if (name != null)
				name.setText (data.userName);
			
			TextView time = (TextView) vi.findViewById(R.id.time);
			time.setText(Util.getTimeString(data.date));

			TextView text = (TextView) vi.findViewById(R.id.text);
			text.setText(data.text);
            text.forceLayout();

			RoundedImageView image = (RoundedImageView) vi.findViewById(R.id.image);
            Util.showProfileImage(data.thumbUrl, image);

			return vi;
		}
		
		@Override
		public View getHeaderView(int position, View convertView, ViewGroup parent) {
			HeaderViewHolder holder;

			if (convertView == null) {
				holder = new HeaderViewHolder();
				convertView = inflater.inflate(R.layout.list_header_contact_talk, parent, false);
				holder.text = (TextView) convertView.findViewById(R.id.text);
				convertView.setTag(holder);
			}
			else {
				
				holder = (HeaderViewHolder) convertView.getTag();

			}

			// The header shows the formatted date of the comment at this position.
			String headerText = Util.getDateString(commentData.get(position).date);
		
			holder.text.setText(headerText);
			return convertView;
		}
		
		@Override
		public long getHeaderId(int position) {
			Calendar c = Calendar.getInstance();
			// Consecutive comments whose date strings are equal get the same id and therefore
			// share one date header.
			return Util.getDateString(commentData.get(position).date).hashCode();
		}
	}
	
	private View.OnClickListener onClickSendComment = new View.OnClickListener() {
		
		@Override
		public void onClick(View view) {
			sendComment ();
		}
	};

    @Override
    public void onDestroy() {
        // Unregisters the receiver registered in onCreate so broadcasts stop reaching this
        // instance.
        LocalBroadcastManager.getInstance(self).unregisterReceiver(mIntentReceiver);
        super.onDestroy();
    }
}
