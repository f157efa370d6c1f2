/*
 * Shows and controls one split air conditioner. Appliance attributes are read by key through
 * AttributeValue.parseAttribute, and user changes are sent with
 * ApplianceManager.setPropertyAndPublish. The screen is rebuilt by refreshAll, which runs when the
 * view is created, on resume, and for each XMPP message whose URI contains "cache" or whose method
 * is "publish". The host activity must implement ScheduleControlListener and
 * UserInterfaceDelegate; onAttach enforces this and onDetach drops both references. Update-manager
 * events become popups held in static fields. The temperature circle switches between a
 * room-temperature view and an edit view through TemperatureClickableSpan and
 * animateEditIn/animateEditOut.
 */
package com.ge.haierapp.applianceUi.airConditioner.splitairconditioner;

import android.animation.Animator;
import android.animation.AnimatorInflater;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.text.style.SuperscriptSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.Switch;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.systemUtility.DataManager;
import com.ge.commonframework.xmpp.XmppDataResponse;
import com.ge.commonframework.xmpp.XmppListener;
import com.ge.commonframework.xmpp.XmppManager;
import com.ge.commonframework.xmpp.XmppRosterResponse;
import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.update.UpdateManager;
import com.ge.commonframework.update.UpdateStateListener;
import com.ge.commonframework.systemUtility.AppForegroundTracker;
import com.ge.commonframework.systemUtility.TemperatureUtils;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerCreateScheduleFragment;
import com.ge.haierapp.applianceUi.airConditioner.AirConditionerScheduleFragment;
import com.ge.haierapp.applianceUi.airConditioner.ScheduleControlListener;
import com.ge.haierapp.applianceUi.airConditioner.UserInterfaceDelegate;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.cluster.FanSpeedSetting;
import com.ge.haierapp.attribute.cluster.HumiditySetting;
import com.ge.haierapp.attribute.cluster.OnOffState;
import com.ge.haierapp.attribute.cluster.TemperatureSetting;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.attribute.extended.ModeFlag;
import com.ge.haierapp.attribute.extended.TemperatureRange;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.viewUtility.SpinningCircleView;
import com.ge.haierapp.viewUtility.ContextBoundDialog;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;
import com.ge.haierapp.viewUtility.RepeatTouchListener;

import java.util.ArrayList;
import java.util.HashSet;

public class SplitAirConditionerMainFragment extends TrackedFragment {

  /**
   * These dialogs are static, so all instances of this fragment share them. A field is non-null
   * only while its dialog is up: showStatusPopup creates a dialog only when its field is null, and
   * connectIfIdle reads four of them to decide whether to start an update check.
   */
  private static ContextBoundDialog progressDialog = null;
  private static MultiButtonDialog availablePopup = null;
  private static MessageDialog resultPopup = null;
  private static MessageDialog applyOnlyPopup = null;
  private static MessageDialog mandatoryPopup = null;

  /**
   * Set to true by the two "updating" callbacks. resetAndSync overwrites it with its first
   * argument, and every call in this class passes false.
   */
  public static boolean isUpdating = false;

  /**
   * Chosen once in onCreate from the stored country, and shown as the body of the "writingError"
   * popup.
   */
  private String writeErrorMessage = "";

  /**
   * Read from the intent extra "SelectedJid" in onCreateView. Every attribute read and publish in
   * this class is keyed by it.
   */
  private String jid = "";

  private ScheduleControlListener scheduleDelegate;
  private UserInterfaceDelegate uiDelegate;

  private TextView targetTempStatus;
  private TextView currentTempStatus;
  private TextView modeStatus;
  private TextView fanStatus;
  private Switch scheduleSwitch;

  private View swingContainer;
  private Switch swingSwitch;
  private ImageView swingInfoIcon;

  private ViewGroup temperatureStatusRoot;
  private ViewGroup currentTempContainer;
  private ViewGroup editTempContainer;
  private TextView editTemperature;
  private TextView increaseTemperature;
  private TextView decreaseTemperature;
  private Button setButton;
  private Button turnOnButton;
  private Button turnOffButton;
  /**
   * Taken from the circle view in onCreateView and used as the text colour of the temperature
   * controls. updateTemperatureUi puts it back on editTemperature when the appliance leaves
   * fan-only mode.
   */
  private int circleColor;
  private View offStatusPanel;
  private View modeFanContainer;
  private View scheduleContainer;

  /**
   * Created once in loadAnimators. animateEditIn and animateEditOut share these objects, retarget
   * them and replace their listeners on every call.
   */
  private ObjectAnimator fadeOutAnimator;
  private ObjectAnimator fadeInAnimator;
  private ObjectAnimator slideToLeftAnimator;
  private ObjectAnimator slideToLeftBackwardAnimator;
  private ObjectAnimator slideToRightAnimator;
  private ObjectAnimator slideToRightBackwardAnimator;
  private ObjectAnimator slideUpAnimator;
  /**
   * One builder is reused by updateTemperatureText and showTemperature. Each clears its text and
   * spans before building.
   */
  private SpannableStringBuilder temperatureSpanText;
  /**
   * Parsed from "0x7003", the same key that sendSetPoint publishes to. A value of -1 blocks entry
   * to the edit view in TemperatureClickableSpan.
   */
  private HumiditySetting setPointInfo;
  /**
   * Parsed from "0x7a02". Its byte value is shown as the room temperature, and showTemperature
   * uses its value in fan-only mode.
   */
  private TemperatureSetting modeInfo;
  /**
   * Rebuilt in updateTemperatureUi from the unit stored by the activity. "01" gives a Celsius
   * suffix, "00" a Fahrenheit suffix, and any other value an empty suffix. It stays null until
   * updateTemperatureUi has run with the temperature root visible.
   */
  private StringSetting tempUnitSetting;
  private OnOffState powerInfo;

  /**
   * Filled with fixed keys in onCreate and checked against incoming XMPP messages.
   */
  private HashSet<String> watchedErdKeys = new HashSet<>();

  private SharedPreferences tempUnitPrefs;

