/*
 * Lets a trainer search other users by text and send one of them a PT invitation. onCreate stores
 * the instance in the static self, and the nested fragment, the static text watcher and every
 * callback reach the activity's fields through it. Typing schedules a search 500 ms after the last
 * change, and Enter searches at once. Both paths rebuild searchResult from the response, and the
 * adapter renders that list, with an invite footer attached once results arrive. Choosing an
 * eligible row opens a confirm dialog, and a successful invitation returns RESULT_REFRESH_REQUIRED
 * and closes the activity.
 */
package kr.co.ixrerel.fitrainer;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.HttpLoadTask;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.datatype.SearchResultData;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.SettingPreference;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MainTrainerSearchActivity extends BaseActivity {

	/**
	 * Assigned in onCreate and static so that the static textWatcher and PlaceholderFragment can
	 * reach instance fields; it always refers to the most recently created instance.
	 */
	public static MainTrainerSearchActivity self;

	private EditText editSearch;
	private View viewSearchHelp;
	private ListView listView;

	/**
	 * Latest non-empty text; the delayed task reads it when it fires, so it searches the text as
	 * it is then, not as it was when the task was scheduled.
	 */
	private String searchString;
	/**
	 * Timer holding the pending delayed search; null until the first non-empty text, then replaced
	 * on every change.
	 */
	private Timer timer;
	private TimerTask timerTask;

	private SearchResultAdapter adapter;
	/**
	 * Single list shared with the adapter; it is cleared and refilled in place, so the adapter
	 * keeps seeing the same list object.
	 */
	private ArrayList<SearchResultData> searchResult = new ArrayList<SearchResultData>();
	/**
	 * Inflated by the fragment and attached to the list only while results are shown.
	 */
	private View footerView;

	private ProgressBar progress;
	private TextView textHelp;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_main_trainer_search);
		self = this;

		// Must exist before PlaceholderFragment's onCreateView, which passes self.adapter to the
		// list.
		adapter = new SearchResultAdapter(this);
		initListeners();

		setTitle(R.string.add_pt_member);
		if (savedInstanceState == null)
		{
			// Only on first creation; after recreation the fragment manager restores the fragment
			// itself.
			getFragmentManager().beginTransaction().add(R.id.container, new PlaceholderFragment()).commit();
		}
	}

	/**
	 * Each of these three handlers only starts another activity, with no extras.
	 */
	public void onClickWeight(View view)
	{
		Intent intent = new Intent(this, ExerciseWeightActivity.class);
		startActivity(intent);
	}

	public void onClickAerobics(View view)
	{
		Intent intent = new Intent(this, ExerciseAerobicsActivity.class);
		startActivity(intent);
	}

	public void onClickToday(View view)
	{
		Intent intent = new Intent(this, MainTrainerUserTodayActivity.class);
		startActivity(intent);
	}

	@Override
	public void onClickRightBarButton(View view)
	{
		super.onClickRightBarButton(view);
	}

	/**
	 * Immediate search from the Enter key; it reads the field directly and shows the loading
	 * indicator rather than the progress bar used by the delayed search.
	 */
	private void searchUser()
	{
		Util.showLoading(self);
		APIWrapper api = APIWrapper.getInstance(self);

		api.searchUserUser(self.editSearch.getText().toString(), new ResponseCallback()
		{
			@Override
			public void onError(int errorCode, String errorMsg)
			{
				// On error the results and footer are removed and the help view shows the
				// not-found text.
				Util.hideLoading(self);
				self.searchResult.clear();
				self.adapter.notifyDataSetChanged();

				self.viewSearchHelp.setVisibility(View.VISIBLE);
				self.textHelp.setText(R.string.error_search_not_found);
				self.listView.removeFooterView(self.footerView);
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse)
			{
				Util.hideLoading(self);
				Log.d(jsonResponse.toString());
				try
				{
					// Expects result.data to be an array whose entries hold id, a user object and
					// an auth object; a missing required key throws into the catch, and rows added
					// before it stay in the list and are shown by the notify there.
					JSONArray dataList = jsonResponse.getJSONObject("result").getJSONArray("data");

					self.searchResult.clear();

					for (int i = 0; i < dataList.length(); i++)
					{
						JSONObject data = dataList.getJSONObject(i).getJSONObject("user");
						JSONObject profile = data.optJSONObject("profile");

						// optString gives "" for a missing status, so both flags end up false; the
						// match ignores case, so "pending" also marks the user invited.
						String pt_status = data.optString("pt_status");
						String thumbUrl = null;
						if (profile != null)
						{
							// thumbUrl stays null when the user has no profile object.
							thumbUrl = profile.optString("thumb");
						}

						String id = dataList.getJSONObject(i).getString("id");
						// nick is required here, while the delayed search treats it as optional.
						String name = data.getString("nick");
						String email = dataList.getJSONObject(i).getJSONObject("auth").optString("email");
						boolean invited = pt_status.equalsIgnoreCase("PENDING");
						boolean in_pt = pt_status.equalsIgnoreCase("ACTIVE");
						boolean isMale = data.optString("gender").equalsIgnoreCase("MALE");
						// dob.full is required; Util.getAge turns it into the age shown on the
						// row.
						int age = Util.getAge(data.getJSONObject("dob").getString("full"));

						self.searchResult.add(new SearchResultData(id, name, email, thumbUrl, invited, in_pt, isMale, age));
					}

					// The guard keeps a repeated search from attaching the footer a second time.
					if (self.listView.getFooterViewsCount() == 0)
					{
						self.listView.addFooterView(self.footerView);
					}

					self.adapter.notifyDataSetChanged();

					self.viewSearchHelp.setVisibility(View.GONE);
				}
				catch (JSONException e)
				{
					e.printStackTrace();
					self.adapter.notifyDataSetChanged();
					self.showError(APIWrapper.ERROR_INVALID_JSON, null);
				}
			}
		});
	}

	private void confirmPTInvitation(SearchResultData data)
	{
		// Final so that the dialog's anonymous listener can capture it.
		final String id = data.id;
		String name = data.name;

		AlertDialog.Builder ab = new AlertDialog.Builder(self);
		ab.setTitle(R.string.invite_pt);
		final String message = String.format(getResources().getString(R.string.invite_pt_msg), name);
		ab.setMessage(message);

		ab.setPositiveButton(R.string.send, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				sendPTInvitation(id);
				dialog.dismiss();
			}
		});

		ab.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener()
		{
			@Override
			public void onClick(DialogInterface dialog, int whichButton)
			{
				dialog.dismiss();
			}
		});
		ab.show();
	}

	private void sendPTInvitation(String id)
	{
		Util.showLoading(this);
		APIWrapper api = APIWrapper.getInstance(this);
		api.createPT(id, new ResponseCallback()
		{
			@Override
			public void onError(int errorCode, String errorMsg)
			{
				Util.hideLoading(self);
				// 503 means the user is already in PT, 504 means already invited, and any other
				// code is reported as a network error.
				if (errorCode == 503)
				{
					Util.makeToast(self, R.string.error_already_in_pt, Toast.LENGTH_LONG).show();
				}
				else if (errorCode == 504)
				{
					Util.makeToast(self, R.string.error_already_invited, Toast.LENGTH_LONG).show();
				}
				else
				{
					Util.makeToast(self, R.string.error_network, Toast.LENGTH_LONG).show();
				}
			}

			@Override
			public void onDataReceived(JSONObject jsonResponse)
			{
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_invite, Toast.LENGTH_LONG).show();
				// Hands the starting intent back with the refresh result code so the caller can
				// reload, then closes this screen.
				self.setResult(RESULT_REFRESH_REQUIRED, getIntent());

				finish();
			}
		});
	}

	private View.OnClickListener imageClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// The tag is the user id that getView stores on the thumbnail.
			String userId = v.getTag().toString();
			Intent intent = new Intent(self, ProfileActivity.class);
			intent.putExtra("userid", userId);
			startActivity(intent);
		}
	};

	private AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener()
	{
		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position, long id)
		{
			// The keyboard is hidden before any branch, including the footer's share path.
			Util.hideKeyboard(self, view);

			// position indexes searchResult directly because the list has no header views; the
			// invite footer comes after the results and acts as its button does.
			if (position >= searchResult.size())
			{
				onClickInvite(view);
				return;
			}
			SearchResultData data = searchResult.get(position);

			// Invited is checked first, so the toast shown follows the same order as the flags in
			// getView.
			if (data.alreadyInvited)
			{
				String message = String.format(getResources().getString(R.string.error_already_invited), data.name);

				Util.makeToast(self, message, Toast.LENGTH_SHORT).show();
			}
			else if (data.alreadyInPT)
			{
				String message = String.format(getResources().getString(R.string.error_already_in_pt), data.name);
				Util.makeToast(self, message, Toast.LENGTH_SHORT).show();
			}
			else
			{
				confirmPTInvitation(data);
			}
		}
	};

	private View.OnKeyListener keyListener = new View.OnKeyListener()
	{
		@Override
		public boolean onKey(View v, int keyCode, KeyEvent event)
		{
			// Only Enter on key down is consumed; other keys and Enter's key-up reach the EditText
			// as usual.
			boolean consume = false;
			if (event.getAction() == KeyEvent.ACTION_DOWN)
			{
				if (keyCode == KeyEvent.KEYCODE_ENTER)
				{
					searchUser();
					consume = true;
				}
			}
			return consume;
		}
	};

	private View.OnClickListener inviteClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			// getView stores the row's SearchResultData as this button's tag.
			SearchResultData data = (SearchResultData) v.getTag();
			confirmPTInvitation(data);
		}
	};

	/**
	 * Reads the outer searchResult directly; getItem returns null and getItemId 0, so click
	 * handlers look rows up by position instead.
	 */
	public class SearchResultAdapter extends BaseAdapter
	{
		private Activity activity;
		private LayoutInflater inflater = null;

		public SearchResultAdapter(Activity activity)
		{
			super();
			this.activity = activity;
			this.inflater = (LayoutInflater) activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		}

		@Override
		public int getCount()
		{
			return searchResult.size();
		}

		@Override
		public Object getItem(int position)
		{
			return null;
		}

		@Override
		public long getItemId(int position)
		{
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent)
		{
			// A recycled row is reused, so every view below is reset for the new data rather than
			// left as set for an earlier row.
			if (convertView == null)
			{
				convertView = inflater.inflate(R.layout.list_search_result, null);
			}

			SearchResultData data = searchResult.get(position);
			TextView name = (TextView) convertView.findViewById(R.id.text);
			name.setText(data.name);

			TextView email = (TextView) convertView.findViewById(R.id.email);
			// The view with id email shows gender and age, e.g. a male user aged 30 shows the male
			// label then ", 30"; Locale.US keeps the digits ASCII.
			email.setText(String.format(Locale.US, "%s, %d", data.isMale ? getResources().getString(R.string.male) : getResources().getString(R.string.female), data.age));

			View invited = convertView.findViewById(R.id.invited);
			if (data.alreadyInvited)
			{
				invited.setVisibility(View.VISIBLE);
			}
			else
			{
				invited.setVisibility(View.GONE);
			}

			View inPT = convertView.findViewById(R.id.in_pt);
			if (data.alreadyInPT)
			{
				inPT.setVisibility(View.VISIBLE);
			}
			else
			{
				inPT.setVisibility(View.GONE);
			}

			View inviteButton = convertView.findViewById(R.id.invite);
			// The button is offered only to users with neither flag; its tag and listener are set
			// again on each bind because rows are recycled.
			if (!data.alreadyInPT && !data.alreadyInvited)
			{
				inviteButton.setVisibility(View.VISIBLE);
				inviteButton.setTag(data);
				inviteButton.setOnClickListener(inviteClickListener);
			}
			else
			{
				inviteButton.setVisibility(View.GONE);
			}

			// The id tag is what imageClickListener passes to ProfileActivity as the "userid"
			// extra.
			RoundedImageView thumb = (RoundedImageView) convertView.findViewById(R.id.image);
			thumb.setTag(data.id);
			thumb.setOnClickListener(imageClickListener);
			Util.showProfileImage(data.thumbUrl, thumb);

			return convertView;
		}
	}

	/**
	 * Static so the framework can recreate it; its onCreateView writes the views into self's
	 * fields, and the listeners depend on those fields being set.
	 */
	public static class PlaceholderFragment extends BaseFragment
	{
		@Override
		public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
		{
			View rootView = inflater.inflate(R.layout.fragment_main_trainer_search, container, false);

			self.editSearch = (EditText) rootView.findViewById(R.id.search_edit);
			self.editSearch.addTextChangedListener(textWatcher);

			rootView.findViewById(R.id.search_reset).setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					self.editSearch.setText(null);
				}
			});

			self.progress = (ProgressBar) rootView.findViewById(R.id.progress);
			self.editSearch.setOnKeyListener(self.keyListener);

			self.viewSearchHelp = rootView.findViewById(R.id.search_help);

			self.listView = (ListView) rootView.findViewById(R.id.list);
			self.listView.setOnItemClickListener(self.itemClickListener);

			self.textHelp = (TextView) rootView.findViewById(R.id.search_help_text);

			self.footerView = inflater.inflate(R.layout.view_invite_footer, null);

			// a footer is added before setAdapter so the footer can be shown again later, then hidden until results arrive
			self.listView.addFooterView(self.footerView);
			self.listView.setAdapter(self.adapter);
			self.listView.removeFooterView(self.footerView);

			return rootView;
		}
	}

	/**
	 * Static, so it reaches the current activity only through self.
	 */
	static TextWatcher textWatcher = new TextWatcher()
	{
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after)
		{
		}

		@Override
		public void onTextChanged(final CharSequence s, int start, int before, int count)
		{

			Log.d("MainTrainerSearchActivity onTextChanged:" + s);

			// Saved for the delayed task, which reads it when it fires.
			self.searchString = s.toString();
			// The footer is hidden on any edit until a new response arrives.
			self.listView.removeFooterView(self.footerView);

			// An empty field stops all work: in-flight requests and any pending timer are
			// cancelled and the help view returns.
			if (s.length() == 0)
			{
				HttpLoadTask.cancelAllRequests();

				if (self.timer != null)
				{
					self.timer.cancel();
					self.timer.purge();
					// Timer.cancel drops its scheduled tasks and purge clears them from its queue;
					// the task is also cancelled so it cannot run.
					self.timerTask.cancel();
				}

				self.searchResult.clear();
				self.adapter.notifyDataSetChanged();
				self.viewSearchHelp.setVisibility(View.VISIBLE);

				self.searchResult.clear();
				self.adapter.notifyDataSetChanged();
			}
			else
			{
				self.viewSearchHelp.setVisibility(View.GONE);

				if (self.timer != null)
				{
					self.timer.cancel();
					self.timer.purge();
					self.timerTask.cancel();
				}

				// search is delayed so that only the last keystroke within the delay triggers a request
				self.timer = new Timer();
				self.timerTask = new TimerTask()
				{
					@Override
					public void run()
					{
						// Runs on the Timer's background thread; requests still loading from an
						// earlier search are cancelled before the new one starts.
						HttpLoadTask.cancelAllRequests();

						// The progress bar is a view, so it is changed on the UI thread, not this
						// timer thread.
						self.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								self.progress.setVisibility(View.VISIBLE);
							}
						});

						APIWrapper api = APIWrapper.getInstance(self);
						api.searchUserUser(self.searchString, new ResponseCallback()
						{
							@Override
							public void onError(int errorCode, String errorMsg)
							{
								// Same handling as searchUser's error path, except that it hides
								// the progress bar instead of the loading indicator.
								self.searchResult.clear();
								self.adapter.notifyDataSetChanged();

								self.viewSearchHelp.setVisibility(View.VISIBLE);
								self.textHelp.setText(R.string.error_search_not_found);
								self.listView.removeFooterView(self.footerView);

								self.progress.setVisibility(View.GONE);
							}

							@Override
							public void onDataReceived(JSONObject jsonResponse)
							{
								Log.d(jsonResponse.toString());
								try
								{
									JSONArray dataList = jsonResponse.getJSONObject("result").getJSONArray("data");

									self.searchResult.clear();

									for (int i = 0; i < dataList.length(); i++)
									{
										JSONObject data = dataList.getJSONObject(i).getJSONObject("user");
										JSONObject profile = data.optJSONObject("profile");

										String pt_status = data.optString("pt_status");
										String thumbUrl = null;
										if (profile != null)
										{
											thumbUrl = profile.optString("thumb");
										}

										String id = dataList.getJSONObject(i).getString("id");
										// A missing nick gives an empty name here instead of
										// failing the whole parse.
										String name = data.optString("nick");
										String email = dataList.getJSONObject(i).getJSONObject("auth").optString("email");
										boolean invited = pt_status.equalsIgnoreCase("PENDING");
										boolean in_pt = pt_status.equalsIgnoreCase("ACTIVE");
										boolean isMale = data.optString("gender").equalsIgnoreCase("MALE");
										int age = Util.getAge(data.getJSONObject("dob").getString("full"));

										self.searchResult.add(new SearchResultData(id, name, email, thumbUrl, invited, in_pt, isMale, age));
									}

									if (self.listView.getFooterViewsCount() == 0)
									{
										self.listView.addFooterView(self.footerView);
									}

									self.adapter.notifyDataSetChanged();

									self.viewSearchHelp.setVisibility(View.GONE);
									// The progress bar is hidden on success and on the parse
									// failure below.
									self.progress.setVisibility(View.GONE);
								}
								catch (JSONException e)
								{
									e.printStackTrace();
									self.adapter.notifyDataSetChanged();
									self.progress.setVisibility(View.GONE);
									self.showError(APIWrapper.ERROR_INVALID_JSON, null);
								}
							}
						});
					}
				};

				// For example, typing "kim" with keys 200 ms apart cancels the first two tasks;
				// only the last runs, 500 ms after "m", and it searches "kim".
				self.timer.schedule(self.timerTask, 500);
			}
		}

		@Override
		public void afterTextChanged(Editable s)
		{
		}
	};

	/**
	 * Shares a text invitation through ACTION_SEND; it is also used for the list footer, via
	 * itemClickListener.
	 */
	public void onClickInvite(View view)
	{
		Intent sendIntent = new Intent();
		sendIntent.setAction(Intent.ACTION_SEND);
		// The saved login_name preference is formatted into the share message.
		String msg = String.format(getResources().getString(R.string.settings_share_msg_trainer), SettingPreference.getPreference("login_name"));
		sendIntent.putExtra(Intent.EXTRA_TEXT, msg);
		sendIntent.setType("text/plain");
		startActivity(sendIntent);
	}
}
