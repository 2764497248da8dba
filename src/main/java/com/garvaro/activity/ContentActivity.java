/*
 * Shows one post with its image, author, caption, like count and comments, and lets the user like,
 * unlike, comment and delete their own comments. onCreate first fills the post fields from intent
 * extras, then builds the list headers, the adapter and the buttons. loadComments then fetches the
 * post details and the first batch of comments, and those details overwrite the author, photo and
 * avatar fields before both images are reloaded. Each server reply adds profiles to users and
 * comments to comments, the same lists the adapter holds, and then notifies the adapter. In the
 * list, positions 0 and 1 are headers, the comments follow, and a foot spacer comes last.
 */
package com.garvaro.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.garvaro.adapter.CommentAdapter;
import com.garvaro.dto.Account;
import com.garvaro.dto.Comment;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class ContentActivity extends MobbActivity {
	/**
	 * The number of comments shown before a "Show all" button appears. When exactly this many are
	 * shown, sendComment also trims the list back to this size.
	 */
	public static final int COMMENT_DEFAULT_MAX_COUNT = 5;
	CommentAdapter adapter;

	// main list
	private LinearLayout mainLayout;
	private ListView commentsList;
	private View header;
	private View footer;
	private View seeAllHeader;
	private View footSpacer;
	/**
	 * True while the see-all header and the foot spacer are hidden. setSeeAllHeader shows them
	 * once on a non-zero count and sets this again when the count drops to 0.
	 */
	private boolean headerFooterAddingNeeded = true;

	// header
	private ImageButton backButton;
	private ImageView contentImage;
	private ImageView avatarView;
	private TextView nameView;
	private TextView time;

	private LinearLayout commentor;
	private Button sendButton;
	private EditText commentText;
	private ImageButton likeButton;
	private TextView likesCount;
	private TextView capture;
	private Button seeAllButton;
	private TextView seeAllTextView;

	// data
	private int profileId;
	private String avatar;
	private String photo;
	private String name;
	private int gender;

	private int contentId;
	/**
	 * comments and users are the very lists passed to the adapter. Code therefore changes them in
	 * place and calls notifyDataSetChanged rather than reassigning them.
	 */
	private List<Comment> comments;
	private List<Profile> users;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setContentView(R.layout.content_fragment);

		contentId = getIntent().getExtras().getInt("id");
		photo = getIntent().getExtras().getString("thumb");
		profileId = getIntent().getExtras().getInt("profileId");
		avatar = getIntent().getExtras().getString("avatar");
		name = getIntent().getExtras().getString("name");
		gender = getIntent().getExtras().getInt("gender");

		initControls();
		// Headers and footers are added before initList calls setAdapter, as ListView requires on
		// older Android releases. initContent also uses views found in setListHeader.
		setListHeader();
		initList();
		initContent();
		// Uses the profileId read from the extras to build the request path.
		loadComments();

		// A long press opens list_context_menu, and onContextItemSelected handles its delete item.
		registerForContextMenu(commentsList);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.list_context_menu, menu);
	}

	@Override
	public boolean onContextItemSelected(MenuItem item) {
		boolean result = false;
		AdapterView.AdapterContextMenuInfo info = (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
		switch (item.getItemId()) {
		case R.id.delete:
			// the list has two header views before the comments and the foot spacer after them
			if (info.position > 1 && info.position - 2 < comments.size())
				promptEnableCommentDeletion(info.position - 2);
			result = true;
			break;
		default:
			result = super.onContextItemSelected(item);
			break;
		}
		return result;
	}

	/**
	 * Asks for confirmation. position is an index into comments, already shifted past the two
	 * headers.
	 */
	private void promptEnableCommentDeletion(final int position) {
		AlertDialog.Builder dialog = new AlertDialog.Builder(this);
		dialog.setMessage("Comment will be deleted. Proceed?")
				.setPositiveButton("Delete", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						deleteComment(position);
						dialog.dismiss();
					}
				})
				.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.cancel();
					}
				});
		AlertDialog alert = dialog.create();
		alert.show();
	}

	private void deleteComment(final int position) {
		final Comment comment = comments.get(position);
		// Only the current account's own comments can be deleted. For others a toast is shown and
		// no request is sent.
		if (comment.getUser_id().intValue() != Account.getInstance().getUserId()) {
			Toast.makeText(this, "You are allowed to delete only your comments", Toast.LENGTH_SHORT).show();
			return;
		}
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				// The comment is flagged rather than removed, so the positions of the other
				// comments do not shift. It is flagged itself, since a reply that came in
				// meanwhile may have moved it from position.
				comment.setDeleted(true);
				adapter.notifyDataSetChanged();
				Toast.makeText(ContentActivity.this, "Comment was succesfully deleted", Toast.LENGTH_SHORT).show();
			}

			@Override
			public void onError(MobbError error) {
				Log.e("Garvaro/" + getClass().getName(), error.getMessage());
			}
		};
		// Example: post 10 and comment 42 give "v2/posts/10/comments/42/".
		String path = "v2/posts/" + contentId + "/comments/" + comment.getComment_id() + "/";
		Request.deleteResource(path, requestParams, callback);
	}

	private void initControls() {
		commentsList = (ListView) findViewById(R.id.commentsList);
		commentsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Positions 0 and 1 are the two header views, comments start at 2, and the foot
				// spacer follows the last comment.
				if (position > 1 && position - 2 < comments.size()) showProfile(position - 2);
			}
		});
	}

	private void showProfile(int item) {
		Bundle arguments = new Bundle();
		Profile user = getUserForComment(comments.get(item));
		if (user != null) {
			arguments.putInt("profileId", user.getUser_id());
			arguments.putString("profileName", user.getName());
			navigateTo(ProfileActivity.class, arguments);
		}
	}

	private Profile getAuthor() {
		for (Profile user : users) {
			if (user.getUser_id().equals(profileId)) return user;
		}
		return null;
	}

	private Profile getUserForComment(Comment comment) {
		for (Profile user : users) {
			if (user.getUser_id().equals(comment.getUser_id())) return user;
		}
		return null;
	}

	private void setListHeader() {
		header = getLayoutInflater().inflate(R.layout.content_list_header, null, false);
		// The order of the addHeaderView calls fixes the offsets: this post header is position 0
		// and the see-all header is position 1.
		commentsList.addHeaderView(header, null, true);
		seeAllHeader = getLayoutInflater().inflate(R.layout.content_see_all_header, null, false);
		commentsList.addHeaderView(seeAllHeader);
		// Stays hidden until setSeeAllHeader gets a non-zero comment count.
		seeAllHeader.setVisibility(View.GONE);
		seeAllButton = (Button) seeAllHeader.findViewById(R.id.seeAllButton);
		seeAllTextView = (TextView) seeAllHeader.findViewById(R.id.seeAllTextView);
		mainLayout = (LinearLayout) header.findViewById(R.id.header);
		contentImage = (ImageView) header.findViewById(R.id.contentImage);
		backButton = (ImageButton) header.findViewById(R.id.backButton);
		backButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				goBack();
			}
		});
		avatarView = (ImageView) header.findViewById(R.id.avatar);
		time = (TextView) header.findViewById(R.id.time);

		footer = getLayoutInflater().inflate(R.layout.content_list_footer, null, false);
		footSpacer = getLayoutInflater().inflate(R.layout.foot_spacer, null, false);
		// The foot spacer is the only footer added, and it is hidden like the see-all header until
		// there are comments.
		commentsList.addFooterView(footSpacer);
		footSpacer.setVisibility(View.GONE);

		// The comment box is looked up in the activity layout, not the list header, so it stays
		// outside the scrolling list.
		commentor = (LinearLayout) findViewById(R.id.commentor);
		sendButton = (Button) commentor.findViewById(R.id.sendButton);
		commentText = (EditText) commentor.findViewById(R.id.commentText);
		likeButton = (ImageButton) header.findViewById(R.id.likeButton);
		likesCount = (TextView) header.findViewById(R.id.likesCount);
		capture = (TextView) header.findViewById(R.id.capture);
		nameView = (TextView) header.findViewById(R.id.name);
	}

	private void initList() {
		comments = new ArrayList<Comment>();
		users = new ArrayList<Profile>();
		adapter = new CommentAdapter(this, R.layout.content_comment_list_item, comments, users);
		commentsList.setAdapter(adapter);
	}

	private void initContent() {
		likeButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The button's selected state decides the request. The state itself flips only
				// after the server answers, in setLikesCount.
				if (!likeButton.isSelected()) {
					setLike(true);
				} else {
					setLike(false);
				}
			}
		});
		sendButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				sendComment();
			}
		});

		loadAvatar();
		loadPhoto();

		nameView.setText(name);
	}

	/**
	 * Runs twice: first with the intent's avatar and gender, then again after loadComments has
	 * replaced them with the author's data. Both branches end in the same state: a fixed 5-degree
	 * tilt and a click that opens the author's profile.
	 */
	private void loadAvatar() {
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				avatarView.setImageBitmap(response.getBitmap());
				RotateAnimation animation = new RotateAnimation(5f, 5f, 0f, 0f);
				animation.setFillAfter(true);
				animation.setDuration(0);
				avatarView.setAnimation(animation);
				avatarView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						showAuthorProfile(profileId, name);
					}
				});
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		// With no avatar URL, a bundled icon is picked by gender 0, 1 or 2. Any other value leaves
		// the current image in place.
		if (avatar == null || avatar.equals("")) {
			if (gender == 0) {
				Drawable d = getResources().getDrawable(R.drawable.icon_ava_herm);
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				avatarView.setImageBitmap(bitmap);
			}
			if (gender == 1) {
				Drawable d = getResources().getDrawable(R.drawable.icon_ava_male);
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				avatarView.setImageBitmap(bitmap);
			}
			if (gender == 2) {
				Drawable d = getResources().getDrawable(R.drawable.icon_ava_female);
				Bitmap bitmap = ((BitmapDrawable) d).getBitmap();
				avatarView.setImageBitmap(bitmap);
			}
			avatarView.refreshDrawableState();
			// Start and end angle are both 5 degrees around (0, 0). With zero duration and
			// fillAfter, the view is held at that tilt.
			RotateAnimation animation = new RotateAnimation(5f, 5f, 0f, 0f);
			animation.setFillAfter(true);
			animation.setDuration(0);
			avatarView.setAnimation(animation);
			avatarView.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View view) {
					showAuthorProfile(profileId, name);
				}
			});
		} else Request.getBinaryResource(avatar, callback);
	}

	private void showAuthorProfile(int profileId, String name) {
		Bundle arguments = new Bundle();
		arguments.putInt("profileId", profileId);
		arguments.putString("profileName", name);
		navigateTo(ProfileActivity.class, arguments);
	}

	private void loadPhoto() {
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				contentImage.setImageBitmap(response.getBitmap());
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		// photo first comes from the "thumb" extra. loadComments later replaces it with the post's
		// photo_thumb and calls this again.
		Request.getBinaryResource(photo, callback);
	}

	private void loadComments() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		RequestCallback requestCallback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				// Profiles are added before getAuthor runs, because getAuthor searches users for
				// the author.
				List<Profile> respProfiles = response.parseJSON(Profile.class);
				users.addAll(respProfiles);
				showLikes(response);
				try {
					JSONObject post = response.getJsonResult().getJSONObject("post");
					capture.setText(post.getString("message"));
					int created = post.getInt("created");
					// The author id from the server replaces the intent's profileId before the
					// author lookups below.
					profileId = post.getInt("user_id");
					photo = post.getString("photo_thumb");
					loadPhoto();
					avatar = getAuthor().getAvatar();
					gender = getAuthor().getSex();
					loadAvatar();
					time.setText(getTimeString(created));
					nameView.setText(getAuthor().getName());
					// comments_count is the total on the server. At this point comments is still
					// empty, because showComments runs after this block.
					int count = response.getJsonResult().getInt("comments_count");
					setSeeAllHeader(count);
				} catch (JSONException e) {
					Log.e(ContentActivity.this.getClass().getName(), e.getMessage());
				}

				List<Comment> respComments = response.parseJSON(Comment.class);
				showComments(respComments);

			}

			@Override
			public void onError(MobbError error) {
			}
		};
		String path = "v2/user/" + profileId + "/posts/" + contentId + "/";
		Request.getResource(path, requestParams, requestCallback);
	}

	/**
	 * Example: count 3 shows the label "3 comments:". Count 12 with 5 loaded shows "Show all 12
	 * comments", and once all 12 are loaded the label returns.
	 */
	private void setSeeAllHeader(final int count) {
		if (count == 0) {
			seeAllHeader.setVisibility(View.GONE);
			footSpacer.setVisibility(View.GONE);
			headerFooterAddingNeeded = true;
		} else {
			if (headerFooterAddingNeeded) {
				seeAllHeader.setVisibility(View.VISIBLE);
				footSpacer.setVisibility(View.VISIBLE);
				headerFooterAddingNeeded = false;
			}
			if ((count > 0 && count <= COMMENT_DEFAULT_MAX_COUNT) || comments.size() >= count) {
				seeAllButton.setVisibility(View.GONE);
				seeAllTextView.setVisibility(View.VISIBLE);
				seeAllTextView.setText(count + " comments:");
			} else {
				seeAllButton.setVisibility(View.VISIBLE);
				seeAllTextView.setVisibility(View.GONE);
				seeAllButton.setText("Show all " + count + " comments");
				// The listener captures the count passed to this call, and each later call
				// replaces it.
				seeAllButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getAllComments(count);
					}
				});
			}
		}
	}

	private void showLikes(Response response) {
		try {
			// Both values come from the "post" object in the reply. A missing key is logged and
			// stops the rest of this method.
			likesCount.setText(String.valueOf(response.getJsonResult().getJSONObject("post").getInt("likes_count")));
			likeButton.setSelected(response.getJsonResult().getJSONObject("post").getBoolean("liked"));
		} catch (JSONException e) {
			Log.e("Garvaro/ContentActivity", e.getMessage());
		}
	}

	private void showComments(List<Comment> commentsResponse) {
		// Prepends only the older comments not yet shown. It takes the first (response size − list
		// size) items, so the response must end with the comments already in the list and be at
		// least as long as it. Example: 5 shown and 8 returned inserts the first 3 at index 0. On
		// the first load the list is empty, so all are added.
		comments.addAll(0, commentsResponse.subList(0, commentsResponse.size() - comments.size()));
		adapter.notifyDataSetChanged();
	}

	private void goBack() {
		finish();
	}

	private void sendComment() {
		String comment = commentText.getText().toString();
		commentText.setText("");

		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		requestParams.put("message", comment);
		// Sends the id of the last comment in the list as last_id. When the list is empty, last_id
		// is omitted.
		if (comments.size() > 0) requestParams.put("last_id", comments.get(comments.size() - 1).getComment_id());
		RequestCallback requestCallback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				List<Comment> respComments = response.parseJSON(Comment.class);
				List<Profile> respProfiles = response.parseJSON(Profile.class);
				users.addAll(respProfiles);
				// When exactly the default number is shown, the returned comments are appended and
				// only the newest 5 are kept. Example: 5 shown and 2 returned gives 7, and indices
				// 2 to 6 remain. Otherwise all returned comments are appended.
				if (comments.size() == COMMENT_DEFAULT_MAX_COUNT){
					List<Comment> allComments = new ArrayList<Comment>();
					allComments.addAll(comments);
					allComments.addAll(respComments);
					comments.clear();
					comments.addAll(allComments.subList(allComments.size() - COMMENT_DEFAULT_MAX_COUNT, allComments.size()));
				} else comments.addAll(respComments);
				adapter.notifyDataSetChanged();
				// Called after notifyDataSetChanged so the scroll target reflects the new count.
				scrollCommentsListViewToBottom();
				try {
					int count = response.getJsonResult().getInt("comments_count");
					setSeeAllHeader(count);
				} catch (JSONException e) {
					Log.e(ContentActivity.this.getClass().getName(), e.getMessage());
				}
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		String path = "v2/posts/" + contentId + "/comments/";
		Request.postResource(path, requestParams, requestCallback);
	}

	private void getAllComments(int count) {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		// Asks the server for count comments, the total last reported in comments_count.
		requestParams.put("count", count);
		RequestCallback requestCallback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				List<Profile> usersResponse = response.parseJSON(Profile.class);
				users.addAll(usersResponse);
				List<Comment> respComments = response.parseJSON(Comment.class);
				showComments(respComments);
				try {
					int count = response.getJsonResult().getInt("comments_count");
					setSeeAllHeader(count);
				} catch (JSONException e) {
					Log.e("Garvaro/" + getClass().getName(), e.getMessage());
				}
			}

			@Override
			public void onError(MobbError error) {
				Log.e(ContentActivity.this.getClass().getName(), error.getMessage());
			}
		};
		String path = "v2/posts/" + contentId + "/comments/";
		Request.getResource(path, requestParams, requestCallback);
	}

	private void setLike(boolean like) {
		if (like) like();
		else unlike();
	}

	private void like() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				setLikesCount(response);
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		String path = "v1/posts/" + contentId + "/likes/";
		Request.postResource(path, requestParams, callback);
	}

	private void unlike() {
		HashMap<String, Object> requestParams = new HashMap<String, Object>();
		RequestCallback callback = new RequestCallback() {

			@Override
			public void onSuccess(Response response) {
				setLikesCount(response);
			}

			@Override
			public void onError(MobbError error) {
			}
		};
		String path = "v1/posts/" + contentId + "/likes/";
		Request.deleteResource(path, requestParams, callback);
	}

	private void setLikesCount(Response response) {
		try {
			// The reply's "count" is the new like total. A JSON error leaves both the count and
			// the button state unchanged.
			int likesCount = response.getJsonResult().getInt("count");
			this.likesCount.setText(String.valueOf(likesCount));
			toggleLike();
		} catch (JSONException e) {
		}

	}

	private void toggleLike() {
		if (!likeButton.isSelected()) likeButton.setSelected(true);
		else likeButton.setSelected(false);
	}

	/**
	 * The argument is in seconds. Example: 90 becomes 90000 ms. The result uses
	 * the device's locale and time zone.
	 */
	public static String getTimeString(long seconds) {
		Calendar calendar = Calendar.getInstance();
		calendar.setTimeInMillis(seconds * 1000);
		Date date = calendar.getTime();
		return date.toLocaleString();
	}

	private void scrollCommentsListViewToBottom() {
		// Posted to the view's queue, so it runs on a later turn of the UI thread, after the data
		// change has been handled.
		commentsList.post(new Runnable() {
			@Override
			public void run() {
				// getCount includes both headers and the foot spacer, so this selects the spacer,
				// which is the last row.
				commentsList.setSelection(adapter.getCount() - 1);
			}
		});
	}
}
