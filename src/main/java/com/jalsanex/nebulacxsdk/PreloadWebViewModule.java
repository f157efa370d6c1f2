/*
 * Preloads a form into a FormLoader WebView with retries and reports the result to a
 * FormErrorListener. loadForm checks availability and the form, and stores the listener by
 * FormType. preloadWebView then registers the form, sets NebulaState to LOADING and starts a
 * background thread. That thread cancels any earlier RetryModule for the same type and runs a new
 * one; each attempt loads the form URL on the main thread and blocks on a lock until it is
 * notified or a timeout timer wakes it. RetryCallbacks turn the outcome into PRELOADED and LOADED
 * with a success callback, or into INIT with error 10010 or 10011 sent to the listener.
 */
package com.jalsanex.nebulacxsdk;

import android.os.Handler;
import android.os.Looper;

import com.jalsanex.event.model.EventProcessor;
import com.jalsanex.event.model.LoadFormCallbackEvent;

import java.util.Timer;
import java.util.TimerTask;

class PreloadWebViewModule {

    /**
     * Throws ServiceException 10040 when NebulaActivity.isAvailable() is false. Throws 10024 when the form
     * is missing or fails validation. In both cases nothing is registered.
     */
    static void loadForm(int formId, FormType formType, FormErrorListener listener) throws NebulaException {
        Logger.log("PreloadWebViewModule | loadForm | formId: " + formId, Severity.INFO);

        if (!NebulaActivity.isAvailable()) {
            Logger.log("PreloadWebViewModule | showForm | Some form already displaying. We can't load form " + formId, Severity.DEBUG);
            ErrorRegistry instance = ErrorRegistry.getInstance();
            throw new ServiceException(instance.getError(10040));
        }

        Form form = FormManager.findForm(formId);

        if (form == null || !FormManager.validateForm(form)) {
            Logger.log("PreloadWebViewModule | loadForm | Didn't found form by ID " + formId + " OR form didn't pass validation", Severity.DEBUG);
            ErrorRegistry instance = ErrorRegistry.getInstance();
            throw new ServiceException(instance.getError(10024));
        }

        Logger.log("PreloadWebViewModule | loadForm | Find form by ID '" + form.getFormId() + "' - type: " + formType + "; formHtmlUrl: " + form.getFormHtmlUrl(), Severity.DEBUG);

        // The listener is stored before loading starts because the retry callbacks read it back
        // from CallbackRegistry by FormType, not from this argument.
        CallbackRegistry.setFormLoadListener(formType, listener);
        preloadWebView(form, formType);
    }

    /**
     * Delivers a load failure through the executor registered as CallBackExecutorService. When the
     * listener is null, nothing happens at all, not even the event log. For FormType.code it also
     * logs an onFormLoadFailed event with the error code, the message and SdkState.getFormId for
     * that type.
     */
    static void notifyLoadFailed(final int formId, FormType formType, NebulaException exception, final FormErrorListener formLoadListener) {
        UiExecutor executor = (UiExecutor) ServiceLocator.getService("CallBackExecutorService");

        if (formLoadListener != null) {
            // This is read once and kept final so the callback posted below can use it later.
            final ErrorDetail errorDetail = exception.getError();

            if (formType == FormType.code) {
                EventLoggerService loggerService = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
                LoadFormCallbackEvent event = new LoadFormCallbackEvent("onFormLoadFailed", errorDetail.getCode(), errorDetail.getMessage(), SdkState.getFormId(formType));
                loggerService.logEvent(EventProcessor.process(event));
            }

            executor.post(new UiCallback() {
                @Override
                public void onComplete() {
                    formLoadListener.onError(formId, errorDetail);
                }
            });
        }
    }

    /**
     * Does the same delivery as notifyLoadFailed, but takes no FormType and logs no event.
     */
    static void notifyCallbackFailed(final int formId, NebulaException exception, final FormErrorListener formLoadListener) {
        UiExecutor executor = (UiExecutor) ServiceLocator.getService("CallBackExecutorService");

        if (formLoadListener != null) {
            final ErrorDetail errorDetail = exception.getError();
            executor.post(new UiCallback() {
                @Override
                public void onComplete() {
                    formLoadListener.onError(formId, errorDetail);
                }
            });
        }
    }

