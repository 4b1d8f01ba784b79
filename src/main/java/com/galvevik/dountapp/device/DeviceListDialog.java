package com.galvevik.dountapp.device;

import android.app.AlertDialog;
import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.galvevik.dountapp.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Chooser of the watches a scan found: one row per device, name and address. The row tapped last
 * is the selected index; -1 while none is tapped.
 */
public class DeviceListDialog extends AlertDialog.Builder {
    private ListView listView;
    private int selectedIndex = -1;

    public DeviceListDialog(Context context, List<BluetoothDevice> devices) {
        super(context);
        this.setTitle(context.getString(R.string.device_list_dialog_title));
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.sso_item_listview, null, false);

        List<String> rows = new ArrayList<String>();
        for (BluetoothDevice device : devices) {
            rows.add(device.getName() + "\n" + device.getAddress());
        }

        listView = (ListView) layout.findViewById(R.id.sso_listView);
        listView.setAdapter(new ArrayAdapter<String>(context, android.R.layout.simple_list_item_single_choice, rows));
        listView.setChoiceMode(AbsListView.CHOICE_MODE_SINGLE);
        listView.setOnItemClickListener(itemClickListener);
        this.setView(layout);
    }

    public int getSelectedIndex() {
        return selectedIndex;
    }

    AdapterView.OnItemClickListener itemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
            selectedIndex = i;
        }
    };
}
