/*
 * Composes a post for the health life feed: either a new post with text plus photos or one video,
 * or an edit of an existing post's text, chosen by the WRITE_MODE extra. onCreate reads the mode
 * and wires the views. The bar's right button then sends createContent or updateContent through
 * APIWrapper; on success it returns RESULT_HEALTHLIFE_REFRESH_REQUIRED and finishes. Attachments
 * arrive in onActivityResult from the camera, the video recorder or a picker, and fill shared
 * state: imageFiles or videoFile hold paths for upload, and imageBasket holds the thumbnails that
 * reconstructImageBasket draws. checkCanSave enables the done button whenever there is text or at
 * least one thumbnail.
 */
package kr.co.ixrerel.fitrainer;

import android.annotation.SuppressLint;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.location.Location;
import android.location.LocationManager;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.MediaStore.Video.Thumbnails;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;

import kr.co.ixrerel.fitrainer.api.APIWrapper;
import kr.co.ixrerel.fitrainer.api.ResponseCallback;
import kr.co.ixrerel.fitrainer.util.Constant;
import kr.co.ixrerel.fitrainer.util.Log;
import kr.co.ixrerel.fitrainer.util.Util;

import org.json.JSONObject;

public class HealthVillageWriteActivity extends BaseActivity {
	/**
	 * Set in onCreate to the latest instance; the API callbacks and the loader thread reach the
	 * activity through it, so it points at whichever write screen was created last.
	 */
	public static HealthVillageWriteActivity self;

	/**
	 * Intent extra key holding MODE_WRITE or MODE_MODIFY; a missing key reads as 0, which is
	 * MODE_WRITE, and any other value skips both init paths.
	 */
	public static final String WRITE_MODE				= "write_mode";
	public static final int MODE_WRITE				= 0;
	public static final int MODE_MODIFY				= 1;

	/**
	 * Extras read only in modify mode: the text to prefill and the id passed to updateContent,
	 * both defaulting to an empty string.
	 */
	public static final String MESSAGE_TO_MODIFY		= "message_to_modify";
	public static final String MESSAGEID_TO_MODIFY	= "message_id_to_modify";

	private View galleryButton;
	private View cameraButton;
	private View videoButton;