    /**
     * Runs on the caller's thread. It prepares the loader and state, then hands the slow, blocking
     * attempts to a new thread.
     */
    private static void preloadWebView(final Form form, final FormType formType) {
        Logger.log("PreloadWebViewModule | preloadWebView | Loading form with ID: " + form.getFormId() + "; FormType: " + formType, Severity.DEBUG);
        final FormLoader loader = LoaderRegistry.getInstance().getLoader(formType);
        final FormCallbacks callbacks = LoaderRegistry.getInstance().getCallbacks(formType);

        // The form is registered for its type even when the SUBMIT_PENDING check below aborts the
        // load.
        FormManager.registerForm(formType, form);

        // While a submit is pending, no load starts: the state is left unchanged, no retry thread
        // runs and this path fires no listener callback.
        if (NebulaState.State.SUBMIT_PENDING == NebulaState.getState()) {
            Logger.log("PreloadWebViewModule | preloadWebView | Loading fro was aborted. Reason: loading form when Submit Pending in process" , Severity.DEBUG);
            return;
        }

        // Asking again for the form already in the loader only adds log lines; execution continues
        // to the reload below in every case.
        if (loader.getForm() != null && form.getFormId() == loader.getForm().getFormId()) {
            Logger.log("PreloadWebViewModule | preloadWebView | Form with ID " + form.getFormId() + " already set up in WebView. Type: " + formType, Severity.DEBUG);
            if (loader.getLoadState() != FormLoader.LoadState.PRELOADED) {
                Logger.log("PreloadWebViewModule | preloadWebView | Form with ID " + form.getFormId() + " loading. Interrupt. Reloading the form.", Severity.DEBUG);
            } else if (loader.getLoadState() != FormLoader.LoadState.SHOWED) {
                Logger.log("PreloadWebViewModule | preloadWebView | Form with ID " + form.getFormId() + " was showed. Reloading the form.", Severity.DEBUG);
            }
        }

        // LOADING is set before the retry thread starts; onRetriesResultSuccess later moves the
        // state to LOADED.
        NebulaState.setState(NebulaState.State.LOADING);
        loader.load(form, formType);
        LoaderRegistry.refresh(loader);

        // The attempts run off the caller's thread because execute blocks while it waits for each
        // load.
        runInBackground(form, formType, loader, callbacks);
    }

