/*
 * Shows the commissioning step where the user types the password of the appliance's access point.
 * Typed letters are upper-cased and capped at eight characters, and a text watcher colors the
 * field and enables Next only for an exact eight-character match of the allowed letter set.
 * Pressing Next sends the text to the host through setApPassword and then calls showNextStep. The
 * host activity is kept as the callback from onAttach until onDetach. Tapping the surrounding
 * layout or its label focuses the field and asks for the keyboard.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningView;

import java.util.regex.Pattern;

public class ApPasswordFragment extends TrackedFragment {
    private CommissioningView callback;
    private EditText passwordInput;
    /**
     * Allows only the upper-case consonants B–Z; A, E, I, O and U are excluded. The regex accepts
     * any length of one or more, so length is checked on its own in updateValidity.
     */
    private final String passwordPattern = "^[BCDFGHJKLMNPQRSTVWXYZ]+$";
    /**
     * Used both as the cap on typed input and as the exact length updateValidity requires. For
     * example, seven characters keep Next disabled, and a ninth character is never inserted.
     */
    private final int maxPasswordLength = 8;

    public ApPasswordFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.activity_commissioning_with_password, container, false);

        ((TextView) v.findViewById(R.id.commissioning_text_title)).setText(R.string.commissioning1of5a_Title);
        ((ImageView) v.findViewById(R.id.commissioning_circle_image))
                .setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_images_c3));
        ((TextView) v.findViewById(R.id.commissioning_text_content))
                .setText(R.string.water_heater_enter_password_connect_plus_body_message);
        final Button nextButton = (Button) v.findViewById(R.id.commissioning_button_next);

        nextButton.setText(R.string.next);
        // Next starts disabled and only the text watcher turns it on.
        nextButton.setEnabled(false);
        passwordInput = (EditText) v.findViewById(R.id.commissioning_ap_password_input);
        // AllCaps upper-cases letters before they are stored, so typing "bcdfghjk" stores
        // "BCDFGHJK", which matches the pattern. LengthFilter rejects characters past the eighth.
        passwordInput.setFilters(new InputFilter[] { new InputFilter.AllCaps(),
                new InputFilter.LengthFilter(maxPasswordLength) });

        // on-click listener
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is sent as typed, with no trimming; Next is only enabled after the
                // watcher has accepted it.
                String password = passwordInput.getText().toString();
                if(password == null) {
                    password = "";
                }
                // The entered password reaches the host through setApPassword before the step
                // closes.
                callback.setApPassword(password);
                callback.showNextStep();
            }
        });

        // The watcher re-runs the check on every edit, so deleting a character from a valid
        // password turns the field red and disables Next again.
        passwordInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                updateValidity(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                updateValidity(s.toString());
            }

            // For example, "BCDFGHJK" matches and is eight long, so it shows black and Next is
            // enabled. "BCDFGHJA" fails on the A, and "BCDF" fails on length; both show red and
            // disable Next.
            private void updateValidity(String s) {
                Pattern pattern = Pattern.compile(passwordPattern);
                boolean isValid = pattern.matcher(s).matches() && s.length() == maxPasswordLength;
                if (isValid) {
                    passwordInput.setTextColor(Color.BLACK);
                } else {
                    passwordInput.setTextColor(Color.RED);
                }
                nextButton.setEnabled(isValid);
            }
        });

        // Returns true only for the Done action, so the keyboard handles every other action
        // itself.
        passwordInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                boolean handled = false;
                if (actionId == EditorInfo.IME_ACTION_DONE) {

                    //Hide keyboard
                    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getContext().INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(passwordInput.getWindowToken(), 0);

                    //clear focus from the input box
                    passwordInput.clearFocus();

                    handled = true;
                }
                return handled;
            }
        });

        //Add on click event for whole layout
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //sets focus and shows keyboard
                passwordInput.requestFocus();
                // The same listener serves both the layout and the label, so a tap on either
                // behaves like a tap on the field.
                InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(getActivity().INPUT_METHOD_SERVICE);
                imm.showSoftInput(passwordInput, InputMethodManager.SHOW_IMPLICIT);
            }
        };
        ((LinearLayout) v.findViewById(R.id.commissioning_ap_password_layout)).setOnClickListener(onClickListener);
        ((TextView) v.findViewById(R.id.commissioning_text_ap_password)).setOnClickListener(onClickListener);

        return v;
    }

    /**
     * Stores the host activity as the callback the Next button relies on. If the cast fails, the
     * exception is swallowed and callback keeps its previous value.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        try {
            callback = (CommissioningView)getActivity();
        } catch (ClassCastException e) {
            // host activity does not implement CommissioningView
        }
    }

    /**
     * Dropping the reference keeps the fragment from holding the activity after it is detached.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        callback = null;
    }
}
