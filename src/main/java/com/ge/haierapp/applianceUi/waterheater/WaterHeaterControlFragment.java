/*
 * Drives a water heater's control screen. It reads the appliance's cached attributes into typed
 * value objects and draws the set temperature as tappable spannable text. Tapping it switches to
 * an edit state with step-repeating minus and plus buttons and a set button that publishes the new
 * value. It also shows dialogs for firmware update states. refreshView is the common path:
 * onCreateView, onResume and each cache or publish message from the XMPP listener call it, and it
 * reloads every attribute object before redrawing. The dialog references are static, so all
 * instances share them, and a null field means that dialog is not showing.
 */
package com.ge.haierapp.applianceUi.waterheater;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.update.UpdateStateListener;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.BaseApplianceActivity;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.attribute.value.HeaterFlag;
import com.ge.haierapp.attribute.value.HeaterLevel;
import com.ge.haierapp.attribute.value.HeaterLimits;
import com.ge.haierapp.attribute.value.HeaterModeSetting;
import com.ge.haierapp.attribute.value.HeaterTemperature;
import com.ge.haierapp.attribute.value.HeaterValue;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MessageDialogFragment;
import com.ge.haierapp.viewUtility.MultiButtonDialog;
import com.ge.haierapp.viewUtility.RepeatTouchListener;
import com.ge.haierapp.viewUtility.SpinningCircleView;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashSet;

public class WaterHeaterControlFragment extends TrackedFragment
{
	/**
	 * Set true by the two "updating" callbacks and reset by applySettings. Being public and
	 * static, it is readable from any class and outlives this fragment instance.
	 */
	public static boolean updating = false;
	/**
	 * A non-null handle doubles as the "already showing" flag that showDialogForState and
	 * refreshIfIdle test. Every dismiss path must set the field back to null, or that dialog can
	 * never reappear and refreshIfIdle stops asking for update checks.
	 */
	private static MultiButtonDialog availableDialog = null;
	private static MessageDialog alertDialog = null;
	private static MessageDialog mandatoryDialog = null;
	private static ContextBoundDialog progressDialog = null;
	private static MessageDialog applyOnlyDialog = null;

	/**
	 * Filled from the activity intent's "SelectedJid" extra in onCreateView. Every
	 * ApplianceManager and AttributeValue lookup in this class is keyed by it.
	 */
	private String applianceJid = "";

	/**
	 * Filled once in onCreate and compared against the key of each incoming XMPP message.
	 */
	private HashSet<String> subscribedErdKeys = new HashSet<String>();

	private TextView currentTempStatus;		// Current display mode temperature showing area
	private TextView modeEndDateText;    	// Mode end date
	private TextView modeStatusText;		// Current mode text
	private View energyHeader;				// Energy label view
	private ImageView energyIcon;			// Energy icon
	private ViewGroup currentTempContainer;
	private ViewGroup editTempContainer;
	private TextView editTemperature;
	private TextView increaseTemperature;
	private TextView decreaseTemperature;

	private View modeContainer;
	private Button setButton;

	private ImageView tempWarningIcon;		// Warning icon for the current temperature
	private ImageView editTempWarningIcon;  // Warning icon for the edited temperature

	private View rootView;

	/**
	 * Attribute snapshots, all rebuilt by loadApplianceObjects on every refreshView.
	 * modeInfo.value holds the scale code that getTempUnitSuffix maps: "00" to Fahrenheit and "01"
	 * to Celsius.
	 */
	private StringSetting modeInfo;
	private HeaterModeSetting applianceStatus;
	private HeaterLevel tempSettings;
	private HeaterTemperature tempRange;
	private HeaterLimits tempLimits;
	private HeaterFlag modeFlags;
	private HeaterValue vacationSettings;

	/**
	 * Maps each UpdateManager callback to a state string for showDialogForState. The ACM and
	 * appliance "updating" callbacks also raise the static updating flag, and onNoUpdate shows
	 * nothing.
	 */
	private UpdateStateListener applianceStateListener = new UpdateStateListener()
	{
		@Override
		public void onAcmUpdateAvailable()
		{
			showDialogForState("start");
		}

		@Override
		public void onApplianceUpdateAvailable()
		{
			showDialogForState("startApp");
		}

		@Override
		public void onAcmUpdating()
		{
			showDialogForState("acmDoing");
			updating = true;
		}

		@Override
		public void onApplianceUpdating()
		{
			showDialogForState("appDoing");
			updating = true;
		}

		@Override
		public void onAcmUpdateDone()
		{
			showDialogForState("done");
		}

		@Override
		public void onAcmUpdateError()
		{
			// Only the ACM error dialog depends on the app being in the foreground; the other
			// states are shown regardless.
			if(AppForegroundTracker.getInstance().isInForeground())
			{
				showDialogForState("acmError");
			}
		}

		@Override
		public void onApplianceUpdateDone()
		{
			showDialogForState("done");
		}

		@Override
		public void onImageError()
		{
			showDialogForState("imageError");
		}

		@Override
		public void onWritingError()
		{
			showDialogForState("writingError");
		}

		@Override
		public void onNoUpdate()
		{
		}

		@Override
		public void onApplyOnlyUpdateAvailable()
		{
			showDialogForState("startApplyOnly");
		}
	};

