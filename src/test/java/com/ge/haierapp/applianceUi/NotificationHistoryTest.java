/*
 * Opens the room air conditioner from the dashboard, picks the notification history in its drawer,
 * and checks that the seeded cloud message is listed with its time in the phone's zone. setUp pins
 * the default time zone to America/New_York and tearDown restores it, so the expected hour holds
 * on any machine. tearDown also calls endApp, so the screens and connection end before the next
 * test.
 */
package com.ge.haierapp.applianceUi;

import static com.ge.haierapp.applianceUi.ProductInfoStandIns.ROOM_AC_NAME;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.find;
import static com.ge.haierapp.applianceUi.ProductInfoStandIns.texts;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.view.View;
import android.widget.TextView;

import com.ge.haierapp.MainLooper;
import com.ge.haierapp.R;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.TimeZone;

/**
 * The room air conditioner's notification history, from the cloud's messages of the
 * appliance (stubs/cloud/seed.json holds one). Needs the stand-ins.
 */
@RunWith(RobolectricTestRunner.class)
public class NotificationHistoryTest {

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Captured when the test object is built, before setUp changes the default, so tearDown can
     * put it back.
     */
    private final TimeZone phoneZone = TimeZone.getDefault();
    private ProductInfoStandIns standIns;

    @Before
    public void setUp() throws Exception {
        standIns = new ProductInfoStandIns();
        TimeZone.setDefault(TimeZone.getTimeZone("America/New_York"));
    }

    @After
    public void tearDown() {
        standIns.endApp();
        TimeZone.setDefault(phoneZone);
    }

    @Test
    public void showsTheAppliancesMessagesInThePhonesTime() throws Exception {
        Activity screen = standIns.tapCard(standIns.dashboard(), ROOM_AC_NAME);
        standIns.pick(screen, app.getString(R.string.notification_history));

        View group = screen.findViewById(R.id.layoutGroup);
        // The message text must match exactly; on timeout the screen's texts become the failure
        // message.
        assertTrue(texts(screen).toString(), MainLooper.runUntil(() -> !find(group, "Clean the filter.").isEmpty(), 10000));
        assertEquals(app.getString(R.string.notification_history), screen.getTitle().toString());
        // Goes up from the message to its row so the time is read from the same entry.
        View row = (View) find(group, "Clean the filter.").get(0).getParent();
        // 2026-12-01T08:30:00Z
        String time = ((TextView) row.findViewById(R.id.notificationHistoryTime)).getText().toString();
        // Eight-thirty UTC falls at 3:30 in New York, five hours behind in winter; the year check
        // covers the date part of the text.
        assertTrue(time, time.contains("2026") && time.contains("3:30"));
    }
}
