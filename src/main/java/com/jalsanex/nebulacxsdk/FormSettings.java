/*
 * A mutable set of form settings: the known forms, a form URL and id, and the event-logger and
 * retry configs, each read and written through package-private accessors. The form list starts as
 * an empty ArrayList, but setForms stores whatever it is given, null included.
 */
package com.jalsanex.nebulacxsdk;

import com.jalsanex.config.LoggerConfig;

import java.util.ArrayList;
import java.util.List;

class FormSettings {
    /**
     * This is non-null until setForms replaces it. getForms returns this live list itself, so
     * changes made by callers show up here.
     */
    private List<Form> forms = new ArrayList<>();
    private String formUrl;
    private int formId;

    private LoggerConfig eventLoggerConfig;
    private RetryConfig retryConfig;

    int getFormId() {
        return formId;
    }

    void setFormId(int formId) {
        this.formId = formId;
    }

    void setEventLoggerConfig(LoggerConfig eventLoggerConfig) {
        this.eventLoggerConfig = eventLoggerConfig;
    }

    void setRetryConfig(RetryConfig retryConfig) {
        this.retryConfig = retryConfig;
    }

    void setFormUrl(String formUrl) {
        this.formUrl = formUrl;
    }

    void setForms(List<Form> forms) {
        this.forms = forms;
    }

    List<Form> getForms() {
        return forms;
    }

    LoggerConfig getEventLoggerConfig() {
        return eventLoggerConfig;
    }

    RetryConfig getRetryConfig() {
        return retryConfig;
    }
}
