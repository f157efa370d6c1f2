/*
 * Collects a model number using the password-entry layout, retitling its label, input and button
 * for this purpose. A text watcher checks the length on each edit, enabling or disabling Next and
 * coloring the text black or red. Next passes the current text to the host's checkModelNumber. The
 * keyboard's Done action hides the keyboard and clears focus. Tapping the bar around the input, or
 * its label, focuses the field and opens the keyboard.
 */
package com.ge.haierapp.commissioning.geospringFragments;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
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
import com.ge.haierapp.viewUtility.MessageDialog;

/**
 * Asks for the water heater model number. Input is upper-cased, Next is enabled only at two or
 * more characters, and the text is passed to the host through checkModelNumber.
 */
public class ModelNumberFragment extends TrackedFragment {

    /**
     * Host callback, set in onAttach and cleared in onDetach; the click handlers use it directly.
     */
    private CommissioningView listener;

    /**
     * The layout's password field, reused here for the model number and held as a field so the
     * inner listeners can reach it.
     */
    private EditText geospringSerialNumberInput;

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.activity_commissioning_with_password, container, false);
        TextView title = (TextView) view.findViewById(R.id.commissioning_text_title);
        title.setText(R.string.commissioning_model_check_title);

        ImageView imageView = (ImageView)view.findViewById(R.id.commissioning_circle_image);
        imageView.setImageBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.img_commissioning_geospring_buy_acm));

        TextView content = (TextView)view.findViewById(R.id.commissioning_text_content);
        String fullMessage = getString(R.string.water_heater_enter_water_heater_model_number);
        final SpannableString spannable_message = new SpannableString(fullMessage);
        Drawable helpBtn = getResources().getDrawable(R.drawable.ic_help);
        // Bounds use the shared icon dimensions so the help icon fits the text line.
        helpBtn.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_height));
        // The '@' placeholder in the text is replaced by the clickable help icon
        int positon = fullMessage.indexOf('@');
        // The string must contain '@'. The icon and the clickable span both cover just that one
        // character.
        spannable_message.setSpan(new ImageSpan(helpBtn, ImageSpan.ALIGN_BOTTOM), positon, positon+1, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
        spannable_message.setSpan(new ClickableSpan()
        {
            @Override
            public void onClick(View widget)
            {
                // The dialog takes its title, body and OK label as string resource IDs.
                new MessageDialog(getActivity(),
                        R.string.popup_model_verify_title,
                        R.string.popup_model_verify_content,
                        R.string.popup_button_OK,
                        null).show();
            }
            @Override
            public void updateDrawState(TextPaint ds) {
                super.updateDrawState(ds);
                ds.setUnderlineText(false);
            }

        },positon, positon+1, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

        content.setText(spannable_message);
        // Without LinkMovementMethod, taps on the help span would not reach onClick.
        content.setMovementMethod(LinkMovementMethod.getInstance());

        final Button nextButton = (Button) view.findViewById(R.id.commissioning_button_next);
        nextButton.setText(R.string.buyAcmCheckButton);
        // Default to disabled, because they need to enter at least 2 characters of the model number
        nextButton.setEnabled(false);

        this.geospringSerialNumberInput = (EditText) view.findViewById(R.id.commissioning_ap_password_input);
        // AllCaps upper-cases each typed or pasted character as it enters, so "ab12" is shown and
        // sent as "AB12". This call replaces any filters the layout had set.
        this.geospringSerialNumberInput.setFilters(new InputFilter[] { new InputFilter.AllCaps() });

        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The text is read at click time, so the host receives exactly what is shown,
                // already upper-cased.
                String serialNumber = geospringSerialNumberInput.getText().toString();

                if (serialNumber == null) {
                    serialNumber = "";
                }
                // No check beyond the two-character gate happens in this fragment.
                listener.checkModelNumber(serialNumber);

            }
        });

        this.geospringSerialNumberInput.addTextChangedListener(new TextWatcher() {
            // Decides from length alone. "" or "A" (length 0 or 1) disables Next and turns the
            // text red; "AB" or longer enables it and turns it black. Before the first edit, the
            // text keeps the layout's color.
            private void validate(String s) {
                boolean shouldEnable = true;

                // Require at least 2 characters
                if(s.length() <= 1){
                    shouldEnable = false;
                }


                // Set the input color based on whether the user is allowed to click next
                if(shouldEnable){
                    ModelNumberFragment.this.geospringSerialNumberInput.setTextColor(Color.BLACK);
                } else {
                    ModelNumberFragment.this.geospringSerialNumberInput.setTextColor(Color.RED);
                }

                // Enable/disable next button
                nextButton.setEnabled(shouldEnable);
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Runs from both onTextChanged and afterTextChanged, so each edit validates twice
                // with the same text and reaches the same result.
                this.validate(s.toString());
            }

            @Override
            public void afterTextChanged(Editable s) {
                this.validate(s.toString());
            }
        });

        this.geospringSerialNumberInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                boolean handled = false;

                // Only Done is handled; for any other action, false leaves it to the default
                // handling.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    FragmentActivity activity = ModelNumberFragment.this.getActivity();
                    InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);

                    // Hide keyboard and clear focus of view
                    imm.hideSoftInputFromWindow(ModelNumberFragment.this.geospringSerialNumberInput.getWindowToken(), 0);
                    ModelNumberFragment.this.geospringSerialNumberInput.clearFocus();

                    // Returning true consumes the Done action.
                    handled = true;
                }

                return handled;
            }
        });

        // Shared by the bar layout and the label, so tapping either acts like tapping the field
        // itself.
        View.OnClickListener showPasswordKeyboard = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Give the edit box focus
                ModelNumberFragment.this.geospringSerialNumberInput.requestFocus();

                // Open the keyboard.
                InputMethodManager imm = (InputMethodManager) ModelNumberFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                // SHOW_IMPLICIT marks the request as not made explicitly by the user.
                imm.showSoftInput(ModelNumberFragment.this.geospringSerialNumberInput, InputMethodManager.SHOW_IMPLICIT);
            }
        };

        // Let the layout surrounding the input finish out the focus for user clicks
        LinearLayout passwordBarLayout = (LinearLayout) view.findViewById(R.id.commissioning_ap_password_layout);
        passwordBarLayout.setOnClickListener(showPasswordKeyboard);

        // Allow users to open the keyboard if they push the label title
        TextView passwordTitle = (TextView) view.findViewById(R.id.commissioning_text_ap_password);

        // The label is retitled for the model number in place of the password text.
        passwordTitle.setText(R.string.commissioning_model_number_Title);
        passwordTitle.setOnClickListener(showPasswordKeyboard);

        return view;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        try {
            // If the cast fails, listener stays null.
            listener = (CommissioningView) getActivity();
        } catch (ClassCastException e) {
            // The hosting activity does not implement the listener interface
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();

        listener = null;
    }
}
