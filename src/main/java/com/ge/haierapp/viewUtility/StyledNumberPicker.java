/*
 * NumberPicker that styles its EditText children with a medium font at size 18, and maps a range
 * starting below zero onto one starting at zero. setRange stores the negative minimum as
 * valueOffset, and getValue and setValue add or subtract it, so callers see real values while the
 * picker counts from zero. Each addView overload styles the added child, and the two taking layout
 * params also block focus on descendants.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.NumberPicker;

public class StyledNumberPicker extends NumberPicker {

	public StyledNumberPicker(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	/**
	 * Added to the internal value to give the caller's value. It is zero for ranges that start at
	 * zero or above.
	 */
	private int valueOffset = 0;
	
	private void applyFontToChild(View child)
	{
        if (child instanceof EditText) 
        {
            Typeface font = null;
            
	        try
	        {
	        	// If loading fails, font stays null and setTypeface(null) leaves the default
	        	// typeface.
	        	font = Typeface.createFromAsset(getContext().getAssets(), "fonts/AvenirNext-Medium.ttf");
	        }
	        catch (Exception e)
	        {
	        }
	        
            ((EditText) child).setTypeface(font);
            ((EditText) child).setTextSize(18);
        }
	}
	
	/**
	 * Call before setValue so the offset is in place.
	 */
	public void setRange(int minValue, int maxValue)
	{
		if (minValue < 0) // shift a negative range so that it starts at zero
		{
			valueOffset = minValue;
			setMinValue(0);
			// For example, setRange(-5, 10) stores -5 and sets an internal range of 0 to 15, and
			// internal 0 reads back as -5.
			setMaxValue(maxValue - valueOffset);
			// Wrapping is switched off only for shifted ranges.
			setWrapSelectorWheel(false);
		}
		else
		{
			valueOffset = 0;
			setMinValue(minValue);
			setMaxValue(maxValue);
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

		// Keeps the inner text field from taking focus.
		setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	public void addView(View child, ViewGroup.LayoutParams params)
	{
		super.addView(child, params);
		
		applyFontToChild(child);

		setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
	}
	
	public int getValue()
	{
		// Internal 5 with offset -5 reads as 0.
		return super.getValue() + valueOffset;
	}
	
	public void setValue(int value)
	{
		// setValue(0) with offset -5 sets internal 5.
		super.setValue(value - valueOffset);
	}
}
