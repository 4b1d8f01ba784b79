/*
 * Drives the outer vertical list on the face selection screen, with one row per WatchFaceSection.
 * Each row shows the section's title, its header image and a nested horizontal list of that
 * section's faces. Each bind builds a fresh WatchFaceItemAdapter over the section's own item list
 * and attaches it to the row's inner RecyclerView. Tap handling therefore lives in the item
 * adapter.
 */
package com.galvevik.dountapp.setting.watchFace;

import android.content.Context;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class WatchFaceSectionAdapter extends RecyclerView.Adapter {


    private ArrayList<WatchFaceSection> sections;
    private Context context;

    public WatchFaceSectionAdapter(Context context, ArrayList<WatchFaceSection> dataList) {
        this.sections = dataList;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        // A null section list shows nothing instead of throwing.
        return (null != sections ? sections.size() : 0);
    }

    @Override
    public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {

        SectionViewHolder holder = (SectionViewHolder) viewHolder;
        bindSection(holder,position);
    }

    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
        return createSectionHolder(viewGroup,i);
    }

    public class SectionViewHolder extends RecyclerView.ViewHolder {
        protected TextView titleView;
        protected ImageView iconView;
        protected RecyclerView itemRecyclerView;

        public SectionViewHolder(View v) {
            super(v);
            titleView = (TextView) v.findViewById(R.id.itemTitle);
            iconView = (ImageView) v.findViewById(R.id.itemIcon);
            itemRecyclerView = (RecyclerView) v.findViewById(R.id.recycler_view_list);

        }
    }

    public SectionViewHolder createSectionHolder(ViewGroup parent, int viewType) {
        // Inflating against the parent without attaching lets the row keep the layout parameters
        // from its XML.
        View v = LayoutInflater.from(parent.getContext()).inflate(R.layout.layout_watch_face_section_item, parent, false);
        SectionViewHolder viewHolder = new SectionViewHolder(v);
        return viewHolder;
    }

    /**
     * A recycled row gets a new layout manager and a new adapter on each bind, so it never shows
     * the previous section's faces.
     */
    public void bindSection(SectionViewHolder holder,int i)
    {
        WatchFaceSection currentSection;

        currentSection = sections.get(i);
        String sectionTitle = currentSection.getTitle();

        holder.titleView.setText(sectionTitle);

        // This is the same section as currentSection. The items list is passed by reference, so
        // the item adapter sees exactly what initSections built.
        ArrayList<WatchFaceItem> items = sections.get(i).getItems();
        WatchFaceItemAdapter myItemAdapter = new WatchFaceItemAdapter(this.context, items);
        int res = sections.get(i).getImageRes();
        holder.iconView.setImageResource(res);

        holder.itemRecyclerView.setHasFixedSize(true);

        LinearLayoutManager layoutManager = new LinearLayoutManager(this.context,LinearLayoutManager.HORIZONTAL,false);
        holder.itemRecyclerView.setLayoutManager(layoutManager);
        holder.itemRecyclerView.setAdapter(myItemAdapter);

    }
}
