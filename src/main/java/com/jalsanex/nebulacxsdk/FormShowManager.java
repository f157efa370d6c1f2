/*
 * Shows a form by ID. showForm finds and validates the form and records the caller's listener,
 * then showWebView either opens NebulaActivity at once, if the form's loader already holds it
 * preloaded, or starts a worker thread that loads the form with retries. Each retry attempt posts
 * the WebView setup and the activity launch to the main thread, then blocks the worker on a lock
 * until it is notified, at the latest when a timeout timer fires, and reports success from
 * loader.isLoaded(). The task, the attempt data and ShowRetryListener are handed to a RetryModule.
 * On success the listener marks the loader PRELOADED; on final failure it resets the loader and
 * passes an error to onShowFailed, which calls the caller's FormListener through the
 * "CallBackExecutorService" executor and shows the default error dialog.
 */
package com.jalsanex.nebulacxsdk;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.jalsanex.event.model.CodeFormOpenedEvent;
import com.jalsanex.event.model.EventProcessor;
import com.jalsanex.event.model.ShowFormCallbackEvent;

import java.util.Timer;
import java.util.TimerTask;

class FormShowManager {

    /**
     * Throws ShowFormException with error 10024 when the form is not found, or 10041 when
     * NebulaActivity is not available. If validateForm returns false, nothing is shown and nothing
     * is thrown.
     */
    static void showForm(final int formId, final FormType formType, final FormListener listener) throws NebulaException {
        Logger.log("ShowWebViewModule | showForm | formId: " + formId, Severity.INFO);
        EventLoggerService eventLogger = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
        Form form = FormManager.findForm(formId);
        if (form == null) {
            Logger.log("ShowWebViewModule | showForm | Didn't found form by ID " + formId +
                    " OR form didn't pass validation", Severity.DEBUG);
            throw new ShowFormException(ErrorRegistry.getInstance().getError(10024));
        }
        // Registered before the availability check, so ShowRetryListener can later fetch this
        // listener from CallbackRegistry; it stays registered even when showing then fails with
        // 10041.
        CallbackRegistry.setFormShowListener(formType, listener);
        if (formType == FormType.code) {
            AnimationOptions options = SdkState.getAnimation();
            // For code forms the opened event is logged before the availability check. Its
            // transition type is null when no animation is configured.
            CodeFormOpenedEvent event = new CodeFormOpenedEvent(formId, options != null ? options.getInTransitionType() : null);
            eventLogger.logEvent(EventProcessor.process(event));
        }
        if (!NebulaActivity.isAvailable()) {
            Logger.log("ShowWebViewModule | showForm | Some form already displaying. We can't display form " + formId, Severity.DEBUG);
            throw new ShowFormException(ErrorRegistry.getInstance().getError(10041));
        } else {
            if (FormManager.validateForm(form)) {
                Logger.log("ShowWebViewModule | showForm | Find form by ID '" + form.getFormId() +
                        "' - type: " + formType +
                        "; formHtmlUrl: " + form.getFormHtmlUrl(), Severity.DEBUG);
                // The showing flag is set before any loading starts, including on the path that
                // retries in the background.
                SdkState.setFormShowing(true);
                showWebView(form, formType);
            }
        }
    }

    /**
     * When a listener is given, its onError is posted through the UiExecutor rather than called
     * directly, and code forms also log an "onFormShowFailed" callback event. The default error
     * dialog is shown whether or not a listener exists.
     */
    static void onShowFailed(final int formId, FormType formType, final NebulaException error, final FormListener listener) {
        UiExecutor uiExecutor = (UiExecutor) ServiceLocator.getService("CallBackExecutorService");

        if (listener != null) {
            final ErrorDetail errorDetail = error.getError();
            if (formType == FormType.code) {
                EventLoggerService eventLogger = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
                eventLogger.logEvent(EventProcessor.process(new ShowFormCallbackEvent("onFormShowFailed", errorDetail.getCode(), errorDetail.getMessage())));
            }
            uiExecutor.post(new UiCallback() {
                @Override
                public void onComplete() {
                    listener.onError(formId, errorDetail);
                }
            });
        }
        FormManager.displayDefaultErrorDialog(formId);
    }

