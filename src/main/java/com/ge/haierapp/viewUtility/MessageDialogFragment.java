/*
 * Alert dialog fragment that keeps its title layout, message, button labels and optional theme in
 * its argument bundle, so the dialog can be rebuilt from them when the framework recreates the
 * fragment. newInstance packs the values, and onCreateDialog reads them back under the same keys
 * to build an AlertDialog with a custom title view. The button listeners are empty, so a click
 * only dismisses the dialog.
 */
package com.ge.haierapp.viewUtility;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;

public class MessageDialogFragment extends DialogFragment {

	/**
	 * Fragments need an empty public constructor so the framework can recreate them. Callers pass
	 * their values through newInstance instead.
	 */
	public MessageDialogFragment() {
		
	}
	
    /**
     * titleLayout is a layout resource id. Pass -1 as theme to use the default alert theme.
     */
    public static MessageDialogFragment newInstance(int titleLayout,
    												String contents,
    												String positiveButton,
    												String negativeButton,
    												int theme) {

    	MessageDialogFragment frag = new MessageDialogFragment();
        
        Bundle args = new Bundle();
        
        args.putInt("key_title_layout", titleLayout);
        args.putString("key_contents", contents);
        args.putString("key_positive_btn", positiveButton);
        args.putString("key_negative_btn", negativeButton);
        
        // -1 means no theme: the key is left out and onCreateDialog falls back to the light
        // AppCompat alert dialog theme.
        if(theme != -1)
        	args.putInt("key_dialog_theme", theme);
       
        frag.setArguments(args);
        
        return frag;
        
    }
    
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) 
    {
        //
        // retrieve original arguments
    	//
        int titleLayout = getArguments().getInt("key_title_layout");
        // These keys must match the ones written in newInstance, or the values come back null.
        String contents = getArguments().getString("key_contents");
        String positiveButton = getArguments().getString("key_positive_btn");
        String negativeButton = getArguments().getString("key_negative_btn");
        
        int theme = getArguments().getInt("key_dialog_theme", android.support.v7.appcompat.R.style.Theme_AppCompat_Light_Dialog_Alert);
        
        //
        // build components
        //
        AlertDialog.Builder dlgBuilder = new AlertDialog.Builder(getActivity(), theme);
        
        LayoutInflater inflater = getActivity().getLayoutInflater();
        // The title layout is inflated without a parent, so the layout_ attributes on its root
        // element are not applied.
        View titleView = inflater.inflate(titleLayout, null);
        dlgBuilder.setCustomTitle(titleView);
        dlgBuilder.setMessage(contents);
        
        // A null or empty label leaves this button out, so passing "" gives a dialog without it.
        if ((null != positiveButton) && (false == positiveButton.isEmpty()))
        {
            dlgBuilder.setPositiveButton(positiveButton, new DialogInterface.OnClickListener()
            {
                // Empty listener, so the click only dismisses the dialog.
                public void onClick(DialogInterface dialog, int id)
                {
                   
                }
            });
        }

        if ((null != negativeButton) && (false == negativeButton.isEmpty()))
        {
            // The second label is shown as the neutral button, not the negative one.
            dlgBuilder.setNeutralButton(negativeButton, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                	
                }
            });
        }
        
        //
        // return assembled dialog
        //
        return dlgBuilder.create();
    }
}
