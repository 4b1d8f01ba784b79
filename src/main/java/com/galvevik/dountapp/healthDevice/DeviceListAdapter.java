/*
 * Binds a list of DeviceItem objects into RecyclerView rows and reports row taps by position. The
 * adapter itself is the click listener of every row view. Each bind stores the row's position in
 * the view's tag, and onClick reads that tag back and passes it to the registered
 * OnItemClickListener.
 */
package com.galvevik.dountapp.healthDevice;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.service.libs.alarm.UserPreferences;

import java.util.ArrayList;

public class DeviceListAdapter extends RecyclerView.Adapter<DeviceListAdapter.DeviceViewHolder> implements View.OnClickListener {

    private Context context;
    private ArrayList<DeviceItem> items;

    /**
     * Stays null until setOnItemClickListener is called, and taps before then are ignored.
     */
    private OnItemClickListener listener = null;
    UserPreferences settings;

    public class DeviceViewHolder extends RecyclerView.ViewHolder {

        protected ImageView iconView;
        protected ImageView chartIcon;

        protected TextView nameView;
        protected TextView valueView;
        protected TextView unitView;


        public DeviceViewHolder(View itemView) {
            super(itemView);
            iconView  = (ImageView)itemView.findViewById(R.id.deviceIcon_ImageView);
            chartIcon = (ImageView)itemView.findViewById(R.id.haveChart_ImageView);
            nameView  = (TextView)itemView.findViewById(R.id.deviceName_TextView);
            valueView  = (TextView)itemView.findViewById(R.id.deviceValue_TextView);
            unitView   = (TextView)itemView.findViewById(R.id.deviceUnit_TextView);
        }

    }

    public interface OnItemClickListener {

        void onItemClick(int position);
    }

    public DeviceListAdapter(Context context, ArrayList<DeviceItem> items) {
        // The list is kept by reference, so later changes the caller makes to it are what later
        // binds read.
        this.items = items;
        this.context = context;
        settings = new UserPreferences(context);

    }

    public void setOnItemClickListener(OnItemClickListener listener) {
        this.listener = listener;
    }

    @Override
    public void onClick(View view) {

        if (listener != null) {

            // The tag is the boxed Integer set in onBindViewHolder, and the cast unboxes it, so a
            // row must have been bound before it is tapped.
            listener.onItemClick((int) view.getTag());
        }
    }

    @Override
    public void onBindViewHolder(DeviceViewHolder holder, int index) {
        DeviceItem item = items.get(index);
        // Set on every bind because recycled views move between positions; the tag always holds
        // the position last bound.
        holder.itemView.setTag(index);
        holder.iconView.setImageResource(item.getIconResId());
        holder.nameView.setText(item.getName());
        holder.valueView.setText(item.getValue());
        holder.valueView.setTextColor(item.getColor());
        holder.unitView.setText(item.getUnit());
        // Both branches set the visibility, since a recycled holder may still show the icon from
        // an earlier item.
        if (item.hasChart()) {
            holder.chartIcon.setVisibility(View.VISIBLE);
        }else {
            holder.chartIcon.setVisibility(View.GONE);
        }
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty.
        return items != null ? items.size() : 0;
    }

    @Override
    public DeviceViewHolder onCreateViewHolder(ViewGroup parent, int index) {
        // attachToRoot is false because RecyclerView adds the row itself; the parent is passed
        // only to resolve the layout params.
        View viewItem = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.health_device_item_layout, parent, false);
        DeviceViewHolder holder = new DeviceViewHolder(viewItem);
        // This one adapter listens for every row; the position comes from the view's tag, not from
        // the holder.
        viewItem.setOnClickListener(this);
        return holder;
    }
}
