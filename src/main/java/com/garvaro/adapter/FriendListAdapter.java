/*
 * Shows the user's friends as rows of a name and a rounded avatar. getView reuses rows through a
 * ContentHolder stored in the row tag, sets the name and, for a friend with an avatar path,
 * requests the image. The callback applies the image only while the view is still tagged with that
 * friend, so a recycled row never shows a stale picture.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.List;

public class FriendListAdapter extends ArrayAdapter<Profile> {

    Context context;
    List<Profile> friends = new ArrayList<Profile>();
    int layoutResourceId;

    /**
     * The friends list is kept here and by ArrayAdapter as its backing store; context must be an
     * Activity, as getView casts it to get the inflater.
     */
    public FriendListAdapter(Context context, int layoutResourceId, List<Profile> friends) {
        super(context, layoutResourceId, friends);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.friends = friends;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.friendListViewItemImage);
            holder.itemUserName = (TextView) row.findViewById(R.id.friendListViewItemName);
            row.setTag(holder);
        } else {
            holder = (ContentHolder)row.getTag();
        }

        final Profile item = friends.get(position);

        holder.itemUserName.setText(item.getName());
        final ImageView image = holder.itemImage;
        // A recycled row's image is cleared and tagged with the friend it now shows, so a missing
        // avatar or a late answer for an earlier friend leaves no other friend's image in place.
        image.setImageDrawable(null);
        image.setTag(item);

        // A null path sends no request and leaves the cleared image in place.
        if (item.getAvatar() != null) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    if (image.getTag() != item) {
                        return;
                    }
                    // The fetched bitmap is not shown as is but as a rounded-corner copy made by
                    // ImageUtils.
                    Bitmap originBitmap = response.getBitmap();
                    Bitmap bitmap = ImageUtils.getRoundedCornerBitmap(originBitmap, 90);
                    image.setImageBitmap(bitmap);
                }
                @Override
                public void onError(MobbError error) {
                    // A failed load is only logged; no fallback picture is set, so the image stays
                    // empty.
                    Log.e("FriendListAdapter", "Failed to load avatar " + error.getMessage());
                }
            };

            Request.getAvatar(item.getAvatar(), item, callback);
        }

        return row;
    }
	
	static class ContentHolder {
		ImageView itemImage;
        TextView itemUserName;
	}
}
