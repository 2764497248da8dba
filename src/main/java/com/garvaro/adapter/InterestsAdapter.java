/*
 * Lists interests, each row with a name and a checkbox, and records the user's choices in the list
 * of selected ids shared with the caller. getView reuses rows through a ContentHolder in the row
 * tag, checks the box when the interest's id is in selected, and attaches a click listener that
 * adds or drops that id as the box is toggled. Because selected is the caller's own list, the
 * caller reads the choices straight from it.
 */
package com.garvaro.adapter;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.garvaro.activity.R;
import com.garvaro.dto.Interest;
import com.garvaro.dto.Profile;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;

import java.util.ArrayList;
import java.util.List;

public class InterestsAdapter extends ArrayAdapter<Interest> {

    Context context;
    List<Interest> interests = new ArrayList<Interest>();
    List<Integer> selected = new ArrayList<Integer>();
    int layoutResourceId;

    /**
     * selected must be non-null and is kept by reference, not copied; context must be an Activity
     * for the inflater cast in getView.
     */
    public InterestsAdapter(Context context, int layoutResourceId, List<Interest> interests, List<Integer> selected) {
        super(context, layoutResourceId, interests);
        this.layoutResourceId = layoutResourceId;
        this.context = context;
        this.interests = interests;
        this.selected = selected;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        ContentHolder holder;
        if (row == null) {
            LayoutInflater inflater = ((Activity) context).getLayoutInflater();
            row = inflater.inflate(layoutResourceId, parent, false);
            holder = new ContentHolder();
            holder.itemImage = (ImageView) row.findViewById(R.id.interestViewItemImage);
            holder.itemInterestName = (TextView) row.findViewById(R.id.interestViewItemName);
            holder.itemCheck = (CheckBox) row.findViewById(R.id.interestViewItemCheck);
            row.setTag(holder);
        } else {
            holder = (ContentHolder)row.getTag();
        }

        final Interest itemInterest = interests.get(position);

        // The state is set before the listener is attached, and setChecked fires no
        // OnClickListener, so binding a row never changes selected; only a user tap does.
        holder.itemCheck.setChecked(selected.contains(itemInterest.getInterest_id()));
        holder.itemCheck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                CheckBox checkBox = (CheckBox) v;
                // By the time onClick runs the CheckBox has already toggled itself, so isChecked
                // gives the new state: a tap that checks adds the id, one that unchecks passes it
                // to selected.remove.
                boolean checked = checkBox.isChecked();
                if (checked) {
                    selected.add(itemInterest.getInterest_id());
                } else {
                    selected.remove(itemInterest.getInterest_id());
                }
            }
        });
        holder.itemInterestName.setText(itemInterest.getName());
        return row;
    }

    /**
     * Requests a profile's avatar and sets the returned bitmap as is; on error the image is left
     * unchanged.
     */
    private void loadAvatar(Profile item, final ImageView avatar) {
        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response response) {
                avatar.setImageBitmap(response.getBitmap());
            }

            @Override
            public void onError(MobbError error) {

            }
        };

        Request.getAvatar(item.getAvatar(), item, callback);
    }
	
	static class ContentHolder {
		ImageView itemImage;
        TextView itemInterestName;
        CheckBox itemCheck;
	}
}
