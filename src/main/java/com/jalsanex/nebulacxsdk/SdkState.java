/*
 * Process-wide static holder for SDK runtime state. It holds form IDs per form type, animation
 * options, the form-showing and activity-open flags, session and transition times, the form
 * settings, and the current RetryModule per form type. Other classes read and write it directly
 * through plain static getters and setters. FormShowManager, for example, stores and cancels retry
 * chains here, and BackgroundTimeTracker records transition times and reads the flags.
 */
package com.jalsanex.nebulacxsdk;

import java.util.HashMap;
import java.util.Map;

class SdkState {

    private static int retryCount;

    private static Map<FormType, Integer> formIds = new HashMap<>();
    private static AnimationOptions animation = null;
    private static boolean activityOpen;
    private static boolean formShowing;
    private static int activeFormId;
    private static int pageCount;

    private static long sessionStartTime;
    private static long sessionEndTime;
    private static long backgroundTime;
    private static long foregroundTime;

    /**
     * Starts with a default FormSettings, so getConfig returns an object even before setConfig is
     * called.
     */
    private static FormSettings configStub = new FormSettings();
    /**
     * Holds one RetryModule per form type; FormShowManager cancels the old entry before putting a
     * new one.
     */
    private static Map<FormType, RetryModule> loaders = new HashMap<>();
    private static Map<Integer, Boolean> formLoaded = new HashMap<>();
    private static int sessionNumber = 1;
    private static boolean initialized = false;

    /*Getters*/
    static boolean isActivityOpen() {
        return activityOpen;
    }

    /**
     * The int is boxed, so the result is 0 before any ID has been set, never null.
     */
    static Integer getActiveFormId() {
        return activeFormId;
    }

    public static AnimationOptions getAnimation() {
        return animation;
    }

    static int getRetryCount() {
        return retryCount;
    }

    static Long getSessionStartTime() {
        return sessionStartTime;
    }

    static Long getSessionEndTime() {
        return sessionEndTime;
    }

    static Integer getPageCount() {
        return pageCount;
    }

    static FormSettings getConfig() {
        return configStub;
    }

    /**
     * Returns null when the form ID has no entry in the map.
     */
    static Boolean getFormLoaded(int formId) {
        return formLoaded.get(formId);
    }

    static boolean isFormShowing() {
        return formShowing;
    }

    static RetryModule getLoader(FormType formType) {
        return loaders.get(formType);
    }

    static int getFormId(FormType formType) {
        // Returns 0 when no ID is stored for the type, so callers cannot tell an unset entry from
        // an ID of 0.
        return formIds.get(formType) == null ? 0 : formIds.get(formType);
    }

    /*Setters*/
    static void setConfig(FormSettings config) {
        configStub = config;
    }

    static void setFormId(int formId, FormType formType) {
        formIds.put(formType, formId);
    }

    static void setFormShowing(boolean formShowing) {
        SdkState.formShowing = formShowing;
    }

    static void setActiveFormId(int activeFormId) {
        SdkState.activeFormId = activeFormId;
    }

    static void setBackgroundTime(long backgroundTime) {
        SdkState.backgroundTime = backgroundTime;
    }

    static void setActivityOpen(boolean activityOpen1) {
        activityOpen = activityOpen1;
    }

    static void setForegroundTime(long foregroundTime) {
        SdkState.foregroundTime = foregroundTime;
    }

    static void setSessionNumber(int sessionNumber) {
        SdkState.sessionNumber = sessionNumber;
    }

    static void putLoader(FormType formType, RetryModule loader) {
        loaders.put(formType, loader);
    }

    static void setSessionStartTime(long sessionStartTime) {
        SdkState.sessionStartTime = sessionStartTime;
    }

    static void setSessionEndTime(long sessionEndTime) {
        SdkState.sessionEndTime = sessionEndTime;
    }
}
