/*
 * Shows a list of posts. Each row holds a thumbnail, the message in a bundled font, the like count
 * and a like toggle. getView binds a Content from contentList and starts the thumbnail download. A
 * tap on the toggle goes through setLike to like or unlike, which POST or DELETE
 * v1/posts/<id>/likes/; on success they update the Content and pass the server's count through
 * setLikesCount. The image and like button tags hold the Content each row shows. Every callback
 * compares them by reference before touching the views, so late replies do not overwrite recycled
 * rows.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Content;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.json.JSONException;

public class ConcreteContentAdapter extends ArrayAdapter<Content> {

    /**
     * Must be an Activity for the inflater cast in getView; it also supplies the assets that the
     * font is read from.
     */
    Context context;
    int layoutResourceId;
    List<Content> contentList = null;
    
    public ConcreteContentAdapter(Context context, int layoutResourceId, List<Content> contentList) {
        super(context, layoutResourceId, contentList);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.contentList = contentList;
    }
    
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder = null;
        
        // A freshly inflated row is already empty, so clearFields runs only when a row is reused.
        if(row == null)
        {
            LayoutInflater inflater = ((Activity)context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            
            holder = new ContentHolder();
            holder.itemImage = (ImageView)row.findViewById(R.id.contentListViewItemImage);
            holder.itemTitle = (TextView)row.findViewById(R.id.contentListViewItemTitle);
            holder.itemLikesCount = (TextView)row.findViewById(R.id.contentListViewItemLikesCount);
            holder.itemLikeButton = (ImageButton)row.findViewById(R.id.contentListViewItemLikeButton);
            row.setTag(holder);
        }
        else
        {
            holder = (ContentHolder)row.getTag();
            clearFields(holder);
        }
        
        final Content content = contentList.get(position);
        // The thumbnail and the like button are marked with the post they now show; a late reply
        // for a post shown before on this recycled row finds another post there and is dropped.
        holder.itemImage.setTag(content);
        holder.itemLikeButton.setTag(content);
        holder.itemTitle.setText(content.getMessage());
        
        // The font is read from the app's assets folder each time a row is bound.
        Typeface typeFace =Typeface.createFromAsset(context.getAssets(),"fonts/YanoneKaffeesatz-Bold.ttf");
        holder.itemTitle.setTypeface(typeFace);
        
        holder.itemLikesCount.setText(String.valueOf(content.getLikes_count()));
        
        holder.itemLikeButton.setSelected(content.isLiked());
        // Keeps the button from taking focus, so a ListView row that contains it can still receive
        // item clicks.
        holder.itemLikeButton.setFocusable(false);
        
        final TextView likesCount = holder.itemLikesCount;
        final ImageButton likeButton = holder.itemLikeButton;
        // Captured so that the like callbacks can update the same item in contentList by position.
        final int index = position;
        final int postId = content.getPost_id();
        
        holder.itemLikeButton.setOnClickListener(new View.OnClickListener() {
            
            @Override
            public void onClick(View v) {
                // The wanted state is the opposite of what the button shows now. For example, an
                // unselected button sends a like and a selected one sends an unlike.
                setLike(postId, index, likeButton, likesCount, !likeButton.isSelected());
            }
        });
        
        final ImageView iv = holder.itemImage;
        
        RequestCallback contentDownloaderCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (iv.getTag() == content) {
                    iv.setImageBitmap(response.getBitmap());
                }
            }

            // Errors are ignored, which leaves the thumbnail empty, as clearFields or a fresh
            // inflate left it.
            @Override
            public void onError(MobbError error) {
            }
        };
        
        // Download image from server
        Request.getBinaryResource(content.getPhoto_thumb(), contentDownloaderCallback);
        
        return row;
    }
    
    /**
     * Routes to like or unlike. The button and count change only after the server answers, and
     * only while the row still shows this post.
     */
    private void setLike(int postId, int index, ImageButton likeButton, TextView likesCount, boolean like) {
        if (like) {
            like(postId, index, likeButton, likesCount);
        } else {
            unlike(postId, index, likeButton, likesCount);
        }
    }
    
    private void like(int postId, final int index, final ImageButton likeButton, final TextView likesCount) {
        HashMap<String, Object> request = new HashMap<String, Object>();
        
        // The Content the row shows when the request is sent, kept so that the reply can tell
        // whether the row has since been bound to another post.
        final Object post = likeButton.getTag();
        
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // A row bound to another post since the tap keeps showing that post.
                boolean shown = likeButton.getTag() == post;
                setLikesCount(response, index, shown ? likesCount : null);
                // The item is updated even if the row has moved on, so when this post is bound
                // again, getView reads the new liked state from it.
                contentList.get(index).setLiked(true);
                if (shown) {
                    likeButton.setSelected(true);
                }
            }

            @Override
            public void onError(MobbError error) {
            }
        };
        
        // Sends an empty parameter map; the post id is carried only in the path.
        Request.postResource("v1/posts/" + postId + "/likes/", request, callback);
    }
    
    private void unlike(int postId, final int index, final ImageButton likeButton, final TextView likesCount) {
        HashMap<String, Object> request = new HashMap<String, Object>();

        final Object post = likeButton.getTag();
        
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                // A row bound to another post since the tap keeps showing that post.
                boolean shown = likeButton.getTag() == post;
                setLikesCount(response, index, shown ? likesCount : null);
                // As in like, the stored item is always updated, so a later bind shows the post as
                // not liked.
                contentList.get(index).setLiked(false);
                if (shown) {
                    likeButton.setSelected(false);
                }
            }

            @Override
            public void onError(MobbError error) {

            }
        };

        Request.deleteResource("v1/posts/" + postId + "/likes/", request, callback);
    }
    
    /**
     * Reads "count" from the JSON result. If that fails it only logs, so the item and label keep
     * the old count. The caller still updates the liked flag either way. A null likesCount (the
     * row shows another post now) updates only the item.
     */
    private void setLikesCount(Response response, int index, TextView likesCount) {
        try {
            // For example, a result of {"count": 12} sets the item's likes_count to 12 and, if the
            // row still shows that post, sets the label to "12".
            int count = response.getJsonResult().getInt("count");
            contentList.get(index).setLikes_count(count);
            if (likesCount != null) {
                likesCount.setText(String.valueOf(count));
            }
        } catch (JSONException e) {
            Log.e("Garvaro/ConcreteContentAdapter", e.getMessage());
        }
    }
    
    /**
     * Turns seconds since the epoch into milliseconds with long multiplication. It then formats
     * the result with Date.toLocaleString in the default locale and time zone.
     */
    public static String getTimeString(long timeInSeconds) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInSeconds * 1000);
        Date date = calendar.getTime();
        return date.toLocaleString();
    }
    
    /**
     * Also unselects the like button, so getView sets the liked state afresh from the Content.
     */
    private void clearFields(ContentHolder holder) {
        holder.itemImage.setImageDrawable(null);
        holder.itemTitle.setText("");
        holder.itemLikesCount.setText("");
        holder.itemLikeButton.setSelected(false);
    }
    
    /**
     * Views looked up once per inflated row and stored on its tag.
     */
    static class ContentHolder
    {
        ImageView itemImage;
        TextView itemTitle;
        TextView itemLikesCount;
        ImageButton itemLikeButton;
    }   
}