	/**
	 * Acts only on messages whose URI contains "cache" or whose method is "publish" in any letter
	 * case. Each such message reloads all attributes and, when no update dialog is open, triggers
	 * a new update check.
	 */
	private XmppListener xmppListener = new XmppListener()
	{
		@Override
		public void onReceivedData(XmppDataResponse response)
		{
			if(response.getUri().contains("cache") || response.getMethod().toLowerCase().equals("publish"))
			{
				if(response.getUri().contains("cache"))
				{
				}

				if(subscribedErdKeys.contains(response.getErdKey())
						&& response.getMethod().toLowerCase().equals("publish"))
				{
				}

				refreshView();
				refreshIfIdle();
			}
		}


		@Override
		public void onRosterUpdated(ArrayList<XmppRosterResponse> rosterList)
		{
		}
	};

	/**
	 * One builder shared by showTemperature and updateTemperatureSummary. Each of them clears its
	 * spans and text before building, so content from the other never carries over.
	 */
	private SpannableStringBuilder temperatureText;

	/**
	 * Makes the whole temperature text tappable and tells the two texts apart by view id. Tapping
	 * the edit text returns to display mode. Tapping the current temperature opens edit mode,
	 * except in vacation mode, where a message dialog is shown instead.
	 */
	class TemperatureSpan extends ClickableSpan
	{

		public TemperatureSpan(String s)
		{

		}

		@Override
		public void onClick(View view)
		{
			if(view.getId() == R.id.edit_temperature)
			{
				showDisplayMode();
			}


			if(view.getId() == R.id.current_temp_status)
			{
				if(applianceStatus.isVacation())
				{
					new MessageDialog(getActivity(), R.string.blank, R.string.wh_vacation_not_allow_edit_popup_info_body, R.string.popup_button_OK, new MaterialDialog.ButtonCallback()
					{
						@Override
						public void onPositive(MaterialDialog dialog)
						{

						}
					}).show();
				}

				else
				{
					// Edit mode is entered only when getSetTemperature returns a value other than
					// -1; the edit text is filled in either case.
					int displayTemp = getSetTemperature();
					if(displayTemp != -1)
					{
						showEditMode();
					}

					showTemperature(displayTemp, true);
				}
			}
		}

		/**
		 * Turns off the underline a ClickableSpan draws by default, so the number is not shown as
		 * a link.
		 */
		@Override
		public void updateDrawState(TextPaint ds)
		{
			ds.setUnderlineText(false);
		}

	}

