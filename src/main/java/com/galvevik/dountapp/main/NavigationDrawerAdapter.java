/*
 * Feeds DrawerItem rows to the drawer's ListView and draws each with one shared layout holding two
 * sections. getView inflates that layout only when no recycled view is given and caches the child
 * views in a ViewHolder stored as the view's tag. It then shows the main section for type 0 items
 * and the detail section for all others.
 */
package com.galvevik.dountapp.main;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.galvevik.dountapp.R;

import java.util.List;

public class NavigationDrawerAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    /**
     * The caller's list is stored as is, so later changes to it appear once the list is redrawn.
     */
    private List<DrawerItem> items;

    public NavigationDrawerAdapter(Context context, List<DrawerItem> items) {

        inflater = LayoutInflater.from(context);

        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Finds the item's index again, so the ID equals the position whenever every item is
        // distinct.
        return items.indexOf(getItem(position));
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // A recycled view already carries a ViewHolder tag from its first inflation, so
        // findViewById runs once per view.
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.drawer_list_item, null);

            holder = new ViewHolder(
            (LinearLayout) convertView.findViewById(R.id.drawermailLinear),
            (TextView) convertView.findViewById(R.id.drawertitle),
            (TextView) convertView.findViewById(R.id.drawername),
            (LinearLayout) convertView.findViewById(R.id.drawerdetailLinear),
            (TextView) convertView.findViewById(R.id.drawerdetail),
            (ImageView) convertView.findViewById(R.id.drawerdetailimageView),
            (ImageView)convertView.findViewById(R.id.drawermainlimageView)
            );
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        DrawerItem item = (DrawerItem) getItem(position);
        // Both sections are set on every call because a recycled view may come from the other
        // type, and skipping one would leave stale content visible.
        if(item.getType() == 0){
            holder.mailLayout.setVisibility(View.VISIBLE);
            holder.detailLayout.setVisibility(View.GONE);
            // The main entry shows the app name as its heading and the item's title beneath it.
            holder.titleView.setText(R.string.app_name);
            holder.nameView.setText(item.getTitle());
            holder.mainImage.setImageBitmap(item.getIcon());
        }else {
            holder.mailLayout.setVisibility(View.GONE);
            holder.detailLayout.setVisibility(View.VISIBLE);
            holder.detailView.setText(item.getTitle());
            holder.detailImage.setImageBitmap(item.getIcon());
        }
        return convertView;
    }

    /**
     * Holds references to one row's child views and is built once per inflated view.
     */
    private class ViewHolder {
        LinearLayout mailLayout;
        TextView titleView;
        TextView nameView;
        LinearLayout detailLayout;
        TextView detailView;
        ImageView detailImage;
        ImageView mainImage;

        public ViewHolder(LinearLayout mailLayout, TextView titleView, TextView nameView, LinearLayout detailLayout, TextView detailView, ImageView detailImage, ImageView mainImage) {
            this.mailLayout = mailLayout;
            this.titleView = titleView;
            this.nameView = nameView;
            this.detailLayout = detailLayout;
            this.detailView = detailView;
            this.detailImage = detailImage;
            this.mainImage = mainImage;
        }
    }
}