	private int mode;
	private EditText edit;
	/**
	 * Id of the post being edited; stays null in write mode.
	 */
	private String id;
	/**
	 * MediaStore row created before launching the camera; the capture is read back through this
	 * uri because the camera writes to EXTRA_OUTPUT instead of returning data.
	 */
	private Uri cameraImageUri;
	/**
	 * Filesystem path of the attachment currently being handled; each result handler overwrites
	 * it, and updateSystemGallery scans whatever it holds.
	 */
	private String attachFilePath;
	/**
	 * Thumbnail count at which the gallery and camera buttons get disabled.
	 */
	private final int MAX_IMAGE = 6;
	/**
	 * Thumbnails in the order added; with images attached, index i here matches index i in
	 * imageFiles, and with a video it holds only that video's thumbnail.
	 */
	private ArrayList<Bitmap> imageBasket =  new ArrayList<Bitmap>();
	private ArrayList<String> imageFiles =  new ArrayList<String>();
	/**
	 * Path of the single attached video, or null; while set, images are refused and onClickDelete
	 * treats the strip as holding only this video.
	 */
	private String videoFile;
	/**
	 * Marks the current result as a video, which routes its path to videoFile instead of
	 * imageFiles.
	 */
	private boolean isVideo = false;
	/**
	 * Toggled by the public button and sent with createContent; starts false.
	 */
	private boolean isPublic;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_healthvillage_write);

		Intent intent = getIntent();
		Bundle bundle = intent.getExtras();

		self = this;

		galleryButton = findViewById(R.id.button_gallery);
		cameraButton = findViewById(R.id.button_camera);
		videoButton = findViewById(R.id.button_video);

		edit = (EditText)findViewById(R.id.edit);
		// Every edit re-runs checkCanSave, so clearing the text disables done unless a thumbnail
		// is attached.
		edit.addTextChangedListener(new TextWatcher() {			
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
				checkCanSave();
			}
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) { }
			@Override
			public void afterTextChanged(Editable s) { }
		});

		mode = bundle.getInt(WRITE_MODE);
		if (mode==MODE_WRITE) {
			initWriteMode();
		} else if (mode==MODE_MODIFY) {
			String content = bundle.getString(MESSAGE_TO_MODIFY, "");
			id = bundle.getString(MESSAGEID_TO_MODIFY, "");
			initModifyMode(content);
		}

		// In write mode text and basket both start empty, so done starts disabled; in modify mode
		// it follows the prefilled text.
		checkCanSave();
	}
	
	/**
	 * Edits text only: the camera, gallery, video, public and facebook buttons are hidden and get
	 * no click listeners, so no attachment result comes back in this mode.
	 */
	private void initModifyMode(String content) {
		edit.setText(content);
		edit.requestFocus();

		initListeners();

		setTitle(R.string.health_life);
		setRightBarButtonText(R.string.done);
		setLeftBarButtonImage(R.drawable.button_cancel_white);

		findViewById(R.id.button_camera).setVisibility(View.GONE);
		findViewById(R.id.button_gallery).setVisibility(View.GONE);
		findViewById(R.id.button_video).setVisibility(View.GONE);
		findViewById(R.id.button_public).setVisibility(View.GONE);
		findViewById(R.id.button_facebook).setVisibility(View.GONE);

		Util.showKeyboard(this, edit);
	}

	/**
	 * Unlike modify mode, this attaches click listeners to the camera, gallery, video, public and
	 * facebook buttons.
	 */
	private void initWriteMode() {
		edit.requestFocus();
		
		initListeners();
		
		setTitle(R.string.health_life);
		setRightBarButtonText(R.string.done);
		setLeftBarButtonImage(R.drawable.button_cancel_white);
		
		findViewById(R.id.button_camera).setOnClickListener(cameraClickListener);
		findViewById(R.id.button_gallery).setOnClickListener(galleryClickListener);
		findViewById(R.id.button_video).setOnClickListener(videoClickListener);
		findViewById(R.id.button_public).setOnClickListener(publicClickListener);
		findViewById(R.id.button_facebook).setOnClickListener(facebookClickListener);

		Util.showKeyboard(this, edit);
	}

	@Override
	public void onClickRightBarButton(View view) {
		super.onClickRightBarButton(view);
		if (mode==MODE_WRITE) {
			writeNewPost();
		} else if (mode==MODE_MODIFY) {
			modifyPost();
		}
	}

	/**
	 * Sends only the new text with the stored id. On success the caller gets
	 * RESULT_HEALTHLIFE_REFRESH_REQUIRED with this screen's own intent; on error the loader is
	 * removed and the screen stays open for another try.
	 */
	private void modifyPost() {
		Util.showLoading(this);

		Util.hideKeyboard(self, edit);
		TextView tv = (TextView)findViewById(R.id.edit);
		String text = tv.getText().toString();

		APIWrapper api = APIWrapper.getInstance(this);
		api.updateContent(id, text, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
				self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());
				finish();
			}
		});
	}

	/**
	 * Uploads text, visibility and attachments in one call; videoFile is null when images are
	 * attached, and imageFiles is empty when a video is.
	 */
	private void writeNewPost() {
		Util.showLoading(this, 60000, true);

		TextView tv = (TextView)findViewById(R.id.edit);
		String text = tv.getText().toString();
		APIWrapper api = APIWrapper.getInstance(this);
		
		// The post carries the last fix; before any fix its latitude and longitude are 0.
		api.createContent(getLocation(), isPublic, text, videoFile, imageFiles, new ResponseCallback() {
			@Override
			public void onError(int errorCode, String errorMsg) {
				Util.hideLoading(self);
				showError(errorCode, errorMsg);
			}
			@Override
			public void onDataReceived(JSONObject jsonResponse) {
				Util.hideLoading(self);
				Util.makeToast(self, R.string.success_save, Toast.LENGTH_LONG).show();
				self.setResult(RESULT_HEALTHLIFE_REFRESH_REQUIRED, getIntent());
				finish();
			}
		});
	}

	@Override
	protected void doBack() {
		super.doBack();
	}

	/**
	 * Inserts an empty JPEG row into external MediaStore first so the camera has a content uri to
	 * write into; onActivityResult later queries that row's DATA column for the file path.
	 */
	private View.OnClickListener cameraClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ContentValues values = new ContentValues();
			values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
			cameraImageUri = getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
			Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			intent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
			startActivityForResult(intent, REQUEST_CAMERA_REQUEST);
		}
	};

	/**
	 * Opens a chooser for JPEG images or any video. From API 18 the picker may return several
	 * items in ClipData with a null data uri, which onActivityResult handles on a background
	 * thread. Both version branches build the same GET_CONTENT chooser, so each pick returns
	 * REQUEST_SELECT_PICTURE.
	 */
	private View.OnClickListener galleryClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			Intent intent = new Intent();
			intent.setType("*/*");
			intent.putExtra(Intent.EXTRA_MIME_TYPES, new String[] {"image/jpeg", "video/*"});
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
				intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
			}
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_SELECT_PICTURE);
			} else {
				intent.setAction(Intent.ACTION_GET_CONTENT);
				startActivityForResult(Intent.createChooser(intent, getResources().getString(R.string.select_picture)), REQUEST_SELECT_PICTURE);
			}
		}
	};

	/**
	 * Starts the system recorder; onActivityResult resolves the returned data uri to a path.
	 */
	private View.OnClickListener videoClickListener = new View.OnClickListener() {

		@Override
		public void onClick(View v) {
			ImageView v2 = (ImageView)v;
			Intent intent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
			startActivityForResult(intent, REQUEST_CAMERA_VIDEO_REQUEST);
		}
	};

	/**
	 * Flips isPublic and swaps the icon, with the _p drawable marking the public state.
	 */
	private View.OnClickListener publicClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			isPublic = !isPublic;
			ImageView iv = (ImageView)findViewById(R.id.button_public);
			if (isPublic) {
				iv.setImageResource(R.drawable.ic_post_public_p);
			} else {
				iv.setImageResource(R.drawable.ic_post_public);
			}
		}
	};

	private View.OnClickListener facebookClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {

		}
	};

	/**
	 * Handles attachment results. Camera photos, recordings and single picks reach the shared
	 * checks below, which reject a second video, a video after images, images after a video, and a
	 * video over the size limit, then scale the bitmap to an 80dp thumbnail and record its path. A
	 * multi-item pick returns early after starting a thread that applies the same checks to each
	 * item. Results other than RESULT_OK and unknown request codes are ignored.
	 */
	@SuppressLint("NewApi")
	@Override
	public void onActivityResult(int requestCode, int resultCode, final Intent data) {
		if (resultCode == RESULT_OK) {			
			Bitmap bitmap = null;
			
			if (requestCode == REQUEST_SELECT_PICTURE
					|| requestCode == REQUEST_SELECT_PICTURE_KITKAT
					|| requestCode == REQUEST_CAMERA_REQUEST
					|| requestCode == REQUEST_CAMERA_VIDEO_REQUEST) {
				// Reset for each result so an earlier video does not mark this item; the branches
				// below set it again for videos.
				isVideo = false;

				if ((requestCode == REQUEST_CAMERA_REQUEST)
						|| (requestCode == REQUEST_CAMERA_VIDEO_REQUEST)) {
					// For a recording, an unresolved path stops here before the shared checks;
					// gallery and camera are disabled at once, before those checks run.
					if (requestCode == REQUEST_CAMERA_VIDEO_REQUEST && resultCode == RESULT_OK) {
						Uri videoUri = data.getData();
						attachFilePath = getRealPathFromURI(videoUri);
						Log.d("video path="+attachFilePath);
						if (attachFilePath == null) {
							Util.makeToast(self, R.string.error_upload, Toast.LENGTH_SHORT).show();
							return;
						}
						isVideo = true;
						bitmap = ThumbnailUtils.createVideoThumbnail(attachFilePath, Thumbnails.MINI_KIND);
						galleryButton.setEnabled(false);
						cameraButton.setEnabled(false);
					} else {
						try {			
							String[] proj = {MediaStore.Images.Media.DATA};
							// Resolves the camera row created in cameraClickListener to its file
							// path; any failure in the lookup or decoding shows error_load_image
							// and stops.
							Cursor cursor = getContentResolver().query(cameraImageUri, proj, null, null, null);
							int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
							cursor.moveToFirst();
							attachFilePath = cursor.getString(column_index);
			
							File file = new File(attachFilePath);
							bitmap = Util.getCorrectlyOrientedImage(self, file);
							cursor.close();
							
							// Broadcasts a media scan for the new photo so other gallery apps list
							// it.
							updateSystemGallery();
						} catch (Exception e) {
							e.printStackTrace();
							Util.makeToast(this, R.string.error_load_image, Toast.LENGTH_LONG).show();
							return;
						}
					}
				} else {
					// A null data uri means the picker returned several items in ClipData instead
					// of one.
					if(data.getData() == null) {
						// Multiple items selected: load them off the UI thread
						Util.showLoading(self);

						final Context context = self;
						// Decoding several images and videos can be slow, so the loop runs on a
						// new thread and every toast or view change is posted back with
						// runOnUiThread; the loader stays up until the final UI post redraws the
						// strip.
						new Thread(new Runnable() {

							@Override
							public void run() {
								Bitmap bitmap = null;
								ClipData clipData = data.getClipData();
								boolean hasError = false;

								// Each item gets the same checks as the single-item path. A rule
								// violation shows its toast and ends the whole loop with break,
								// keeping items accepted before it, while an unresolved path only
								// sets hasError and moves on to the next item.
								for (int i = 0; i < clipData.getItemCount(); i++) {
									ClipData.Item item = clipData.getItemAt(i);

									Uri uri = item.getUri();
									attachFilePath = getRealPathFromURI(uri);
									Log.d("uri="+uri+" path="+attachFilePath);

									if (attachFilePath == null) {
										hasError = true;
										continue;
									}

									isVideo = false;
									String mimeType = Util.getMimeType(attachFilePath);
									if (mimeType.contains("video")) {
										isVideo = true;
										bitmap = ThumbnailUtils.createVideoThumbnail(attachFilePath, Thumbnails.MINI_KIND);
									} else {
										// Images are scaled to 80 by 80 dp right away and the
										// decoded source recycled, so only the thumbnail stays in
										// memory.
										try {
											Bitmap srcBitmap = Util.getCorrectlyOrientedImage(self, uri);
											bitmap = Bitmap.createScaledBitmap(srcBitmap,
													Util.dipToPixels(context, 80),
													Util.dipToPixels(context, 80), true);
											srcBitmap.recycle();
										} catch (IOException e) {
											e.printStackTrace();
										}
									}

									File file = new File(attachFilePath);
									long fileSize = file.length();
									Log.d("file size="+file.length());

									if (mimeType.contains("video")) {
										if (videoFile!=null) {
											self.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.makeToast(self, R.string.error_no_more_video, Toast.LENGTH_LONG).show();
												}
											});
											break;
										}

										if (imageFiles.size()>0) {
											self.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.makeToast(self, R.string.error_video_image, Toast.LENGTH_LONG).show();
												}
											});
											break;
										}

										// VIDEO_FILE_SIZE_LIMIT is in MiB.
										if (fileSize>Constant.VIDEO_FILE_SIZE_LIMIT*1024*1024) {
											self.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.makeToast(self, String.format(getResources().getString(R.string.error_exceed_video_size), Constant.VIDEO_FILE_SIZE_LIMIT), Toast.LENGTH_LONG).show();
												}
											});
											break;
										}

										isVideo = true;
										bitmap = ThumbnailUtils.createVideoThumbnail(attachFilePath, Thumbnails.MINI_KIND);
									} else {
										if (videoFile!=null) {
											self.runOnUiThread(new Runnable() {
												@Override
												public void run() {
													Util.makeToast(self, R.string.error_video_image, Toast.LENGTH_LONG).show();
												}
											});
											break;
										}
									}

									// An item is recorded only when it has a thumbnail; reaching
									// MAX_IMAGE disables gallery and camera and ends the loop, so
									// items beyond the limit in one pick are dropped.
									if (bitmap != null) {
										try {
											Log.d("imageFilePath="+attachFilePath);

											if (isVideo) {
												videoFile = attachFilePath;
											} else {
												imageFiles.add(attachFilePath);
											}
											imageBasket.add(bitmap);
											if (imageBasket.size()>=MAX_IMAGE) {
												self.runOnUiThread(new Runnable() {
													@Override
													public void run() {
														HealthVillageWriteActivity.this.findViewById(R.id.button_gallery).setEnabled(false);
														HealthVillageWriteActivity.this.findViewById(R.id.button_camera).setEnabled(false);
													}
												});
												break;
											}
										} catch (Exception e) {
											e.printStackTrace();
										}
									}
								}

								if (hasError) {
									self.runOnUiThread(new Runnable() {
										@Override
										public void run() {
											Util.makeToast(self, R.string.error_upload, Toast.LENGTH_SHORT).show();
										}
									});
								}

								if (requestCode == REQUEST_CAMERA_VIDEO_REQUEST) {
									updateSystemGallery();
								}

								// The strip is rebuilt once after the loop, which also reruns
								// checkCanSave.
								self.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										reconstructImageBasket();
										Util.hideLoading(self);
									}
								});
							}
						}).start();

						return;
					}

					// A single pick may be an image or a video; its type is judged from the MIME
					// type of the resolved path.
					if (requestCode == REQUEST_SELECT_PICTURE) {
						Uri imageUri = data.getData();
						attachFilePath = getRealPathFromURI(imageUri);
						Log.d("path="+attachFilePath);
						String mimeType = Util.getMimeType(attachFilePath);
						if (mimeType.contains("video")) {
							isVideo = true;
							bitmap = ThumbnailUtils.createVideoThumbnail(attachFilePath, Thumbnails.MINI_KIND);
						} else {
							try {
								bitmap = Util.getCorrectlyOrientedImage(self, imageUri);
							} catch (IOException e) {
								e.printStackTrace();
							}
						}
					} else {
						// Reached only for REQUEST_SELECT_PICTURE_KITKAT: keeps the read and write
						// grants the picker gave for this uri so access persists beyond this
						// result.
						Uri imageUri = data.getData();
						final int takeFlags = data.getFlags() & (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
						getContentResolver().takePersistableUriPermission(imageUri, takeFlags);
						attachFilePath = getRealPathFromURI(imageUri);
						try {
							bitmap = Util.getCorrectlyOrientedImage(self, imageUri);
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				// Shared checks for every single-item result. The batch path never reaches this
				// point. A path that cannot be resolved is reported as in the batch path.
				if (attachFilePath == null) {
					Util.makeToast(self, R.string.error_upload, Toast.LENGTH_SHORT).show();
					return;
				}
				String mimeType = Util.getMimeType(attachFilePath);
				File file = new File(attachFilePath);
				long fileSize = file.length();
				Log.d("file size="+file.length());

				if (mimeType.contains("video")) {
					if (videoFile!=null) {
						Util.makeToast(self, R.string.error_no_more_video, Toast.LENGTH_LONG).show();
						return;
					}

					if (imageFiles.size()>0) {
						Util.makeToast(self, R.string.error_video_image, Toast.LENGTH_LONG).show();
						return;
					}

					// For example, with a limit of 20 the bound is 20*1024*1024 = 20971520 bytes;
					// a larger file shows the limit in the message and is not attached.
					if (fileSize>Constant.VIDEO_FILE_SIZE_LIMIT*1024*1024) {
						Util.makeToast(self, String.format(getResources().getString(R.string.error_exceed_video_size), Constant.VIDEO_FILE_SIZE_LIMIT), Toast.LENGTH_LONG).show();
						return;
					}

					isVideo = true;
					bitmap = ThumbnailUtils.createVideoThumbnail(attachFilePath, Thumbnails.MINI_KIND);
				} else {
					if (videoFile!=null) {
						Util.makeToast(self, R.string.error_video_image, Toast.LENGTH_LONG).show();
						return;
					}
				}

				// bitmap stays null when decoding failed or no video thumbnail could be made; then
				// nothing is recorded.
				if (bitmap == null) {
					Util.makeToast(this, R.string.error_load_image, Toast.LENGTH_LONG).show();
				} else {
					// Each single-item thumbnail is scaled to 80 by 80 dp and the full-size source
					// recycled, since only the thumbnail is kept.
					final Bitmap thumbBmp = Bitmap.createScaledBitmap(bitmap,
							Util.dipToPixels(this, 80),
							Util.dipToPixels(this, 80), true);
					bitmap.recycle();
					
					Log.d("imageFilePath="+attachFilePath);

					if (isVideo) {
						videoFile = attachFilePath;
					} else {
						imageFiles.add(attachFilePath);
					}
					
					imageBasket.add(thumbBmp);
					reconstructImageBasket();

					// Any accepted attachment disables recording; it returns only when
					// onClickDelete empties the strip.
					videoButton.setEnabled(false);
					if (imageBasket.size()>=MAX_IMAGE) {
						findViewById(R.id.button_gallery).setEnabled(false);
						findViewById(R.id.button_camera).setEnabled(false);
					}
				}
			}	
		}
	}

	/**
	 * Asks the media scanner to index attachFilePath so new captures show up in other apps; does
	 * nothing when no path was resolved.
	 */
	private void updateSystemGallery() {
		if (attachFilePath==null) {
			Log.w("attachFilePath is NULL");
			return;
		}
		Intent media_scan_intent = new Intent("android.intent.action.MEDIA_SCANNER_SCAN_FILE");
		File f = new File(attachFilePath);
		Uri content_uri = Uri.fromFile(f);
		media_scan_intent.setData(content_uri);
		sendBroadcast(media_scan_intent);
	}

	@SuppressLint("InflateParams")
	private void reconstructImageBasket() {
		LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout v = (LinearLayout)findViewById(R.id.basket_wrapper);

		v.removeAllViews();

		if (imageBasket.size()>0) {
			findViewById(R.id.scrollview).setVisibility(View.VISIBLE);
		} else {
			findViewById(R.id.scrollview).setVisibility(View.GONE);
		}

		for (int i=0; i<imageBasket.size(); i++) {
			View itemView = inflater.inflate(R.layout.view_image_item, null);

			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
					Util.dipToPixels(this, 94), Util.dipToPixels(this, 84));
			ImageView image = (ImageView)itemView.findViewById(R.id.image);
			ImageView delete = (ImageView)itemView.findViewById(R.id.image_delete);
			image.setImageBitmap(imageBasket.get(i));
			delete.setTag(""+i);
			v.addView(itemView, i, params);
		}
		checkCanSave();
	}

	/**
	 * Removes the thumbnail found by the index tag from reconstructImageBasket. With a video
	 * attached it is the only item, so clearing videoFile and re-enabling gallery and camera is
	 * enough; otherwise the matching imageFiles entry goes too, keeping both lists aligned. The
	 * rebuild renumbers later tags: deleting index 1 of 3 turns the old index 2 into 1.
	 */
	public void onClickDelete(View v) {
		int index = Integer.valueOf(v.getTag().toString());

		if (videoFile!=null) {
			videoFile = null;
			galleryButton.setEnabled(true);
			cameraButton.setEnabled(true);
		} else {
			imageFiles.remove(index);
		}
		imageBasket.remove(index);

		reconstructImageBasket();

		// Dropping below MAX_IMAGE re-enables adding; the video button returns only once nothing
		// is attached.
		if (imageBasket.size()<MAX_IMAGE) {
			findViewById(R.id.button_gallery).setEnabled(true);
			findViewById(R.id.button_camera).setEnabled(true);
		}

		if (imageBasket.size()==0) {
			videoButton.setEnabled(true);
		}
	}

	/**
	 * Done is disabled only when the text is empty and no thumbnail is attached; whitespace-only
	 * text counts as content.
	 */
	private void checkCanSave() {
		if (edit.getText().toString().length()==0 && imageBasket.size()==0) {
			setRightBarButtonEnabled(false);
		} else {
			setRightBarButtonEnabled(true);
		}
	}
}
