/*
 * Wraps the support Fragment lifecycle so that subclasses hook in through template methods with no
 * super calls of their own. On every resume it reports a screen view named after the runtime
 * class, so each subclass is tracked under its own name. The host accessors forward to the
 * fragment's activity and context.
 */
package com.ge.haierapp.base;

import android.content.Context;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * Base of the app's fragments. Each time it resumes it reports its screen, named by its simple
 * class name, through AnalyticsTracker. Subclasses either override the Fragment callbacks or
 * these template methods, which the callbacks run: createView, attach, detach, resume and pause.
 */
public class TrackedFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Fragment's own onCreateView is never called, so the view comes only from createView.
        return createView(inflater, container, savedInstanceState);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        attach(context);
    }

    @Override
    public void onDetach() {
        super.onDetach();
        detach();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Sent before the subclass's resume, so every resume is counted even if resume throws.
        AnalyticsTracker.getInstance().trackScreenView(getClass().getSimpleName());
        resume();
    }

    @Override
    public void onPause() {
        // The subclass pauses first, while the fragment is still resumed; this mirrors onResume,
        // where super runs first.
        pause();
        super.onPause();
    }

    /**
     * Returns the fragment's view, or null for none, as onCreateView does.
     */
    public View createView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return null;
    }

    public void attach(Context context) {
    }

    public void detach() {
    }

    public void resume() {
    }

    public void pause() {
    }

    public FragmentActivity getHostActivity() {
        return getActivity();
    }

    public Context getHostContext() {
        return getContext();
    }

    public Resources getHostResources() {
        // Goes through getContext, so it needs the fragment to be attached to its host.
        return getHostContext().getResources();
    }

    public String getStringResource(int id) {
        return getHostContext().getString(id);
    }
}
