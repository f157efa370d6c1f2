package com.jalsanex.nebulacxsdk;

import android.app.Activity;

/**
 * Public entry point; every call goes straight to NebulaCore.showForm.
 */
public abstract class Nebula {

    public static void showForm(Activity activity, int formId, FormListener formListener) {
        NebulaCore.showForm(activity, formId, formListener);
    }

}
