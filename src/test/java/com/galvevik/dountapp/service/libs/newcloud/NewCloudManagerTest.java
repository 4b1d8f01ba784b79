/*
 * Checks the NewCloudManager singleton against a HealthCloudServer that is started before each
 * test and stopped after it. Each test writes through the manager, then reads the data back
 * through the manager or straight from the server's record lists for each datasource and customer
 * id. tearDown clears the privacy-version system property, so a test that raises it cannot affect
 * the tests that run after it.
 */
package com.galvevik.dountapp.service.libs.newcloud;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.google.gson.JsonObject;
import com.healthsync.server.HealthCloudServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class NewCloudManagerTest {
    private HealthCloudServer cloud;
    /**
     * One shared instance serves every test; only the server behind it is replaced between tests.
     */
    private final NewCloudManager manager = NewCloudManager.instance();

    @Before
    public void setUp() throws Exception {
        // A new server is started for each test, and the server and the system property are undone
        // in tearDown.
        cloud = HealthCloudServer.start();
    }

    @After
    public void tearDown() {
        cloud.stop();
        // The privacy test raises this property; if it were left set, later tests would see the
        // newer server version.
        System.clearProperty("healthsync.privacy.version");
    }

    @Test
    public void targetsGoUpAndComeBack() {
        UserTargetData data = new UserTargetData();
        data.setCusID("cus-1");
        data.setTime("2024-03-01 10:00:00");
        UserTargetData.Target steps = new UserTargetData.Target();
        steps.setExercise_type("Walk");
        steps.setUnit("Steps");
        steps.setValue("12000");
        data.setTarget(new UserTargetData.Target[]{steps});
        assertTrue(manager.setUserTarget(data));

        // Reads with the same customer id used for the write; the single target sent comes back at
        // index 0.
        UserTargetData back = manager.getUserTarget("cus-1", "ticket-1", "dev-1");
        assertEquals("Steps", back.getTarget()[0].getUnit());
        assertEquals("12000", back.getTarget()[0].getValue());
    }

    @Test
    public void privacyAgreementIsWrittenThenFoundUntilTheServerHasANewerVersion() {
        // Before any write there is no agreement, so the read reports false.
        assertFalse(manager.getPrivacyPolicyAgreement("cus-1", "ticket-1"));
        assertTrue(manager.setPrivacyPolicyAgreement("cus-1", "ticket-1"));
        assertTrue(manager.getPrivacyPolicyAgreement("cus-1", "ticket-1"));
        assertFalse(PrivacyPolicy.hasNewAgreementServerVersion());

        // Raising the server-side privacy version makes the stored agreement out of date, so the
        // same read now gives false and hasNewAgreementServerVersion gives true.
        System.setProperty("healthsync.privacy.version", "3");
        assertFalse(manager.getPrivacyPolicyAgreement("cus-1", "ticket-1"));
        assertTrue(PrivacyPolicy.hasNewAgreementServerVersion());
    }

    @Test
    public void deviceProfileRegistersTheDeviceForTheUser() {
        DeviceProfileData profile = new DeviceProfileData();
        profile.setDeviceUUID("AA:BB:CC:DD:EE:FF");
        profile.setSerial_no("SN123");
        profile.setTime("2024-03-01 10:00:00");
        assertTrue(manager.setDeviceProfile("cus-1", profile));

        // One setDeviceProfile call must leave a record carrying the same device UUID in each of
        // these four datasources; the datasource name is the assertion message, so a failure shows
        // which one is wrong.
        for (String datasource : new String[]{"DEVICE_OWNER", "SERVICE", "DEVICE_ADMIN", "DEVICE_PROFILE"}) {
            JsonObject record = cloud.records(datasource, "cus-1").get(0);
            assertEquals(datasource, "AA:BB:CC:DD:EE:FF", record.get("DeviceUUID").getAsString());
        }
        assertEquals("SN123", cloud.records("DEVICE_PROFILE", "cus-1").get(0).get("Serial_no").getAsString());
    }

    @Test
    public void migrationMovesTheOldAccountsRecordsOnce() {
        // Seeds one HQ record under the old account key directly on the server, without going
        // through the manager.
        cloud.put("HQ", "{\"CusID\":\"old@example.com\",\"record_time\":\"2024-03-01 07:00:00\",\"hq_value\":\"80\"}");
        assertFalse(manager.getMigrationStatus("old@example.com"));

        assertTrue(manager.startMigrationCloud("old@example.com", "cus-1"));
        assertTrue(manager.getMigrationStatus("old@example.com"));
        // After the move the record sits under the new id and none remain under the old one.
        assertEquals(1, cloud.records("HQ", "cus-1").size());
        assertTrue(cloud.records("HQ", "old@example.com").isEmpty());
        // asked again while already migrated: still reported as started
        assertTrue(manager.startMigrationCloud("old@example.com", "cus-1"));
    }

    @Test
    public void writesReportFailureWhenTheCloudCannotBeReached() {
        // The server is stopped before any call, so each setter must report false instead of
        // throwing.
        cloud.stop();
        UserProfileData profile = new UserProfileData();
        profile.setWeight("70");
        UserTargetData target = new UserTargetData();
        target.setCusID("cus-1");
        DeviceProfileData device = new DeviceProfileData();

        assertFalse(manager.setUserProfile("cus-1", profile));
        assertFalse(manager.setUserTarget(target));
        assertFalse(manager.setDeviceProfile("cus-1", device));
    }
}
