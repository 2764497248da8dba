/*
 * Fills a chat member list, one row per Profile, with the member's name and a rounded avatar that
 * is fetched over the network on every bind. getView inflates a row once and keeps its views in a
 * ContentHolder stored on the row's tag. loadAvatar then requests the image and writes it only if
 * the ImageView's tag still holds the same member. members is the same list passed to the
 * ArrayAdapter constructor, and getView reads from it by position.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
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

public class ChatMembersAdapter extends ArrayAdapter<Profile> {

    /**
     * Must be an Activity, because getView casts it to get the layout inflater.
     */
    Context context;
	int layoutResourceId;
    List<Profile> members = new ArrayList<Profile>();
    
    public ChatMembersAdapter(Context context, int layoutResourceId,
    		List<Profile> members) {        
        super(context, layoutResourceId, members);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.members = members;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) 
    {
    	View row = convertView;
        ContentHolder holder = null;
        
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ContentHolder();
            holder.itemImage = (ImageView)row.findViewById(R.id.membersListViewItemImage);
            holder.itemUserName = (TextView)row.findViewById(R.id.membersListViewItemName);
            
            row.setTag(holder);
        }
        else
        {
            holder = (ContentHolder)row.getTag();
        }
        
        Profile member = members.get(position);
        holder.itemUserName.setText(member.getName());
        
        // The avatar is requested on every bind. The image is cleared and tagged with the member
        // it now shows, so a late answer for a member this row showed before writes nothing.
        final ImageView avatar = holder.itemImage;
        avatar.setImageDrawable(null);
        avatar.setTag(member);
        loadAvatar(member, avatar);
        
        return row;
    }
    
    /**
     * Errors are ignored, so a failed request leaves the image empty, as getView cleared it. The
     * check compares references, so only the same Profile object counts as a match, not an equal
     * copy. The bitmap is rounded with a value of 90 before it is shown.
     */
    private void loadAvatar(final Profile member, final ImageView avatar) {
        RequestCallback callback = new RequestCallback() {
            
            @Override
            public void onSuccess(Response response) {
                if (avatar.getTag() != member) {
                    return;
                }
                Bitmap avatarBitmap = ImageUtils.getRoundedCornerBitmap(
                        response.getBitmap(), 90);
                avatar.setImageBitmap(avatarBitmap);
            }
            
            @Override
            public void onError(MobbError error) {
            }
        };
        Request.getAvatar(member.getAvatar(), member, callback);
    }

    /**
     * Views looked up once per inflated row and reused on later binds of that row.
     */
    static class ContentHolder
    {
        ImageView itemImage;
        TextView itemUserName;
    }   
}
