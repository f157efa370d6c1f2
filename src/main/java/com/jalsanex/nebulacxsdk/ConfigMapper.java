/*
 * Turns the server's JSON configuration into a FormSettings object, and builds the JSON body of a
 * token request. parseConfig reads the top-level document once and walks the forms array. For each
 * entry it builds a Form with optional invitation texts and a map of trigger rules keyed by
 * TriggerType. It then fills event-logger and retry settings, using builder defaults when the
 * server omits them, and afterwards applies QAConfig overrides, which replace the server values
 * when enabled. Most keys are optional and checked with has and isNull, but a missing forms array,
 * or a missing field inside a present sub-object, throws JSONException out of the whole parse.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.config.LoggerConfig;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

class ConfigMapper {

    /**
     * Returns a fully populated FormSettings. Any JSONException not caught below ends the parse,
     * and nothing partial is returned; this covers malformed text, a missing forms array, and a
     * present rule object that lacks its field.
     */
    FormSettings parseConfig(String jsonConfig) throws JSONException {

        FormSettings response = new FormSettings();
        JSONObject json = new JSONObject(jsonConfig);
        if (json.has("sessionInactivityTime") && !json.isNull("sessionInactivityTime")) {
            response.setFormId(json.getInt("sessionInactivityTime"));
        }
        // getJSONArray throws when forms is absent or null, so a config without forms fails as a
        // whole; an empty array yields an empty form list.
        JSONArray forms = json.getJSONArray("forms");

        List<Form> mFormList = new ArrayList<>();
        for (int i = 0; i < forms.length(); i++) {
            JSONObject jsonObj = forms.getJSONObject(i);
            Form form = new Form();

            // formId is read first because the log messages and the LongCondition and RuleHolder
            // constructors below all use form.getFormId(). When the key is absent the id stays at
            // the int default of 0.
            if (jsonObj.has("formId") && !jsonObj.isNull("formId")) {
                form.setFormId(jsonObj.getInt("formId"));
            }

            if (jsonObj.has("formHtmlUrl") && !jsonObj.isNull("formHtmlUrl")) {
                form.setFormHtmlUrl(jsonObj.getString("formHtmlUrl"));
            }

            if (jsonObj.has("formType") && !jsonObj.isNull("formType")) {
                try {
                    // valueOf needs an exact, case-sensitive match with a FormType constant name,
                    // so "code" matches while "Code" throws.
                    form.setFormType(FormType.valueOf(jsonObj.getString("formType")));
                } catch (Exception ex) {
                    Logger.log("ConfigMapper | Form | FormID: " + form.getFormId() + ", formType received: " + jsonObj.getString("formType"), Severity.ERROR);
                    Logger.log("ConfigMapper | Form | FormID: " + form.getFormId() + ",  formType expected: " + FormType.code.name() + " OR " + FormType.mobileInvitation.name(), Severity.ERROR);
                    // An unrecognised formType drops the whole form, because continue skips adding
                    // it to mFormList. A form with no formType key at all is kept, with a null
                    // type.
                    continue;
                }
            }

            if (jsonObj.has("title") &&
                    !jsonObj.isNull("title")) {
                form.setTitle(jsonObj.getString("title"));
            }

            if (jsonObj.has("titleTextColor") &&
                    !jsonObj.isNull("titleTextColor")) {
                form.setTitleTextColor(jsonObj.getString("titleTextColor"));
            }

            if (jsonObj.has("titleBackgroundColor") &&
                    !jsonObj.isNull("titleBackgroundColor")) {
                form.setTitleBackgroundColor(jsonObj.getString("titleBackgroundColor"));
            }

            // Each invitation field is optional: absent strings stay null and doSkipInvitation
            // stays false.
            if (jsonObj.has("inviteData") && !jsonObj.isNull("inviteData")) {
                JSONObject inviteDataJson = jsonObj.getJSONObject("inviteData");
                InvitationData invitationData = new InvitationData();
                if (inviteDataJson.has("invitationHeadline") && !inviteDataJson.isNull("invitationHeadline")) {
                    invitationData.setInvitationHeadline(inviteDataJson.getString("invitationHeadline"));
                }
                if (inviteDataJson.has("invitationText") && !inviteDataJson.isNull("invitationText")) {
                    invitationData.setInvitationText(inviteDataJson.getString("invitationText"));
                }
                if (inviteDataJson.has("provideButtonText") && !inviteDataJson.isNull("provideButtonText")) {
                    invitationData.setProvideButtonText(inviteDataJson.getString("provideButtonText"));
                }
                if (inviteDataJson.has("declineButtonText") && !inviteDataJson.isNull("declineButtonText")) {
                    invitationData.setDeclineButtonText(inviteDataJson.getString("declineButtonText"));
                }
                if (inviteDataJson.has("laterButtonText") && !inviteDataJson.isNull("laterButtonText")) {
                    invitationData.setLaterButtonText(inviteDataJson.getString("laterButtonText"));
                }
                if (inviteDataJson.has("doSkipInvitation") && !inviteDataJson.isNull("doSkipInvitation")) {
                    invitationData.setDoSkipInvitation(inviteDataJson.getBoolean("doSkipInvitation"));
                }
                form.setInvitation(invitationData);
            }
            if (jsonObj.has("triggerData") && !jsonObj.isNull("triggerData")) {
                JSONObject triggerJson = jsonObj.getJSONObject("triggerData");
                // Values have a different class per key, so readers must cast according to the
                // TriggerType they look up.
                HashMap<TriggerType, Object> triggers = new HashMap<TriggerType, Object>();

                if (triggerJson.has("percentageOfSessions")
                        && !triggerJson.isNull("percentageOfSessions")) {
                    JSONObject jsonRule = triggerJson.getJSONObject("percentageOfSessions");
                    // A present percentageOfSessions object must carry a numeric prec field,
                    // otherwise getDouble throws and the whole parse fails.
                    DoubleCondition doubleRule = new DoubleCondition(
                            jsonRule.getDouble("prec"));
                    triggers.put(TriggerType.PercentageOfSession, doubleRule);
                }
                if (triggerJson.has("timeInForeground")
                        && !triggerJson.isNull("timeInForeground")) {
                    JSONObject jsonRule = triggerJson.getJSONObject("timeInForeground");
                    LongCondition longRule = new LongCondition(
                            jsonRule.getInt("time"), form.getFormId());
                    try {
                        // An unknown or missing compareString is logged and falls back to the
                        // equals operator, so the rule is still registered; numberOfAppSession
                        // uses the same fallback.
                        longRule.setOperator(ComparisonOperator.valueOf(jsonRule.getString("compareString")));
                    } catch (Exception ex) {
                        Logger.log("ConfigMapper | Form | FormID: " + form.getFormId() + ", timeInForeground rule have wrong condition: " + jsonRule.optString("compareString"), Severity.ERROR);
                        longRule.setOperator(ComparisonOperator.equals);
                    }
                    triggers.put(TriggerType.TimeInForeground, longRule);
                }
                if (triggerJson.has("numberOfAppSession")
                        && !triggerJson.isNull("numberOfAppSession")) {
                    JSONObject jsonRule = triggerJson.getJSONObject("numberOfAppSession");
                    IntCondition intRule = new IntCondition(
                            jsonRule.getInt("number"));
                    try {
                        intRule.setOperator(ComparisonOperator.valueOf(jsonRule.getString("compareString")));
                    } catch (Exception ex) {
                        Logger.log("ConfigMapper | Form | FormID: " + form.getFormId() + ", numberOfAppSession rule has wrong condition: " + jsonRule.optString("compareString"), Severity.ERROR);
                        intRule.setOperator(ComparisonOperator.equals);
                    }
                    triggers.put(TriggerType.NumberOfAppSessions, intRule);
                }
                if (triggerJson.has("submitted")
                        && !triggerJson.isNull("submitted")) {
                    JSONObject jsonRule = triggerJson.getJSONObject("submitted");
                    // submitted and declined each take a day count and a fresh CoolingPeriod, but
                    // become different rule classes: CounterRule for SubmitPeriod and ElapsedRule
                    // for DeclinePeriod.
                    CounterRule counterRule = new CounterRule(
                            jsonRule.getInt("days"), new CoolingPeriod());
                    triggers.put(TriggerType.SubmitPeriod, counterRule);
                }
                if (triggerJson.has("declined")
                        && !triggerJson.isNull("declined")) {
                    JSONObject jsonRule = triggerJson.getJSONObject("declined");
                    ElapsedRule elapsedRule = new ElapsedRule(
                            jsonRule.getInt("days"), new CoolingPeriod());
                    triggers.put(TriggerType.DeclinePeriod, elapsedRule);
                }
                if (triggerJson.has("genericRule")
                        && !triggerJson.isNull("genericRule")) {
                    String rule = triggerJson.getString("genericRule");
                    // the rule arrives as an escaped JSON string
                    rule = rule.replace("\\\"", "\"");

                    // Example: the text {\"a\":1} becomes {"a":1} after the replace above. Parsing
                    // happens outside the try, so text that is still not valid JSON throws
                    // JSONException out of parseConfig rather than just dropping this rule.
                    JSONObject jsonRule = new JSONObject(rule);

                    try {
                        RuleHolder ruleHolder = new RuleHolder(form.getFormId(), jsonRule);
                        triggers.put(TriggerType.Generic, ruleHolder);
                    } catch (RuleException e) {
                        // A RuleException only omits the generic trigger; the form's other
                        // triggers are kept.
                        Logger.log("ConfigMapper | Form | FormID: " + form.getFormId() + ", genericRule rule error: " + e.getMessage(), Severity.ERROR);
                    }
                }
                // Forms without triggerData keep a null triggers map rather than an empty one.
                form.setTriggers(triggers);
            }
            mFormList.add(form);
        }
        response.setForms(mFormList);

        // The provisions object is stored as its JSON text and not parsed further.
        if (json.has("provisions") && !json.isNull("provisions"))
            response.setFormUrl(json.getJSONObject("provisions").toString());

        if (json.has("eventLoggerContract") && !json.isNull("eventLoggerContract")) {
            JSONObject lc = json.getJSONObject("eventLoggerContract");
            LoggerConfig.Builder loggerBuilder = new LoggerConfig.Builder();
            // Once eventLoggerContract is present, all seven fields are required, and any missing
            // one throws from getInt, getString or getBoolean. The key names are read exactly as
            // written here.
            loggerBuilder.sendTimerTime(lc.getInt("sendTimerTime"));
            loggerBuilder.dropQueueToDbTimerTime(lc.getInt("dropQueueToDbTimerTime"));
            loggerBuilder.sizeEventsQueue(lc.getInt("sizeEventsQueue"));
            loggerBuilder.sizeEventsDB(lc.getInt("sizeEventsDB"));
            loggerBuilder.sendEventsCount(lc.getInt("sendEvenetsCount"));
            loggerBuilder.appKey(lc.getString("loggerUrl"));
            loggerBuilder.enabled(lc.getBoolean("isEnabled"));

            response.setEventLoggerConfig(loggerBuilder.build());
        } else {
            // the values in case the config doesn't send them
            response.setEventLoggerConfig(new LoggerConfig.Builder().build());
        }

        // Checked after the server values are set, so an enabled QA event-logger configuration
        // replaces them, defaults included.
        if (QAConfig.getInstance().isEventLoggerEnabled())
            response.setEventLoggerConfig(QAConfig.getInstance().getEventLoggerConfig());

        if (json.has("loadConfig") && !json.isNull("loadConfig")) {
            JSONObject retries = json.getJSONObject("loadConfig");
            RetryConfig.RetryConfigBuilder retryConfBuilder = new RetryConfig.RetryConfigBuilder();

            // preload and open are independent and optional. Each one that is present needs both
            // retries and timeout, and anything not set keeps the builder's default.
            if (retries.has("preload") && !retries.isNull("preload")) {
                JSONObject preload = retries.getJSONObject("preload");
                retryConfBuilder.setPreloadRetriesCount(preload.getInt("retries"));
                retryConfBuilder.setPreloadRetriesTimeout(preload.getLong("timeout"));
            }

            if (retries.has("open") && !retries.isNull("open")) {
                JSONObject open = retries.getJSONObject("open");
                retryConfBuilder.setShowRetriesCount(open.getInt("retries"));
                retryConfBuilder.setShowRetriesTimeout(open.getLong("timeout"));
            }

            response.setRetryConfig(retryConfBuilder.build());
        } else {
            // the values in case the config doesn't send them
            response.setRetryConfig(new RetryConfig.RetryConfigBuilder().build());
        }

        // Same override order as the event logger: an enabled QA retry configuration wins over
        // server and default values.
        if (QAConfig.getInstance().isRetryEnabled())
            response.setRetryConfig(QAConfig.getInstance().getRetryConfig());

        // Logged after the QA overrides, so these lines show the effective values.
        Logger.log("ConfigMapper | EventLoggerConfig | Config from server: " + response.getEventLoggerConfig().toString(), Severity.DEBUG);
        Logger.log("ConfigMapper | RetryConfig | Config from server: " + response.getRetryConfig().toString(), Severity.DEBUG);

        return response;
    }

    /**
     * Produces a body such as {"token":"abc","deviceData":{...}}, with deviceData embedded as a
     * nested object rather than as a string.
     */
    String buildTokenRequest(String token, JSONObject deviceData) throws JSONException {
        JSONObject jsonObject = new JSONObject();
        jsonObject.put("token", token);
        jsonObject.put("deviceData", deviceData);
        return jsonObject.toString();
    }
}
