/*
 * Drives the Omron Connect hand-off. OmronIntroduction starts HealthDeviceConnect, which opens an
 * "omronconnect" link at startup and after each button press. The test provider answers each link,
 * and the return link it starts is fed back to the screen with newIntent. The authorize, connect
 * and start buttons are checked after every round trip, and each step enables only the next
 * button. A return link carrying result=1 must leave the buttons off and show a toast.
 */
package com.galvevik.dountapp.healthDevice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import com.galvevik.dountapp.R;

import jp.co.omron.healthcare.omron_connect.VitalDataContentProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HealthDeviceConnectTest {

    /** Hands the link the screen opened to Omron Connect and brings its return link back. */
    private void answer(VitalDataContentProvider omron, ActivityController<HealthDeviceConnect> controller) {
        // Each call consumes two entries from the application's queue of started activities, in
        // order: the screen's outgoing link, then the provider's return link.
        Intent link = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals("omronconnect", link.getData().getScheme());
        omron.answer(link);
        controller.newIntent(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    private boolean[] enabled(HealthDeviceConnect screen) {
        return new boolean[] { screen.findViewById(R.id.authorize_btn).isEnabled(),
                screen.findViewById(R.id.connect_btn).isEnabled(), screen.findViewById(R.id.start_btn).isEnabled() };
    }

    @Test
    public void introductionAndConnectWalkAuthorizeRegisterStart() {
        // The provider is registered under its authority and given device S1, model HBF-254C-TW,
        // for user 1, before any screen is built.
        VitalDataContentProvider omron = Robolectric.setupContentProvider(VitalDataContentProvider.class, VitalDataContentProvider.AUTHORITY);
        omron.addDevice("S1", "HBF-254C-TW", false, 1);

        OmronIntroduction intro = Robolectric.buildActivity(OmronIntroduction.class).setup().get();
        intro.findViewById(R.id.start_button).performClick();
        Intent next = shadowOf(intro).getNextStartedActivity();
        assertEquals(HealthDeviceConnect.class.getName(), next.getComponent().getClassName());
        assertTrue(intro.isFinishing());

        ActivityController<HealthDeviceConnect> controller = Robolectric.buildActivity(HealthDeviceConnect.class, next).setup();
        HealthDeviceConnect screen = controller.get();
        // Before any return link arrives, all three buttons are disabled.
        assertEquals("[false, false, false]", Arrays.toString(enabled(screen)));

        // Setup alone has already opened a link, so the first answer comes before any click.
        answer(omron, controller);   // startup
        assertEquals("[true, false, false]", Arrays.toString(enabled(screen)));
        screen.findViewById(R.id.authorize_btn).performClick();
        answer(omron, controller);   // cooperation setting
        assertEquals("[false, true, false]", Arrays.toString(enabled(screen)));
        screen.findViewById(R.id.connect_btn).performClick();
        answer(omron, controller);   // device registration
        assertEquals("[false, false, true]", Arrays.toString(enabled(screen)));

        screen.findViewById(R.id.start_btn).performClick();
        // Pressing start, once registration has enabled it, finishes the screen.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aFailedReturnKeepsTheButtonsOffAndSaysSo() {
        ActivityController<HealthDeviceConnect> controller = Robolectric.buildActivity(HealthDeviceConnect.class).setup();
        // This return link goes straight to onNewIntent, with no outgoing link before it.
        controller.newIntent(new Intent(Intent.ACTION_VIEW, Uri.parse("omronreturn://bcm?result=1")));
        assertFalse(controller.get().findViewById(R.id.authorize_btn).isEnabled());
        assertEquals(controller.get().getString(R.string.omron_descr), ShadowToast.getTextOfLatestToast());
    }
}
