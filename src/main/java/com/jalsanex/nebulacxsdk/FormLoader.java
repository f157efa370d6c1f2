/*
 * Works as a handshake between a waiting thread and page events. startLoad stores a lock object
 * and clears the loaded flag, and onPageLoaded sets the flag and notifies that lock outside the
 * loader's own monitor. load chooses the form, setLoadState and getLoadState carry the lifecycle
 * that LoaderRegistry.refresh displays, and reset drops the form and blanks the page.
 */
package com.jalsanex.nebulacxsdk;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;

/**
 * The WebView that a form's page loads into, one per FormType (LoaderRegistry), and shown by
 * NebulaActivity. Each load attempt hands it the lock that the attempt waits on; the end of the
 * page (NebulaWebViewClient.onPageFinished) marks it loaded and wakes that lock.
 */
class FormLoader extends WebView {

    enum LoadState {
        INIT, LOADING, PRELOADED, SHOWED
    }

    private volatile LoadState loadState = LoadState.INIT;
    /**
     * Volatile so that a thread waiting on the lock sees the flag that onPageLoaded set on the
     * main thread.
     */
    private volatile boolean loaded;
    private Form form;
    private FormType formType;
    private Object lock;

    @SuppressLint("SetJavaScriptEnabled")
    FormLoader(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        getSettings().setDomStorageEnabled(true);
    }

    /**
     * Takes the form whose page the next attempts load.
     */
    void load(Form form, FormType formType) {
        this.form = form;
        this.formType = formType;
        // Clears loaded so that the end of an earlier page does not count for the new form.
        loaded = false;
    }

    Form getForm() {
        return form;
    }

    FormType getFormType() {
        return formType;
    }

    /**
     * Starts an attempt: the page counts as not loaded until it ends, which notifies the lock.
     */
    synchronized void startLoad(Object lock) {
        // A waiter should call this before the page load begins, so that a fast page end finds the
        // lock to notify.
        this.lock = lock;
        loaded = false;
    }

    /**
     * The page has ended: marks it loaded and wakes the attempt waiting on the lock.
     */
    void onPageLoaded() {
        Object waiting;
        // The flag and lock are handled under the loader's monitor, but the notify happens after
        // leaving it, so this thread never holds both monitors at once.
        synchronized (this) {
            loaded = true;
            waiting = lock;
        }
        // With no attempt started, or after reset, the flag is set and no one is woken.
        if (waiting != null) {
            synchronized (waiting) {
                waiting.notifyAll();
            }
        }
    }

    boolean isLoaded() {
        return loaded;
    }

    LoadState getLoadState() {
        return loadState;
    }

    void setLoadState(LoadState loadState) {
        this.loadState = loadState;
    }

    /**
     * Drops the form after every attempt failed. Callable from any thread: the page is cleared on
     * the main thread.
     */
    synchronized void reset() {
        form = null;
        lock = null;
        loaded = false;
        // WebView calls must come from the main thread, so the blank page is posted there while
        // the fields are cleared at once on the calling thread.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                loadUrl("about:blank");
            }
        });
    }
}