	/**
	 * Builds the edit text from a bold number, a superscript unit at a quarter of the text size
	 * and a shrunk line break, and wraps it all in one TemperatureSpan. With isConvert true, the
	 * value first goes through TemperatureUtils.convertToCelsius with the scale code. The plus and
	 * minus handlers pass false because they work on the number already shown.
	 */
	private void showTemperature(int temperature, boolean isConvert)
	{
		temperatureText.clearSpans();
		temperatureText.clear();

		if(isConvert)
		{
			temperature = TemperatureUtils.convertToCelsius(modeInfo.value, temperature);
		}

		SpannableString tempString = new SpannableString(String.valueOf(temperature));
		tempString.setSpan(new StyleSpan(Typeface.BOLD), 0, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		// A value that meets the HeaterLevel threshold for the current scale turns yellow. The
		// same test below toggles the edit warning icon, so the colour and the icon always agree.
		if(tempSettings.meetsThreshold(temperature, modeInfo.value))
		{
			tempString.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}
		temperatureText.append(tempString);

		SpannableString degreeString = new SpannableString(getTempUnitSuffix());
		degreeString.setSpan(new SuperscriptSpan(), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		degreeString.setSpan(new StyleSpan(Typeface.BOLD), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		degreeString.setSpan(new RelativeSizeSpan(0.25f), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureText.append(degreeString);

		SpannableString lineString = new SpannableString("\n ");
		lineString.setSpan(new RelativeSizeSpan(0.2f), 0, "\n ".length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureText.append(lineString);

		// The span covers the full text, so a tap anywhere on it reaches TemperatureSpan.onClick.
		// LinkMovementMethod is what delivers taps to a ClickableSpan.
		temperatureText.setSpan(new TemperatureSpan(temperatureText.toString()), 0, temperatureText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		editTemperature.setText(temperatureText);
		editTemperature.setMovementMethod(LinkMovementMethod.getInstance());

		if(tempSettings.meetsThreshold(temperature, modeInfo.value))
		{
			editTempWarningIcon.setVisibility(View.VISIBLE);
		}

		else
		{
			editTempWarningIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * Common OK handler for the error and done dialogs. It resets the update manager and sets the
	 * static flag. It can clear the ACM status and the appliance status for this appliance, and it
	 * can postpone the update. It refreshes the roster only when connected. Finally it dismisses
	 * alertDialog and sets it to null so a later state can show a new one. Callers pass
	 * (false,true,false,false) for an ACM error, (false,false,true,true) for an image or writing
	 * error, and (false,true,true,false) for done.
	 */
	private void applySettings(boolean isUpdating, boolean clearWarming, boolean clearApp, boolean resetStatusCode)
	{
		UpdateManager.getInstance().resetUpdateState();
		updating = isUpdating;

		if(clearWarming)
		{
			ApplianceManager.getInstance().setAcmStatusFor(applianceJid, "");
		}

		if(clearApp)
		{
			ApplianceManager.getInstance().setAppStatusFor(applianceJid, "");
		}

		if(resetStatusCode)
		{
			UpdateManager.getInstance().postponeUpdate();
		}

		if(XmppManager.getInstance().isConnected())
		{
			XmppManager.getInstance().updateRoster();
		}

		dismissAlertDialog();
	}

	private View.OnClickListener warningClickListener = new View.OnClickListener()
	{
		@Override
		public void onClick(View v)
		{
			showTempWarningDialog();
		}
	};

	/**
	 * A fragment already registered under the same tag ends the call, so repeated taps on either
	 * warning icon open at most one dialog. The scale word in the body comes from property
	 * "0x0007": "00" picks the Fahrenheit string, and any other value picks the Celsius one.
	 */
	private void showTempWarningDialog()
	{
		FragmentManager fragmentManager = getFragmentManager();

		if(fragmentManager != null && null != fragmentManager.findFragmentByTag("tag_temp_warning_dialog"))
		{
			return;
		}

		String scaleName = (ApplianceManager.getInstance().getPropertyFor(applianceJid, "0x0007").equals("00")) ? getString(R.string.warning_fahrenheit_temperature) :
				getString(R.string.warning_celsius_temperature);

		MessageDialogFragment fragment = MessageDialogFragment.newInstance(R.layout.warning_temperature_dialog_custom_title_layout, String.format(getString(R.string.wh_warning_temp_dialog_body), scaleName),
				getString(R.string.popup_button_OK), null, R.style.waterHeaterDialogTheme);

		fragment.show(fragmentManager, "tag_temp_warning_dialog");
	}

	private void initAnimators()
	{
		// The slide distance d is half the circle width, set in code over the XML values. Entering
		// edit mode moves the buttons from 0 to -d and +d, and leaving moves them back. For
		// example, a 300 px circle gives d = 150, so the left slide runs from 0 to -150.
		int slideDistance = getResources().getDimensionPixelSize(R.dimen.wac_temperature_circle_width) / 2;

		fadeOutAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_out_animator);
		fadeInAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.fade_in_animator);

		slideToLeftAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_left_animator);
		slideToLeftAnimator.setFloatValues(0f, -slideDistance);

		slideToLeftBackwardAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_left_backward_animator);
		slideToLeftBackwardAnimator.setFloatValues(-slideDistance, 0f);

		slideToRightAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_right_animator);
		slideToRightAnimator.setFloatValues(0f, slideDistance);

		slideToRightBackwardAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_to_right_backward_animator);
		slideToRightBackwardAnimator.setFloatValues(slideDistance, 0f);

		slideUpAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(), R.animator.slide_up_animator);
	}

	/**
	 * Each animator is reused by showEditMode and showDisplayMode, which reassign targets on every
	 * switch. That is why both of them remove the fade listeners before adding their own.
	 */
	private ObjectAnimator fadeOutAnimator;
	private ObjectAnimator fadeInAnimator;

	private ObjectAnimator slideToLeftAnimator;
	private ObjectAnimator slideToRightAnimator;
	private ObjectAnimator slideToLeftBackwardAnimator;
	private ObjectAnimator slideToRightBackwardAnimator;
	private ObjectAnimator slideUpAnimator;

	/**
	 * Needs the view fields that onCreateView assigns, so it must run after those lookups.
	 */
	private void bindClickListeners()
	{
		tempWarningIcon.setOnClickListener(warningClickListener);
		editTempWarningIcon.setOnClickListener(warningClickListener);

		// Mode button click
		modeContainer.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				showFragment(new WaterHeaterModeFragment());
			}
		});

		// Each onRepeat call steps the edited value by one, clamped by the limits for the current
		// scale.
		increaseTemperature.setOnTouchListener(new RepeatTouchListener()
		{
			@Override
			public void onRepeat(View view)
			{
				increaseTemperature();
			}
		});

		decreaseTemperature.setOnTouchListener(new RepeatTouchListener()
		{
			@Override
			public void onRepeat(View view)
			{
				decreaseTemperature();
			}
		});

		// Returns to display mode, then publishes the edited value to "0x4024" as Fahrenheit times
		// ten in hex, left-padded to four characters. For example, 120 gives 1200, which is hex
		// "4b0", padded to four characters. In Celsius mode the number is converted to Fahrenheit
		// first.
		setButton.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				showDisplayMode();
				int tempWrite = getEditedTempValue();
				String data = TemperatureUtils.padLeft(Integer.toHexString(tempWrite*10), 4, null);
				ApplianceManager.getInstance().setPropertyAndPublish(applianceJid, "0x4024", data);
			}
		});
	}

	private void decreaseTemperature()
	{
		int temperature = getEditedTemperature();
		// The lower bound comes from tempLimits for the current scale. For example, 100 with a
		// minimum of 100 stays at 100 instead of dropping to 99.
		int mintempvalue = tempLimits.parseByteValue(modeInfo.value);

		temperature = Math.max((temperature - 1), mintempvalue);
		showTemperature(temperature, false);
	}

	private void increaseTemperature()
	{
		int temperature = getEditedTemperature();
		// The upper bound comes from the pair value of tempLimits for the current scale. For
		// example, 140 with a maximum of 140 stays at 140.
		int maxtempvalue = tempLimits.parsePairValue(modeInfo.value);

		temperature = Math.min((temperature + 1), maxtempvalue);
		showTemperature(temperature, false);
	}

	/**
	 * Skips the check while the available, alert, progress or apply-only dialog is open, so
	 * incoming data does not re-raise update states on top of a visible one. mandatoryDialog is
	 * not part of this test.
	 */
	private void refreshIfIdle()
	{
		if((availableDialog == null) && (alertDialog == null) && (progressDialog == null) && (applyOnlyDialog == null))
		{
			requestApplianceState();
		}
	}

	private void requestApplianceState()
	{
		// Reads the id from the intent again instead of the applianceJid field. The result of the
		// check arrives later through applianceStateListener.
		String jid = getActivity().getIntent().getStringExtra("SelectedJid");
		UpdateManager.getInstance().checkForUpdate(jid);
	}

	private void updateStatusViews()
	{
		// Parses "0x4020" into a fresh object instead of using applianceStatus. parsePairValue of
		// the mode gives a drawable resource id, and -1 hides both the energy header and the icon.
		HeaterModeSetting modeValues = (HeaterModeSetting) AttributeValue.parseAttribute(applianceJid, "0x4020");
		int energyResId = modeValues.parsePairValue(modeValues.getMode());
		if(energyResId == -1)
		{
			energyHeader.setVisibility(View.GONE);
			energyIcon.setVisibility(View.GONE);
		}

		else
		{
			energyHeader.setVisibility(View.VISIBLE);
			energyIcon.setVisibility(View.VISIBLE);
			Drawable drawable = android.support.v4.content.res.ResourcesCompat.getDrawable(getResources(), energyResId, null);
			energyIcon.setImageDrawable(drawable);
		}

		modeStatusText.setText(modeValues.getMode());
	}

	/**
	 * Every attribute must be loaded before updateTemperatureSummary runs, because it reads
	 * applianceStatus, tempSettings, tempRange, tempLimits and modeInfo.
	 */
	private void loadApplianceObjects()
	{
		modeInfo = (StringSetting)AttributeValue.parseAttribute(applianceJid, "0x0007");
		tempSettings = (HeaterLevel)AttributeValue.parseAttribute(applianceJid, "0x4024");
		tempRange = (HeaterTemperature)AttributeValue.parseAttribute(applianceJid, "0x4025");
		vacationSettings = (HeaterValue)AttributeValue.parseAttribute(applianceJid, "0x4028");
		applianceStatus = (HeaterModeSetting) AttributeValue.parseAttribute(applianceJid, "0x4020");

		tempLimits = (HeaterLimits)AttributeValue.parseAttribute(applianceJid, "0x4047");
		modeFlags = (HeaterFlag)AttributeValue.parseAttribute(applianceJid, "0x404b");

		updateTemperatureSummary();

		// The end date is shown in vacation mode, or in electric mode when modeFlags is enabled,
		// and in both cases only when vacationSettings.value is not -1.
		if(applianceStatus.isVacation() && vacationSettings.value != -1)
		{
			showEndDate();
		}

		else if(applianceStatus.isElectric() && modeFlags.enabled && vacationSettings.value != -1)
		{
			showEndDate();
		}

		else
		{
			modeEndDateText.setVisibility(View.GONE);
		}

		// No warning for the current temperature in vacation mode
		if(!applianceStatus.isVacation() && tempSettings.isAboveLimit())
		{
			tempWarningIcon.setVisibility(View.VISIBLE);
		}

		else
		{
			tempWarningIcon.setVisibility(View.GONE);
		}
	}

	/**
	 * The end date is the current time plus vacationSettings.value hours, formatted as MM/dd/yyyy.
	 * For example, a value of 48 shows the date two days ahead.
	 */
	private void showEndDate()
	{
		modeEndDateText.setVisibility(View.VISIBLE);
		Calendar oveDelayEndTime = Calendar.getInstance();
		SimpleDateFormat formatter = new SimpleDateFormat("MM/dd/yyyy");
		oveDelayEndTime.add(Calendar.HOUR_OF_DAY, vacationSettings.value);
		String formattedEndTime = formatter.format(oveDelayEndTime.getTime());
		modeEndDateText.setText(getString(R.string.wh_mode_end_date) + formattedEndTime);
	}

	/**
	 * Builds the display text in currentTempStatus: the bold value from getDisplayTemperature, the
	 * unit, and the set-temperature caption at 0.2 size. Vacation mode skips the yellow highlight;
	 * otherwise isAboveLimit decides it.
	 */
	private void updateTemperatureSummary()
	{
		temperatureText.clear();
		temperatureText.clearSpans();

		SpannableString tempString = new SpannableString(getDisplayTemperature());
		tempString.setSpan(new StyleSpan(Typeface.BOLD), 0, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		if(applianceStatus.isVacation())
		{
			//Do Nothing - No temperature threshold check
		}


		else if(tempSettings.isAboveLimit())
		{
			tempString.setSpan(new ForegroundColorSpan(Color.YELLOW), 0, tempString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		}

		temperatureText.append(tempString);

		SpannableString degreeString = new SpannableString(getTempUnitSuffix());
		degreeString.setSpan(new SuperscriptSpan(), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		degreeString.setSpan(new StyleSpan(Typeface.BOLD), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		degreeString.setSpan(new RelativeSizeSpan(0.25f), 0, degreeString.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureText.append(degreeString);

		SpannableString lineString = new SpannableString(getString(R.string.water_heater_circle_set_temp_message));
		lineString.setSpan(new RelativeSizeSpan(0.2f), 0, getString(R.string.water_heater_circle_set_temp_message).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		temperatureText.append(lineString);

		temperatureText.setSpan(new TemperatureSpan(temperatureText.toString()), 0, temperatureText.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		currentTempStatus.setText(temperatureText);
		currentTempStatus.setMovementMethod(LinkMovementMethod.getInstance());
	}

	/**
	 * Cross-fades from the current container to the edit container while minus and plus slide
	 * outward and the set button slides up, all in one AnimatorSet. The edit container and set
	 * button appear at fade start, and the current container is hidden at fade end, so both
	 * containers are visible during the fade.
	 */
	private void showEditMode()
	{
		fadeInAnimator.removeAllListeners();
		fadeOutAnimator.removeAllListeners();

		fadeOutAnimator.setTarget(currentTempContainer);
		fadeOutAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				editTempContainer.setVisibility(View.VISIBLE);
				setButton.setVisibility(View.VISIBLE);
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				currentTempContainer.setVisibility(View.GONE);
			}
		});

		fadeInAnimator.setTarget(editTempContainer);

		slideToLeftAnimator.setTarget(decreaseTemperature);
		slideToRightAnimator.setTarget(increaseTemperature);
		slideUpAnimator.setTarget(setButton);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(fadeOutAnimator, fadeInAnimator, slideToLeftAnimator, slideToRightAnimator, slideUpAnimator);
		animatorSet.start();
	}

	/**
	 * Reverses the switch. The current container is made visible before the animation. The set
	 * button hides when the fade-in starts, and the edit container is hidden when it ends.
	 */
	private void showDisplayMode()
	{
		fadeInAnimator.removeAllListeners();
		fadeOutAnimator.removeAllListeners();

		currentTempContainer.setVisibility(View.VISIBLE);

		fadeOutAnimator.setTarget(editTempContainer);
		fadeInAnimator.setTarget(currentTempContainer);
		fadeInAnimator.addListener(new AnimatorListenerAdapter()
		{
			@Override
			public void onAnimationStart(Animator animation)
			{
				setButton.setVisibility(View.GONE);
			}

			@Override
			public void onAnimationEnd(Animator animation)
			{
				editTempContainer.setVisibility(View.GONE);
			}
		});

		slideToLeftBackwardAnimator.setTarget(decreaseTemperature);
		slideToRightBackwardAnimator.setTarget(increaseTemperature);

		AnimatorSet animatorSet = new AnimatorSet();
		animatorSet.playTogether(fadeInAnimator, fadeOutAnimator, slideToLeftBackwardAnimator,
				slideToRightBackwardAnimator);
		animatorSet.start();
	}

	/**
	 * Returns an empty string for any scale code other than "00" or "01".
	 */
	private String getTempUnitSuffix()
	{
		String scaleName = "";
		if("01".equals(modeInfo.value))
		{
			scaleName = " \u00B0C";
		}

		else if("00".equals(modeInfo.value))
		{
			scaleName = " \u00B0F";
		}

		return scaleName;
	}


	/*
	* Getting the set Temperature from the UI
	* */
	private int getEditedTemperature()
	{
		int temp;
		String tempValue = editTemperature.getText().toString();
		final String scaleName = getTempUnitSuffix();
		// Cuts the number out of the edit text at the unit suffix. For example, "120 °F" followed
		// by the line break gives 120. This depends on showTemperature placing the suffix directly
		// after the number.
		int degreeUnitIndex = tempValue.indexOf(scaleName);
		temp = Integer.valueOf(tempValue.substring(0, degreeUnitIndex));

		return temp;
	}

	/*
	* Converting the UI Temperature to Fahrenheit
	* when the current Scale type is Celsius
	* */
	private int getEditedTempValue()
	{
		int temp;
		temp = getEditedTemperature();

		if("01".equals(modeInfo.value))
		{
			temp = TemperatureUtils.celsiusToFahrenheit(temp);
		}

		return temp;
	}

	/**
	 * Vacation mode takes the text from tempRange for the current scale. Otherwise tempSettings
	 * formats it, bounded by limits always read with scale "00" whatever the display scale is.
	 */
	private String getDisplayTemperature()
	{
		String tempStr;

		if(applianceStatus.isVacation())
		{
			tempStr = tempRange.parseByteValue(modeInfo.value);
		}

		else
		{
			int maxTemp = tempLimits.parsePairValue("00");
			int minTemp = tempLimits.parseByteValue("00");
			tempStr = tempSettings.parseHexRange(modeInfo.value, minTemp, maxTemp);
		}

		return tempStr;
	}

	/**
	 * Same split as getDisplayTemperature, but returns an int. The caller in TemperatureSpan
	 * treats -1 as having no value.
	 */
	private int getSetTemperature()
	{
		int setTempStr;

		if(applianceStatus.isVacation())
		{
			setTempStr = tempRange.getTemperature();
		}

		else
		{
			int maxTemp = tempLimits.parsePairValue("00");
			int minTemp = tempLimits.parseByteValue("00");
			setTempStr = tempSettings.valueInRange(minTemp,maxTemp);
		}

		return setTempStr;
	}

	/**
	 * Resets the update state and closes every static dialog, so the shared fields are null when
	 * this or another instance next shows update states.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		UpdateManager.getInstance().resetUpdateState();
		dismissPopups();
		dismissProgressDialog();
		dismissAlertDialog();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		// The host activity's intent must carry "SelectedJid". The field is set here, before any
		// attribute lookup.
		applianceJid = getActivity().getIntent().getStringExtra("SelectedJid");

		getActivity().setTitle(ApplianceManager.getInstance().getDisplayName(applianceJid));

		rootView = inflater.inflate(R.layout.fragment_waterheater_monitor_control, container, false);

		SpinningCircleView temperatureCircle = (SpinningCircleView)rootView.findViewById(R.id.wh_temperature_circle);
		modeEndDateText = (TextView) rootView.findViewById(R.id.mode_end_date);
		currentTempStatus = (TextView) rootView.findViewById(R.id.current_temp_status);
		tempWarningIcon = (ImageView) rootView.findViewById(R.id.wh_temp_warning_icon);
		editTempWarningIcon = (ImageView) rootView.findViewById(R.id.wh_edit_temp_warning_icon);
		modeStatusText = (TextView) rootView.findViewById(R.id.wh_mode_status);
		energyHeader = rootView.findViewById(R.id.wh_energy_efficiency_header);
		energyIcon = (ImageView) rootView.findViewById(R.id.wh_energy_efficiency);

		currentTempContainer = (ViewGroup) rootView.findViewById(R.id.current_temp_status_container);
		editTempContainer = (ViewGroup) rootView.findViewById(R.id.edit_temp_container);
		editTemperature = (TextView) rootView.findViewById(R.id.edit_temperature);
		increaseTemperature = (TextView) rootView.findViewById(R.id.increase_temperature);
		decreaseTemperature = (TextView) rootView.findViewById(R.id.decrease_temperature);
		setButton = (Button) rootView.findViewById(R.id.set_btn);
		modeContainer = rootView.findViewById(R.id.wh_mode_container);

		// The temperature texts, the step buttons and the set button all take the circle's colour.
		currentTempStatus.setTextColor(temperatureCircle.getCircleColor());
		modeEndDateText.setTextColor(temperatureCircle.getCircleColor());
		editTemperature.setTextColor(temperatureCircle.getCircleColor());
		increaseTemperature.setTextColor(temperatureCircle.getCircleColor());
		decreaseTemperature.setTextColor(temperatureCircle.getCircleColor());
		setButton.setTextColor(temperatureCircle.getCircleColor());

		bindClickListeners();

		// Depends on temperatureText and the animators from onCreate and on the views found above.
		refreshView();
		return rootView;
	}

	@Override
	public void onAttach(Activity activity)
	{
		super.onAttach(activity);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		// onCreate runs before onCreateView, so the builder and animators exist by the first
		// refreshView.
		super.onCreate(savedInstanceState);

		temperatureText = new SpannableStringBuilder();

		initAnimators();

		if(subscribedErdKeys.isEmpty())
		{
			subscribedErdKeys.add("0x0007");
			subscribedErdKeys.add("0x4024");
			subscribedErdKeys.add("0x4020");
			subscribedErdKeys.add("0x4028");
		}
	}

	public void dismissProgressDialog()
	{
		// Setting the field back to null lets the next acmDoing or appDoing state create a new
		// progress dialog.
		if(progressDialog != null)
		{
			progressDialog.dismiss();
			progressDialog = null;
		}
	}

	public void dismissAlertDialog()
	{
		if(alertDialog != null)
		{
			alertDialog.dismiss();
			alertDialog = null;
		}
	}

	public void refreshView()
	{
		loadApplianceObjects();
		updateStatusViews();
	}

	/**
	 * Shows nothing while the host, cast to WaterHeaterMainActivity, reports a dialog showing.
	 * Each branch creates its dialog only when the matching static field is null. Any unmatched
	 * state string falls through to the done dialog. The error and done branches close the
	 * progress dialog first. Exceptions thrown while building or showing a dialog are caught and
	 * ignored.
	 */
	public void showDialogForState(String state)
	{
		if(!((WaterHeaterMainActivity) getActivity()).isDialogShowing())
		{
			try
			{
				if(state.equalsIgnoreCase("start"))
				{
					if(availableDialog == null)
					{
						// Apply starts the ACM update and Later postpones it. Both first close the
						// offer dialogs, which also sets availableDialog back to null.
						availableDialog = new MultiButtonDialog(getActivity(), R.string.popup_available, R.string.popup_available_contents, R.string.popup_button_apply, R.string.popup_button_later, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								dismissPopups();
								UpdateManager.getInstance().startAcmUpdate();
							}

							@Override
							public void onNegative(MaterialDialog dialog)
							{
								dismissPopups();
								UpdateManager.getInstance().postponeUpdate();
							}
						});
						availableDialog.show();
					}

					// Multi-button dialog that allows user to select "Later" on current update
				}

				else if(state.equalsIgnoreCase("startApplyOnly"))
				{
					if(applyOnlyDialog == null)
					{
						applyOnlyDialog = new MessageDialog(getActivity(), R.string.popup_available, R.string.popup_available_contents, R.string.popup_button_apply, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								dismissPopups();
								UpdateManager.getInstance().startAcmUpdate();
							}
						});

						applyOnlyDialog.show();
					}
				}

				else if(state.equalsIgnoreCase("mandatory"))
				{
					// applianceStateListener does not send this state, and this dialog is built
					// without a button callback.
					if(mandatoryDialog == null)
					{
						mandatoryDialog = new MessageDialog(getActivity(), R.string.popup_available, R.string.popup_available_contents, R.string.popup_button_apply, null);
						mandatoryDialog.show();
					}
					// Single-button dialog
				}

				else if(state.equalsIgnoreCase("startApp"))
				{
					if(availableDialog == null)
					{
						// Same dialog as "start" but with appliance wording, and Apply starts the
						// appliance update instead of the ACM update. It shares availableDialog,
						// so only one of the two offers can show at a time.
						availableDialog = new MultiButtonDialog(getActivity(), R.string.popup_available, R.string.popup_available_appliance_contents, R.string.popup_button_apply, R.string.popup_button_later, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								dismissPopups();
								UpdateManager.getInstance().startApplianceUpdate();
							}

							@Override
							public void onNegative(MaterialDialog dialog)
							{
								dismissPopups();
								UpdateManager.getInstance().postponeUpdate();
							}
						});
						availableDialog.show();
					}
					// Multi-button dialog that allows user to select "Later" on current update
				}

				else if(state.equalsIgnoreCase("acmError"))
				{
					if((alertDialog == null))
					{
						dismissProgressDialog();
						alertDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_acm_error_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								applySettings(false, true, false, false);
							}
						});
						alertDialog.show();
					}
					// Single-button dialog
				}

				// app error
				else if(state.equalsIgnoreCase("imageError"))
				{
					if(alertDialog == null)
					{
						dismissProgressDialog();
						alertDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_fail_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								// Image and writing errors clear the appliance status and also
								// postpone the update.
								applySettings(false, false, true, true);
							}
						});
						alertDialog.show();
					}
					// Single-button dialog
				}

				else if(state.equalsIgnoreCase("writingError"))      // app error
				{
					if(alertDialog == null)
					{
						dismissProgressDialog();
						alertDialog = new MessageDialog(getActivity(), R.string.popup_fail, R.string.popup_oven_writing_fail_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								applySettings(false, false, true, true);
							}
						});
						alertDialog.show();
					}
				}

				else if(state.equalsIgnoreCase("acmDoing"))      // progress: updating
				{
					if(progressDialog == null)
					{
						progressDialog = new ContextBoundDialog(getActivity(), getActivity().getString(R.string.popup_updating), getActivity().getString(R.string.popup_acm_updating_contents));
						progressDialog.show();
					}
				}

				else if(state.equalsIgnoreCase("appDoing")) // progress: updating
				{
					if(progressDialog == null)
					{
						progressDialog = new ContextBoundDialog(getActivity(), getActivity().getString(R.string.popup_updating), getActivity().getString(R.string.popup_app_updating_contents));
						progressDialog.show();
					}
				}

				else            // done
				{
					if(alertDialog == null)
					{
						dismissProgressDialog();
						alertDialog = new MessageDialog(getActivity(), R.string.popup_done, R.string.popup_done_contents, R.string.popup_button_OK, new MaterialDialog.ButtonCallback()
						{
							@Override
							public void onPositive(MaterialDialog dialog)
							{
								// Done clears both statuses and postpones nothing.
								applySettings(false, true, true, false);
							}
						});
						alertDialog.show();
					}
				}
			}

			catch(Exception e)
			{

			}
		}
	}

	/**
	 * Closes only the offer dialogs. The alert and progress dialogs are closed by their own
	 * dismiss methods.
	 */
	public void dismissPopups()
	{
		if(availableDialog != null)
		{
			availableDialog.dismiss();
			availableDialog = null;
		}

		if(mandatoryDialog != null)
		{
			mandatoryDialog.dismiss();
			mandatoryDialog = null;
		}

		if(applyOnlyDialog != null)
		{
			applyOnlyDialog.dismiss();
			applyOnlyDialog = null;
		}
	}

	public void showFragment(Fragment fragment)
	{
		try
		{
			// Adding to the back stack lets Back return to this screen.
			getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
		}

		catch(Exception e)
		{

		}
	}

	@Override
	public void onDetach()
	{
		super.onDetach();
	}

	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onResume()
	{
		super.onResume();
		// The host must be a BaseApplianceActivity. The drawer indicator and hamburger icon are
		// restored each time this screen resumes.
		BaseApplianceActivity baseApplianceActivity = (BaseApplianceActivity) getActivity();
		baseApplianceActivity.getDrawerToggle().setDrawerIndicatorEnabled(true);
		baseApplianceActivity.toolbar.setNavigationIcon(R.drawable.ic_hamburger_logo);
		// The listeners are registered here and removed in onPause(). A stale progress dialog is
		// cleared, and fresh cache is requested only when connected. refreshView then shows the
		// values already held.
		XmppManager.getInstance().addListener(xmppListener);
		UpdateManager.getInstance().setUpdateStateListener(applianceStateListener);
		dismissProgressDialog();

		if(XmppManager.getInstance().isConnected())
		{
			XmppManager.getInstance().requestCache(applianceJid);
		}

		refreshView();
	}

	@Override
	public void onPause()
	{
		super.onPause();
		// Only the XMPP listener is removed here; the update listener set in onResume stays
		// registered with UpdateManager.
		XmppManager.getInstance().removeListener(xmppListener);
	}
}
