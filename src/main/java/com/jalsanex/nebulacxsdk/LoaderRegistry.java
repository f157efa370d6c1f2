/*
 * Lazily builds and caches a FormLoader and a FormCallbacks for each FormType, with the progress
 * bar starting hidden and indeterminate. refresh reads a loader's state and shows that form type's
 * bar only while the state is LOADING and the page has not ended.
 */
package com.jalsanex.nebulacxsdk;

import android.content.Context;
import android.view.View;
import android.widget.ProgressBar;

import java.util.HashMap;
import java.util.Map;

/**
 * Holds one FormLoader and one FormCallbacks per FormType, created on first use with the
 * application context, so that a form can load before and outlive the activity that shows it.
 * Used on the main thread.
 */
class LoaderRegistry {
    private static LoaderRegistry instance;

    private final Map<FormType, FormLoader> loaders = new HashMap<>();
    private final Map<FormType, FormCallbacks> callbacks = new HashMap<>();

    static synchronized LoaderRegistry getInstance() {
        if (instance == null) {
            instance = new LoaderRegistry();
        }
        return instance;
    }

    private Context getContext() {
        // Views are built on the application context, so they hold no activity and each new
        // NebulaActivity can reuse them.
        return ContextManager.getInstance().getAppContext();
    }

    FormLoader getLoader(FormType formType) {
        FormLoader loader = loaders.get(formType);
        if (loader == null) {
            loader = new FormLoader(getContext());
            loaders.put(formType, loader);
        }
        return loader;
    }

    FormCallbacks getCallbacks(FormType formType) {
        FormCallbacks formCallbacks = callbacks.get(formType);
        if (formCallbacks == null) {
            ProgressBar progressBar = new ProgressBar(getContext());
            progressBar.setIndeterminate(true);
            progressBar.setVisibility(View.GONE);
            formCallbacks = new FormCallbacks(progressBar);
            callbacks.put(formType, formCallbacks);
        }
        return formCallbacks;
    }

    /**
     * Shows the loader's state: its progress bar is visible while the page loads.
     */
    static void refresh(FormLoader loader) {
        // A loader that was never given a form has no type, so there is no bar to update.
        if (loader == null || loader.getFormType() == null) {
            return;
        }
        // For example, state LOADING with loaded false shows the bar, while loaded true, or state
        // PRELOADED or SHOWED, hides it.
        boolean loading = loader.getLoadState() == FormLoader.LoadState.LOADING && !loader.isLoaded();
        // getCallbacks creates the bar if this type had none yet, so refresh always finds one.
        getInstance().getCallbacks(loader.getFormType()).getProgressBar()
                .setVisibility(loading ? View.VISIBLE : View.GONE);
    }
}
