/*
 * Fills one horizontal row with watch face thumbnails. A tap opens a confirmation dialog with a
 * larger preview and an optional time format choice. bindItem stores each face's type code in the
 * title view's tag and its drawable id in the icon view's tag. The click listener reads those tags
 * back, so a recycled holder always acts on the face it is currently bound to. Confirming sends
 * the face type and format through ServiceController, logs an analytics event and reports the
 * watch's answer with a toast, while the row stays open.
 */
package com.galvevik.dountapp.setting.watchFace;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.galvevik.dountapp.R;
import com.galvevik.dountapp.ga.AnalyticsApplication;
import com.galvevik.dountapp.matrix.ResultDispatcher;
import com.galvevik.dountapp.matrix.ServiceController;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.ArrayList;

public class WatchFaceItemAdapter extends RecyclerView.Adapter {

    private ArrayList<WatchFaceItem> items;
    private Context context;
    /**
     * Read at send time for the paired device address and the login email.
     */
    UserPreferences settings;
    public WatchFaceItemAdapter(Context context, ArrayList<WatchFaceItem> dataList) {
        this.items = dataList;
        this.context = context;
        settings = new UserPreferences(context);
    }

    @Override
    public int getItemCount() {
        // A null list is treated as an empty row instead of throwing.
        return (null != items ? items.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int i) {
        ItemViewHolder holder = (ItemViewHolder) viewHolder;
        bindItem(holder,i);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createItemHolder(viewGroup,i);
    }

    /**
     * Each holder owns its own progress dialog and callback, so confirmations from different
     * thumbnails keep separate dialogs.
     */
    public class ItemViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView iconView;
        ProgressDialog progressDialog;

        /**
         * Dismisses the progress dialog shown by the OK button and toasts the outcome; unlike the
         * WatchFace screen, it closes nothing.
         */
        private ResultDispatcher matrixCallback = new ResultDispatcher(-1, new ResultDispatcher.ResultListener() {
            @Override
            public void onResult(ResultDispatcher.ResultCode resultCode, Object metadata) {
                try {
                    progressDialog.dismiss();
                    if (resultCode.equals(ResultDispatcher.ResultCode.OK)) {
                        Toast.makeText(context, R.string.setting_complete_msg, Toast.LENGTH_SHORT).show();
                    } else {
                        Toast.makeText(context, R.string.setting_fail_msg, Toast.LENGTH_SHORT).show();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });


        public ItemViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.tvTitle);
            iconView = (ImageView) v.findViewById(R.id.itemImage);

            // The listener is attached once per holder, not once per bind, which is why it reads
            // the face from the tags instead of capturing an item.
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    LayoutInflater inflater = LayoutInflater.from(context);
                    final View dialogView = inflater.inflate(R.layout.layout_watch_face_dialog, null);

                    AlertDialog.Builder builder = new AlertDialog.Builder(context);
                    builder.setView(dialogView);

                    // The 0x10 test below uses the face type from the title tag. For example, 0x11
                    // & 0x10 is 0x10, so that pointer face hides the label and the group, while
                    // 0x22 & 0x10 is 0, so that face keeps them.
                    final RadioGroup timeFormatGroup = (RadioGroup) dialogView.findViewById(R.id.time_format_radiogroup);

                    // Faces with the 0x10 bit set offer no time format choice
                    if(((int) titleView.getTag() & 0x10) != 0) {
                        TextView textView = (TextView) dialogView.findViewById(R.id.textView_time_format);
                        textView.setVisibility(View.GONE);
                        timeFormatGroup.setVisibility(View.GONE);
                    }

                    ImageView img = (ImageView)dialogView.findViewById(R.id.watchFaceImg);
                    // The preview uses the drawable id saved in the icon tag, which is the same
                    // image as the thumbnail.
                    img.setImageResource((int)iconView.getTag());
                    builder.setPositiveButton(R.string.m_btn_ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // Shown before the send so the callback has a dialog to dismiss.
                            progressDialog = ProgressDialog.show(context, "", context.getText(R.string.fragment_people_process_msg));

                            //Get time format
                            View radioButton2 = dialogView.findViewById(timeFormatGroup.getCheckedRadioButtonId());
                            // If nothing in the group is checked, findViewById gets -1 and returns
                            // null, and indexOfChild then yields -1, which is sent as the format.
                            // Unlike the WatchFace screen, the format is not saved to preferences
                            // here.
                            int index2 = timeFormatGroup.indexOfChild(radioButton2);

                            // Sends the face type code itself, for example 0x25, rather than a
                            // position in the list.
                            ServiceController.getInstance().sendWatchFaceSetting(settings.getPairedMacAddress(), settings.getLoginEmail(), index2, (int) titleView.getTag(), matrixCallback, 0);
                            Tracker t = ((AnalyticsApplication) context.getApplicationContext()).getTracker();
                            // The label is the face type plus one, in decimal: 0x02 gives
                            // watchface3, 0x20 gives watchface33 and 0x11 gives watchface18.
                            String label = "watchface" + ((int)titleView.getTag()+1);

                            t.send(new HitBuilders.EventBuilder().setCategory("watch_setting").setAction("select").setLabel(label).setValue(1).build());

                        }
                    })
                            .setNegativeButton(R.string.m_btn_cancel, null);

                    builder.show();
                }
            });
        }
    }

    public ItemViewHolder createItemHolder(ViewGroup parent, int viewType) {
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_watch_face_single_item, null);
        ItemViewHolder viewHolder = new ItemViewHolder(v);
        return viewHolder;
    }

    /**
     * Must run before any tap on the holder, because the click listener casts both tags to int.
     */
    public void bindItem(ItemViewHolder holder,int i)
    {
        WatchFaceItem currentItem = items.get(i);
        holder.titleView.setText(currentItem.getTitle());
        holder.titleView.setTag(currentItem.getFaceType());
        holder.iconView.setImageResource(currentItem.getImageRes());
        holder.iconView.setTag(currentItem.getImageRes());
    }
}
