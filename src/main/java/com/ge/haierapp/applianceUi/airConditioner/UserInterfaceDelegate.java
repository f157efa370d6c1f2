package com.ge.haierapp.applianceUi.airConditioner;

/**
 * Interface for fragments to coordinate certain UI updating requirements with the hosting Activity.
 */
public interface UserInterfaceDelegate {
    void connectXmpp();
    /**
     * Called by each fragment when it resumes: the host brings its toolbar in line with the
     * fragment shown (drawer indicator on a top screen, back arrow on a pushed one).
     */
    void refreshUserInterface();
    void setActionBarColor(int id);
    /**
     * positiveCallback may be null. The fragments here pass null for an alert that needs no
     * action.
     */
    void showAlertDialog(String message, String title, com.afollestad.materialdialogs.MaterialDialog.ButtonCallback positiveCallback);
    void showConfirmDialog(String message, String title, com.afollestad.materialdialogs.MaterialDialog.ButtonCallback positiveCallback);
}
