/*
 * Draws the chart's background grid and axis labels into a bitmap once, then copies that bitmap on
 * every draw. The constructor sets up the paint and calls refreshLabels, which picks the x-axis
 * labels from chart_length and re-renders. onSizeChanged and setGridColor also re-render. The
 * padding math matches ChartView, so the grid lines line up with the level line drawn over them.
 */
package com.rennenia.soundmeter.view;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Align;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.View;

import com.rennenia.soundmeter.R;

import common.AppPrefsUtil;

public class GridBackgroundView extends View {
	private Paint gridPaint;
	private Bitmap gridBitmap;
	private float textSize;
	/**
	 * These defaults fit the 30-second window until updateLabels replaces them.
	 */
	private String[] axisLabels = new String[]{"30", "15", "0", "[s]"};

	public GridBackgroundView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaint();
	}

	private void initPaint(){
		textSize = TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 12, getResources().getDisplayMetrics());
		gridPaint = new Paint();
	    gridPaint.setStyle(Paint.Style.FILL);
	    gridPaint.setStrokeWidth(1);
	    gridPaint.setColor(getResources().getColor(R.color.lightGray));
	    gridPaint.setTextSize(textSize);
	    refreshLabels();
	}
	
	private void renderGrid(){
		try{
			int width = this.getMeasuredWidth();
			int height = this.getMeasuredHeight();
			// An unmeasured view renders nothing and keeps the previous bitmap. The call made from
			// the constructor therefore draws nothing, and the first grid appears once the view
			// has a size.
			if(height <= 0 || width <= 0) return;

			// The same padding formula as ChartView, so both views share one plot area.
			float leftPadding = 2 * textSize + 15;
			float bottomPadding = textSize/2f;

		    // 30 columns span the plot width and 4 rows give lines for levels 100, 75, 50, 25 and
		    // 0; with height 400, bottomPadding 16 and textSize 32, the rows are 88 px apart at
		    // 16, 104, 192, 280 and 368, where ChartView draws those levels.
		    float verticalLineSpacing = (width - leftPadding - 1)/30f;
		    float horizontalLineSpacing = (height - bottomPadding - textSize)/4f;
		    
		    Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
		    final Canvas gridCanvas = new Canvas(bitmap);
		    
		    for (float x = leftPadding; x <= width; x += verticalLineSpacing) {
		        gridCanvas.drawLine(x, bottomPadding, x, height - textSize, gridPaint);
		    }
		    
		    for (float y = bottomPadding; y <= height; y += horizontalLineSpacing) {
		        gridCanvas.drawLine(leftPadding - 10, y, width, y, gridPaint);
		    }
	
		    // Y units labels
		    gridPaint.setTextAlign(Align.LEFT);
		    gridCanvas.drawText("[dB]", leftPadding , 3*bottomPadding , gridPaint);
		    
		    // The textSize/3 offset lowers each label baseline so the text sits about centered on
		    // its grid line.
		    gridCanvas.drawText("100", 0 , textSize/3 + bottomPadding, gridPaint);
		    gridCanvas.drawText("75", 0 , textSize/3 + bottomPadding + horizontalLineSpacing, gridPaint);
		    gridCanvas.drawText("50", 0 , textSize/3 + bottomPadding + 2*horizontalLineSpacing, gridPaint);
		    gridCanvas.drawText("25", 0 , textSize/3 + bottomPadding + 3*horizontalLineSpacing, gridPaint);
		    gridCanvas.drawText("0", 0  , textSize/3 + bottomPadding + 4*horizontalLineSpacing, gridPaint);
		    
		    // X units labels
		    gridPaint.setTextAlign(Align.LEFT);
		    gridCanvas.drawText(axisLabels[0], leftPadding, height, gridPaint);
		    
		    gridPaint.setTextAlign(Align.CENTER);
		    gridCanvas.drawText(axisLabels[1], leftPadding + (width-leftPadding)/2, height, gridPaint);
		    
		    gridPaint.setTextAlign(Align.RIGHT);
		    gridCanvas.drawText(axisLabels[2], width, height, gridPaint);
		    // The unit label is drawn at the right edge, a little above the bottom time labels.
		    gridCanvas.drawText(axisLabels[3], width,height-5 - 3f*textSize/2, gridPaint);
		    
		    this.gridBitmap = bitmap;
		    this.postInvalidate();
		} catch(Exception e) {
			e.printStackTrace();
		}
	}
	
	private void updateLabels() {
		SharedPreferences prefs = AppPrefsUtil.getPreferences(getContext());
		int lengthMillis = Integer.parseInt(prefs.getString("chart_length", "30000"));
		// A length that matches none of the cases keeps the current labels; the grid is
		// re-rendered in every case.
		switch(lengthMillis) {
	    case 1000 * 30:
	    	this.axisLabels = new String[]{"30", "15", "0", "[s]"};
	    	break;
	    case 1000 * 60:
	    	this.axisLabels = new String[]{"60", "30", "0", "[s]"};
	    	break;      	
	    case 1000 * 60 * 10:
	    	this.axisLabels = new String[]{"10", "5", "0", "[min]"};
	    	break;      	
	    case 1000 * 60 * 30:
	    	this.axisLabels = new String[]{"30", "15", "0", "[min]"};
	    	break;      	
	    case 1000 * 60 * 60:
	    	this.axisLabels = new String[]{"60", "30", "0", "[min]"};
	    	break; 
	    case 1000 * 60 * 60 * 3:
	    	this.axisLabels = new String[]{"3", "1.5", "0", "[h]"};
	    	break; 	    	
		}
		renderGrid();
	}
	
	public void setGridColor(int color) {
		gridPaint.setColor(color);
		renderGrid();
	}
	
	public void refreshLabels(){
		updateLabels();
	}
	
	@Override
	protected void onDraw(Canvas canvas) {
	  super.onDraw(canvas);
	  // The bitmap is null until the view has been rendered at a non-zero size.
	  if(gridBitmap != null && gridPaint != null)
		  canvas.drawBitmap(gridBitmap, 0, 0, gridPaint);
	}  
	 
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
	  super.onSizeChanged(w, h, oldw, oldh);
	  renderGrid();
	}
}
