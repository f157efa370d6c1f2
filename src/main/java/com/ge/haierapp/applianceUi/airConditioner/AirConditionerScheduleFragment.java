/*
 * Shows an air conditioner's schedules as a list of cards, where each card pairs an "-ON" schedule
 * with the "-OFF" schedule of the same base name. The screen starts in a loading state. The host
 * activity, reached through two listener interfaces checked in onAttach, is asked to refresh on
 * resume and on swipe, and showScheduleList then fills the adapter from the returned
 * ScheduleListData. Tapping a card opens the create screen with that pair. The delete button hands
 * both schedule names to the host, and clearScheduleSlot drops one half, removing the card once
 * both halves are gone. The add button is disabled once eight cards exist.
 */
package com.ge.haierapp.applianceUi.airConditioner;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.OnClick;
import butterknife.Unbinder;

import com.ge.commonframework.appliance.ApplianceManager;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleErdItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleItemData;
import com.ge.commonframework.https.jsonstructure.schedule.ScheduleListData;
import com.ge.haierapp.R;
import com.ge.haierapp.applianceUi.ZoneManager;
import com.ge.haierapp.applianceUi.airConditioner.splitairconditioner.SplitAirConditionerMainActivity;
import com.ge.haierapp.attribute.AttributeValue;
import com.ge.haierapp.attribute.extended.ModeList;
import com.ge.haierapp.attribute.cluster.FanModeSetting;
import com.ge.haierapp.attribute.text.StringSetting;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.schedule.ScheduleItemPair;
import com.ge.haierapp.utils.TemperatureFormatter;
import com.ge.haierapp.viewUtility.MessageDialog;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

public class AirConditionerScheduleFragment extends TrackedFragment {

    // region: member variables


    //region: view properties
    @BindView(R.id.list_schedule)
    RecyclerView listSchedule;
    @BindView(R.id.progress_bar)
    ProgressBar listViewProgress;

    @BindView(R.id.timezone_progress_bar)
    ProgressBar timezoneProgress;
    @BindView(R.id.tutorialGuideFooter)
    TextView tutorialGuide;
    @BindView(R.id.selectedTimeZone)
    TextView currentTimeZone;
    @BindView(R.id.addSchedule)
    ImageButton addScheduleButton;

    @BindView(R.id.swipeRefresh)
    SwipeRefreshLayout refreshLayout;
    //endregion

    //region: space holder: appliance, schedule
    private ScheduleControlListener scheduleDelegate;
    /**
     * Set from the host in onAttach and cleared in onDetach, like scheduleDelegate.
     */
    private UserInterfaceDelegate uiDelegate;
    /**
     * Read from the activity intent in onCreateView; onBindViewHolder uses it to read the
     * appliance's mode attributes.
     */
    private String selectedJid = "";
    /**
     * Passed to TemperatureFormatter for every card, both to format the temperature and to supply
     * the unit suffix.
     */
    private StringSetting applianceData;
    private ScheduleAdapter scheduleAdapter;
    /**
     * Built once in onCreateView; showScheduleList shows it only after the first schedule is
     * created.
     */
    private MessageDialog successPopup;
    /**
     * Type code of selectedJid, looked up once when the view is created.
     */
    private String deviceType;
    //endregion

    private Unbinder unbinder;
    // endregion

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read before inflating because loadAppliance and the adapter's mode lookups both depend
        // on the selected appliance.
        selectedJid = getActivity().getIntent().getStringExtra("SelectedJid");

        this.deviceType = ApplianceManager.getInstance().getTypeCode(selectedJid);

        applianceData = loadAppliance();

        getActivity().setTitle(R.string.wac_schedule_item_header);

        View view = inflater.inflate(R.layout.fragment_airconditioner_schedule, container, false);
        unbinder = ButterKnife.bind(this, view);

