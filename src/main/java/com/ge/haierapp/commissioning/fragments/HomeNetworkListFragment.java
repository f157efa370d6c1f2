/*
 * Shows the module's networks as a single-choice list and passes the user's pick to the hosting
 * activity, which must implement CommissioningView. onCreateView builds the title, a help sentence
 * with a tappable icon, and the list, then asks the host to show module networks. The list gets
 * its adapter and click listener only when showNetworks is called. A tap stores the SSID and
 * security mode on the host, and the chosen entry then decides which step comes next. The host
 * reference is set in onAttach and cleared in onDestroyView.
 */
package com.ge.haierapp.commissioning.fragments;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ImageSpan;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.afollestad.materialdialogs.MaterialDialog;
import com.ge.commonframework.dataModel.WifiNetworkInfo;
import com.ge.haierapp.R;
import com.ge.haierapp.base.TrackedFragment;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity;
import com.ge.haierapp.commissioning.CommissioningSelectApplianceActivity.ApplianceType;
import com.ge.haierapp.commissioning.CommissioningView;
import com.ge.haierapp.commissioning.adapter.WifiNetworkAdapter;
import com.ge.haierapp.viewUtility.MessageDialog;
import com.ge.haierapp.viewUtility.MultiButtonDialog;

import java.util.ArrayList;

public class HomeNetworkListFragment extends TrackedFragment {
	/**
	 * Activity cast in onAttach; every step change and stored network value goes through it.
	 */
	private CommissioningView host;
	private ArrayAdapter<WifiNetworkInfo> networkAdapter;
	private ListView networkList;
	/**
	 * Selected appliance type, loaded at the end of onCreateView and used only to choose step
	 * indices in the click handler.
	 */
	private ApplianceType appliance;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View parent;
		String title;
		Bundle args;
		TextView text;
		TextView question;
		SpannableString spannable;
		String source;
		Drawable helpIcon;
		int position;
		
		parent = inflater.inflate(R.layout.activity_commissioning_home_network_list, container, false);
		
		title = getResources().getString(R.string.commissioning_captouch_step3_title);
		args = getArguments();
		// A non-empty PARAMETER_TITLE argument replaces the default title.
		if (args != null) {
			String str = args.getString("PARAMETER_TITLE");
			if (!str.isEmpty()) {
				title = str;
			}
		}
		text = (TextView)parent.findViewById(R.id.commissioning_text_title);
		text.setText(title);
		
