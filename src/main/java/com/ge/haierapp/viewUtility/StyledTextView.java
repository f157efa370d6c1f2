/*
 * TextView that gets its typeface from a font asset named by the first StyledTextView styleable
 * attribute. Constructors given attributes run loadFontFromAttributes, which appends ".ttf" and
 * calls setFontFromAsset. setFontFromAsset can be used on its own too and returns whether the new
 * typeface was applied.
 */
package com.ge.haierapp.viewUtility;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

import com.ge.haierapp.resources.StyleableAttributes;

public class StyledTextView extends TextView {

	public StyledTextView(Context context) {
		super(context);
	}

	public StyledTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		
		loadFontFromAttributes(context, attrs);
	}

	public StyledTextView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		loadFontFromAttributes(context, attrs);
	}

	private void loadFontFromAttributes(Context context, AttributeSet attrs)
	{
		TypedArray styledAttrs = context.obtainStyledAttributes(attrs, StyleableAttributes.StyledTextView);

		// If the attribute is not set, null is concatenated and the result is "null.ttf".
		String fontAssetName = styledAttrs.getString(0) + ".ttf";
		
		setFontFromAsset(context, fontAssetName);
		styledAttrs.recycle();
	}
	
	public boolean setFontFromAsset(Context context, String fontAssetName)
	{
		boolean rc = false; 
		Typeface tf;
		
		try 
		{
			String fontFullPath;
			// The "null.ttf" case falls back to the regular default font stored under fonts/.
			if (fontAssetName.equalsIgnoreCase("null.ttf") == true) {
				fontFullPath = "fonts/AvenirNext-Regular.ttf";
			} else {
				fontFullPath = fontAssetName;
			}
			
			tf = Typeface.createFromAsset(context.getAssets(), fontFullPath);
		}
		catch (Exception e) {
			// When the asset cannot be opened, false is returned and the typeface is left
			// unchanged.
			return rc;
		}
		
		setTypeface(tf);
		return true;
	}
}
