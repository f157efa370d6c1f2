/*
 * TimePicker that styles each TextView child added to it with a medium font at size 24. Each
 * addView overload calls the parent first and then applyFontToChild, and the two overloads taking
 * layout params also block focus on descendants. Only direct children are styled, because
 * applyFontToChild does not look inside child view groups.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import android.widget.TimePicker;

public class StyledTimePicker extends TimePicker {

	public StyledTimePicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	private String TAG = StyledTimePicker.class.getSimpleName();
	
	private void applyFontToChild(View child)
	{
        // EditText extends TextView, so text fields are styled too. Other children are left as
        // they are.
        if (child instanceof TextView) 
        {
            Typeface font = null;
            
	        try
	        {
	        	// On failure font stays null, and setTypeface(null) falls back to the default
	        	// typeface.
	        	font = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Medium.ttf");
	        }
	        catch (Exception e)
	        {
	        }
	        
            ((TextView) child).setTypeface(font);
            ((TextView) child).setTextSize(24);
        }
	}
		
	public void addView(View child)
	{
		super.addView(child);
		
		applyFontToChild(child);
	}
	
	public void addView(View child, int index)
	{
		super.addView(child, index);
		
		applyFontToChild(child);
	}
	
	public void addView(View child, int width, int height)
	{
		super.addView(child, width, height);
		
		applyFontToChild(child);
		
	}
	
	public void addView(View child, int index, ViewGroup.LayoutParams params)
	{
		super.addView(child, index, params);
		
		applyFontToChild(child);

		// Stops the picker's text children from taking focus.
		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}
	
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		
		applyFontToChild(child);

		setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);
	}
}
