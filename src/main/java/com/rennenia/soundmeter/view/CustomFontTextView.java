/*
 * A TextView that loads its typeface from assets under fonts/, using the file name in the first
 * attribute of AttrIds.customFontTextView; when that attribute is absent, the default typeface
 * stays.
 */
package com.rennenia.soundmeter.view;

import app.attr.AttrIds;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.widget.TextView;

public class CustomFontTextView extends TextView {

	public CustomFontTextView(Context context, AttributeSet attrs) {
		super(context, attrs);
		applyFont(attrs);
	}
	
	private void applyFont(AttributeSet attrs) {
		if(attrs != null){
			TypedArray a = this.getContext().obtainStyledAttributes(attrs, AttrIds.customFontTextView);
			final String font = a.getString(0);
			if(font != null) setTypeface(Typeface.createFromAsset(getContext().getAssets(), "fonts/" + font));
			// recycle hands the TypedArray back once the font name has been read.
			a.recycle();
		}
	}

}
