package com.galvevik.dountapp.main;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.os.Looper;
import android.widget.ListView;

import com.galvevik.dountapp.R;
import com.galvevik.dountapp.healthDevice.HealthDeviceFragment;
import com.galvevik.dountapp.matrix.HrvFragment;
import com.galvevik.dountapp.matrix.RecordTabFragment;
import com.galvevik.dountapp.matrix.SettingsFragment;
import com.galvevik.dountapp.service.GalveVikService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {RealTabHost.class, RealTabHost.Spec.class})
public class MainActivityTest {
    private Application app;

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        GalveVikService service = Robolectric.buildService(GalveVikService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, GalveVikService.class), service.onBind(null));
    }

    private Class<?> shown(MainActivity activity) {
        shadowOf(Looper.getMainLooper()).idle();
        return activity.getSupportFragmentManager().findFragmentById(R.id.container).getClass();
    }

    @Test
    public void drawerSwitchesScreens() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertEquals(RecordTabFragment.class, shown(activity));

        ListView drawer = (ListView) ((NavigationDrawerFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.navigation_drawer)).getView();
        drawer.performItemClick(null, 2, 2);
        assertEquals(HrvFragment.class, shown(activity));
        drawer.performItemClick(null, 3, 3);
        assertEquals(HealthDeviceFragment.class, shown(activity));
        drawer.performItemClick(null, 4, 4);
        assertEquals(SettingsFragment.class, shown(activity));
        assertEquals("Settings", activity.getTitle().toString());
    }
}
