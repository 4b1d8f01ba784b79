/*
 * Checks that sendTargets reports FAILURE through its ResultDispatcher when the rig is built with
 * null instead of a firmware version string, so no watch answers and the controller's connect wait
 * runs out.
 */
package com.galvevik.dountapp.matrix;

import static org.junit.Assert.assertEquals;

import com.galvevik.dountapp.service.WatchRig;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ServiceControllerTest {

    @Test
    public void watchRequestWithNoWatchNearComesBackFailure() {
        WatchRig rig = new WatchRig(null);
        WatchRig.Answer answer = new WatchRig.Answer();
        rig.controller.sendTargets(WatchRig.MAC, WatchRig.EMAIL, answer.dispatcher, 0);
        // nothing answers the connect, so the 40 s connect wait runs out
        rig.await(answer);
        assertEquals(ResultDispatcher.ResultCode.FAILURE, answer.code);
        rig.close();
    }
}