    /**
     * Each call starts a new plain thread; cancelling an older run happens in executeRetries, not
     * here.
     */
    private static void runInBackground(final Form form, final FormType formType, final FormLoader loader, final FormCallbacks callbacks) {
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                executeRetries(form, formType, loader, callbacks);
            }
        });
        thread.start();
    }

    /**
     * RetryData gets only a count, so its timeout is 0 and every attempt starts without a delay.
     * Pacing comes from the per-attempt wait inside execute instead. For example, with 5 retries,
     * the attempts follow each other back to back, each waiting up to the preload timeout.
     */
    private static void executeRetries(Form form, FormType formType, FormLoader loader, FormCallbacks callbacks) {
        RetryConfig config = SdkState.getConfig().getRetryConfig();
        RetryData retryData = new RetryData(config.getPreloadRetriesCount());
        RetryExecutor retryTask = new RetryExecutor(loader, form, formType, config, callbacks);
        RetryCallbacks retryListener = new RetryCallbacks(loader, form, formType);

        // Only one RetryModule is kept per FormType. The old one is flagged cancelled before the
        // new one is stored, and it stops at its next cancel check, which can come after its
        // current execute returns.
        RetryModule retryModule = SdkState.getLoader(formType);
        if (retryModule != null) {
            retryModule.cancel();
        }

        retryModule = new RetryModule(retryTask, retryData, retryListener);
        SdkState.putLoader(formType, retryModule);
        // doTask runs the whole attempt loop on this background thread. It returns after a result
        // callback or when a cancel check exits.
        retryModule.doTask();
    }

    /**
     * Makes one preload attempt per execute call. retryCounter persists across calls from the same
     * RetryModule, so it equals the 1-based attempt number.
     */
    private static class RetryExecutor implements RetryTask {
        /**
         * execute waits on this monitor. It is handed to the loader through startLoad and is also
         * notified by the timeout timer.
         */
        private final Object lock = new Object();
        private FormLoader webView;
        private Form form;
        private FormType formType;
        private RetryConfig retryConfig;
        private FormCallbacks progressBarHolder;
        private Handler handler;
        private int retryCounter = 0;

        RetryExecutor(FormLoader webView, Form form, FormType formType, RetryConfig retryConfig, FormCallbacks progressBarHolder) {
            this.webView = webView;
            this.form = form;
            this.formType = formType;
            this.retryConfig = retryConfig;
            this.progressBarHolder = progressBarHolder;
        }

        @Override
        public boolean execute() {
            retryCounter++;
            Logger.log("RetryTask | execute | RetryCounter: " + retryCounter, Severity.DEBUG);
            boolean loaded;

            // On the last attempt only, with no network connection, the load is skipped and the
            // attempt counts as failed. For example, with a count of 5, attempts 1 to 4 always
            // load, and attempt 5 loads only when connected.
            if (retryConfig.getPreloadRetriesCount() == retryCounter && !PreferenceReader.isNetworkConnected(ContextManager.getInstance().getAppContext())) {
                loaded = false;
            } else {
                webView.startLoad(lock);

                // WebView calls must run on the main thread, so the client setup and loadUrl are
                // posted there. Each attempt attaches a fresh NebulaWebViewClient and sets the
                // LOADING state.
                Runnable r = new Runnable() {
                    public void run() {
                        webView.setLoadState(FormLoader.LoadState.LOADING);
                        webView.setWebViewClient(new NebulaWebViewClient(form, formType, progressBarHolder.getProgressBar()));
                        LoaderRegistry.refresh(webView);
                        webView.setWebChromeClient(new FormWebChromeClient());
                        webView.loadUrl(form.getFormHtmlUrl());
                    }
                };

                if (handler != null) {
                    handler.removeCallbacks(r);
                }
                handler = new Handler(Looper.getMainLooper());
                handler.post(r);

                // The timer notifies the lock after getPreloadRetriesTimeout milliseconds, so a
                // load that never signals still ends the attempt; with QAConfig's values that is
                // 30000 ms.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        // interrupt wait
                        synchronized (lock) {
                            lock.notifyAll();
                        }
                    }
                }, retryConfig.getPreloadRetriesTimeout());

                synchronized (lock) {
                    try {
                        // Any notifyAll on the lock ends the wait, whether it comes from the
                        // loader or the timer. The result is then read from isLoaded, not from
                        // what caused the wake-up.
                        lock.wait();
                    } catch (InterruptedException e) {
                        Logger.log("RetryTask | execute |Error:" + e, Severity.DEBUG);
                    }
                }

                // This stops the timer thread whether or not it has already fired.
                timer.cancel();
                // This value becomes the RetryModule's success test: true ends the retries, and
                // false moves on to the next attempt.
                loaded = webView.isLoaded();
            }

            return loaded;
        }
    }

    /**
     * Maps RetryModule outcomes onto the loader's state, NebulaState, SdkState and the
     * FormErrorListener stored for the form type.
     */
    private static class RetryCallbacks implements RetryListener {
        private FormLoader webView;
        private Form form;
        private FormType formType;

        RetryCallbacks(FormLoader webView, Form form, FormType formType) {
            this.webView = webView;
            this.form = form;
            this.formType = formType;
        }

        @Override
        public void onRetriesResultFail() {
            Logger.log("RetryTask | doLoadWithRetry | onRetriesResultFail", Severity.DEBUG);

            // The refresh is posted to the main looper because this callback runs on the retry
            // thread.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoaderRegistry.refresh(webView);
                }
            });

            // The loader goes back to INIT, the state it holds before any attempt.
            webView.setLoadState(FormLoader.LoadState.INIT);

            ErrorRegistry instance = ErrorRegistry.getInstance();
            ErrorDetail errorDetail;
            // The error code depends on connectivity when the retries run out: 10010 when a
            // network is connected, 10011 when it is not.
            if (PreferenceReader.isNetworkConnected(ContextManager.getInstance().getAppContext())) {
                errorDetail = instance.getError(10010);
            } else {
                errorDetail = instance.getError(10011);
            }

            // The listener is looked up by FormType now, not captured when loading began, and
            // notifyLoadFailed skips delivery if none is stored.
            PreloadWebViewModule.notifyLoadFailed(form.getFormId(), formType, new NebulaException(errorDetail), CallbackRegistry.getFormLoadListener(formType));
        }

        @Override
        public void onRetriesResultSuccess(final int attempt) {
            Logger.log("RetryTask | doLoadWithRetry | onRetriesResultSuccess, success attempt: " + attempt, Severity.DEBUG);

            // PRELOADED marks the loader ready to show, and LOADED replaces the LOADING state set
            // in preloadWebView.
            webView.setLoadState(FormLoader.LoadState.PRELOADED);
            NebulaState.setState(NebulaState.State.LOADED);

            final FormErrorListener listener = CallbackRegistry.getFormLoadListener(formType);
            if (listener != null) {
                // Unlike the failure path, this uses a new MainThreadExecutor instead of the
                // registered CallBackExecutorService. The success event, with the winning attempt
                // number, is logged inside the posted callback, followed by the listener's
                // one-argument onError with the form id.
                MainThreadExecutor executor = new MainThreadExecutor();
                executor.post(new UiCallback() {
                    @Override
                    public void onComplete() {
                        EventLoggerService loggerService = (EventLoggerService) ServiceLocator.getService("EventLoggerService");
                        LoadFormCallbackEvent event = new LoadFormCallbackEvent("onFormLoadSuccess", attempt);
                        loggerService.logEvent(EventProcessor.process(event));

                        listener.onError(form.getFormId());
                    }
                });
            } else {
                Logger.log("RetryTask | doLoadWithRetry | onRetriesResultSuccess, Callback for form with id: " + form.getFormId() + " doesn't exist", Severity.DEBUG);
            }
        }

        @Override
        public void onRetryAttempt(final int attemptNum, int totalRetries) {
            Logger.log("RetryTask | doLoadWithRetry | onRetryAttempt, Attempt num: " + attemptNum + "; Total retry doLoadWithRetry: " + totalRetries, Severity.DEBUG);

            // The refresh runs on the main thread, and this post does not wait for it before the
            // attempt starts.
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    LoaderRegistry.refresh(webView);
                }
            });

            // RetryModule calls this just before each execute, so the number stored is the 1-based
            // attempt about to run.
            SdkState.setFormId(attemptNum, formType);
        }
    }

}
