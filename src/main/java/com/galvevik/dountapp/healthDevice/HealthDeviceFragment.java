/*
 * Shows a list of health measurement tiles for one selected device user and pushes newly read
 * values into the app's profile. onCreateView restores the stored user ID, builds the tiles with
 * loadItems, and wires three click paths: a tile opens HealthDeviceHistory, the user row opens a
 * single-choice dialog that swaps the user and rebuilds the tiles, and the sync icon runs
 * syncMeasurements. User IDs are strings whose first character is an index and whose rest is a
 * name, and every display and query splits them that way. syncMeasurements fills each tile's
 * value, saves the first as weight, then calls pushProfile, whose callback chains refreshProfile
 * and finally dismisses the progress dialog.
 */
package com.galvevik.dountapp.healthDevice;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import app.cylenix.wrapper.DeviceInfo;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;
import com.galvevik.dountapp.service.libs.workqueue.FileLogger;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

public class HealthDeviceFragment extends Fragment {
    RecyclerView deviceRecyclerView;
    /**
     * The adapter receives this same list object in onCreateView, and loadItems clears and refills
     * it in place, so notifyDataSetChanged is enough to show new tiles.
     */
    ArrayList<DeviceItem> items;
    TextView userIdText;
    DeviceListAdapter adapter;
    UserPreferences userSettings;
    ImageView syncButton;
    RelativeLayout userLayout;
    /**
     * Shown by syncMeasurements and dismissed in progressRequest; it stays null until a sync reads
     * a nonzero first value.
     */
    private ProgressDialog progressDialog = null;

    /**
     * Refilled from the helper each time the user row is clicked, and the dialog's chosen index
     * maps straight into this list.
     */
    ArrayList<String> userIds = new ArrayList<String>();
    String[] userDisplayNames;
    String tempText = "";
    /**
     * Empty means no user is chosen; otherwise the first character must be a digit index, so
     * "2XYZ" shows as "XYZ ( 2 )" and queries use index 2 and name "XYZ".
     */
    String selectedUserId = "";
    /**
     * Set when a dialog row is tapped, but written to userIdText only when OK confirms it.
     */
    String selectedUserLabel = "";
    private String deviceModel = "HBF-254C-TW";


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        View rootView=inflater.inflate(R.layout.health_device_main_layout, null);
        deviceRecyclerView=(RecyclerView)rootView.findViewById(R.id.healthDevice_RecyclerView);
        deviceRecyclerView.setHasFixedSize(true);

        userIdText = (TextView)rootView.findViewById(R.id.textView_UserID);

        userSettings= new UserPreferences(getActivity());
        // Restores the last user confirmed through the dialog's OK button.
        selectedUserId = userSettings.getOmronUserId();
        // items starts empty so the adapter has a list, and tiles appear only after a user is
        // confirmed in the dialog.
        if (selectedUserId.equals("")) {
            userIdText.setText("Please select user ID");
            items = new ArrayList<DeviceItem>();
            // First use: with no device registered in Omron Connect yet, the introduction leads
            // to the connect screen.
            ArrayList<String> ids = OmronConnectHelper.getInstance().getDeviceInformation(getActivity());
            if (ids == null || ids.size() == 0) {
                startActivity(new Intent(getActivity(), OmronIntroduction.class));
            }
        } else {
            // user IDs are stored as "<index><name>"
            userIdText.setText(selectedUserId.substring(1) + " ( " + selectedUserId.substring(0,1) + " )");
            loadItems();
        }

        adapter = new DeviceListAdapter(getActivity(), items);
        adapter.setOnItemClickListener(new DeviceListAdapter.OnItemClickListener() {
            @Override
            public void onItemClick(int position) {
                // Only clickable tiles open the history screen, which receives the tile's name,
                // color, registered flag and unit as extras.
                if (items.get(position).isClickable()){
                    Intent intent = new Intent(getActivity(), HealthDeviceHistory.class);
                    intent.putExtra("itemName", items.get(position).getName());
                    intent.putExtra("itemColor", items.get(position).getColor());
                    intent.putExtra("itemInfo",items.get(position).getRegisteredFlag());
                    intent.putExtra("itemUnit", items.get(position).getUnit());
                    startActivity(intent);
                }
            }
        });

        deviceRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        deviceRecyclerView.setAdapter(adapter);