  private View rootView;
  private View rootLayout;
  /**
   * A colour resource id from the intent extra "SelectedColor", defaulting to
   * R.color.colorWACPrimary. updatePowerUi uses it for the action bar and background while the
   * appliance is on.
   */
  private int selectedColor;


  /**
   * Registered in onResume. Each UpdateManager callback is turned into a status string for
   * showStatusPopup. The two "updating" callbacks also set isUpdating, the ACM error popup appears
   * only while the app is in the foreground, and onNoUpdate does nothing.
   */
  private UpdateStateListener applianceStateListener = new UpdateStateListener() {
    @Override
    public void onAcmUpdateAvailable() {
      showStatusPopup("start");
    }

    @Override
    public void onApplianceUpdateAvailable() {
      showStatusPopup("startApp");
    }

    @Override
    public void onAcmUpdating() {
      showStatusPopup("acmDoing");
      isUpdating = true;
    }

    @Override
    public void onApplianceUpdating() {
      showStatusPopup("appDoing");
      isUpdating = true;
    }

    @Override
    public void onAcmUpdateDone() {
      showStatusPopup("done");
    }

    @Override
    public void onAcmUpdateError() {
      if (AppForegroundTracker.getInstance().isInForeground()) {
        showStatusPopup("acmError");
      }
    }

    @Override
    public void onApplianceUpdateDone() {
      showStatusPopup("done");
    }

    @Override
    public void onImageError() {
      showStatusPopup("imageError");
    }

    @Override
    public void onWritingError() {
      showStatusPopup("writingError");
    }

    @Override
    public void onNoUpdate() {
    }

    @Override
    public void onApplyOnlyUpdateAvailable() {
      showStatusPopup("startApplyOnly");
    }
  };

  /**
   * Added in onResume and removed in onPause, so messages are handled only while the fragment is
   * resumed.
   */
  private XmppListener xmppListener = new XmppListener() {

    @Override
    public void onRosterUpdated(ArrayList<XmppRosterResponse> rosterUpdate) {

    }

    @Override
    public void onReceivedData(XmppDataResponse dataUpdate) {
      // The URI and method tests decide whether to refresh. The ERD key is not checked at this
      // point, so refreshAll runs for every message that passes either test.
      if (dataUpdate.getUri().contains("cache")
          || dataUpdate.getMethod().toLowerCase().equals("publish")) {
        if (dataUpdate.getUri().contains("cache")) {
        }

        if (watchedErdKeys.contains(dataUpdate.getErdKey())
            && dataUpdate.getMethod().toLowerCase().equals("publish")) {
        }

        refreshAll();

        // Starts an update check after each handled message, but only while none of the update
        // dialogs checked by connectIfIdle is open.
        connectIfIdle();
      }
    }
  };

  /**
   * Runs only on user taps, because updateScheduleSwitch detaches it while syncing the switch to
   * appliance state.
   */
  private CompoundButton.OnCheckedChangeListener scheduleSwitchListener =
      new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

