/*
 * Feeds ConfigMapper.parseConfig JSON replies and checks the FormSettings it builds: the forms,
 * the LoggerConfig from eventLoggerContract, and the retry settings from loadConfig. Two tests
 * cover a form of unrecognised type being dropped and a reply without forms throwing
 * JSONException. The last test goes over the network through NebulaServer with a wrong token, and
 * needs FeedbackStandIn.trust before it and untrust after it.
 */
package com.jalsanex.nebulacxsdk;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import android.app.Application;

import com.jalsanex.config.LoggerConfig;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The feedback server's config reply as the SDK reads it.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ConfigMapperTest {

    private final ConfigMapper mapper = new ConfigMapper();

    @Test
    public void readsFormsLoggerContractAndLoadSettings() throws Exception {
        FormSettings settings = mapper.parseConfig("{\"resultCode\":\"SUCCESS\","
                + "\"forms\":[{\"formId\":12216,\"formType\":\"code\",\"title\":\"Leave feedback\","
                + "\"formHtmlUrl\":\"https://localhost:8460/forms/12216\"}],"
                + "\"eventLoggerContract\":{\"sendTimerTime\":1000,\"dropQueueToDbTimerTime\":5000,"
                + "\"sizeEventsQueue\":2,\"sizeEventsDB\":1000,\"sendEvenetsCount\":10,"
                + "\"loggerUrl\":\"https://localhost:8460/events\",\"isEnabled\":true},"
                + "\"loadConfig\":{\"preload\":{\"retries\":2,\"timeout\":15000},\"open\":{\"retries\":1,\"timeout\":20000}}}");

        assertEquals(1, settings.getForms().size());
        Form form = settings.getForms().get(0);
        assertEquals(12216, form.getFormId());
        assertEquals("https://localhost:8460/forms/12216", form.getFormHtmlUrl());
        assertEquals("Leave feedback", form.getTitle());
        LoggerConfig logger = settings.getEventLoggerConfig();
        assertEquals("https://localhost:8460/events", logger.getAppKey());
        assertEquals(2, logger.getSizeEventsQueue());
        assertEquals(1000, logger.getSizeEventsDB());
        assertEquals(10, logger.getSendEventsCount());
        assertEquals(1000, logger.getSendTimerTime());
        assertEquals(5000, logger.getDropQueueToDbTimerTime());
        // The open block feeds the show values (1 retry, 20000 ms) and the preload block feeds the
        // preload count (2), so a swap of the two blocks would fail here.
        assertEquals(1, settings.getRetryConfig().getShowRetriesCount());
        assertEquals(20000, settings.getRetryConfig().getShowRetriesTimeout());
        assertEquals(2, settings.getRetryConfig().getPreloadRetriesCount());
    }

    @Test
    public void formOfAnUnknownTypeIsLeftOut() throws Exception {
        // Only the mobileInvitation form is kept; the survey form is skipped without failing the
        // whole parse.
        FormSettings settings = mapper.parseConfig("{\"forms\":["
                + "{\"formId\":1,\"formType\":\"survey\",\"formHtmlUrl\":\"https://localhost/1\"},"
                + "{\"formId\":2,\"formType\":\"mobileInvitation\",\"formHtmlUrl\":\"https://localhost/2\"}]}");

        assertEquals(1, settings.getForms().size());
        assertEquals(2, settings.getForms().get(0).getFormId());
    }

    @Test
    public void replyWithoutFormsFails() {
        try {
            mapper.parseConfig("{\"resultCode\":\"SUCCESS\"}");
            // Reached only if parseConfig returned; fail throws AssertionError, which the catch
            // below does not take, so the test fails.
            fail("a config without forms was taken");
        } catch (JSONException expected) {
            // "forms" is required
        }
    }

    @Test
    public void tokenTheServerRejectsGivesError10021() throws Exception {
        FeedbackStandIn.trust();
        try {
            // The seed is read with Gson, and its first property is turned into an org.json
            // JSONObject to supply the subDomain and propertyId that init takes.
            JSONObject property = new JSONObject(FeedbackStandIn.seed().getAsJsonArray("properties").get(0).toString());
            NebulaServer server = NebulaServer.getInstance();
            server.init(property.getString("subDomain"), "not-the-token", property.getInt("propertyId"), null);
            // A returned config, or any exception other than NebulaException, fails the test.
            server.getConfig("not-the-token", new JSONObject());
            fail("a rejected token gave a config");
        } catch (NebulaException expected) {
            assertEquals(10021, expected.getCode());
        } finally {
            // Puts the JVM's default HTTPS socket factory back even when an assertion failed.
            FeedbackStandIn.untrust();
        }
    }
}
