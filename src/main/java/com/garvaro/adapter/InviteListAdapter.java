/*
 * Shows incoming friend invites, each row with the sender's name, a rounded avatar and accept and
 * deny buttons. getView reuses rows through a ContentHolder in the row tag, binds the FriendInvite
 * at the position and wires both buttons to it. acceptInvite and denyInvite send their request to
 * the server first and, only on success, remove the invite from the adapter and update the local
 * store through the hosting FriendsPagerActivity's UserDao. A failed request is logged and leaves
 * both the row and the store as they were.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.FriendsPagerActivity;
import com.garvaro.activity.R;
import com.garvaro.dao.UserDao;
import com.garvaro.dto.FriendInvite;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class InviteListAdapter extends ArrayAdapter<FriendInvite> {

    Context context;
    List<FriendInvite> friendInvites = new ArrayList<FriendInvite>();
    int layoutResourceId;

    /**
     * The invite list becomes ArrayAdapter's backing store, so remove in the callbacks changes it
     * too. context must be a FriendsPagerActivity: getView casts it to Activity and the request
     * callbacks cast it to FriendsPagerActivity.
     */
    public InviteListAdapter(Context context, int layoutResourceId, List<FriendInvite> friendInvites) {
        super(context, layoutResourceId, friendInvites);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.friendInvites = friendInvites;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.inviteListViewItemImage);
            holder.itemUserName = (TextView) row.findViewById(R.id.inviteListViewItemName);
            holder.acceptButton = (Button) row.findViewById(R.id.friendsInvitesListViewAcceptButton);
            holder.denyButton = (Button) row.findViewById(R.id.friendsInvitesListViewDenyButton);
            row.setTag(holder);
        } else {
            holder = (ContentHolder)row.getTag();
        }

        // A recycled row's image is cleared and tagged with the invite it now shows, so a missing
        // avatar or a late answer for an earlier invite leaves no other user's image in place.
        final FriendInvite friendInvite = friendInvites.get(position);
        holder.itemUserName.setText(friendInvite.getName());
        final ImageView image = holder.itemImage;
        image.setImageDrawable(null);
        image.setTag(friendInvite);
        // The invite itself is passed to the requests, so their callbacks act on it even after
        // other rows have left the list.
        holder.acceptButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                acceptInvite(friendInvite.getUser_id(), friendInvite);
            }
        });
        holder.denyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                denyInvite(friendInvite.getUser_id(), friendInvite);
            }
        });

        // A null avatar path sends no request and keeps the cleared image; a failed load is only
        // logged.
        if (friendInvite.getAvatar() != null) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    if (image.getTag() != friendInvite) {
                        return;
                    }
                    Bitmap originBitmap = response.getBitmap();
                    Bitmap bitmap = ImageUtils.getRoundedCornerBitmap(originBitmap, 90);
                    image.setImageBitmap(bitmap);
                }
                @Override
                public void onError(MobbError error) {
                    Log.e("InviteListAdapter", "Failed to load avatar " + error.getMessage());
                }
            };
            Request.getAvatar(friendInvite.getAvatar(), friendInvite, callback);
        }
        return row;
    }

    /**
     * Posts to the friends path built from the sender's user id, with an empty parameter map.
     */
    private void acceptInvite(int friendId, final FriendInvite invite) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                // remove drops this invite object from the list and refreshes the view, whichever
                // position it holds by now.
                remove(invite);
                // The new friend copies id, name, avatar, age and sex from the invite, so it can
                // be stored without another fetch.
                Profile friend = new Profile();
                friend.setUser_id(invite.getUser_id());
                friend.setName(invite.getName());
                friend.setAvatar(invite.getAvatar());
                friend.setAge(invite.getAge());
                friend.setSex(invite.getSex());
                UserDao userDao = ((FriendsPagerActivity) context).getFriendDao();
                // The DAO is opened for the two writes and closed right after; the invite row is
                // deleted before the friend row is created.
                userDao.open();
                userDao.deleteInvite(invite.getUser_id());
                userDao.createFriend(friend);
                userDao.close();
                ((FriendsPagerActivity) context).setFriendsNeedsUpdate(true);
                Log.d("Garvaro/FriendInvite Adapter", "FriendInvite accepted.");
            }

            @Override
            public void onError(MobbError error) {
                Log.e("Garvaro/FriendInvite Adapter", "invite acceptance failed: " + error.getMessage());
            }

        };

        String path = "v1/profile/friends/" + friendId + "/";
        Request.postResource(path, params, callback);
    }

    /**
     * Deletes the invite on the server through the invites path; unlike acceptance, no friend is
     * stored locally and the friends list is not flagged for update.
     */
    private void denyInvite(int friendId, final FriendInvite invite) {
        HashMap<String, Object> params = new HashMap<String, Object>();
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                remove(invite);
                // Only the stored invite is deleted, with the DAO opened and closed around that
                // one write.
                UserDao userDao = ((FriendsPagerActivity) context).getFriendDao();
                userDao.open();
                userDao.deleteInvite(invite.getUser_id());
                userDao.close();
                Log.d("Garvaro/InviteListAdapter", "FriendInvite denied.");
            }

            @Override
            public void onError(MobbError error) {
                Log.e("Garvaro/InviteListAdapter", "invite acceptance failed: " + error.getMessage());
            }

        };

        String path = "v1/profile/friends/invites/" + friendId + "/";
        Request.deleteResource(path, params, callback);
    }
	
	static class ContentHolder {
		ImageView itemImage;
        TextView itemUserName;
        Button acceptButton;
        Button denyButton;
	}
}