          // With existing schedules the switch turns all of them on or off. Without any, it opens
          // an empty create-schedule screen instead.
          if (scheduleDelegate.hasSchedules()) {
            scheduleDelegate.setAllActive(isChecked);
          } else {
            replaceContentFragment(AirConditionerCreateScheduleFragment.newInstance((ScheduleItemPair) null));
          }
        }
      };

  private CompoundButton.OnCheckedChangeListener swingSwitchListener =
      new CompoundButton.OnCheckedChangeListener() {

        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
          // "01" turns swing on and "00" turns it off, written to "0x7b07", the key that
          // updateSwitchesUi reads back as a ModeFlag.
          String intValue = isChecked ? "01" : "00";
          ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x7b07", intValue);
        }
      };

  @Override
  public void onDetach() {
    super.onDetach();

    // The delegates are the host activity; they are dropped here and set again in
    // onAttach(Context).
    scheduleDelegate = null;
    uiDelegate = null;
  }

  @Override
  public void onDestroy() {
    super.onDestroy();
  }

  /**
   * The steps run in this order: refresh the host UI, register both listeners, close any leftover
   * progress dialog, ask for the cache if connected, then redraw from the stored values and reload
   * schedules. A cache reply arrives later through xmppListener with a "cache" URI and triggers
   * another refreshAll.
   */
  @Override
  public void onResume() {
    super.onResume();
    uiDelegate.refreshUserInterface();
    XmppManager.getInstance().addListener(xmppListener);
    UpdateManager.getInstance().setUpdateStateListener(applianceStateListener);

    dismissProgressDialog();

    if (XmppManager.getInstance().isConnected()) {
      XmppManager.getInstance().requestCache(jid);
    }
    refreshAll();
    scheduleDelegate.refreshSchedules();
  }

  @Override
  public void onPause() {
    super.onPause();
    XmppManager.getInstance().removeListener(xmppListener);
  }

  /**
   * When the 0x7a0f state is off, the action bar is set back to the intent colour, replacing the
   * off colour that updatePowerUi applied. After that, all update dialogs are closed and the
   * update state is reset.
   */
  @Override
  public void onStop() {
    super.onStop();
    powerInfo = (OnOffState) AttributeValue.parseAttribute(jid, "0x7a0f");
    if (!(powerInfo.isOn())) {
      applySelectedColor();
    }
    dismissAvailablePopups();
    dismissProgressDialog();
    dismissResultPopup();
    UpdateManager.getInstance().resetUpdateState();
  }

  /**
   * Dismisses the update-available popups
   */

  public void dismissAvailablePopups() {
    if (availablePopup != null) {
      availablePopup.dismiss();
      availablePopup = null;
    }
    if (mandatoryPopup != null) {
      mandatoryPopup.dismiss();
      mandatoryPopup = null;
    }
    if (applyOnlyPopup != null) {
      applyOnlyPopup.dismiss();
      applyOnlyPopup = null;
    }
  }

  /**
   * Dismisses any currently visible progress dialog
   */

  public void dismissProgressDialog() {
    if (progressDialog != null) {
      progressDialog.dismiss();
      progressDialog = null;
    }
  }

  /**
   * Dismisses any currently visible result popups
   */

  public void dismissResultPopup() {
    if (resultPopup != null) {
      resultPopup.dismiss();
      resultPopup = null;
    }
  }

  /**
   * The order matters. updatePanelState sets the visibility of temperatureStatusRoot, and
   * updateTemperatureUi checks that visibility before parsing any temperature data. While the
   * appliance is off, the temperature views are not rebuilt.
   */
  public void refreshAll() {
    updatePanelState();
    updateTemperatureUi();
    updateModeAndFanText();
    updateSwitchesUi();
  }

  /**
   * Shows the popup for the given update status
   */

  public void showStatusPopup(String status) {
    // Does nothing while the host activity reports that a dialog is showing. Status strings are
    // compared ignoring case, and any unmatched string falls through to the final "done" popup.
    // Exceptions thrown while building or showing a dialog are swallowed.
    if (!((SplitAirConditionerMainActivity) getActivity()).isDialogShowing()) {
      try {
        // "start" and "startApp" share availablePopup. Whichever arrives first is the one shown
        // until dismissAvailablePopups clears it.
        if (status.equalsIgnoreCase("start")) {
          if (availablePopup == null) {
            availablePopup = new MultiButtonDialog(getActivity(), R.string.popup_available,
                R.string.popup_available_contents, R.string.popup_button_apply, R.string.popup_button_later,
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    dismissAvailablePopups();
                    UpdateManager.getInstance().startAcmUpdate();
                  }

                  public void onNegative(MaterialDialog dialog) {
                    dismissAvailablePopups();
                    UpdateManager.getInstance().postponeUpdate();
                  }
                });
            availablePopup.show();
          }
        } else if (status.equalsIgnoreCase("startApplyOnly")) {
          if (applyOnlyPopup == null) {
            applyOnlyPopup = new MessageDialog(getActivity(), R.string.popup_available,
                R.string.popup_available_contents, R.string.popup_button_apply, new MaterialDialog.ButtonCallback() {
              public void onPositive(MaterialDialog dialog) {
                dismissAvailablePopups();
                UpdateManager.getInstance().startAcmUpdate();
              }
            });
            applyOnlyPopup.show();
          }
        } else if (status.equalsIgnoreCase("mandatory")) {
          if (mandatoryPopup == null) {
            mandatoryPopup = new MessageDialog(getActivity(), R.string.popup_available,
                R.string.popup_available_contents, R.string.popup_button_apply, null);
            mandatoryPopup.show();
          }
        } else if (status.equalsIgnoreCase("startApp")) {
          if (availablePopup == null) {
            availablePopup = new MultiButtonDialog(getActivity(),
                R.string.popup_available,
                R.string.popup_available_appliance_contents,
                R.string.popup_button_apply,
                R.string.popup_button_later,
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    dismissAvailablePopups();
                    UpdateManager.getInstance().startApplianceUpdate();
                  }

                  public void onNegative(MaterialDialog dialog) {
                    dismissAvailablePopups();
                    UpdateManager.getInstance().postponeUpdate();
                  }
                });
            availablePopup.show();
          }
        } else if (status.equalsIgnoreCase("acmError")) {
          if (resultPopup == null) {
            // Each result popup first closes the progress dialog. For example, "acmDoing" creates
            // progressDialog, and a later "done" dismisses it before the success popup opens.
            dismissProgressDialog();

            resultPopup = new MessageDialog(getActivity(),
                R.string.popup_fail, R.string.popup_acm_error_contents,
                R.string.popup_button_OK,
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    // Clears only the ACM status. The image and writing errors instead clear the
                    // app status and postpone the update.
                    resetAndSync(false, true, false, false);
                  }
                });
            resultPopup.show();
          }
        } else if (status.equalsIgnoreCase("imageError")) {
          if (resultPopup == null) {
            dismissProgressDialog();

            resultPopup = new MessageDialog(getActivity(),
                R.string.popup_fail, R.string.popup_fail_contents,
                R.string.popup_button_OK,
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    resetAndSync(false, false, true, true);
                  }
                });
            resultPopup.show();
          }
        } else if (status.equalsIgnoreCase("writingError")) {
          if (resultPopup == null) {
            dismissProgressDialog();

            resultPopup = new MessageDialog(getActivity(),
                getString(R.string.popup_fail),
                writeErrorMessage,
                getString(R.string.popup_button_OK),
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    resetAndSync(false, false, true, true);
                  }
                });
            resultPopup.show();
          }
        } else if (status.equalsIgnoreCase("acmDoing")) {
          if (progressDialog == null) {
            progressDialog = new ContextBoundDialog(getActivity(),
                getActivity().getString(R.string.popup_updating),
                getActivity().getString(
                    R.string.popup_acm_updating_contents));
            progressDialog.show();
          }
        } else if (status.equalsIgnoreCase("appDoing")) {
          if (progressDialog == null) {
            progressDialog = new ContextBoundDialog(getActivity(),
                getActivity().getString(R.string.popup_updating),
                getActivity().getString(
                    R.string.popup_app_updating_contents));
            progressDialog.show();
          }
        } else {
          // Reached for "done" and for any other unmatched status. Pressing OK clears both the ACM
          // and the app status.
          if (resultPopup == null) {
            dismissProgressDialog();

            resultPopup = new MessageDialog(getActivity(),
                R.string.popup_done, R.string.popup_done_contents,
                R.string.popup_button_OK,
                new MaterialDialog.ButtonCallback() {
                  public void onPositive(MaterialDialog dialog) {
                    resetAndSync(false, true, true, false);
                  }
                });
            resultPopup.show();
          }
        }
      } catch (Exception e) {

      }
    }
  }

  /**
   * With no schedule data, both the switch and its container are disabled. Otherwise the checked
   * state is changed only when it differs from hasActiveSchedule.
   */
  public void updateScheduleSwitch() {

    if (scheduleDelegate.hasScheduleData()) {
      scheduleSwitch.setEnabled(true);
      scheduleContainer.setEnabled(true);
      if (scheduleDelegate.hasActiveSchedule()) {
        if (!scheduleSwitch.isChecked()) {
          // The listener is detached while syncing from appliance state. Otherwise setChecked
          // would call setAllActive or open the create-schedule screen.
          scheduleSwitch.setOnCheckedChangeListener(null);
          scheduleSwitch.setChecked(true);
          scheduleSwitch.setOnCheckedChangeListener(scheduleSwitchListener);
        }
      } else {
        if (scheduleSwitch.isChecked()) {
          scheduleSwitch.setOnCheckedChangeListener(null);
          scheduleSwitch.setChecked(false);
          scheduleSwitch.setOnCheckedChangeListener(scheduleSwitchListener);
        }
      }
    } else {
      scheduleContainer.setEnabled(false);
      scheduleSwitch.setEnabled(false);
    }
  }

  /**
   * When the 0x7a0f state is off, the action bar goes back to the intent colour before the content
   * frame is replaced. The transaction is added to the back stack, and any exception from the
   * commit is ignored.
   */
  public void replaceContentFragment(android.support.v4.app.Fragment fragment) {
    powerInfo = (OnOffState) AttributeValue.parseAttribute(jid, "0x7a0f");
    if (!(powerInfo.isOn())) {
      applySelectedColor();
    }

    try {
      getFragmentManager().beginTransaction().replace(R.id.content_frame, fragment).addToBackStack(null).commit();
    } catch (Exception e) {

    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // The jid is first set here, so onCreate, which runs earlier, must not depend on it.
    jid = getActivity().getIntent().getStringExtra("SelectedJid");
    getActivity().setTitle(ApplianceManager.getInstance().getDisplayName(jid));
    rootView = inflater.inflate(R.layout.fragment_split_airconditioner_main, container, false);

    SpinningCircleView circleView = (SpinningCircleView) rootView.findViewById(R.id.wac_temperature_circle);

    targetTempStatus = (TextView) rootView.findViewById(R.id.target_temp_status);
    currentTempStatus = (TextView) rootView.findViewById(R.id.current_temp_status);

    modeStatus = (TextView) rootView.findViewById(R.id.wac_mode_status);
    fanStatus = (TextView) rootView.findViewById(R.id.wac_fan_status);
    scheduleSwitch = (Switch) rootView.findViewById(R.id.schedule_status);
    swingContainer = rootView.findViewById(R.id.wac_swing_container);
    swingSwitch = (Switch) rootView.findViewById(R.id.swing_switch);
    swingInfoIcon = (ImageView) rootView.findViewById(R.id.swing_info_icon);

    temperatureStatusRoot = (ViewGroup) rootView.findViewById(R.id.wac_temperature_status_root);
    currentTempContainer = (ViewGroup) rootView.findViewById(R.id.current_temp_status_container);
    editTempContainer = (ViewGroup) rootView.findViewById(R.id.edit_temp_container);
    editTemperature = (TextView) rootView.findViewById(R.id.edit_temperature);
    increaseTemperature = (TextView) rootView.findViewById(R.id.increase_temperature);
    decreaseTemperature = (TextView) rootView.findViewById(R.id.decrease_temperature);
    offStatusPanel = rootView.findViewById(R.id.off_status_panel);
    setButton = (Button) rootView.findViewById(R.id.set_btn);
    turnOnButton = (Button) rootView.findViewById(R.id.turn_on_btn);
    turnOffButton = (Button) rootView.findViewById(R.id.turn_off_btn);
    turnOffButton = (Button) rootView.findViewById(R.id.turn_off_btn);

    modeFanContainer = rootView.findViewById(R.id.wac_mode_fan_container);

    scheduleContainer = rootView.findViewById(R.id.wac_schedule_container);

    rootLayout = rootView.findViewById(R.id.rootLayout);

    TextView scheduleHeader = (TextView) rootView.findViewById(R.id.schedule_header);
    float scheduleIconSize = getResources().getDimension(R.dimen.wac_schedule_icon_size);
    // Index 2 of getCompoundDrawables is the right-hand drawable, which is resized to a square of
    // the schedule icon size. The layout must give the header a right drawable.
    scheduleHeader.getCompoundDrawables()[2].setBounds(0, 0, (int) scheduleIconSize, (int) scheduleIconSize);
    scheduleHeader.setCompoundDrawablePadding((int) getResources().getDimension(R.dimen.wac_schedule_icon_padding));

    circleColor = circleView.getCircleColor();
    currentTempStatus.setTextColor(circleColor);
    targetTempStatus.setTextColor(circleColor);
    editTemperature.setTextColor(circleColor);
    increaseTemperature.setTextColor(circleColor);
    decreaseTemperature.setTextColor(circleColor);
    setButton.setTextColor(circleColor);
    turnOnButton.setTextColor(circleColor);
    turnOffButton.setTextColor(circleColor);

    Typeface switchTypeface = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Regular.ttf");
    scheduleSwitch.setSwitchTypeface(switchTypeface);

    // Listeners are attached before refreshAll. updateScheduleSwitch and updateSwitchesUi detach
    // and reattach them, so the initial sync does not publish anything.
    setupListeners();
    refreshAll();
    return rootView;
  }

  /**
   * Fails fast with IllegalStateException if the activity lacks either interface. Later callbacks
   * call both delegates without null checks.
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
    if (context instanceof ScheduleControlListener) {
      scheduleDelegate = (ScheduleControlListener) context;
    } else {
      throw new IllegalStateException("Activity must implement ScheduleDelegate !");
    }

    if (context instanceof UserInterfaceDelegate) {
      uiDelegate = (UserInterfaceDelegate) context;
    } else {
      throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // The builder and the animators are made here because onCreate runs before onCreateView and
    // refreshAll, which use them.
    temperatureSpanText = new SpannableStringBuilder();

    loadAnimators();

    // The guard fills the set only once per instance, even if onCreate runs again on the same
    // object.
    if (watchedErdKeys.isEmpty()) {
      watchedErdKeys.add("0x7a00");
      watchedErdKeys.add("0x7a01");
      watchedErdKeys.add("0x7a02");
      watchedErdKeys.add("0x7a0f");
      watchedErdKeys.add("0x7003");
      watchedErdKeys.add("0x7b05");
      watchedErdKeys.add("0x7b07");
      watchedErdKeys.add("0x7b06");
      watchedErdKeys.add("0x7b00");
    }

    tempUnitPrefs =
        getActivity().getSharedPreferences("split_ac_temp_unit_shared_preference_name",
            Context.MODE_PRIVATE);

    // The country is compared ignoring case. "US", "", "null" and "CA" all get the default
    // writing-error text, and any other code, for example "DE", gets the EU text.
    String countryName = DataManager.LoadDataFromLocal(getContext(), "user_country_information");
    if(!countryName.equalsIgnoreCase("US")&&
        !countryName.equalsIgnoreCase("")&&
        !countryName.equalsIgnoreCase("null")) {
      if(countryName.equalsIgnoreCase("CA")){
        writeErrorMessage = getString(R.string.popup_oven_writing_fail_contents);
      } else {
        writeErrorMessage = getString(R.string.popup_oven_writing_fail_contents_EU);
      }
    } else {
      writeErrorMessage = getString(R.string.popup_oven_writing_fail_contents);
    }

    selectedColor = getActivity().getIntent().getIntExtra("SelectedColor", R.color.colorWACPrimary);
  }

  /**
   * Builds "<number><unit>" in editTemperature: the number is bold, and the unit is a bold
   * superscript at 0.25 size. The +/- handlers pass false because their value is already in
   * display units. updateTemperatureText and the span pass true, so the raw set point is converted
   * with the stored unit.
   */
  private void showTemperature(int temperature, boolean isRawTempValueInDegC) {

    // When isFanOnlyMode() is true, the given temperature is ignored and modeInfo's value is shown
    // instead.
    if (isFanOnlyMode()) {
      temperature = modeInfo.value;
    }

    temperatureSpanText.clearSpans();
    temperatureSpanText.clear();

    // The conversion is applied only when the flag is true. Otherwise the value is shown as given.
    int heatSetPoint = isRawTempValueInDegC
        ? TemperatureUtils.convertToCelsius(tempUnitSetting.value, temperature) : temperature;

    SpannableString temperatureText = new SpannableString(String.valueOf(heatSetPoint));
    temperatureText.setSpan(new StyleSpan(Typeface.BOLD), 0, temperatureText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // bold
    temperatureSpanText.append(temperatureText);

    SpannableString temperatureUnitText = new SpannableString(getTempUnitSuffix());
    temperatureUnitText.setSpan(new SuperscriptSpan(), 0, temperatureUnitText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureUnitText.setSpan(new StyleSpan(Typeface.BOLD), 0, temperatureUnitText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureUnitText.setSpan(new RelativeSizeSpan(0.25f), 0, temperatureUnitText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureSpanText.append(temperatureUnitText);

    // Adds a blank second line at the same 0.2 scale that updateTemperatureText uses for its room
    // label, so both circle views keep a similar two-line shape.
    String roomTemp = "\n ";
    SpannableString roomTempText = new SpannableString(roomTemp);
    roomTempText.setSpan(new RelativeSizeSpan(0.2f), 0, roomTemp.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureSpanText.append(roomTempText);

    // The whole text is one clickable span. LinkMovementMethod is needed for a ClickableSpan in a
    // TextView to receive taps.
    temperatureSpanText.setSpan(new TemperatureClickableSpan(temperatureSpanText.toString()), 0,
        temperatureSpanText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

    editTemperature.setText(temperatureSpanText);
    editTemperature.setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Resets the UpdateManager state, optionally clears the ACM or app status strings and postpones
   * the update, asks for a new roster when connected, and closes the result popup.
   */
  private void resetAndSync(boolean isUpdating,
      boolean isAcmUpdateRequired,
      boolean isAppUpdateRequired,
      boolean isUpdatePresent) {
    UpdateManager.getInstance().resetUpdateState();

    // The class name is needed here because the parameter has the same name as the static field
    // and would otherwise hide it.
    SplitAirConditionerMainFragment.isUpdating = isUpdating;
    if (isAcmUpdateRequired) {
      ApplianceManager.getInstance().setAcmStatusFor(jid, "");
    }
    if (isAppUpdateRequired) {
      ApplianceManager.getInstance().setAppStatusFor(jid, "");
    }
    if (isUpdatePresent) {
      UpdateManager.getInstance().postponeUpdate();
    }

    if (XmppManager.getInstance().isConnected()) {
      XmppManager.getInstance().updateRoster();
    }
    dismissResultPopup();
  }

  /**
   * Returns from the edit view to the room-temperature view. The backward slides move the - and +
   * controls from about half the circle width back to 0, while the two containers cross-fade.
   */
  private void animateEditOut() {
    // Listeners are cleared first because animateEditIn adds its own to these shared animators.
    // Without this, both sets of visibility changes would run.
    fadeInAnimator.removeAllListeners();
    fadeOutAnimator.removeAllListeners();
    // The current container is made visible before it fades in. The edit container is hidden only
    // at the end, so both are visible during the cross-fade.
    currentTempContainer.setVisibility(View.VISIBLE);
    fadeOutAnimator.setTarget(editTempContainer);
    fadeInAnimator.setTarget(currentTempContainer);

    fadeInAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        editTempContainer.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationStart(Animator animation) {
        setButton.setVisibility(View.GONE);
        turnOffButton.setVisibility(View.GONE);
      }
    });

    slideToLeftBackwardAnimator.setTarget(decreaseTemperature);
    slideToRightBackwardAnimator.setTarget(increaseTemperature);

    AnimatorSet editAnimatorSet = new AnimatorSet();
    editAnimatorSet.playTogether(fadeInAnimator, fadeOutAnimator,
        slideToLeftBackwardAnimator, slideToRightBackwardAnimator);
    editAnimatorSet.start();
  }

  /**
   * The suffix includes a leading space, which getDisplayedTemp depends on to split the number
   * from the unit.
   */
  private String getTempUnitSuffix() {
    String tempUnit = "";
    if ("01".equals(tempUnitSetting.value)) {
      tempUnit = " °C";
    } else if ("00".equals(tempUnitSetting.value)) {
      tempUnit = " °F";
    }
    return tempUnit;
  }

  /**
   * Reads the number back from the edit text. For example, "72 °F\n " has " °F" at index 2, so the
   * substring is "72" and the result is 72. It relies on the unit suffix being non-empty.
   */
  private int getDisplayedTemp() {

    String enteredTempAndUnit = editTemperature.getText().toString();

    int enteredTemp = Integer.valueOf(enteredTempAndUnit.substring(0, enteredTempAndUnit.indexOf(getTempUnitSuffix())));
    return enteredTemp;
  }

  /**
   * Reads the range from "0x7b06", caps the maximum with clampSetPoint, then converts it to
   * Celsius with fahrenheitToCelsius when the unit is "01". For example, in cool mode a maximum of
   * 90 becomes 85 before any conversion.
   */
  private int getMaxTemp() {
    TemperatureRange temperatureRange =
        (TemperatureRange) AttributeValue.parseAttribute(jid, "0x7b06");
    int maxTemp = clampSetPoint(temperatureRange.maxTemperature);

    if ("01".equals(tempUnitSetting.value)) {
      maxTemp = TemperatureUtils.fahrenheitToCelsius(maxTemp);
    }

    return maxTemp;
  }

  /**
   * Same as getMaxTemp but for the minimum, which is not passed through clampSetPoint.
   */
  private int getMinTemp() {
    TemperatureRange temperatureRange =
        (TemperatureRange) AttributeValue.parseAttribute(jid, "0x7b06");
    int minTemp = temperatureRange.minTemperature;
    if ("01".equals(tempUnitSetting.value)) {
      minTemp = TemperatureUtils.fahrenheitToCelsius(minTemp);
    }

    return minTemp;
  }

  /**
   * Undoes the display conversion: a displayed Celsius value is turned back with
   * celsiusToFahrenheit, and any other unit is sent unchanged.
   */
  private int getSetPointForUnit() {
    int displayedTemp = getDisplayedTemp();
    int newSetPoint = displayedTemp;
    if ("01".equals(tempUnitSetting.value)) {
      newSetPoint = TemperatureUtils.celsiusToFahrenheit(displayedTemp);
    }
    return newSetPoint;
  }

  /**
   * Reads the colour from the intent again rather than the selectedColor field, with the same
   * default.
   */
  private void applySelectedColor() {
    Intent intent = getActivity().getIntent();
    int selectedColor = intent.getIntExtra("SelectedColor", R.color.colorWACPrimary);
    uiDelegate.setActionBarColor(selectedColor);
  }

  /**
   * The mode label comes from "0x7a01" and the fan speed from "0x7a00". Both are written as text
   * with no formatting.
   */
  private void updateModeAndFanText() {
    FanModeSetting fanMode =
        (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
    FanSpeedSetting fanSpeed =
        (FanSpeedSetting) AttributeValue.parseAttribute(jid, "0x7a00");

    modeStatus.setText(fanMode.selectedLabel);
    fanStatus.setText(fanSpeed.selectedSpeed);
  }

  /**
   * The slide length is half the circle width in whole pixels, using integer division. For
   * example, a width of 301 gives 150, so the left slide runs from 0 to -150 and its backward
   * animator from -150 to 0.
   */
  private void loadAnimators() {
    float horizontalSlideLength = getResources().getDimensionPixelSize(R.dimen.wac_temperature_circle_width) / 2;
    fadeOutAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.fade_out_animator);
    fadeInAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.fade_in_animator);

    slideToLeftAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.slide_to_left_animator);
    slideToLeftAnimator.setFloatValues(0f, -horizontalSlideLength);

    slideToLeftBackwardAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.slide_to_left_backward_animator);
    slideToLeftBackwardAnimator.setFloatValues(-horizontalSlideLength, 0f);

    slideToRightAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.slide_to_right_animator);
    slideToRightAnimator.setFloatValues(0f, horizontalSlideLength);

    slideToRightBackwardAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.slide_to_right_backward_animator);
    slideToRightBackwardAnimator.setFloatValues(horizontalSlideLength, 0f);

    slideUpAnimator = (ObjectAnimator) AnimatorInflater.loadAnimator(getActivity(),
        R.animator.slide_up_animator);
  }

  private void setupListeners() {
    modeFanContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        replaceContentFragment(new ModeFanSettingFragment());
      }
    });

    scheduleContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        TrackedFragment fragment;
        if (scheduleDelegate.hasSchedules()) {
          fragment = AirConditionerScheduleFragment.newInstance(false);
        } else {
          fragment = AirConditionerCreateScheduleFragment.newInstance((ScheduleItemPair) null);
        }
        replaceContentFragment(fragment);
      }
    });

    // Each repeat adds 1 and stops at getMaxTemp. For example, in cool mode with a range maximum
    // of 90, 84 goes to 85, and further presses stay at 85.
    increaseTemperature.setOnTouchListener(new RepeatTouchListener() {
      @Override
      public void onRepeat(View v) {
        int displayedTemp = getDisplayedTemp();

        int newTemp = Math.min(displayedTemp + 1, getMaxTemp());

        showTemperature(newTemp, false);
      }
    });

    decreaseTemperature.setOnTouchListener(new RepeatTouchListener() {
      @Override
      public void onRepeat(View v) {

        int displayedTemp = getDisplayedTemp();
        // Each repeat subtracts 1, with getMinTemp as the floor.
        int newTemp = Math.max(displayedTemp - 1, getMinTemp());

        showTemperature(newTemp, false);
      }
    });

    // With an active schedule, the set point is sent only after the user confirms the dialog.
    // Otherwise it is sent at once.
    setButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {

        if (scheduleDelegate.hasActiveSchedule()) {
          uiDelegate.showConfirmDialog(getString(R.string.air_conditioner_schedule_change_set_point_temperature_popup_body),
              getString(R.string.nav_menu_item_notification),
              new MaterialDialog.ButtonCallback() {
                @Override
                public void onPositive(MaterialDialog dialog) {
                  sendSetPoint();
                }
              });
        } else {
          sendSetPoint();
        }
      }
    });

    turnOnButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // Only publishes the new 0x7a0f value. The on/off panel changes when a later refreshAll
        // reads the new state.
        ApplianceManager.getInstance().setPropertyAndPublish(jid,
            "0x7a0f",
            "01");
      }
    });
    turnOffButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ApplianceManager.getInstance().setPropertyAndPublish(jid,
            "0x7a0f",
            "00");
      }
    });

    scheduleSwitch.setOnCheckedChangeListener(scheduleSwitchListener);

    swingSwitch.setOnCheckedChangeListener(swingSwitchListener);

    // This container receives taps only while updateSwitchesUi has made it clickable, which
    // happens in heat mode.
    swingContainer.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        uiDelegate.showAlertDialog(getString(R.string.room_air_conditioner_swing_does_not_work), null, null);
      }
    });

    swingInfoIcon.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        uiDelegate.showAlertDialog(getString(R.string.room_air_conditioner_swing_info_popup_message), null, null);
      }
    });
  }

  public int clampSetPoint(int setPoint) {
    // Caps the set point at 85 only when isCoolMode() is true. For example, 90 becomes 85 and 80
    // stays 80.
    if (setPoint > 85 && isCoolMode()) {
      setPoint = 85;
    }

    return setPoint;
  }

  /**
   * Closes the edit view, then sends the displayed value in the appliance unit as hex padded to
   * four characters. For example, 72 becomes "48" before padding.
   */
  private void sendSetPoint() {
    animateEditOut();
    String newTemp = Integer.toHexString(getSetPointForUnit());
    newTemp = TemperatureUtils.padLeft(newTemp, 4, null);
    ApplianceManager.getInstance().setPropertyAndPublish(jid, "0x7003", newTemp);
  }

  /**
   * Starts an update check when no update popup or progress dialog is showing
   */

  private void connectIfIdle() {
    // Called after each message handled by xmppListener. mandatoryPopup is not part of this test.
    if (availablePopup == null
        && resultPopup == null
        && progressDialog == null
        && applyOnlyPopup == null) {
      connectAppliance();
    }
  }

  /**
   * Asks the update manager to check the selected appliance
   */

  private void connectAppliance() {
    // Reads the jid from the intent again, the same extra that onCreateView stores in jid.
    Intent intent = getActivity().getIntent();
    UpdateManager.getInstance().checkForUpdate(intent.getStringExtra("SelectedJid"));
  }

  /**
   * A swing value of -1 hides the whole swing row. Any other value shows it, with its checked
   * state taken from isOn().
   */
  private void updateSwitchesUi() {
    ModeFlag swingMode = (ModeFlag) AttributeValue.parseAttribute(jid, "0x7b07");

    if (swingMode.value == -1) {
      swingContainer.setVisibility(View.GONE);
    } else {
      // When isHeatMode() is true, the switch is disabled and the container takes the taps, so a
      // tap shows the "swing does not work" message. Otherwise the container passes taps on to the
      // switch.
      if (isHeatMode()) {
        swingSwitch.setEnabled(false);
        swingSwitch.setClickable(false);
        swingContainer.setClickable(true);
      } else {
        swingSwitch.setEnabled(true);
        swingSwitch.setClickable(true);
        swingContainer.setClickable(false);
      }

      swingContainer.setVisibility(View.VISIBLE);

      boolean isSwingModeEnabled = swingMode.isOn();
      // The listener is detached so that syncing the switch to appliance state does not publish
      // the same value back to "0x7b07".
      swingSwitch.setOnCheckedChangeListener(null);
      swingSwitch.setChecked(isSwingModeEnabled);
      swingSwitch.setOnCheckedChangeListener(swingSwitchListener);
    }
  }

  /**
   * Works only while the temperature root is visible, which updatePowerUi allows only when the
   * appliance is on. All temperature fields are re-parsed on every call.
   */
  private void updateTemperatureUi() {
    if (temperatureStatusRoot.getVisibility() == View.VISIBLE) {
      String tempUnitSettingString =
          SplitAirConditionerMainActivity.getStoredTemperature(getContext(), jid);
      tempUnitSetting = new StringSetting(tempUnitSettingString);

      setPointInfo =
          (HumiditySetting) AttributeValue.parseAttribute(jid, "0x7003");
      modeInfo =
          (TemperatureSetting) AttributeValue.parseAttribute(jid, "0x7a02");
      updateTemperatureText();

      // In fan-only mode, the target text, the +/- controls and the set button are hidden, and the
      // edit text is greyed out. Otherwise all of them are shown and circleColor is restored.
      if (isFanOnlyMode()) {
        targetTempStatus.setVisibility(View.GONE);
        increaseTemperature.setVisibility(View.GONE);
        decreaseTemperature.setVisibility(View.GONE);
        setButton.setVisibility(View.GONE);
        editTemperature.setTextColor(getResources().getColor(
            R.color.colorSplitAirConditionerOfflineTextColor));
      } else {
        targetTempStatus.setVisibility(View.VISIBLE);
        increaseTemperature.setVisibility(View.VISIBLE);
        decreaseTemperature.setVisibility(View.VISIBLE);
        setButton.setVisibility(View.VISIBLE);
        editTemperature.setTextColor(circleColor);
      }
    }
  }

  /**
   * Each of these three checks parses "0x7a01" again and compares its selected label with one of
   * that setting's labels. They therefore always reflect the latest stored value.
   */
  private boolean isFanOnlyMode() {
    FanModeSetting fanMode =
        (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
    return fanMode.selectedLabel.equals(fanMode.fanOnlyLabel);
  }

  private boolean isCoolMode() {
    FanModeSetting fanMode =
        (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
    return fanMode.selectedLabel.equals(fanMode.coolLabel);
  }

  private boolean isHeatMode() {
    FanModeSetting fanMode =
        (FanModeSetting) AttributeValue.parseAttribute(jid, "0x7a01");
    return fanMode.selectedLabel.equals(fanMode.heatLabel);
  }

  private void updatePanelState() {

    String panelStateData = ApplianceManager.getInstance().getPropertyFor(jid, "0x7a0f");
    // An empty value for "0x7a0f" leaves the power panel exactly as it was.
    if (!panelStateData.equals("")) {
      updatePowerUi();
    }
  }

  /**
   * When on, the temperature views and the intent colour are shown. When off, the off panel and
   * the off-status colour replace them on both the action bar and the background.
   */
  private void updatePowerUi() {
    powerInfo = (OnOffState) AttributeValue.parseAttribute(jid, "0x7a0f");
    if (powerInfo.isOn()) {
      offStatusPanel.setVisibility(View.GONE);
      temperatureStatusRoot.setVisibility(View.VISIBLE);
      uiDelegate.setActionBarColor(selectedColor);
      rootLayout.setBackgroundColor(getContext().getResources().getColor(selectedColor));
    } else {
      offStatusPanel.setVisibility(View.VISIBLE);
      temperatureStatusRoot.setVisibility(View.GONE);
      uiDelegate.setActionBarColor(R.color.colorComfortOffStatusBackground);
      rootLayout.setBackgroundColor(getContext().getResources().getColor(R.color.colorComfortOffStatusBackground));
    }
  }

  /**
   * Builds the room-temperature text (value, superscript unit, small label) for currentTempStatus
   * and the plain target text. It then refreshes the edit view with the clamped set point. For
   * example, a set point of 90 in cool mode appears there as 85, converted to Celsius when the
   * unit is "01".
   */
  private void updateTemperatureText() {
    temperatureSpanText.clear();
    temperatureSpanText.clearSpans();

    // The room value is formatted by modeInfo using the unit code, and the unit suffix is added
    // separately.
    String temperatureText = modeInfo.parseByteValue(tempUnitSetting.value);
    SpannableString roomTempValue = new SpannableString(temperatureText);
    roomTempValue.setSpan(new StyleSpan(Typeface.BOLD), 0, roomTempValue.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE); // bold
    temperatureSpanText.append(roomTempValue);

    SpannableString roomTempUnit = new SpannableString(getTempUnitSuffix());
    roomTempUnit.setSpan(new SuperscriptSpan(), 0, roomTempUnit.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    roomTempUnit.setSpan(new StyleSpan(Typeface.BOLD), 0, roomTempUnit.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    roomTempUnit.setSpan(new RelativeSizeSpan(0.25f), 0, roomTempUnit.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureSpanText.append(roomTempUnit);

    SpannableString room = new SpannableString(getString(R.string.air_conditioner_circle_room_temperature));
    float textScale = 0.2f;
    room.setSpan(new RelativeSizeSpan(textScale), 0, getString(R.string.air_conditioner_circle_room_temperature).length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    temperatureSpanText.append(room);

    temperatureSpanText.setSpan(new TemperatureClickableSpan(temperatureSpanText.toString()), 0,
        temperatureSpanText.length(),
        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
    currentTempStatus.setText(temperatureSpanText);
    currentTempStatus.setMovementMethod(LinkMovementMethod.getInstance());

    targetTempStatus.setText(getString(R.string.wac_set_temperature_status)
        + setPointInfo.parseByteValue(tempUnitSetting.value));

    showTemperature(clampSetPoint(setPointInfo.value), true);
  }

  /**
   * Opens the edit view: the room view fades out, the - and + controls slide apart, and the set
   * and off buttons slide up.
   */
  private void animateEditIn() {
    // Old listeners are removed so the ones added by animateEditOut do not hide the edit container
    // during this transition.
    fadeInAnimator.removeAllListeners();
    fadeOutAnimator.removeAllListeners();
    fadeOutAnimator.setTarget(currentTempContainer);

    fadeOutAnimator.addListener(new AnimatorListenerAdapter() {
      @Override
      public void onAnimationEnd(Animator animation) {
        currentTempContainer.setVisibility(View.GONE);
      }

      @Override
      public void onAnimationStart(Animator animation) {
        editTempContainer.setVisibility(View.VISIBLE);
        // The set button is left hidden when isFanOnlyMode() is true, matching updateTemperatureUi.
        if (!isFanOnlyMode()) {
          setButton.setVisibility(View.VISIBLE);
        }
        turnOffButton.setVisibility(View.VISIBLE);
      }
    });

    fadeInAnimator.setTarget(editTempContainer);
    slideToLeftAnimator.setTarget(decreaseTemperature);
    slideToRightAnimator.setTarget(increaseTemperature);
    // The off button uses a copy of the slide-up animator with 1.5 times the duration. For
    // example, 400 ms becomes 600 ms, so it arrives after the set button.
    ObjectAnimator turnOnAnimator = slideUpAnimator.clone();
    turnOnAnimator.setDuration((long) (1.5 * slideUpAnimator.getDuration()));
    slideUpAnimator.setTarget(setButton);
    turnOnAnimator.setTarget(turnOffButton);

    AnimatorSet editAnimatorSet = new AnimatorSet();
    editAnimatorSet.playTogether(fadeOutAnimator, fadeInAnimator,
        slideToLeftAnimator, slideToRightAnimator, slideUpAnimator, turnOnAnimator);
    editAnimatorSet.start();
  }

  /**
   * Tap at the temperature/status view
   */

  class TemperatureClickableSpan extends ClickableSpan {

    public TemperatureClickableSpan(String clicked) {
    }

    /**
     * The action depends on which view holds the span. A tap on the edit text closes editing and
     * resets the number to the appliance set point, dropping unsent +/- changes. A tap on the room
     * text opens the edit view unless the set point is -1.
     */
    @Override
    public void onClick(View widget) {
      if (widget.getId() == R.id.edit_temperature) {
        animateEditOut();
        showTemperature(clampSetPoint(setPointInfo.value), true);
      } else if (widget.getId() == R.id.current_temp_status && setPointInfo.value != -1) {

        animateEditIn();
      }
    }

    /**
     * super is not called, so the link colour is not applied and the text keeps its own colour,
     * drawn without an underline.
     */
    @Override
    public void updateDrawState(TextPaint ds) {
      ds.setUnderlineText(false);
    }
  }

}
