/*
 * Shows the comment thread of one request and lets the user post a new comment, optionally with a
 * photo. onCreate reads the request id and an optional preselected image from the intent extras,
 * then calls fetchComments to load the list. postComment sends the text, and the image path when
 * hasImage is set, then calls fetchComments again on success. commentImage and onActivityResult
 * share imagePath, hasImage and the preview button, and each place that sets or clears an image
 * updates all three together.
 */
package bundle.android.views.activity.base;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.Html;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import bundle.android.adapters.CommentsListViewAdapter;
import bundle.android.adapters.ImageListViewAdapter;
import bundle.android.model.helper.ApiRequestHelper;
import bundle.android.model.json.JSONParser;
import bundle.android.model.tasks.HttpClientGetVolley;
import bundle.android.model.tasks.HttpClientPostVolley;
import bundle.android.model.vo.CommentVO;
import bundle.android.model.vo.ImageDialogVO;
import bundle.android.utils.Utils;
import bundle.android.views.dialogs.CustomAlertDialog;
import bundle.android.views.dialogs.CustomProgressDialog;

import com.android.volley.Response;
import com.raltanex.plainview_tx.R;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RequestCommentsActivityV3 extends AbstractMainActivity {
	
	//---- views ----
	TextView commentsTitle;
	/**
	 * Filled by fetchComments, which gives it a new adapter on each successful load.
	 */
	ListView commentListView;
	
	CommentsListViewAdapter commentsAdapter;
	
	EditText commentInput;
	ImageButton commentImageButton;

	/**
	 * Chooses where the preselected image in onCreate comes from: 1 is a gallery path, 2 is the
	 * fixed camera file, and any other value ignores the passed image.
	 */
	private int photoSelection;
	
	//---- variables ----
	protected boolean commentPosted;
	/**
	 * Tells postComment to send has_image and image, and makes commentImage offer the remove
	 * option; it is set only where a preview is shown and cleared only where the button is reset.
	 */
	protected boolean hasImage;
	
	//---- dynamic variables ----
	String imagePath;
	
	int requestId = 0;
		
	/**
	 * Backs the comments adapter; fetchComments clears it before each request and refills it from
	 * the response.
	 */
	ArrayList<CommentVO> comments = new ArrayList<CommentVO>();
	
	private String logTag = RequestCommentsActivityV3.class.getName();
	/**
	 * An empty or missing extra means no preselected image, so the preview keeps its layout
	 * default.
	 */
	private String initialImagePath = "";
	
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().setTitle(getResources().getString(R.string.requestdetails));
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		
		setContentView(R.layout.v3requestcomments);
		
		commentsTitle = (TextView) findViewById(R.id.my_view_textcomments);
		commentListView = (ListView) findViewById(R.id.comment_listview);
		
		commentImageButton = (ImageButton) findViewById(R.id.commentImage);
		Drawable drawable = commentImageButton.getDrawable();
		Utils.tintDrawable(drawable, "#ffffff");
		
		commentInput = (EditText) findViewById(R.id.my_view_editcomment);
		
		// The extras must exist, since the reads below are called on them directly; request_id
		// defaults to 0 when absent.
		Bundle extras = getIntent().getExtras();
	
		requestId = extras.getInt("request_id");
		initialImagePath = extras.getString("imagepath");
		photoSelection = extras.getInt("photoSelection", 0);
		
		// Only a non-empty path with photoSelection 1 or 2 sets a preview; a path with any other
		// selection is ignored and hasImage stays false.
		if(initialImagePath != null && !initialImagePath.contentEquals("")) {
			if(photoSelection == 1) {
				
				//coming from the gallery
				imagePath = initialImagePath;
				
				Bitmap previewImage = Utils.decodeBitmap(new File(imagePath));
				
				commentImageButton.setImageBitmap(previewImage);
				commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				hasImage = true;
				
			}else if(photoSelection == 2) {
				
				//coming from the camera
				imagePath = Utils.getCameraImageFile(getApplicationContext()).getAbsolutePath();
				Log.e(logTag, "filePath = " + imagePath);
				
				// Same as the camera result path: the preview comes from the fixed
				// getCameraImageFile file, the one the details screen's camera wrote to.
				Bitmap previewImage = Utils.decodeBitmap(Utils.getCameraImageFile(getApplicationContext()));
				
				commentImageButton.setImageBitmap(previewImage);
				commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
				
				hasImage = true;
				
			}
			
		}
		
		// Runs last so the views it fills are already bound.
		fetchComments(requestId);

	}
	
	
	/**
	 * Builds a GET for comments_list with the app package as bundle_id, the request id, the
	 * language code as locale and, only when one is set, the API key. A progress dialog stays up
	 * until the reply arrives.
	 */
	private void fetchComments(int requestId) {
		comments.clear();
		HttpClientGetVolley client = new HttpClientGetVolley(app, new ApiRequestHelper("comments_list"));
		client.addParameter("bundle_id", app.getPackageName());
		client.addParameter("request_id", String.valueOf(requestId));
		if (app.getApiKey() != null && !app.getApiKey().equals("")) {
			client.addParameter("api_key", app.getApiKey());
		}
		client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());

		final CustomProgressDialog dialog = new CustomProgressDialog(this,
				getString(R.string.gettingComments));
		dialog.show();
		client.execute(new Response.Listener<String>() {
			@Override
			public void onResponse(String response) {
				Log.d("HttpClientGetVolley - getCommentData() - Success", "response = " + response);
				
				// When the activity is already finishing, the reply is dropped and no view is
				// touched.
				if (isFinishing()) {
					return;
				}
				
				if (dialog != null && dialog.isShowing()) {
					dialog.dismiss();
				}
				
				if (response != null && !response.isEmpty()) {
					try {
						JSONParser json = new JSONParser(response);
						
						if (json.getApiStatus().getType().equals("success")) {
							
							JSONArray commentsArray = json.getResponse().getJSONArray("comments");
							String comment_html = "";
							// Each entry is parsed in its own try, so one malformed comment is
							// logged and skipped while the rest are still listed.
							for (int i = 0; i < commentsArray.length(); i++) {
								try {
									JSONObject objectJSON = commentsArray.getJSONObject(i).getJSONObject("comment");//to get the first level object
									
									comment_html = Html.fromHtml(objectJSON.getString("comment_text")).toString();
									
									// An empty username becomes "Anonymous". The thumbnail and
									// username are read before create_date, so a missing field in
									// any of them skips the whole entry.
									CommentVO sample = new CommentVO(objectJSON.getString("image_thumbnail"), objectJSON.getString("username").equals("") ? "Anonymous" : objectJSON.getString("username"), Utils.formatTimestamp(objectJSON.getLong("create_date"), RequestCommentsActivityV3.this), comment_html);
									
									comments.add(sample);
								} catch (JSONException e) {
									e.printStackTrace();
								}
							}

					        // The count is of parsed entries, not of the array. For example, 4
					        // entries with one malformed gives the comments label followed by
					        // "(3)".
					        commentsTitle.setText(getString(R.string.comments) + "(" + comments.size() + ")");
					        
					        // A new adapter is built over the same list on every load, replacing
					        // the previous one.
					        commentsAdapter = new CommentsListViewAdapter(RequestCommentsActivityV3.this, comments);
							commentListView.setAdapter(commentsAdapter);
							commentListView.invalidateViews();//refresh the listview
							
							((BaseAdapter)((ListView)RequestCommentsActivityV3.this.findViewById(R.id.comment_listview)).getAdapter()).notifyDataSetChanged();
							 
					    }
						
					} catch (JSONException e1) {
						e1.printStackTrace();
						Utils.showNetworkError(RequestCommentsActivityV3.this);
					} finally {
						// Runs after either branch, so the progress dialog closes even if parsing
						// fails partway; a non-success status shows no error, only an unchanged
						// list.
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
					}

				} else {
					if (dialog != null && dialog.isShowing()) {
						dialog.dismiss();
					}
					// A null or empty body counts as a network failure.
					Utils.showNetworkError(RequestCommentsActivityV3.this);
				}
			}
			
		});
	}
	
	/**
	 * Called from the layout with the tapped view. It first checks the input: empty text only
	 * shows an alert and sends nothing.
	 */
	public void postComment(View view) {
		
		String title = getString(R.string.errorRequest);
		String message = "";

		if (this.commentInput.getText().toString().equals("")) {
			message += getString(R.string.plsEnterComment);
		}
		
		if (!message.equals("")) {
			final CustomAlertDialog dialog = new CustomAlertDialog(this, title, message, getString(R.string.OkButton), null);
			dialog.setButtonListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					switch (v.getId()) {
					case R.id.alertConfirm:
						dialog.dismiss();
					}
				}
			});
			dialog.show();
		} else {
			final CustomProgressDialog dialog = new CustomProgressDialog(this, getString(R.string.submitComment) );
			
			// The progress dialog is shown only while the activity is alive, but the request is
			// sent either way.
			if(!this.isFinishing()){
				dialog.show();
			}
			
			// Sends the same bundle_id, locale and optional api_key as fetchComments, plus the
			// comment text and request id.
			HttpClientPostVolley client = new HttpClientPostVolley(app, new ApiRequestHelper("comment_submit"));

			client.addParameter("comment", this.commentInput.getText().toString());
			client.addParameter("request_id", String.valueOf(this.requestId));
			
			if (hasImage) {
				client.addParameter("has_image", "1");
				// The image goes as its file path string, read from imagePath at this moment.
				client.addParameter("image", this.imagePath);
			}
			
			if (app.getApiKey() != null && !app.getApiKey().equals("")) {
				client.addParameter("api_key", app.getApiKey());
			}
			
			client.addParameter("bundle_id", app.getPackageName());
			client.addParameter("locale", getResources().getConfiguration().locale.getLanguage());
			

			client.execute(new Response.Listener<String>() {
				@Override
				public void onResponse(String response) {
					Log.d("HttpClientPostVolley - postComment() - Success", "response = " + response);
					
					if (response != null && !response.isEmpty()) {
						try {
							JSONParser json = new JSONParser(response);
							String title = json.getApiStatus().getType();
							String message = null;
							
							// On success the image and text are cleared before the refetch, so the
							// form is empty while the new list loads.
							if (json.getApiStatus().getType().equals("success")) {
								commentPosted = true;
								
								//-- reset image --
								imagePath = null;
								hasImage = false;
								
								commentImageButton.setImageResource(R.drawable.widget_photo);
								commentImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
								
								//-- reset comment text --
								commentInput.setText("");
							
								//-- refresh comments --
								fetchComments(requestId);
								
							} else {
								// On a non-success status the alert uses the status type as title
								// and the server's message as body, and the typed text and image
								// are kept so the user can retry.
								message = json.getApiStatus().getMessage();
								final CustomAlertDialog dialog = new CustomAlertDialog(RequestCommentsActivityV3.this, title, message, getString(R.string.OkButton), null);
								dialog.setButtonListener(new View.OnClickListener() {
									@Override
									public void onClick(View v) {
										switch (v.getId()) {
										case R.id.alertConfirm:
											dialog.dismiss();
										}
									}
								});
								dialog.show();
							}
							
						} catch (JSONException e1) {
							// A malformed reply is only logged; the user sees no error dialog,
							// only the progress dialog closing.
							e1.printStackTrace();
						} finally {
							// This is the progress dialog from postComment, since the alert
							// declared in the else branch is out of scope here.
							if (dialog != null && dialog.isShowing()) {
								dialog.dismiss();
							}
						}

					} else {
						if (dialog != null && dialog.isShowing()) {
							dialog.dismiss();
						}
						Utils.showNetworkError(RequestCommentsActivityV3.this);
					}
				}
				
			});
		}
	}
	
	/**
	 * Builds a picker whose row positions match the switch below: 0 camera, 1 gallery, and 2
	 * remove, present only while an image is attached.
	 */
	public void commentImage(View view) {
		
		final ArrayList<ImageDialogVO> data = new ArrayList<ImageDialogVO>();
		ImageDialogVO vo = new ImageDialogVO(R.drawable.holo_light10_device_access_camera, getString(R.string.takePhoto), null, false);
		data.add(vo);
		vo = new ImageDialogVO(R.drawable.holo_light5_content_picture, getString(R.string.chooseGallery), null, false);
		data.add(vo);
		
		if (this.hasImage) {
			vo = new ImageDialogVO(R.drawable.holo_light5_content_discard, getString(R.string.removePhoto), null, false);
			data.add(vo);
		}
		
		final Dialog dialog = new Dialog(this);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		View rootView = ((LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.item_list, null, false);
		
		dialog.setContentView(rootView);
		
		TextView listTitle = (TextView) dialog.findViewById(R.id.listTitle);
		listTitle.setText(getString(R.string.addImage));
		
		// The dialog is shown before its list is filled.
		dialog.show();
		
		ImageListViewAdapter adapter = new ImageListViewAdapter(this, data);		
		ListView listView = (ListView) dialog.findViewById(R.id.item_listview);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
	         public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
		          switch(position) {
		          case 0:					// Open Camera

					  PackageManager packageManager = RequestCommentsActivityV3.this.getPackageManager();
					  // Only when the device has neither a back nor a front camera is the toast
					  // shown.
					  if (!packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA) && !packageManager.hasSystemFeature(PackageManager.FEATURE_CAMERA_FRONT)) {

						  Toast toast = Toast.makeText(RequestCommentsActivityV3.this, RequestCommentsActivityV3.this.getString(R.string.noCamera), Toast.LENGTH_SHORT);
						  toast.show();
						  toast.setGravity(Gravity.BOTTOM, 0, 0);
					  } else {
						  Intent startCameraIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						  startCameraIntent.putExtra(android.provider.MediaStore.EXTRA_OUTPUT, Uri.fromFile(Utils.getCameraImageFile(getApplicationContext())));
						  // Request code 1 marks a camera result in onActivityResult; the photo is
						  // written to the fixed getCameraImageFile location.
						  RequestCommentsActivityV3.this.startActivityForResult(startCameraIntent, 1);
						  dialog.dismiss();
						  // The break sits inside the else, so a device without a camera falls
						  // through to case 1 and opens the gallery after the toast.
						  break;
					  }
					  // without a camera, fall through to the gallery
				  case 1:					// Gallery
					  Uri targetUri = android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
					  // Request code 0 marks a gallery result in onActivityResult.
					  RequestCommentsActivityV3.this.startActivityForResult(new Intent(Intent.ACTION_PICK, targetUri), 0);
					  dialog.dismiss();
					  break;
				  case 2:					// Remove photo
					  
					  //-- reset image --
					  imagePath = null;
					  // Clearing the path and flag together keeps postComment from sending a stale
					  // image.
					  hasImage = false;
						
					  commentImageButton.setImageResource(R.drawable.widget_photo);
					  commentImageButton.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
					  
					  dialog.dismiss();
					  break;
				  // Rows past 2 do not exist, so this only closes the dialog.
				  default:
					  dialog.dismiss();
		          }
	         }
		});
	}
	
	/**
	 * Request codes 0 and 1 come from commentImage; any other code is ignored here.
	 */
	protected void onActivityResult(int requestCode, int resultCode, Intent data){
		super.onActivityResult(requestCode, resultCode, data);
		
		switch(requestCode) {
		case 0:					// Gallery
			// A cancelled pick keeps the current image.
			if(resultCode == RESULT_CANCELED) {
				//canceled
				
			}else if(data != null) {
				// The content URI is turned into a file path; a null or empty result leaves the
				// current image unchanged.
				String selectedFilePath = Utils.getRealPathFromUri(data.getData(), this.getContentResolver());
				
				if(selectedFilePath != null && !selectedFilePath.isEmpty()) {
					imagePath = selectedFilePath;
					Log.d(logTag, "filePath = " + imagePath);
					
					Bitmap previewImage = Utils.decodeBitmap(new File(imagePath));
					
					commentImageButton.setImageBitmap(previewImage);
					commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					hasImage = true;
				}
				
			}else {
				
				Log.e(logTag, "data == null");
			}
			break;
		case 1:					// Camera
			// Any result other than a cancel is treated as a taken photo.
			if(resultCode == RESULT_CANCELED) {
				//canceled
				
			}else {
				try {
					
					imagePath = Utils.getCameraImageFile(getApplicationContext()).getAbsolutePath();
					Log.d(logTag, "filePath = " + imagePath);
					
					// The camera result is never read from the returned intent. The photo is found
					// by calling getCameraImageFile again, so it matches the EXTRA_OUTPUT file
					// only if that call yields the same file each time.
					Bitmap previewImage = Utils.decodeBitmap(Utils.getCameraImageFile(getApplicationContext()));
					
					commentImageButton.setImageBitmap(previewImage);
					commentImageButton.setScaleType(ImageView.ScaleType.CENTER_CROP);
					
					hasImage = true;
					
				} catch (Exception e) {
					Log.e("TakePhoto", e.getMessage());
				}
			}
		}
		
	}
	
	/**
	 * Both lifecycle overrides only call the superclass; nothing on this screen is saved or
	 * released here.
	 */
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

}
