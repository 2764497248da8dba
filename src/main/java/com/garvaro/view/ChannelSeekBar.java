/*
 * A seek bar that draws black divider lines splitting its track into four equal ranges and uses a
 * round grey thumb that can show a text label. initThumb builds the thumb at 30
 * density-independent pixels and must run before setText, since the thumb only exists after it.
 * The label is drawn centred in the circle whenever the thumb drawable redraws.
 */
package com.garvaro.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.ShapeDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

public class ChannelSeekBar extends SeekBar{

	private static final int lineNumber = 4;
	private ThumbDrawable thumb;
	private final float scale = getResources().getDisplayMetrics().density;
	private String text;
	
	public ChannelSeekBar(Context context) {
		super(context, null);
	}

	public ChannelSeekBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public ChannelSeekBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		// With width 400 and 20 px padding on each side, each range is (400 - 40) / 4 = 90 px,
		// giving lines at x = 110, 200 and 290.
		int valueWidth = (getWidth() - getPaddingLeft() - getPaddingRight()) / lineNumber;
		// divider lines between the value ranges
		Paint paint = new Paint();
		paint.setColor(Color.BLACK);
		for(int i = 1;i<lineNumber;i++)
		canvas.drawLine(valueWidth*i+getPaddingLeft(), getPaddingTop()+getPaddingBottom(), valueWidth*i+getPaddingLeft(), getHeight()-getPaddingBottom()-getPaddingTop(), paint);
	}
	
	public int getLineNumber(){
		return lineNumber;
	}
	
	public void initThumb(){
		// Converts 30 dp to pixels with rounding; at density 1.5 this is 45, giving a radius of
		// 22.
		int thumbLeng = (int) (30*scale + 0.5f);
		thumb = new ThumbDrawable(thumbLeng / 2);
		thumb.setIntrinsicHeight(thumbLeng);
		thumb.setIntrinsicWidth(thumbLeng);
		setThumb(thumb);
	}
	
	public void setText(String text){
		thumb.setText(text);
	}
	
	private class ThumbDrawable extends ShapeDrawable{
		private int radius;
		private Paint paint;
		private String text;
		
		public ThumbDrawable(int radius){
			this.radius = radius;
			paint = new Paint();
			paint.setColor(Color.WHITE);
			paint.setTextSize(22f);
			paint.setAntiAlias(true);
			paint.setFakeBoldText(true);
			paint.setShadowLayer(6f, 0, 0, Color.BLACK);
			paint.setStyle(Paint.Style.FILL);
			paint.setTextAlign(Paint.Align.CENTER);
		}
		
		@Override
		public void draw(Canvas canvas){
			super.draw(canvas);
			Rect bounds = getBounds();
			//draw circle
			paint.setColor(Color.rgb(123, 123, 123));
			canvas.drawCircle(bounds.left + bounds.width()/2, bounds.top + bounds.height()/2, radius, paint);
			//draw text
			if(text != null){
				paint.setColor(Color.rgb(255, 255, 255));
				// With centred text alignment and a square thumb, height/2 from the left edge is
				// the horizontal centre, and the baseline sits at the vertical centre.
				canvas.drawText(text, bounds.left + bounds.height()/2, bounds.top+radius, paint);
			}
		}
		
		@Override
		public void setAlpha(int alpha) {
		  paint.setAlpha(alpha);
		}

		@Override
		public void setColorFilter(ColorFilter cf) {
		  paint.setColorFilter(cf);
		}

		@Override
		public int getOpacity() {
		  return PixelFormat.TRANSLUCENT;
		}
		
		public void setText(String text){
			this.text = text;
		}
	}
}