		source = getResources().getString(R.string.commissioning_captouch_step3_network_list_content);
		spannable = new SpannableString(source);
		helpIcon = getResources().getDrawable(R.drawable.img_commissioning_images_help48);
		// Both sides use the width dimension, so the icon is drawn square.
		helpIcon.setBounds(0, 0, getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width), getResources().getDimensionPixelSize(R.dimen.spannable_img_btn_width));
		// The icon and its click target both cover the first '@' in the text, so the string must
		// contain one; the icon is drawn in place of that character.
		position = source.indexOf('@');
		spannable.setSpan(new ImageSpan(helpIcon, ImageSpan.ALIGN_BASELINE), position, position+1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
		// Tapping the icon opens the home-network help popup; updateDrawState removes the
		// underline that link styling would add.
		spannable.setSpan(new ClickableSpan() {

			@Override
			public void onClick(View widget) {
				new MessageDialog(getActivity(), 
						R.string.popup_HomeNetwork, 
						R.string.popup_HomeNetwork_contents, 
						R.string.popup_button_OK, 
						null).show();
			}

			@Override
			public void updateDrawState(TextPaint ds) {
				super.updateDrawState(ds);
				ds.setUnderlineText(false);
			}
			
		}, position, position+1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		
		question = (TextView)parent.findViewById(R.id.commissioning_question);
		question.setText(spannable);
		// Without LinkMovementMethod the ClickableSpan would not receive taps.
		question.setMovementMethod(LinkMovementMethod.getInstance());
		
		networkList = (ListView)parent.findViewById(R.id.commissioning_list);
		networkList.setOnTouchListener(new View.OnTouchListener() {
			
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				// Disallow ScrollView to intercept TouchEvent to ListView
				case MotionEvent.ACTION_DOWN:
					// Allow ListView to intercept TouchEvent 
					v.getParent().requestDisallowInterceptTouchEvent(true);
					break;
				case MotionEvent.ACTION_UP :
					// Allow ScrollView to intercept TouchEvent 
					v.getParent().requestDisallowInterceptTouchEvent(false);
					break;
				}
				// Handle ListView touch events
				v.onTouchEvent(event);
				// The list already got the event through the call above, so returning true keeps
				// it from being handled a second time.
				return true;
			}
		});
		networkList.setChoiceMode(ListView.CHOICE_MODE_SINGLE);	
		
		// The list has no adapter at this point; it is filled later by showNetworks.
		host.showModuleNetworks();
		
		parent.findViewById(R.id.commissioning_button_refresh).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Refresh only asks the host again; the list keeps its current adapter until
				// showNetworks runs.
				host.requestModuleNetworksAgain();
			}
		});
		appliance = CommissioningSelectApplianceActivity.loadSelectedAppliance(getActivity());
		
		return parent;
	}
	
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		try {
			host = (CommissioningView)getActivity();
		} catch (ClassCastException e) {
		
		}
	}
	
	/**
	 * Must run after onCreateView because it uses networkList; each call replaces the adapter with
	 * a new one over the given list.
	 */
	public void showNetworks(ArrayList<WifiNetworkInfo> networks) {
		networkAdapter = new WifiNetworkAdapter(getActivity(),networks);
		networkList.setAdapter(networkAdapter);
		networkList.setOnItemClickListener(new WifiNetworkSelectListener());
	}
	 
	@Override
	public void onDestroyView() {
		super.onDestroyView();
		host = null;
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}

	@Override
	public void onPause() {
		super.onPause();
	}
	public class WifiNetworkSelectListener implements AdapterView.OnItemClickListener {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			
			// clear all
			for (int i = 0; i<networkAdapter.getCount(); i++) {
				// Every item's selection flag is cleared and then only the tapped one is set, so
				// at most one item is flagged; notifyDataSetChanged redraws the rows.
				networkAdapter.getItem(i).setSelected(false);;
			}
			networkAdapter.getItem(position).setSelected(true);
			networkAdapter.notifyDataSetChanged();
			
			String name = networkAdapter.getItem(position).getSsid();
			String securityMode = networkAdapter.getItem(position).getSecurityMode();
			
			// SSID and security mode are stored before branching, so every path below, including a
			// cancelled dialog, leaves them set on the host.
			host.setHomeSsid(name);
			host.setHomeSecurityMode(securityMode);
			
			// The 'other' entry jumps to a fixed step: index 13 for ComfortSplitAC, otherwise 11.
			if (name.equals(getString(R.string.commissioning_other_item_label))) {
				int index = appliance == ApplianceType.ComfortSplitAC ? 13 : 11;
				host.showStep(index, true);
			} else if (securityMode.equals("WEP")) {
				new MessageDialog(getContext(), 
						R.string.popup_OpenNetwork, 
						R.string.popup_WEPNetwork_contents,
						R.string.popup_button_OK, 
						new MaterialDialog.ButtonCallback() {
					@Override
					public void onPositive(MaterialDialog dialog) {
						host.showNextStep();
					}
				}).show();
			} else if (securityMode.equals("Disabled")) {
				// Open networks ask for confirmation; OK stores an empty passphrase and jumps to
				// step 14 for ComfortSplitAC or 12 otherwise instead of the usual next step, while
				// Cancel does nothing.
				new MultiButtonDialog(getContext(),
						R.string.popup_OpenNetwork,
						R.string.popup_NonSecureNetwork_contents,
						R.string.popup_button_OK,
						R.string.Cancel,
						new MaterialDialog.ButtonCallback() {

							@Override
							public void onNegative(MaterialDialog dialog) {
								
							}

							@Override
							public void onPositive(MaterialDialog dialog) {
								host.setHomePassphrase("");
								int index = appliance == ApplianceType.ComfortSplitAC ? 14 : 12;
								host.showStep(index, true);
							}
						}).show();
			} else {
				// Any other security mode goes straight to the next step.
				host.showNextStep();
			}
		}
    	
    }
 
}