    private static void showWebView(Form form, FormType formType) {
        Logger.log("ShowWebViewModule | showWebView | Showing form with ID: " + form.getFormId(), Severity.DEBUG);
        final FormLoader loader = LoaderRegistry.getInstance().getLoader(formType);
        FormCallbacks callbacks = LoaderRegistry.getInstance().getCallbacks(formType);

        // The form is registered and the state is set to SHOWING before the preload check, on both
        // paths.
        FormManager.registerForm(formType, form);
        NebulaState.setState(NebulaState.State.SHOWING);
        // Counts as preloaded only when the loader holds a form with the same ID and is in state
        // PRELOADED. For example, a loader that preloaded form 7 will not be reused for a request
        // for form 9, which takes the load path.
        boolean preloaded = (loader.getForm() != null) &&
                (form.getFormId() == loader.getForm().getFormId()) &&
                (loader.getLoadState() == FormLoader.LoadState.PRELOADED);
        if (preloaded) {
            startNebulaActivity(ContextManager.getInstance().getCurrentActivity(), formType);
        } else {
            Logger.log("ShowWebViewModule | showWebView | Form with ID " + form.getFormId() +
                    " wasn't preloaded. Loading form.", Severity.DEBUG);
            // Load path: the loader is prepared here, then the retry loop runs on its own thread.
            loader.load(form, formType);
            LoaderRegistry.refresh(loader);
            loadFormAsync(form, formType, loader, callbacks);
        }
    }

    private static void startNebulaActivity(Context activity, FormType formType) {
        Logger.log("ShowWebViewModule | startNebulaActivity", Severity.DEBUG);
        AnimationOptions animationOptions = SdkState.getAnimation();
        final Context current = activity;
        // The form type travels to NebulaActivity as an intent extra under a fixed key.
        Intent intent = new Intent(current, NebulaActivity.class);
        intent.putExtra("com.jalsanex.nebulacxsd.EXTRA_KEY_FORM_TYPE", formType);
        current.startActivity(intent);
        // When animation options are set, the context is cast to Activity to apply the transition,
        // so the caller must then pass an Activity.
        if (animationOptions != null)
            ((Activity) current).overridePendingTransition(animationOptions.getEnterAnimation(), animationOptions.getExitAnimation());
    }

    private static void loadFormAsync(final Form form, final FormType formType, final FormLoader loader, final FormCallbacks callbacks) {
        // A separate thread is needed because execute() waits on a lock after posting work to the
        // main looper; on the main thread, the posted WebView setup could not run until the
        // timeout ended the wait.
        new Thread(new Runnable() {
            @Override
            public void run() {
                startLoadWithRetry(form, formType, loader, callbacks);
            }
        }).start();
    }

    /**
     * Cancels any RetryModule still stored for this form type before storing the new one, so
     * SdkState tracks one retry chain per form type.
     */
    private static void startLoadWithRetry(Form form, FormType formType, FormLoader loader, FormCallbacks callbacks) {
        RetryConfig retryConfig = SdkState.getConfig().getRetryConfig();
        // The number of attempts comes from the configured show retries count.
        RetryData data = new RetryData(retryConfig.getShowRetriesCount());
        ShowRetryTask task = new ShowRetryTask(loader, form, formType, retryConfig, callbacks);
        ShowRetryListener listener = new ShowRetryListener(loader, form, formType);
        RetryModule retry = SdkState.getLoader(formType);
        if(retry != null){
            retry.cancel();
        }
        retry = new RetryModule(task, data, listener);
        SdkState.putLoader(formType, retry);
        retry.doTask();
    }

    /**
     * Performs one load attempt per execute() call. retryCounter and handler persist across the
     * attempts of one chain.
     */
    private static class ShowRetryTask implements RetryTask {

        /**
         * Shared between loader.startLoad and the timeout timer; both can wake the waiting worker
         * thread through it.
         */
        private final Object lock = new Object();
        private FormLoader loader;
        private Form form;
        private FormType formType;
        private RetryConfig retryPolicy;
        private Handler handler;
        private FormCallbacks callbacks;
        private int retryCounter = 0;

        ShowRetryTask(FormLoader loader, Form pageform, FormType formType, RetryConfig retryPolicy, FormCallbacks callbacks) {
            this.loader = loader;
            this.form = pageform;
            this.formType = formType;
            this.retryPolicy = retryPolicy;
            this.callbacks = callbacks;
        }