        SpannableStringBuilder bodyText = new SpannableStringBuilder( getString(R.string.air_conditioner_schedule_dashboard_guide_footer));
        SpannableString learnMore = new SpannableString( getString(R.string.air_conditioner_schedule_create_header_learn_more));
        ClickableSpan clickableSpan = new ClickableSpan() {
            @Override
            public void onClick(View view) {
                startActivity(new Intent(getActivity(),
                        AirConditionerScheduleTutorialActivity.class));
            }
        };
        // The span starts at index 2, so the first two characters of the learn-more text stay
        // plain; setSpan throws if that string is shorter than two characters.
        learnMore.setSpan(clickableSpan, 2, learnMore.length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        bodyText.append(learnMore);
        tutorialGuide.setText(bodyText);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpan.
        tutorialGuide.setMovementMethod(LinkMovementMethod.getInstance());

        scheduleAdapter = new ScheduleAdapter(getContext());
        // Re-evaluates the add button on range changes; clearScheduleSlot triggers this by passing
        // the adapter's full item count as itemCount.
        scheduleAdapter.registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onItemRangeChanged(int positionStart, int itemCount) {
                super.onItemRangeChanged(positionStart, itemCount);
                if (itemCount >= 8) {
                    addScheduleButton.setEnabled(false);
                } else {
                    addScheduleButton.setEnabled(true);
                }
            }
        });
        listSchedule.setHasFixedSize(true);
        listSchedule.setAdapter(scheduleAdapter);
        listSchedule.setLayoutManager(new LinearLayoutManager(getContext()));
        successPopup = new MessageDialog(getActivity(),
                R.string.air_conditioner_schedule_dashboard_success_popup_header,
                R.string.air_conditioner_schedule_dashboard_success_popup_body,
                R.string.popup_button_OK, null);
        // Passing null puts the screen into its loading state (both spinners visible, list hidden)
        // until real data arrives.
        showScheduleList(null);
        refreshLayout.setColorSchemeResources(R.color.colorWACPrimaryDark);
        // A swipe only asks the host to reload; the spinner is stopped in showScheduleList once
        // items arrive.
        refreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                scheduleDelegate.refreshSchedules();
            }
        });
        return view;
    }

    /**
     * Parses attribute "0x0007" of the appliance as a StringSetting. For type code "0e" it
     * replaces that with a StringSetting built from the temperature stored by
     * SplitAirConditionerMainActivity. The result drives temperature formatting on every card.
     */
    protected StringSetting loadAppliance() {
        String selectedAirConditionerJid = getActivity().getIntent().getStringExtra("SelectedJid");
        StringSetting appliance =  (StringSetting) AttributeValue.parseAttribute(selectedAirConditionerJid, "0x0007");
        if("0e".equalsIgnoreCase(
                ApplianceManager.getInstance().getTypeCode(selectedAirConditionerJid))){
            String writer = SplitAirConditionerMainActivity.getStoredTemperature(getContext(), selectedAirConditionerJid);
            appliance = new StringSetting(writer);
        }
        return appliance;
    }

    /**
     * Replaces content_frame and adds the transaction to the back stack, so Back returns to this
     * list. An exception from the transaction (for example, commit after the state has been saved)
     * is caught, and the navigation simply does not happen.
     */
    public void showFragment(Fragment fragment) {
        try {
            getFragmentManager()
                    .beginTransaction()
                    .replace(R.id.content_frame, fragment)
                    .addToBackStack(null)
                    .commit();
        } catch (Exception ex) {

        }
    }
    @Override
    public void onDetach() {
        super.onDetach();
        // Both delegates are the host activity; dropping them on detach stops the fragment from
        // holding it.
        scheduleDelegate = null;
        uiDelegate = null;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Nulls the bound view fields; the unbinder throws if called a second time.
        unbinder.unbind();
    }

    /**
     * Holds the paired schedules rebuilt by setScheduleItems; removeItem and getItem ignore
     * out-of-range positions.
     */
    private class ScheduleAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * The click listeners read getAdapterPosition at click time, so they follow the card's
         * current position after removals.
         */
        private class scheduleViewHolder extends RecyclerView.ViewHolder {
            public TextView weekdaysText;
            public TextView weekdaysModeText;
            public TextView turnOnTimeText;
            public TextView turnOffTimeText;
            public TextView temperatureText;
            public ImageButton removeButton;
            private LinearLayout cardView;

            public scheduleViewHolder(View itemView) {
                super(itemView);

                weekdaysText = (TextView) itemView.findViewById(R.id.weekdaysScheduled);
                weekdaysModeText = (TextView) itemView.findViewById(R.id.weekdaysScheduledMode);
                turnOnTimeText = (TextView) itemView.findViewById(R.id.turnOnScheduleTime);
                turnOffTimeText = (TextView) itemView.findViewById(R.id.turnOffScheduleTime);
                temperatureText =  (TextView) itemView.findViewById(R.id.temperatureScheduled);
                removeButton = (ImageButton) itemView.findViewById(R.id.removeSchedule);
                cardView = (LinearLayout) itemView.findViewById(R.id.card_view);
                removeButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        deleteSchedule(getAdapterPosition());
                    }
                });
                cardView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        openCreateSchedule(getAdapterPosition());
                    }
                });

            }
        }

        private final LayoutInflater inflater;
        private ArrayList<ScheduleItemPair> items = new ArrayList<ScheduleItemPair>();

        public ScheduleAdapter(Context context) {
            inflater = LayoutInflater.from(context);
        }
        /**
         * Takes the days from the on schedule, or from the off schedule when the pair has no on
         * half, so both halves are treated as sharing their days. Each set day adds its label and
         * a comma, and the final comma is removed. For example, Monday and Friday give "<Monday
         * label>,<Friday label>".
         */
        private String describeDays(ScheduleItemPair entry) {
            ScheduleItemData d = entry.onSchedule;
            if (d == null) {
                d = entry.offSchedule;
            }
            StringBuilder builder = new StringBuilder();

            if (d.weeklyMonday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_monday)).append(",");
            }
            if (d.weeklyTuesday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_tuesday)).append(",");
            }
            if (d.weeklyWednesday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_wednesday)).append(",");
            }
            if (d.weeklyThursday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_thursday)).append(",");
            }
            if (d.weeklyFriday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_friday)).append(",");
            }
            if (d.weeklySaturday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_saturday)).append(",");
            }
            if (d.weeklySunday) {
                builder.append(AirConditionerScheduleFragment.this.getString(R.string.schedule_sunday)).append(",");
            }
            builder.deleteCharAt(builder.lastIndexOf(","));
            return builder.toString();
        }

        /**
         * Converts "HH:MM" to 12-hour text and keeps the minutes as given. For example, "13:30"
         * gives "1:30PM", "12:05" gives "12:05PM", "00:15" gives "12:15AM", and "09:00" gives
         * "9:00AM", because parseInt drops the leading zero.
         */
        private String formatTime(String time) {
            int hour = Integer.parseInt(time.split(":")[0]);
            if (hour > 12) {
                hour -= 12;
                return hour + ":" + time.split(":")[1] + "PM";
            } else if(hour == 12) {
                return hour + ":" + time.split(":")[1] + "PM";
            } else if(hour == 0) {
                return "12:" + time.split(":")[1] + "AM";
            } else {
                return hour + ":" + time.split(":")[1] + "AM";

            }

        }


        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.adapter_ac_schedule_haier, parent, false);
            return new scheduleViewHolder(view);
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            ScheduleItemPair scheduleItem = items.get(position);
            scheduleViewHolder item = (scheduleViewHolder) holder;
            item.weekdaysText.setText(describeDays(scheduleItem));

            // A missing half is shown as not assigned and its text is disabled, so it looks greyed
            // out.
            if (scheduleItem.onSchedule != null) {
                item.turnOnTimeText.setText(AirConditionerScheduleFragment.this.getString(R.string.schedule_turn_on) + " - " + formatTime(scheduleItem.onSchedule.weeklyTime));
                item.turnOnTimeText.setEnabled(true);
            } else {
                item.turnOnTimeText.setText(AirConditionerScheduleFragment.this.getString(R.string.schedule_turn_on) + " - " + AirConditionerScheduleFragment.this.getString(R.string.fragment_air_conditioner_schedule_not_assigned));
                item.turnOnTimeText.setEnabled(false);
            }

            if (scheduleItem.offSchedule != null) {
                item.turnOffTimeText.setText(AirConditionerScheduleFragment.this.getString(R.string.schedule_turn_off) + " - " + formatTime(scheduleItem.offSchedule.weeklyTime));
                item.turnOffTimeText.setEnabled(true);
            } else {
                item.turnOffTimeText.setText(AirConditionerScheduleFragment.this.getString(R.string.schedule_turn_off) + " - " + AirConditionerScheduleFragment.this.getString(R.string.fragment_air_conditioner_schedule_not_assigned));
                item.turnOffTimeText.setEnabled(false);

            }

            // Temperature and mode come only from the on schedule's erds, and a later matching erd
            // overwrites an earlier one. A pair with only an off half shows "--" plus the unit
            // suffix.
            if(scheduleItem.onSchedule != null) {
                String temperature = "";
                for(ScheduleErdItemData data: scheduleItem.onSchedule.erds){
                    if("0x7003".equalsIgnoreCase(data.erd))
                        temperature = data.value;
                    if("0x7a01".equalsIgnoreCase(data.erd)){
                        String mode = "";
                        // Type "0e" reads its mode names from the "0x7b00" attribute, other types
                        // from FanModeSetting. In both cases data.value is the mode code, looked
                        // up in the labels keyed by code.
                        if(ApplianceManager.getInstance().getTypeCode(selectedJid).equalsIgnoreCase("0e")){
                            // For type "0e", the mode code in data.value is an index into the
                            // labels of the "0x7b00" ModeList; the cast fails if that attribute
                            // parses to another type.
                            mode = (String) ((ModeList) AttributeValue.parseAttribute(selectedJid, "0x7b00")).getIndexLabels().get(Integer.parseInt(data.value));

                        } else {
                            FanModeSetting modeAttr = (FanModeSetting) AttributeValue.parseAttribute(selectedJid, "0x7a01");
                            mode = (String) FanModeSetting.getIndexLabels().get(Integer.parseInt(data.value));
                        }
                        item.weekdaysModeText.setText(mode);
                    }
                }
                // If no "0x7003" erd was found, an empty string is passed to the formatter.
                item.temperatureText.setText(TemperatureFormatter.formatHexTemperature(temperature, applianceData));
            } else {
                item.temperatureText.setText("--" + TemperatureFormatter.getUnitSuffix(applianceData));
            }
        }

        // pairs the "-ON" and "-OFF" schedules sharing a base name, skipping "WAC-Schedule-" entries
        public void setScheduleItems(ArrayList<ScheduleItemData> scheduleItemData){
            // LinkedHashMap keeps base names in first-seen order, so cards follow the order of the
            // incoming list. For example, "Morning-ON", "Evening-OFF", "Morning-OFF" give two
            // pairs: Morning receives both entries and Evening receives one.
            Map<String, ScheduleItemPair> pairs = new LinkedHashMap<>();
            for (ScheduleItemData schedule : scheduleItemData) {
                if (schedule.name.startsWith("WAC-Schedule-"))
                    continue;
                String name;
                if (schedule.name.endsWith("-ON")) {
                    // lastIndexOf strips only the final suffix, so "A-ON-ON" keys as "A-ON".
                    name = schedule.name.substring(0, schedule.name.lastIndexOf("-ON"));
                } else {
                    name = schedule.name.substring(0, schedule.name.lastIndexOf("-OFF"));
                }
                if (pairs.containsKey(name)) {
                    ScheduleItemPair entry = pairs.get(name);
                    entry.setSchedule(schedule);
                } else {
                    ScheduleItemPair entry = new ScheduleItemPair();
                    entry.setSchedule(schedule);

                    pairs.put(name, entry);
                }
            }
            // The list is replaced, not merged, so cards no longer in the data disappear.
            items.clear();
            items.addAll(pairs.values());
        }
        public void removeItem(int position) {
            if (position >= 0 && position < items.size()) {
                items.remove(position);
            }
        }
        /**
         * Returns null for any invalid position, including the -1 that getAdapterPosition reports
         * for a card being removed.
         */
        public ScheduleItemPair getItem(int position) {
            if (position >= 0 && position < items.size()) {
                return items.get(position);
            }
            return null;
        }
    }

    /**
     * An absent half is sent as an empty name. The host also gets the position, and a null entry
     * sends nothing.
     */
    private void deleteSchedule(int position) {
        ScheduleItemPair entry = scheduleAdapter.getItem(position);
        if (entry != null) {
            String onName = entry.onSchedule != null ? entry.onSchedule.name : "";
            String offName = entry.offSchedule != null ? entry.offSchedule.name : "";
            scheduleDelegate.deleteSchedulePair(position, onName, offName);
        }
    }
    /**
     * A null entry from an invalid position is passed through, which is the same value the add
     * button passes.
     */
    private void openCreateSchedule(int position) {
        ScheduleItemPair entry = scheduleAdapter.getItem(position);
        AirConditionerCreateScheduleFragment nextFragment = AirConditionerCreateScheduleFragment.newInstance(entry);
        showFragment(nextFragment);
    }

    /**
     * Clears only the chosen half. The card is removed only when both halves are null:
     * notifyItemRemoved animates the removal, and the range notification from position to the
     * current count rebinds later cards and runs the add-button observer.
     */
    public void clearScheduleSlot( int position, boolean clearOnSchedule) {
        ScheduleItemPair entry = scheduleAdapter.getItem(position);
        if (entry != null) {
            if (clearOnSchedule) {
                entry.onSchedule = null;
            } else {
                entry.offSchedule = null;
            }
            if (entry.onSchedule == null && entry.offSchedule == null) {
                scheduleAdapter.removeItem(position);
                scheduleAdapter.notifyItemRemoved(position);
                scheduleAdapter.notifyItemRangeChanged(position, scheduleAdapter.getItemCount());
            }

        }
    }

    @OnClick(R.id.timezoneIndicator)
    public void onTimeZoneItemClicked(){
        AirConditionerTimezoneFragment nextFragment = new AirConditionerTimezoneFragment();
        showFragment(nextFragment);
    }
    @OnClick(R.id.addSchedule)
    public void onAddScheduleButtonClicked(){
        AirConditionerCreateScheduleFragment nextFragment = AirConditionerCreateScheduleFragment.newInstance((ScheduleItemPair)null);
        showFragment(nextFragment);
    }
    public void showScheduleList(ScheduleListData value) {
        // Both conditions are needed: a non-null value and the host reporting schedule data.
        // Anything else shows the loading state.
        if (value != null && scheduleDelegate.hasScheduleData()) {
            listViewProgress.setVisibility(View.GONE);
            timezoneProgress.setVisibility(View.GONE);
            listSchedule.setVisibility(View.VISIBLE);
            currentTimeZone.setText(ZoneManager.getInstance().getSelectedLabel());


            // With null items, the spinners hide but the adapter, refresh spinner and add button
            // are left as they were.
            if (value.items != null) {
                scheduleAdapter.setScheduleItems(value.items);
                scheduleAdapter.notifyDataSetChanged();
                refreshLayout.setRefreshing(false);
                // Eight cards is the cap: at eight or more, adding is disabled.
                if (scheduleAdapter.getItemCount() >= 8) {
                    addScheduleButton.setEnabled(false);
                } else {
                    addScheduleButton.setEnabled(true);
                }
                // The popup shows only when exactly one card exists and the argument flag is set,
                // and the flag is reset either way. For example, after the first schedule is
                // created with newInstance(true), the list of one card shows the popup once, and
                // later refreshes see false. getArguments must be non-null here.
                if (scheduleAdapter.getItemCount() == 1 && getArguments().getBoolean("key_create_success_popup")) {
                    successPopup.show();
                    getArguments().putBoolean("key_create_success_popup", false);
                } else {
                    getArguments().putBoolean("key_create_success_popup", false);
                }
            }
        } else {
            listViewProgress.setVisibility(View.VISIBLE);
            timezoneProgress.setVisibility(View.VISIBLE);
            listSchedule.setVisibility(View.GONE);
        }
    }
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Attaching to a host that lacks either interface throws at once, so the delegates are
        // non-null while the fragment is attached.
        if (context instanceof ScheduleControlListener) {
            scheduleDelegate = (ScheduleControlListener) context;
        } else {
            throw new IllegalStateException("Activity must implement ScheduleDelegate !");
        }
        if (context instanceof UserInterfaceDelegate) {
            uiDelegate = (UserInterfaceDelegate)context;
        } else {
            throw new IllegalStateException("Activity must implement UserInterfaceDelegate !");
        }
    }
    @Override
    public void onResume() {
        super.onResume();
        // Each return to this screen refreshes the host's interface and reloads the schedules.
        uiDelegate.refreshUserInterface();
        scheduleDelegate.refreshSchedules();
    }

    /**
     * showScheduleList reads the popup flag from the arguments, so the fragment must be created
     * here to have a Bundle.
     */
    public static AirConditionerScheduleFragment newInstance(boolean showSuccessPopup) {
        AirConditionerScheduleFragment f = new AirConditionerScheduleFragment();
        Bundle args = new Bundle();
        args.putBoolean("key_create_success_popup", showSuccessPopup);
        f.setArguments(args);
        return f;
    }

}
