/*
 * Shows a list of chosen channel members, each row with a name, an avatar fetched over the network
 * and a remove button. getView reuses rows through a ContentHolder kept in the row's tag, binds
 * the Profile at the position and starts loadAvatar for it. A remove tap takes the member out
 * through the adapter, which also changes the members list, since that same list was handed to
 * ArrayAdapter as its backing store; the list view is then notified and redraws from the shorter
 * list.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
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

public class CreateChannelMemberAdapter extends ArrayAdapter<Profile> {

    Context context;
    List<Profile> members = new ArrayList<Profile>();
    int layoutResourceId;

    /**
     * members is kept by reference, not copied, so the caller's list shrinks as members are
     * removed; context must be an Activity, because getView casts it to get a layout inflater.
     */
    public CreateChannelMemberAdapter(Context context, int layoutResourceId, List<Profile> members) {
        super(context, layoutResourceId, members);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.members = members;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.membersListViewItemImage);
            holder.itemUserName = (TextView) row.findViewById(R.id.membersListViewItemName);
            holder.itemRemoveButton = (Button) row.findViewById(R.id.membersListViewItemRemoveButton);
            holder.itemRemoveButton.setTag(Integer.valueOf(position));
            row.setTag(holder);
        } else {
            holder = (ContentHolder)row.getTag();
        }

        Profile item = members.get(position);
        holder.itemUserName.setText(item.getName());
        final int itemPosition = position;
        final CreateChannelMemberAdapter adapter = this;
        // The listener is replaced on every bind so a recycled row removes the member it now
        // shows. The position is captured at bind time; ArrayAdapter.remove notifies the list,
        // which rebinds the rows with fresh positions.
        holder.itemRemoveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                adapter.remove(members.get(itemPosition));
            }
        });

        final ImageView iv = holder.itemImage;
        // A recycled row's image is cleared and tagged with the member it now shows, so a failed
        // load or a late answer for an earlier member leaves no other member's image in place.
        iv.setImageDrawable(null);
        iv.setTag(item);
        loadAvatar(item, iv);
        return row;
    }

    /**
     * Fetches the member's avatar through Request.getAvatar and, on success, shows a
     * rounded-corner copy made by ImageUtils. A failed fetch is ignored, so the image stays
     * cleared.
     */
    private void loadAvatar(final Profile item, final ImageView avatar) {
        RequestCallback callback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (avatar.getTag() != item) {
                    return;
                }
                Bitmap bitmap = response.getBitmap();
                Bitmap roundedBitmap = ImageUtils.getRoundedCornerBitmap(bitmap, 90);
                avatar.setImageBitmap(roundedBitmap);
            }

            @Override
            public void onError(MobbError error) {
            }
        };

        Request.getAvatar(item.getAvatar(), item, callback);
    }
	
	static class ContentHolder {
		ImageView itemImage;
        TextView itemUserName;
        Button itemRemoveButton;
	}
}
