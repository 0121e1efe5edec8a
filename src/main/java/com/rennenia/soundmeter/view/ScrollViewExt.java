/*
 * A ScrollView that, after its normal handling, passes every scroll offset change to one optional
 * ScrollListener; PremiumActivity uses this to toggle its arrow buttons.
 */
package com.rennenia.soundmeter.view;

import listener.ScrollListener;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ScrollView;

public class ScrollViewExt extends ScrollView {
    private ScrollListener scrollListener = null;
 
    public ScrollViewExt(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
 
    public void setScrollListener(ScrollListener scrollListener) {
        this.scrollListener = scrollListener; 
    }
 
    @Override
    protected void onScrollChanged(int l, int t, int oldl, int oldt) {
        super.onScrollChanged(l, t, oldl, oldt);

		// No listener is set until setScrollListener is called, so early scroll changes are not
		// passed on.
		if(scrollListener != null){
			scrollListener.onScrollChanged(this, l, t, oldl, oldt);
		}
    }
}
