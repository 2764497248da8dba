package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.RotateAnimation;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.ChannelsActivity;
import com.garvaro.activity.ProfileActivity;
import com.garvaro.activity.R;
import com.garvaro.dto.Content;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

/**
 * Shows one post per row: message, like count and like toggle, thumbnail, and the poster's name
 * and avatar looked up in usersList by user id.
 */
public class ContentAdapter extends ArrayAdapter<Content> {
	
	Context context;

    int layoutResourceId;
	List<Content> contentList = null;
	List<Profile> usersList = null;

	/**
	 * contentList is read by position in getView and written by the like callbacks. usersList is
	 * scanned once per row to find the poster.
	 */
	public ContentAdapter(Context context, int layoutResourceId, List<Content> data, List<Profile> usersList) {
		super(context, layoutResourceId, data);
		this.layoutResourceId = layoutResourceId;
		this.context = context;
		this.contentList = data;
		this.usersList = usersList;
	}

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;
        // A new row is inflated once and its child views are cached in a ContentHolder tag.
        // Recycled rows reuse that holder instead of calling findViewById again.
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.contentListViewItemImage);
            holder.itemTitle = (TextView) row.findViewById(R.id.contentListViewItemTitle);
            holder.itemLikesCount = (TextView) row.findViewById(R.id.contentListViewItemLikesCount);
            holder.itemLikeButton = (ImageButton) row.findViewById(R.id.contentListViewItemLikeButton);
            holder.itemAvatar = (ImageView) row.findViewById(R.id.contentListViewItemAvatar);
            holder.itemName = (TextView) row.findViewById(R.id.contentListViewItemName);
            row.setTag(holder);
        } else {
            holder = (ContentHolder)row.getTag();
            // This wipes the previous post's image, text, avatar, avatar click and like state, so
            // nothing from it shows while the new thumbnail and avatar load.
            clearFields(holder);
        }

        final Content item = contentList.get(position);
        final int postId = item.getPost_id();
        // The images and the like button are marked with the post they now show; a late reply
        // for a post shown before on this recycled row finds another post there and is dropped.
        holder.itemImage.setTag(item);
        holder.itemAvatar.setTag(item);
        holder.itemLikeButton.setTag(item);
        // The like callbacks use this position to update the matching Content in contentList.
        final int index = position;
        // The loop does not break, so if several profiles match, the last one sets the name and
        // avatar. With no match, the name and avatar stay empty.
        for (Profile user : usersList) {
            if (user.getUser_id().equals(item.getUser_id())) {
                holder.itemName.setText(user.getName());
                loadAvatar(item.getUser_id(), user.getName(), holder.itemAvatar, user.getAvatar(), user.getSex());
            }
        }

        holder.itemTitle.setText(item.getMessage());
        Typeface typeface = Typeface.createFromAsset(context.getAssets(), "fonts/YanoneKaffeesatz-Bold.ttf");
        holder.itemTitle.setTypeface(typeface);

        final TextView likesCount = holder.itemLikesCount;
        final ImageButton likeButton = holder.itemLikeButton;
        likeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The requested state is the opposite of the current selection. The button only
                // flips when the server call succeeds, so a failed call leaves it as it was.
                boolean likeState = !likeButton.isSelected();
                setLike(postId, index, likeButton, likesCount, likeState);
            }
        });
        // Count and selection come from the Content, which the like callbacks keep up to date. A
        // row bound again later therefore shows the last state the server confirmed.
        likesCount.setText(String.valueOf(item.getLikes_count()));
        likeButton.setSelected(item.isLiked());
        // A focusable button inside a list row stops the row itself from getting item clicks.
        likeButton.setFocusable(false);
        
        final ImageView image = holder.itemImage;
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                if (image.getTag() == item) {
                    image.setImageBitmap(response.getBitmap());
                }
            }

            @Override
            public void onError(MobbError error) {

            }
        };
        // The thumbnail loads asynchronously. On error nothing is set and the image stays cleared.
        // A reply that comes after the row was bound to another post is dropped.
        Request.getBinaryResource(item.getPhoto_thumb(), callback);
        return row;
    }

    /**
     * If an avatar path is given, it is fetched and setAvatar applies it. Otherwise a placeholder
     * is picked by sex: 0 hermaphrodite icon, 1 male, 2 female. Any other value leaves the image
     * empty. When the fetch fails, neither the image nor the click listener is set; nor are they
     * when the fetch answers after the row was bound to another post.
     */
    private void loadAvatar(final int userId, final String userName, final ImageView avatarImage, String avatar, int sex) {
        final Object post = avatarImage.getTag();

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                if (avatarImage.getTag() == post) {
                    setAvatar(userId, userName, avatarImage, response);
                }
            }

            @Override
            public void onError(MobbError error) {

            }
        };

        if (avatar != null && !avatar.equals("")) {
            Request.getBinaryResource(avatar, callback);
        } else {
            if (sex == 0) {
                Drawable background = context.getResources().getDrawable(R.drawable.icon_ava_herm);
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                avatarImage.setImageBitmap(bitmap);
            }
            if (sex == 1) {
                Drawable background = context.getResources().getDrawable(R.drawable.icon_ava_male);
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                avatarImage.setImageBitmap(bitmap);
            }
            if (sex == 2) {
                Drawable background = context.getResources().getDrawable(R.drawable.icon_ava_female);
                Bitmap bitmap = ((BitmapDrawable) background).getBitmap();
                avatarImage.setImageBitmap(bitmap);
            }
            avatarImage.refreshDrawableState();

            // The rotation goes from 5 to 5 degrees around the top-left corner (0, 0). With zero
            // duration and fillAfter, the avatar simply stays tilted by 5 degrees.
            RotateAnimation rotate = new RotateAnimation(5, 5, 0, 0);
            rotate.setFillAfter(true);
            rotate.setDuration(0);
            avatarImage.setAnimation(rotate);
            avatarImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showProfile(userId, userName);
                }
            });
        }
    }

    /**
     * Shows the fetched avatar with the same fixed 5-degree tilt and profile click as the
     * placeholder path.
     */
    private void setAvatar(final int userId, final String userName, ImageView itemImage, Response response) {
        itemImage.setImageBitmap(response.getBitmap());

        RotateAnimation rotate = new RotateAnimation(5, 5, 0, 0);
        rotate.setFillAfter(true);
        rotate.setDuration(0);
        itemImage.setAnimation(rotate);
        itemImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showProfile(userId, userName);
            }
        });
    }

    /**
     * The context must be a ChannelsActivity, or the cast throws ClassCastException. The profile
     * id and name go in under "profileId" and "profileName".
     */
    private void showProfile(int userId, String userName) {
        Bundle bundle = new Bundle();
        bundle.putInt("profileId", userId);
        bundle.putString("profileName", userName);
        ((ChannelsActivity) context).navigateTo(ProfileActivity.class, bundle);
    }

    private void setLike(int postId, int index, ImageButton likeButton, TextView likesCount,
                         boolean isLike) {
        if (isLike) {
            like(postId, index, likeButton, likesCount);
        } else {
            unlike(postId, index, likeButton, likesCount);
        }
    }

    /**
     * Sends a POST to v1/posts/{postId}/likes/ with no parameters, so postId 42 gives
     * "v1/posts/42/likes/". On success the count from the response is stored and the post is
     * marked liked.
     */
    private void like(final int postId, final int index, final ImageButton likeButton, final TextView likesCount) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        final Object post = likeButton.getTag();
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // A row bound to another post since the tap keeps showing that post.
                boolean shown = likeButton.getTag() == post;
                setLikesCount(response, index, shown ? likesCount : null);
                contentList.get(index).setLiked(true);
                if (shown) {
                    likeButton.setSelected(true);
                }
            }

            @Override
            public void onError(MobbError error) {
            }

        };

        String path = "v1/posts/" + postId  + "/likes/";
        Request.postResource(path, params, callback);
    }
    
    /**
     * Sends a DELETE to the same path as like. On success the post is marked not liked.
     */
    private void unlike(final int postId, final int index, final ImageButton likeButton, final TextView likesCount) {
        final HashMap<String, Object> params = new HashMap<String, Object>();
        final Object post = likeButton.getTag();
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // A row bound to another post since the tap keeps showing that post.
                boolean shown = likeButton.getTag() == post;
                setLikesCount(response, index, shown ? likesCount : null);
                contentList.get(index).setLiked(false);
                if (shown) {
                    likeButton.setSelected(false);
                }
            }

            @Override
            public void onError(MobbError error) {
            }

        };

        String path = "v1/posts/" + postId + "/likes/";
        Request.deleteResource(path, params, callback);
    }

    /**
     * Reads "count" from the JSON response. If it is missing or not an int, the error is only
     * logged and the old count stays. The caller still updates the liked flag, and the button
     * while the row shows the post. A null likesCount (the row shows another post now) updates
     * only the Content.
     */
    private void setLikesCount(Response response, int index, TextView likesCount) {
        try {
            int count = response.getJsonResult().getInt("count");
            contentList.get(index).setLikes_count(count);
            if (likesCount != null) {
                likesCount.setText(String.valueOf(count));
            }
        } catch (JSONException e) {
            Log.e("Garvaro/ContentAdapter", e.getMessage());
        }
    }

	/**
	 * time is in seconds, so 1 becomes 1000 ms. The result uses the device's default locale and
	 * time zone.
	 */
	public static String getTimeString(long time) {
		Calendar cldr = Calendar.getInstance();
		cldr.setTimeInMillis(time * 1000);
		Date date = cldr.getTime();
		return date.toLocaleString();
	}

    private void clearFields(ContentHolder holder) {
        holder.itemImage.setImageDrawable(null);
        holder.itemTitle.setText("");
        holder.itemLikesCount.setText("");
        holder.itemLikeButton.setSelected(false);
        holder.itemAvatar.setImageDrawable(null);
        holder.itemAvatar.setOnClickListener(null);
        holder.itemName.setText("");
    }
	
	/**
	 * Caches the child views of one inflated row.
	 */
	static class ContentHolder {
		ImageView itemImage;
		TextView itemTitle;
		TextView itemLikesCount;
        ImageButton itemLikeButton;
        ImageView itemAvatar;
        TextView itemName;
	}
}
