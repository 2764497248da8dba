/*
 * Binds comments to rows that show the author's name and avatar, the message or a deleted notice,
 * and the creation time. Each comment's user_id is matched against the users list to find its
 * author. The avatar then comes from an asynchronous request, and its answer is applied only while
 * the avatar view is still tagged with that comment. getView clears every field before filling it,
 * so a recycled row never keeps text or an image from the comment it showed before.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Comment;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.ImageUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

public class CommentAdapter extends ArrayAdapter<Comment> {

    /**
     * Must be an Activity, since getView casts it to reach the layout inflater.
     */
    Context context;
    int layoutResourceId;
    List<Comment> comments = new ArrayList<Comment>();
    List<Profile> users = new ArrayList<Profile>();
    
    public CommentAdapter(Context context, int layoutResourceId,
            List<Comment> comments, List<Profile> users) {
        super(context, layoutResourceId, comments);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.comments = comments;
        this.users = users;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder = null;
        
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.avatar = (ImageView)row.findViewById(R.id.comment_avatar);
            holder.text = (TextView)row.findViewById(R.id.comment_text);
            holder.time = (TextView)row.findViewById(R.id.comment_time);
            holder.userName = (TextView)row.findViewById(R.id.comment_user_name);
            row.setTag(holder);
        }
        else
        {
            holder = (ContentHolder)row.getTag();
        }
        // Reset recycled row before filling it
        clearFields(holder);
        
        final Comment comment = comments.get(position);
        // The avatar is marked with the comment it now shows, so a late avatar for a comment
        // shown before on this recycled row is dropped.
        holder.avatar.setTag(comment);
        // getDeleted may be null, which counts as not deleted. The null check comes first so that
        // unboxing cannot throw.
        if (comment.getDeleted() != null && comment.getDeleted()) {
            holder.text.setText("Comment was deleted by user");
        }
        else {
            holder.text.setText(comment.getMessage());
        }
        
        final ImageView iv = holder.avatar;
        int userId = comment.getUser_id();
        Profile author = null;
        // The loop does not stop at a match, so if users holds two profiles with the same id, the
        // last one wins. With no match, the name stays empty and no avatar is requested.
        for (Profile user : users) {
            if (user.getUser_id() == userId) {
                author = user;
            }
        }

        if (author != null) {
            holder.userName.setText(author.getName());
        }
        if (author != null && author.getAvatar() != null) {
            RequestCallback callback = new RequestCallback() {
                @Override
                public void onSuccess(Response response) {
                    if (iv.getTag() == comment) {
                        iv.setImageBitmap(ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90));
                    }
                }

                @Override
                public void onError(MobbError error) {
                    Log.e("CommentAdapter", "Failed to load avatar " + error.getMessage());
                }
            };
            Request.getAvatar(author.getAvatar(), author, callback);
        }
        
        // created holds seconds since the epoch. Its int value is widened to long and passed on.
        holder.time.setText(getTimeString(comment.getCreated().intValue()));
        
        return row;
    }

    /**
     * Multiplies in long arithmetic, so a value such as 1,500,000,000 seconds becomes
     * 1,500,000,000,000 ms without overflowing. The date is then formatted with
     * Date.toLocaleString in the default locale and time zone.
     */
    public static String getTimeString(long timeInSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSeconds * 1000);
        Date date = calendar.getTime();
        return date.toLocaleString();
    }
    
    /**
     * Because of this reset, the avatar stays blank when the author or their avatar is missing,
     * and the name stays empty when no author is found.
     */
    private void clearFields(ContentHolder holder) {
        holder.avatar.setImageDrawable(null);
        holder.userName.setText("");
        holder.text.setText("");
        holder.time.setText("");
    }
    
    /**
     * Views found once per inflated row and kept on its tag.
     */
    static class ContentHolder
    {
        ImageView avatar;
        TextView userName;
        TextView text;
        TextView time;
    }   
}
