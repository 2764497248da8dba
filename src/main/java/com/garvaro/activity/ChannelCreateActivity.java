/*
 * Builds the form for creating a channel at the device's current location, with a topic, a
 * message, a category, a notched radius seek bar and a list of invited members. A map shows a pin
 * for the chosen category together with the radius. The seek bar's notch positions index two maps,
 * one giving a radius in kilometres and one a map zoom, and changeProgress pushes both to the
 * overlay, the label and the map. Invited profiles come back from ChatAddMemberActivity through a
 * serializable listener, which writes into the static members list that the list adapter shares.
 * The create button validates the form and posts it; on success it opens the new channel and
 * clears the form.
 */
package com.garvaro.activity;

import android.app.Activity;
import android.app.ProgressDialog;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.garvaro.MobbOverlayItem;
import com.garvaro.adapter.CreateChannelMemberAdapter;
import com.garvaro.app.GarvaroApp;
import com.garvaro.dto.MapPin;
import com.garvaro.dto.Profile;
import com.garvaro.fragment.ActivityResultListener;
import com.garvaro.map.CreateChannelOverlay;
import com.garvaro.menu.ActionMenu;
import com.garvaro.mobbconnect.MobbError;
import com.garvaro.mobbconnect.Request;
import com.garvaro.mobbconnect.RequestCallback;
import com.garvaro.mobbconnect.Response;
import com.garvaro.util.DialogsUtils;
import com.garvaro.util.MapMarkerUtil;
import com.garvaro.view.ChannelSeekBar;
import com.garvaro.view.MobbMapView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class ChannelCreateActivity extends MobbMapActivity {

    private static CreateChannelMemberAdapter adapter;

    /**
     * Maps seek bar progress to a radius in kilometres. Only the five keys 0, 25, 50, 75 and 100
     * have entries, so progress must sit on a notch before the lookup.
     */
    private LinkedHashMap<Integer, Float> nothesRadius = new LinkedHashMap<Integer, Float>();

    /**
     * Maps progress to a map zoom level for the same five notches; for example, progress 25 gives
     * zoom 14 and progress 100 gives zoom 9.
     */
    private LinkedHashMap<Integer, Integer> nothesZoom = new LinkedHashMap<Integer, Integer>();

    /**
     * This list is static so the static result listener can reach it. The adapter shows this same
     * list, and it outlives an instance of this activity until clearForm empties it.
     */
    private static List<Profile> members = new ArrayList<Profile>();

    private static ProgressDialog dialog;

    private ListView membersList;

    private MobbMapView map;
    private MobbOverlayItem item;
    private CreateChannelOverlay itemizedoverlay;

    private EditText topic;
    private TextView kmText;
    private EditText message;
    private Spinner category;

    private View header;
    private Button addInvitesButton;

    private ChannelSeekBar bar;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.create_channel_fragment);
        // initControls has to run first because setListHeader adds its header to membersList, and
        // that header is added before initList sets the adapter.
        initControls();
        initMenu();
        setListHeader();
        initList();

    }

    private void initControls() {
        membersList = (ListView) findViewById(R.id.membersList);
        membersList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Position - 1, because we added header to the list
                if (position < 1) {
                    return;
                }
                showProfile(position - 1);
            }
        });

    }

    private void setListHeader() {
        header = getLayoutInflater().inflate(R.layout.create_channel_list_header, null, false);
        nothesRadius.put(0, 0.1f);
        nothesRadius.put(25, 0.5f);
        nothesRadius.put(50, 1.0f);
        nothesRadius.put(75, 5.0f);
        nothesRadius.put(100, 30.0f);

        nothesZoom.put(0, 17);
        nothesZoom.put(25, 14);
        nothesZoom.put(50, 14);
        nothesZoom.put(75, 11);
        nothesZoom.put(100, 9);

        bar = (ChannelSeekBar) header.findViewById(R.id.radius);

        bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                final int lineCount = ((ChannelSeekBar) seekBar).getLineNumber();

                // Snap the thumb to the nearest notch
                for (int i = 0; i < lineCount; i++) {
                    // Each notch i covers the band from step*i to step*(i+1), where step is max /
                    // lineCount in integer division; the lower half of a band snaps down and the
                    // upper half snaps up. With max 100 and 4 lines the step is 25, so progress 37
                    // lies in [25, 37.5] for i = 1 and snaps to 25, while progress 40 lies in
                    // [37.5, 50] and snaps to 50.
                    if (seekBar.getProgress() >= (seekBar.getMax() / lineCount) * (i) &&
                            (seekBar.getProgress() <= (seekBar.getMax() / lineCount) * (i + 0.5))) {
                        seekBar.setProgress(((seekBar.getMax() / lineCount) * (i)));
                        changeProgress();
                        break;
                    } else if ((seekBar.getProgress() >= (seekBar.getMax() / lineCount) * (i + 0.5)) &&
                            (seekBar.getProgress() <= (seekBar.getMax() / lineCount) * (i + 1))) {
                        seekBar.setProgress(((seekBar.getMax() / lineCount) * (i + 1)));
                        changeProgress();
                        break;
                    }
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

            }
        });
        bar.initThumb();
        kmText = (TextView) header.findViewById(R.id.seekbarNothes);

        topic = (EditText) header.findViewById(R.id.topic);
        message = (EditText) header.findViewById(R.id.message);


        category = (Spinner) header.findViewById(R.id.category);
        // The spinner position plus one is used as the category id, so Chat is 1 and Event is 4,
        // and the same number chooses the map pin.
        String[] catArray = new String[]{"Chat", "Professional talks", "Date", "Event"};
        category.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, android.R.id.text1, catArray));
        category.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                // This redraws the pin for the chosen category, and it can also run when the
                // spinner reports its first selection.
                putOverlayItem(category.getSelectedItemPosition() + 1);
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        addInvitesButton = (Button) header.findViewById(R.id.addInvitesButton);
        addInvitesButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addInvites();
            }
        });

        membersList.addHeaderView(header, null, true);

        map = (MobbMapView) findViewById(R.id.channelCreateMap);
        Drawable drawable = this.getResources().getDrawable(R.drawable.channel_pin);

        itemizedoverlay = new CreateChannelOverlay(drawable, this);
        // Draws the pin for the default category and applies the starting radius and zoom; both
        // steps need map and itemizedoverlay, which are set just above.
        putOverlayItem(category.getSelectedItemPosition() + 1);

        changeProgress();
    }

    private void addInvites() {
        ActivityResultListener<List<Profile>> callback = new ChannelMemberResultListener();

        Bundle data = new Bundle();
        data.putIntegerArrayList("members", getMembersIds());
        // The listener travels in the bundle as a Serializable. Being a static nested class, it
        // holds no reference to this activity and writes to the static members and adapter
        // instead.
        data.putSerializable("listener", callback);

        navigateTo(ChatAddMemberActivity.class, data);
    }

    private static class ChannelMemberResultListener implements ActivityResultListener<List<Profile>> {

        @Override
        public void onResult(Activity activity, List<Profile> result) {
            // mergeUsersLists adds into the same list the adapter shows, so notifyDataSetChanged
            // is enough to display the new rows.
            members = mergeUsersLists(members, result);
            adapter.notifyDataSetChanged();
        }
    }

    private static List<Profile> mergeUsersLists(List<Profile> mainList, List<Profile> newList) {
        // Works in place, changing mainList itself and returning it. Duplicates are found with
        // contains, which relies on Profile.equals; for example, merging [A, B] with [B, C] leaves
        // [A, B, C].
        List<Profile> resultList = mainList;
        for (Profile user : newList) {
            if (!resultList.contains(user)) {
                resultList.add(user);
            }
        }
        return resultList;
    }

    private ArrayList<Integer> getMembersIds() {
        ArrayList<Integer> membersIds = new ArrayList<Integer>();
        for (Profile member : members) {
            membersIds.add(member.getUser_id());
        }
        return membersIds;
    }

    private void initList() {
        adapter = new CreateChannelMemberAdapter(this, R.layout.create_channel_list_item, members);
        membersList.setAdapter(adapter);
    }

    private void initMenu() {
        ActionMenu addChannelMenu = (ActionMenu) findViewById(R.id.addChannelMenu);

        addChannelMenu.getTitle().setText("Create channel");
        addChannelMenu.setProperties(ActionMenu.ActionMenuButtons.TWO_BUTTONS, ActionMenu.ActionMenuLayout.TITLE_CENTER);
        // Back button handler
        addChannelMenu.getFirstButton().setImageResource(R.drawable.back_actionmenu_button);
        addChannelMenu.getFirstButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                goBack();
            }
        });

        // Create button handler
        addChannelMenu.getSecondButton().setImageResource(R.drawable.ok_actionmenu_button);
        addChannelMenu.getSecondButton().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                create();
            }
        });
    }

    private void goBack() {
        finish();
    }

    private void create() {
        if (isValidForm()) {
            createChannel();
        } else {
            showInvalidFields();
        }
    }

    private boolean isValidForm() {
        // Only topic and message have to be non-empty, and text made only of spaces counts as
        // filled.
        if (topic.getText().toString().equals("")
                || message.getText().toString().equals("")) {
            return false;
        }
        return true;
    }

    private void showInvalidFields() {
        String message = "One or several fields are invalid: ";
        List<String> fields = new ArrayList<String>();
        if (topic.getText().toString().equals("")) {
            fields.add("channel name");
        }
        if (this.message.getText().toString().equals("")) {
            fields.add("message");
        }
        // The alert lists each empty field, plus radius when the bar is at 0, and prints them in
        // list form, for example [channel name, message].
        if (bar.getProgress() == 0) {
            fields.add("radius");
        }

        DialogsUtils.showAlertDialog(this, message + fields.toString());
    }

    private float getRadius() {
        final int selectedRadius = bar.getProgress();
        // Unboxes the value stored for the current progress, so progress must be a notch key; for
        // example, progress 50 gives 1.0 km.
        return nothesRadius.get(selectedRadius);
    }

    private void createChannel() {

        dialog = ProgressDialog.show(ChannelCreateActivity.this, "", "Creating new channel", true);

        HashMap<String, Object> data = new HashMap<String, Object>();
        data.put("topic", this.topic.getText().toString());
        data.put("message", this.message.getText().toString());
        data.put("address", "some address");
        Location location = GarvaroApp.getMyLocation();
        data.put("latitude", location.getLatitude());
        data.put("longitude", location.getLongitude());

        data.put("cat_id", String.valueOf(category.getSelectedItemPosition() + 1));
        // The radius is sent as the string form of the float, for example "0.5", and users as the
        // JSON array string from getJSONUsersString.
        data.put("radius", String.valueOf(getRadius()));
        data.put("users", getJSONUsersString());

        RequestCallback callback = new RequestCallback() {

            @Override
            public void onSuccess(Response resp) {
                try {
                    int channelId = resp.getJsonResult().getInt("channel_id");
                    String channelName = topic.getText().toString();
                    goToChannelChatActivity(channelId, channelName);
                } catch (JSONException ex) {
                    Log.e(GarvaroApp.getAppName() + "/" + getClass().getName(), ex.getMessage());
                }

                // The form is cleared and the dialog closed even when channel_id is missing and no
                // navigation happens.
                clearForm();
                dialog.dismiss();
            }

            @Override
            public void onError(MobbError error) {
                Log.e(GarvaroApp.getAppName() + "/" + getClass().getName(), error.getMessage());
                dialog.dismiss();
            }
        };
        Request.postResource("v1/profile/channels/", data, callback);
    }

    private void goToChannelChatActivity(int channelId, String channelName) {
        Bundle args = new Bundle();
        args.putInt("id", channelId);
        args.putString("name", channelName);
        navigateTo(ChannelPagerActivity.class, args);
    }

    private String getJSONUsersString() {
        JSONArray users = new JSONArray();
        for (Profile member : members) {
            users.put(member.getUser_id());
        }
        // For example, members with ids 3 and 7 give "[3,7]", and no members give "[]".
        return users.toString();
    }

    private void showProfile(int position) {
        Bundle extras = new Bundle();
        // position is an index into members, already shifted past the header by the click
        // listener.
        Profile profile = members.get(position);
        if (profile != null) {
            extras.putInt("profileId", profile.getUser_id());
            extras.putString("profileName", profile.getName());
            navigateTo(ProfileActivity.class, extras);
        }

    }

    private void changeProgress() {
        final float radius = getRadius();
        itemizedoverlay.setRadius(radius);

        // Radii under 1 km are shown in metres. Because Math.floor returns a double, the text
        // keeps ".0": 0.5 becomes 500.0 and shows as "500.0 m", while 5.0 shows as "5.0 km".
        if (radius < 1) {
            float distance = radius * 1000;

            bar.setText(Math.floor(distance) + " m");
        } else {
            bar.setText(Math.floor(radius) + " km");
        }

        final int zoom = nothesZoom.get(bar.getProgress());
        map.getController().setZoom(zoom);
    }

    private void clearForm() {
        // Resetting the bar to 0 and calling changeProgress puts the radius, label and zoom back
        // on the 0.1 km notch.
        bar.setProgress(0);
        changeProgress();
        topic.setText("");
        message.setText("");
        category.setSelection(0);
        // Emptying the shared static list leaves the adapter's list empty as well.
        members.clear();
    }

    private void putOverlayItem(int catID) {
        Location myLoc = GarvaroApp.getMyLocation();
        // The item is created only once, at the location read on the first call, and the map is
        // centred there; later calls reuse that point and only change its marker.
        if (item == null) {
            // GeoPoint takes microdegrees, so degrees are multiplied by 1E6 and truncated; for
            // example, 1.5 becomes 1500000.
            GeoPoint myLocGeoPoint = new GeoPoint((int) (myLoc.getLatitude() * 1E6), (int) (myLoc.getLongitude() * 1E6));

            item = new MobbOverlayItem(myLocGeoPoint);
            map.getController().setCenter(myLocGeoPoint);
        }


        // Every existing item is removed, so the overlay ends up holding just this one pin.
        for (MobbOverlayItem overlayItem : itemizedoverlay.getItems()) {
            itemizedoverlay.removeOverlayItem(overlayItem);
        }

        MapPin channel = new MapPin();
        channel.setLatitude(myLoc.getLatitude());
        channel.setLongitude(myLoc.getLongitude());
        channel.setType("channel");
        channel.setCat_id(catID);
        item.setMarker(MapMarkerUtil.getMarkerDrawable(channel, null, this));

        int height = item.getMarker(0).getIntrinsicHeight();
        int width = item.getMarker(0).getIntrinsicWidth();
        // Bounds from (0, -height) to (width, 0) put the marker's bottom-left corner on the point,
        // so the pin is drawn above its location.
        item.getMarker(0).setBounds(0, -height, width, 0);

        itemizedoverlay.addOverlayItem(item);
        // The overlay is added to the map once, on the first call.
        if (!map.getOverlays().contains(itemizedoverlay)) {
            map.getOverlays().add(itemizedoverlay);
        }

        map.invalidate();
    }

}