        @Override
        public boolean execute() {
            retryCounter++;
            Logger.log("RetryTask | execute | retryCounter:" + retryCounter, Severity.DEBUG);
            // Only on the final attempt does being offline fail it at once without loading: with a
            // count of 3, the third call returns false when there is no network. Earlier attempts
            // still try to load while offline.
            if (retryPolicy.getShowRetriesCount() == retryCounter && !PreferenceReader.isNetworkConnected(ContextManager.getInstance().getAppContext())) {
                return false;
            }
            // The loader gets the lock before the main-thread work is posted.
            loader.startLoad(lock);
            // Runs on the main thread, since WebView calls must happen there: it marks the loader
            // LOADING, installs the clients, starts the URL load and launches NebulaActivity.
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    loader.setLoadState(FormLoader.LoadState.LOADING);
                    loader.setWebViewClient(new NebulaWebViewClient(form, formType, callbacks.getProgressBar()));
                    LoaderRegistry.refresh(loader);
                    loader.setWebChromeClient(new FormWebChromeClient());
                    loader.loadUrl(form.getFormHtmlUrl());
                    startNebulaActivity(ContextManager.getInstance().getCurrentActivity(), formType);
                }
            };
            if (handler != null) {
                handler.removeCallbacks(runnable);
            }
            // A fresh main-looper handler is created for each attempt and kept in the field.
            handler = new Handler(Looper.getMainLooper());
            handler.post(runnable);
            // Bounds the attempt: after getShowRetriesTimeout() milliseconds the timer notifies
            // the lock, even if nothing else did.
            Timer timer = new Timer();
            timer.schedule(new TimerTask() {
                               @Override
                               public void run() {
                                   synchronized (lock) {
                                       lock.notifyAll();
                                   }
                               }
                           }
                    , retryPolicy.getShowRetriesTimeout());
            // An interrupt is only logged; the attempt then falls through to the isLoaded check
            // like any other wake-up.
            synchronized (lock) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Logger.log("RetryTask | execute |Error:" + e, Severity.DEBUG);
                }
            }
            // Cancelling stops a timer that has not fired yet from notifying later, and ends its
            // thread.
            timer.cancel();
            // The result depends on the loader's state, not on which wake-up ended the wait.
            return loader.isLoaded();
        }
    }

    /**
     * Receives the retry outcome: marks the loader PRELOADED on success, or resets it and reports
     * the failure.
     */
    private static class ShowRetryListener implements RetryListener {
        private FormLoader loader;
        private Form form;
        private FormType formType;

        ShowRetryListener(FormLoader loader, Form form, FormType formType) {
            this.loader = loader;
            this.form = form;
            this.formType = formType;
        }

        @Override
        public void onRetriesResultFail() {
            Logger.log("RetryTask | doShowWithRetry | onRetriesResultFail", Severity.DEBUG);
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoaderRegistry.refresh(loader);
                }
            });
            // Putting the loader back to INIT and resetting it means a later showWebView will not
            // treat it as preloaded.
            loader.setLoadState(FormLoader.LoadState.INIT);
            loader.reset();
            ErrorRegistry errorRegistry = ErrorRegistry.getInstance();
            ErrorDetail errorDetail;
            // The error depends on connectivity when the retries end: 10010 if a network is
            // connected, 10011 if not.
            if (PreferenceReader.isNetworkConnected(ContextManager.getInstance().getAppContext())) {
                errorDetail = errorRegistry.getError(10010);
            } else {
                errorDetail = errorRegistry.getError(10011);
            }
            // Uses the listener that showForm stored for this form type, which may be null if it
            // was cleared in the meantime.
            onShowFailed(form.getFormId(), formType, new NebulaException(errorDetail), CallbackRegistry.getFormShowListener(formType));
        }


        @Override
        public void onRetriesResultSuccess(int attemptNum) {
            Logger.log("RetryTask | doShowWithRetry | onRetriesResultSuccess, success attempt: " + attemptNum, Severity.DEBUG);
            // With PRELOADED set, a later showWebView for the same form ID skips loading and opens
            // the activity directly.
            loader.setLoadState(FormLoader.LoadState.PRELOADED);
        }

        @Override
        public void onRetryAttempt(int attemptNum, int totalAttempts) {
            Logger.log("RetryTask | doShowWithRetry | onRetryAttempt, Attempt num: " + attemptNum + "; Total retry attempts: " + totalAttempts, Severity.DEBUG);
            // Posted to the main thread, so the refresh does not run on the retry thread between
            // attempts.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoaderRegistry.refresh(loader);
                }
            });
        }
    }
}
