/*
 * Shows an error screen, which SplashActivity opens for status 1000 or when the saved account
 * could not be loaded. onCreate formats the error text with a call-center number chosen from the
 * saved country. When the "BadPaddingException" extra is true, it switches to the bad-padding text
 * and reveals the re-sign-in area. Re-sign-in wipes the "save" preferences, clears
 * SplashActivity.badPaddingError and opens WelcomeActivity; close just finishes.
 */
package com.ge.haierapp;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;

import com.ge.commonframework.systemUtility.DataManager;
import com.ge.haierapp.viewUtility.FontStyler;

public class InvalidCertificateActivity extends Activity {

    @BindView(R.id.InvalidCertificateContent)
    TextView contentView;
    @BindView(R.id.layoutResignIn)
    View resignInLayout;
    @OnClick(R.id.buttonCloseApp)
    void closeApp(){
        finish();
    }


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_invalid_certificate);
        ButterKnife.bind(this);
        FontStyler.applyFont(this, getWindow().getDecorView().getRootView());
        String userCountryInfo = DataManager.LoadDataFromLocal(this,"user_country_information");
        String telephone = getString(R.string.customer_call_center_number_US);
        // default is US
        if(!userCountryInfo.equalsIgnoreCase("US") && !userCountryInfo.equalsIgnoreCase("")&& !userCountryInfo.equalsIgnoreCase("null")&& !userCountryInfo.equalsIgnoreCase("CA")) {
            telephone = getString(R.string.customer_call_center_number_EU);
        }
        String invalidContent = getString(R.string.error_invalid_certificate);
        Boolean badPadding = getIntent().getBooleanExtra("BadPaddingException", false);
        if (badPadding){
            invalidContent = getString(R.string.error_seed_bad_padding_exception);
            resignInLayout.setVisibility(View.VISIBLE);
        }

        // The chosen message is a format string, and the phone number fills its placeholder.
        contentView.setText(String.format(invalidContent, telephone));
    }


    @OnClick(R.id.buttonReSignin) void reSignIn(){
        //clear all saved data
        SharedPreferences landingpreferences = getBaseContext().getSharedPreferences("save", getBaseContext().MODE_PRIVATE); // 0 - for private mode
        android.content.SharedPreferences.Editor editor = landingpreferences.edit();
        // commit writes synchronously, so the cleared preferences are on disk before the welcome
        // screen starts.
        editor.clear();
        editor.commit();
        // Cleared so that a later splash launch does not route straight back to this screen.
        SplashActivity.badPaddingError = false;

        Intent intent = new Intent(this, WelcomeActivity.class);
        startActivity(intent);
        finish();
    }

}
