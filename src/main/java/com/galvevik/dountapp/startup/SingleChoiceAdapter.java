/*
 * Binds a list of maps to rows that each show an icon and a title. Each map supplies the drawable
 * resource id under "icon" and the text under "title".
 */
package com.galvevik.dountapp.startup;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.galvevik.dountapp.R;

import java.util.List;
import java.util.Map;

public class SingleChoiceAdapter extends BaseAdapter {
    private List<Map<String, Object>> items;
    private Context context;
    private LayoutInflater inflater;

    public SingleChoiceAdapter(Context context, List<Map<String, Object>> items) {
        this.context = context;
        inflater = (LayoutInflater) context
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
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
        // Every row reports id 0, so ids cannot tell rows apart.
        return 0;
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // A recycled row view is reused as is and gets new values, so a row is inflated only when
        // none is passed in.
        if (view == null) {
            view = inflater.inflate(R.layout.single_choice_items2, parent, false);
        }

        Map<String, Object> map = items.get(position);
        ImageView icon = (ImageView) view.findViewById(R.id.singleitemIcon);
        // The "icon" value must be an Integer resource id: another type throws ClassCastException,
        // and null fails on unboxing.
        icon.setImageResource((Integer) map.get("icon"));
        TextView title = (TextView) view.findViewById(R.id.singleitemId);
        // String.valueOf turns a missing title into the text "null" instead of throwing.
        title.setText(String.valueOf(map.get("title")));

        return view;
    }
}