        userLayout = (RelativeLayout)rootView.findViewById(R.id.RelativeLayout_user);
        userLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder;
                // A one-element array lets the anonymous listeners below write the pending choice;
                // it stays empty until a row is tapped, which makes OK do nothing.
                final String[] pendingUserId = {""};
                userIds = OmronConnectHelper.getInstance().getDeviceInformation(getActivity());
                // A null result becomes an empty list, so the dialog opens with no rows.
                if (userIds == null) {
                    userIds = new ArrayList<String>();
                }
                userDisplayNames = new String[userIds.size()];
                for (int i=0;i<userIds.size();i++){
                    userDisplayNames[i] = userIds.get(i).substring(1) + " ( " + userIds.get(i).substring(0,1) + " )";
                }
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getString(R.string.omron_userlist));
                // -1 means no row is preselected.
                builder.setSingleChoiceItems(userDisplayNames, -1, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        pendingUserId[0] = userIds.get(which);
                        selectedUserLabel = pendingUserId[0].substring(1) + " ( " + pendingUserId[0].substring(0,1) + " )";
                    }
                })
                        .setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int whichButton) {
                                // Cancel, or OK without a tap, leaves the stored user and the
                                // tiles unchanged.
                                if (!"".equals(pendingUserId[0])){
                                    selectedUserId = pendingUserId[0];
                                    userSettings.setOmronUserId(selectedUserId);
                                    userIdText.setText(selectedUserLabel);
                                    // The tile set follows the device kind encoded in the new ID.
                                    loadItems();
                                    adapter.notifyDataSetChanged();
                                }

                            }
                        })
                        .setNegativeButton(R.string.m_btn_cancel, null);
                builder.show();

            }
        });

        syncButton = (ImageView)rootView.findViewById(R.id.ImageView_sync);
        syncButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                syncMeasurements();
                // syncMeasurements writes values into the tiles synchronously, so this refresh
                // shows them.
                adapter.notifyDataSetChanged();
            }
        });

        return rootView;
    }

    /**
     * Reads one value per tile for today from the helper, keyed by the user's name, the user's
     * index and the tile's registered flag, and writes it as tile text, so 65.0 becomes "65.0".
     * Nothing happens without a selected user or with no devices listed.
     */
    public void syncMeasurements() {
        ArrayList<Float> measures = new ArrayList<Float>();

        ArrayList<DeviceInfo> users = OmronConnectHelper.getInstance().getDeviceList(getActivity());

        if (!selectedUserId.equals("")) {
            measures.clear();
            if (users != null && users.size() > 0) {
                SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
                Date dt = Calendar.getInstance().getTime();
                // Today as an eight-digit yyyyMMdd string, used as the reference day for the
                // weekly lookup.
                String date = sdf.format(dt);

                for (int i = 0; i < items.size(); i++){
                    double value = OmronConnectHelper.getInstance().getWeeklyValue(getActivity(), selectedUserId.substring(1), Integer.valueOf(selectedUserId.substring(0,1)), items.get(i).getRegisteredFlag(), date);
                    FileLogger.getInstance().log("Dural", "Omron - " + String.valueOf(value));
                    items.get(i).setValue(String.valueOf(value));
                    measures.add((float)value);
                }

                // A zero first value skips the save and upload; the first tile is weight for the
                // scale list and systolic for the blood pressure list.
                if (measures.get(0) != 0 && measures.get(0) !=null ) {
                    saveWeight(measures);
                    // Indeterminate and not cancelable, so only progressRequest closes it.
                    progressDialog = ProgressDialog.show(getActivity(), "", getString(R.string.fragment_people_process_msg), true, false);
                    // Starts a chain. pushProfileRequest then refreshes the profile, and
                    // progressRequest closes the dialog shown above.
                    ServiceController.getInstance().pushProfile(pushProfileRequest, 0);

                }

            }
        }
    }

    /**
     * Runs after the profile push with either result and always continues with refreshProfile,
     * using the paired MAC address and login email from preferences.
     */
    private ResultDispatcher pushProfileRequest = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object obj) {
            try {
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Log.e("push profile", "result : ok........");
                } else {
                    Log.e("push profile", "result : fail........");
                }

            } catch (Exception ex) {

            }

            UserPreferences userPreferences= new UserPreferences(getActivity());
            ServiceController.getInstance().refreshProfile(userPreferences.getPairedMacAddress(), userPreferences.getLoginEmail(), progressRequest, 0);

        }
    });

    /**
     * Last link of the sync chain: it closes the progress dialog before logging, so the dialog
     * closes on success or failure.
     */
    private ResultDispatcher progressRequest = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
        @Override
        public void onResult(ResultDispatcher.ResultCode resultCode, Object obj) {
            try {
                if (progressDialog != null) {
                    progressDialog.dismiss();
                }
                if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                    Log.e("push profile", "result : ok........");
                } else {
                    Log.e("push profile", "result : fail........");
                }

            } catch (Exception ex) {

            }
        }
    });

    /**
     * Rebuilds the tiles from selectedUserId, which must be non-empty because the name is read
     * from index 1 on. Each tile starts with placeholder text until a sync fills it, and the last
     * argument is the registered flag that syncMeasurements uses as the query key.
     */
    public void loadItems() {
        if (items == null) {
            items = new ArrayList<DeviceItem>();
        } else {
            items.clear();
        }

        // "HEM" devices are blood pressure monitors, the others body composition scales
        if (!selectedUserId.substring(1).contains("HEM")) {
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_weight, "---", "kg", -8859432, getString(R.string.omron_weight), "257"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_bodyfat, "---", "%", -5908090, getString(R.string.omron_bodyfat), "259"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_infat, "--", getString(R.string.omron_level), -8670235, getString(R.string.omron_infat),"264"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_muscle, "--", "%", -1064343, getString(R.string.omron_muscle), "261"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_age, "--", getString(R.string.omron_age2), -4154648, getString(R.string.omron_age), "263"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_bmr, "---", "kcal", -8859432, getString(R.string.omron_bmr), "260"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_bmi, "---", "", -5908090, getString(R.string.omron_bmi), "262"));
        } else {
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_bloodpressure, "---", "mmHg", -1064343, getString(R.string.omron_systolic),"1"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_bloodpressure, "---", "mmHg", -1064343, getString(R.string.omron_distolic),"2"));
            items.add(new DeviceItem(DeviceItem.DEFAULT_TYPE, R.drawable.ico_pulse, "---", "bpm", -158574, getString(R.string.omron_pulse),"3"));
        }
    }

    /**
     * Stores the first measurement as the user's weight, keeping the stored weight type. Only
     * lists with more than three tiles qualify, which means the seven-tile scale list and not the
     * three-tile blood pressure list.
     */
    private void saveWeight(ArrayList<Float> measures) {
        UserPreferences userPreferences= new UserPreferences(getActivity());

        if (items.size() > 3) {
            userPreferences.setUserWeight(userPreferences.getUserWeightType(), measures.get(0));
        }
    }

}
