/*
 * An ImageView that paints its image centred on a filled disc with a stroked ring around it, plus
 * a filled band on its upper right. _initPI must run after a BitmapDrawable is set as the image
 * and before the first draw, because it configures both paints and caches the bitmap that onDraw
 * centres. Colours changed through the setters take effect only at the next _initPI call.
 */
package com.jalvedex.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Paint.Style;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.jalvedex.Papaya;
import com.jalvedex.utils.LogUtils;

class PapayaIcon extends ImageView {


    private Paint paint = new Paint();
    private Paint fillPaint = new Paint();

    /**
     * Opaque ARGB colours for the ring stroke and for the filled background.
     */
    private int _cirColor = 0xffa36d2c;
    private int _back_color = 0xffe8d2a6;
    private Bitmap _circle;

    public int get_cirColor() {
		return _cirColor;
	}

	public void set_cirColor(int _cirColor) {
		this._cirColor = _cirColor;
	}

	public int get_back_color() {
		return _back_color;
	}

	public void set_back_color(int _back_color) {
		this._back_color = _back_color;
	}


	public PapayaIcon(Context context, AttributeSet attrs) {
		this(context, attrs, 0);		
	}

	public PapayaIcon(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}


	public PapayaIcon(Context context) {	
		super(context);
	}

	/**
	 * The cast throws ClassCastException when the current drawable is not a BitmapDrawable.
	 */
	public void _initPI(){	 
		paint.setColor(_cirColor);
		paint.setStyle(Style.STROKE);
		float _line=4;
		paint.setStrokeWidth(_line);
		fillPaint.setColor(_back_color);
		fillPaint.setStyle(Style.FILL);
		LogUtils.e(" drawable gggggggggggg %s", this.getDrawable());
		_temp =((BitmapDrawable)this.getDrawable()).getBitmap();
		_ring = Papaya.getBitmapDrawable("ring").getBitmap();
		_circle = Papaya.getBitmapDrawable("ring_back").getBitmap();
		LogUtils.e("bitmap gggggggggggg %s", _temp);
	}

    /**
     * Replaces ImageView drawing entirely, since super.onDraw is never called. The ring radius is
     * half the width minus 2, and the 4-pixel stroke straddles it. Example: width 80 gives centre
     * 40, fill radius 40, and a ring spanning 36 to 40, so it ends at the edge.
     */
    @Override
    protected void onDraw(Canvas canvas) {
    	
    		canvas.save();
			canvas.clipRect(0, 0, getWidth(), getHeight());
			canvas.drawRect(getWidth()/2, 4, getWidth(), 36, fillPaint);
			canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2, fillPaint);
			canvas.drawCircle(getWidth()/2, getHeight()/2, getWidth()/2-2, paint);
			canvas.drawBitmap(_temp,(getWidth()-_temp.getWidth())/2,(getHeight()-_temp.getHeight())/2,null);
    		canvas.restore();
    	 
	}
    private Bitmap _temp;	
    private Bitmap _ring;
}
