/*
 * Shows members with a name, an avatar and a checkbox, and keeps the caller's selectedUsers list
 * in step with the checkboxes. Each bind sets the click listener for the member now at that
 * position, checks the box from the list and requests the avatar. It does that through loadAvatar,
 * which draws only if the image view still carries that member as its tag. The caller reads the
 * selection from the list it passed in.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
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

public class SelectableMemberAdapter extends ArrayAdapter<Profile> {

    int layoutResourceId;
    Context context;

    List<Profile> members = new ArrayList<Profile>();
    /**
     * The caller's list, changed in place; contains and remove match members by equals.
     */
    List<Profile> selectedUsers = new ArrayList<Profile>();

    public SelectableMemberAdapter(Context context, int layoutResourceId, List<Profile> members, List<Profile> selectedUsers) {
        super(context, layoutResourceId, members);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.members = members;
        this.selectedUsers = selectedUsers;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        final ContentHolder holder;

        if (row == null) {
            final LayoutInflater layoutInflater = (((Activity) context).getLayoutInflater());
            row = layoutInflater.inflate(layoutResourceId, parent, false);

            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.addMemberListViewItemImage);
            holder.itemUserName = (TextView) row.findViewById(R.id.addMemberListViewItemName);
            holder.itemCheck = (CheckBox) row.findViewById(R.id.addMemberListViewItemCheck);

            row.setTag(holder);
        } else {
            holder = (ContentHolder) row.getTag();
        }

        final Profile clickedMember = members.get(position);
        // A click listener, not a checked-change listener, so the setChecked call below updates
        // the box without adding or removing anything.
        holder.itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // By the time the click is reported the box has already toggled, so isChecked
                // gives the new state: checked adds the member, unchecked removes one occurrence.
                if (((CheckBox) v).isChecked()) {
                    selectedUsers.add(clickedMember);
                } else {
                    selectedUsers.remove(clickedMember);
                }
            }
        });
        // A recycled checkbox shows whether the member now shown is selected.
        holder.itemCheck.setChecked(selectedUsers.contains(clickedMember));

        // The same object read above as clickedMember.
        final Profile member = members.get(position);
        holder.itemUserName.setText(member.getName());
        final ImageView avatar = holder.itemImage;
        // The avatar is requested on every bind. The image is cleared and tagged with the member
        // it now shows, so a late answer for a member this row showed before writes nothing.
        avatar.setImageDrawable(null);
        avatar.setTag(member);
        loadAvatar(member, avatar);

        return row;
    }

    /**
     * Loads the avatar and rounds its corners with radius 90, unless the image view shows another
     * member by then; on error the image view is left unchanged.
     */
    private void loadAvatar(final Profile member, final ImageView avatar) {
        // The tag is compared by reference, so only this exact Profile object lets the image be
        // drawn.
        RequestCallback requestCallback = new RequestCallback() {
            @Override
            public void onSuccess(Response response) {
                if (avatar.getTag() != member) {
                    return;
                }
                Bitmap avatarBitmap = ImageUtils.getRoundedCornerBitmap(response.getBitmap(), 90);
                avatar.setImageBitmap(avatarBitmap);
            }
            @Override
            public void onError(MobbError error) {}
        };
        // The member's profile is passed with its avatar reference; the callback above applies the
        // result.
        Request.getAvatar(member.getAvatar(), member, requestCallback);
    }

    /**
     * Views found once per inflated row and reused through the row's tag.
     */
    static class ContentHolder {
        ImageView itemImage;
        TextView itemUserName;
        CheckBox itemCheck;
    }
}
