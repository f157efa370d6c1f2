/*
 * Collects an eight-letter access-point password for commissioning and hands it to the host
 * activity through CommissioningView. onCreateView picks the guide text and image from the stored
 * appliance type, forces input to upper case and at most eight characters, and enables Next only
 * when the whole text matches the pattern. For ComfortSplitAC with a running SessionCountdown,
 * Next shows a progress dialog and posts pendingTimeout to fire when the countdown ends;
 * cancelWaiting then dismisses the dialog and advances. onSaveInstanceState removes that callback,
 * and onResume reposts it with the remaining time, or ends the wait at once if the countdown has
 * stopped.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ge.haierapp.MainThreadHelper;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.utils.SessionCountdown;
import com.ge.haierapp.viewUtility.ContextBoundDialog;

import java.util.regex.Pattern;

public class ApPasswordFragment extends TrackedFragment {
    private CommissioningView listener;
    private ContextBoundDialog progressDialog;
    private EditText passwordInput;
    /**
     * Anchored regex: the whole text must be one or more of the listed upper-case letters, so A,
     * E, I, O, U and digits never pass; updateNextState uses it together with the exact-length
     * check.
     */
    private final String passwordPattern = "^[BCDFGHJKLMNPQRSTVWXYZ]+$";
    /**
     * Enforced twice: the LengthFilter stops typing past 8 characters, and updateNextState
     * requires exactly 8, so seven valid letters still leave Next disabled.
     */
    private final int maxPasswordLength = 8;
    private CommissioningSelectApplianceActivity.ApplianceType applianceType;
    /**
     * Non-null only while Next is waiting on the countdown; onSaveInstanceState, onResume and
     * cancelWaiting all test or clear it.
     */
    private Runnable pendingTimeout;

    public ApPasswordFragment() {
        // Required empty public constructor
    }

    /**
     * Ends the wait that Next started: dismisses the dialog if one exists, advances the host if it
     * is attached, and clears pendingTimeout so onResume will not repost it. It runs either from
     * the posted timeout or from onResume when the countdown has already stopped.
     */
    private void cancelWaiting() {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }
        if (listener != null) {
            listener.showNextStep();
        }

        pendingTimeout = null;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.activity_commissioning_with_password, container, false);

        ((TextView) (view.findViewById(R.id.commissioning_text_title))).setText(R.string.commissioning_captouch_step1_title);
        // Read here only to choose the guide text and image; the Next handler reads the selection
        // again at click time.
        applianceType = CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity());

        int stringId, drawableId;

        // Only ComfortSplitAC gets its own label guide; every other type shares the default text
        // and image.
        switch (applianceType) {
            case ComfortSplitAC:
                stringId = R.string.commissioning_comfort_split_step1_guide2_content;
                drawableId = R.drawable.img_comfort_split_appliance_info_label_magnified;
                break;
            default:
                stringId = R.string.commissioning_comfort_step1_guide3_content;
                drawableId = R.drawable.img_comfort_step1;
                break;
        }

        ((TextView) (view.findViewById(R.id.commissioning_text_content))).setText(stringId);
        ((ImageView) (view.findViewById(R.id.commissioning_circle_image))).setImageBitmap(BitmapFactory.decodeResource(getResources(), drawableId));

        final Button nextButton = (Button) view.findViewById(R.id.commissioning_button_next);
        nextButton.setText(R.string.next);
        // Starts disabled because the field starts empty, and empty text fails the pattern.
        nextButton.setEnabled(false);

        passwordInput = (EditText) view.findViewById(R.id.commissioning_ap_password_input);

        // AllCaps upper-cases letters as they are typed, so "bcdfghjk" is stored as "BCDFGHJK" and
        // can pass the pattern; LengthFilter drops input beyond 8 characters.
        InputFilter[] FilterArray = new InputFilter[2];
        FilterArray[0] = new InputFilter.AllCaps();
        FilterArray[1] = new InputFilter.LengthFilter(maxPasswordLength);

        passwordInput.setFilters(FilterArray);

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String password = passwordInput.getText().toString();

                if (password == null) {
                    password = "";
                }

                // The password reaches the host before the branch below, so it is set even when
                // advancing is deferred.
                listener.setApPassword(password);

                switch (CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity())) {
                    case ComfortSplitAC:
                        // With the countdown running, advancing waits until it ends: with 12000 ms
                        // remaining, the dialog stays up about 12 s and then cancelWaiting
                        // advances. With no countdown running, the flow advances at once.
                        if (SessionCountdown.isRunning()) {
                            progressDialog.show();

                            pendingTimeout = new Runnable() {
                                @Override
                                public void run() {
                                    cancelWaiting();
                                }
                            };

                            // The delay is the countdown's remaining time, so the wait ends
                            // together with the session countdown.
                            MainThreadHelper.postDelayed(pendingTimeout, SessionCountdown.getRemainingMillis());
                        } else {
                            listener.showNextStep();
                        }

                        break;
                    default:
                        listener.showNextStep();
                        break;
                }
            }
        });

        // Both onTextChanged and afterTextChanged recompute the state, so the button and the text
        // colour follow every edit.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void afterTextChanged(Editable s) {
                updateNextState(s.toString());
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateNextState(s.toString());
            }

            private void updateNextState(String s) {
                // The text must match the pattern and be exactly 8 long: "BCDFGHJK" enables Next
                // in black, while "BCDFGHJA" (contains a vowel) and "BCD" (too short) leave it
                // disabled in red.
                boolean allowNext = Pattern.compile(passwordPattern).matcher(s).matches() && s.length() == maxPasswordLength;

                if (allowNext) {
                    passwordInput.setTextColor(Color.BLACK);
                } else {
                    passwordInput.setTextColor(Color.RED);
                }

                nextButton.setEnabled(allowNext);
            }
        });

        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                // Only the Done action is consumed, by hiding the keyboard and dropping focus; any
                // other action returns false so the default handling still runs.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FragmentActivity context = getActivity();
                    getContext();
                    InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);
                    
                    passwordInput.clearFocus();
                    
                    handled = true;
                }
                return handled;
            }
        });

        // Shared by the surrounding layout and the label, so tapping either one focuses the field
        // and asks for the soft keyboard.
        View.OnClickListener focusOnInput = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                passwordInput.requestFocus();
                FragmentActivity context = getActivity();
                getActivity();
                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);

                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        ((LinearLayout)(view.findViewById(R.id.commissioning_ap_password_layout))).setOnClickListener(focusOnInput);
        ((TextView)(view.findViewById(R.id.commissioning_text_ap_password))).setOnClickListener(focusOnInput);

        // Built once per view and kept hidden until Next defers advancing; cancelWaiting dismisses
        // it.
        progressDialog = new ContextBoundDialog(getContext(), null, getString(R.string.commissioning_comfort_split_gathering_information_body));

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            // If the activity is not a CommissioningView, the cast exception is swallowed and
            // listener stays null.
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The container activity does not implement the interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so that cancelWaiting, if it runs after detach, skips the host.
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Removing the callback keeps the timeout from firing while the fragment is stopped;
        // onResume reposts it with the remaining time measured then.
        if (pendingTimeout != null) {
            MainThreadHelper.removeCallbacks(pendingTimeout);
        }

        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        // The old post is removed before reposting so the timeout cannot fire twice; if the
        // countdown ended while paused, the wait finishes immediately.
        if (pendingTimeout != null) {
            if (SessionCountdown.isRunning()) {
                MainThreadHelper.removeCallbacks(pendingTimeout);
                MainThreadHelper.postDelayed(pendingTimeout, SessionCountdown.getRemainingMillis());
            } else {
                cancelWaiting();
            }
        }

        // ADJUST_PAN shifts the window so the focused password field stays visible above the soft
        // keyboard.
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN);
        
        super.onResume();
    }
}
