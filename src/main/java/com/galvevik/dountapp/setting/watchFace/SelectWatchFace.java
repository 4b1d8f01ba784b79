/*
 * Shows a screen where the user picks a watch face from a vertical list of sections, and each
 * section holds a horizontal row of faces. onCreate fills the sections list through initSections
 * and then gives that same list to a WatchFaceSectionAdapter. That adapter builds one
 * WatchFaceItemAdapter per section row, and taps on a face are handled there, not here. The
 * toolbar's up arrow closes the screen.
 */
package com.galvevik.dountapp.setting.watchFace;

import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

import com.galvevik.dountapp.R;

import java.util.ArrayList;

public class SelectWatchFace extends android.support.v7.app.AppCompatActivity {

    /**
     * Filled once by initSections and then read by reference by the section adapter, so it must be
     * populated before the adapter is created.
     */
    ArrayList<WatchFaceSection> sections;

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);

        setContentView(R.layout.activity_select_watch_face);

        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);

        setSupportActionBar(toolbar);

        android.support.v7.app.ActionBar ab = getSupportActionBar();

        // Shows the up arrow; its taps arrive as android.R.id.home in onOptionsItemSelected.
        ab.setDisplayHomeAsUpEnabled(true);
        ab.setHomeButtonEnabled(true);

        // Created before initSections runs, because initSections appends to it and would otherwise
        // hit a null field.
        sections = new ArrayList<WatchFaceSection>();
        initSections();

        RecyclerView recyclerView = (RecyclerView) findViewById(R.id.my_recycler_view);
        recyclerView.setHasFixedSize(true);

        WatchFaceSectionAdapter adapter = new WatchFaceSectionAdapter(this,sections);
        LinearLayoutManager layoutManager = new LinearLayoutManager(this, LinearLayoutManager.VERTICAL, false);
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(adapter);

    }

    /**
     * Builds three sections in a fixed order: pointer, digital and theme. Each WatchFaceItem takes
     * a display label, a preview drawable and a face type code. WatchFaceItemAdapter later sends
     * that code to the watch and tests it against the 0x10 bit. So the pointer faces 0x11 and 0x10
     * both hide the time format choice, while the digital faces 0x00 to 0x04 and the theme faces
     * 0x20 to 0x2b show it.
     */
    public void initSections()
    {

        WatchFaceSection section1 = new WatchFaceSection();
        section1.setTitle(getResources().getString(R.string.pointer_watch_face_title));
        section1.setImageRes(R.drawable.watchface_pointer);

        ArrayList<WatchFaceItem> module1 = new ArrayList<WatchFaceItem>();

        // Labels restart at [01] in every section, so a label alone does not identify a face; the
        // last argument does.
        module1.add(new WatchFaceItem("[01]", R.drawable.default_face6, 0x11));
        module1.add(new WatchFaceItem("[02]", R.drawable.default_face5, 0x10));
        section1.setItems(module1);

        sections.add(section1);

        WatchFaceSection section2 = new WatchFaceSection();
        section2.setTitle(getResources().getString(R.string.digital_watch_face_title));
        section2.setImageRes(R.drawable.watchface_digital);

        ArrayList<WatchFaceItem> module2 = new ArrayList<WatchFaceItem>();

        module2.add(new WatchFaceItem("[01]", R.drawable.default_face1,0x00));
        module2.add(new WatchFaceItem("[02]", R.drawable.default_face2,0x01));
        module2.add(new WatchFaceItem("[03]", R.drawable.default_face3,0x02));
        module2.add(new WatchFaceItem("[04]", R.drawable.default_face4,0x03));
        module2.add(new WatchFaceItem("[05]", R.drawable.type0x04,0x04));
        section2.setItems(module2);

        sections.add(section2);

        WatchFaceSection section3 = new WatchFaceSection();
        section3.setTitle(getResources().getString(R.string.theme_watch_face_title));
        section3.setImageRes(R.drawable.watchface_theme);

        ArrayList<WatchFaceItem> module3 = new ArrayList<WatchFaceItem>();

        module3.add(new WatchFaceItem("[01]", R.drawable.type0x20,0x20));
        module3.add(new WatchFaceItem("[02]", R.drawable.type0x21,0x21));
        module3.add(new WatchFaceItem("[03]", R.drawable.type0x22,0x22));
        module3.add(new WatchFaceItem("[04]", R.drawable.type0x23,0x23));
        module3.add(new WatchFaceItem("[05]", R.drawable.type0x24,0x24));
        module3.add(new WatchFaceItem("[06]", R.drawable.type0x25,0x25));
        module3.add(new WatchFaceItem("[07]", R.drawable.type0x26,0x26));
        module3.add(new WatchFaceItem("[08]", R.drawable.type0x27,0x27));
        module3.add(new WatchFaceItem("[09]", R.drawable.type0x28,0x28));
        module3.add(new WatchFaceItem("[10]", R.drawable.type0x29,0x29));
        module3.add(new WatchFaceItem("[11]", R.drawable.type0x2a,0x2a));
        module3.add(new WatchFaceItem("[12]", R.drawable.type0x2b,0x2b));
        section3.setItems(module3);

        sections.add(section3);
    }



    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch(item.getItemId())
        {
            // The up arrow closes this screen without sending anything to the watch.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }
}
