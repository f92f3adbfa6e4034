/*
 * Image view that overlays a coloured ring on its base image to show a security system's state,
 * with a wedge of the ring cleared to show remaining delay time. When inflation finishes, ring
 * bitmaps are loaded into a shared map keyed by colour. updateStatus picks the key and arc angles
 * from the system and invalidates. onDraw then draws the keyed ring, cut by the arc, through the
 * image matrix. In keypad mode only the red ring is loaded and always used.
 */
package com.galdetix.security.component;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.galdetix.director.device.SecuritySystem;
import com.galdetix.security.R;
import com.galdetix.util.Ln;

import java.util.HashMap;
import java.util.Map;

public class SecurityStatusView extends ImageView {
	
	/**
	 * Guarded by its own lock because the loader writes it while onDraw reads it.
	 */
	private final Map<String,BitmapDrawable> _drawableMap = new HashMap<String,BitmapDrawable>();

	private float _angleStart;
	private float _angleSweep;
	private Bitmap _ringBitmap;
	private Canvas _canvas;
	private Paint _paint;
	private RectF _rect;
    private PorterDuffXfermode _xferClear = new PorterDuffXfermode(PorterDuff.Mode.CLEAR);
	private Matrix _matrix;
	private String _ringKey;
	private String _state;
	private float _xOffset;
	private float _yOffset;

    private class BitmapLoader extends Thread
    {
    	private final Map<String,Integer> _resourceMap;
    	
        public BitmapLoader(Map<String,Integer> map)
        {
        	_resourceMap = map;
        }
        
        public void run()
        {
            Resources res = getResources();
            if (res != null)
            {
            	try
            	{
            		// An OutOfMemoryError ends the whole loop, so entries loaded before it stay
            		// usable and the rest are absent, which onDraw treats as nothing to draw.
            		for (Map.Entry<String, Integer> entry : _resourceMap.entrySet())
            		{
	                    BitmapDrawable drawable = (BitmapDrawable) res.getDrawable(entry.getValue());
	                    if (drawable != null)
	                    {
	                    	synchronized (_drawableMap)
	                    	{
	                    		_drawableMap.put(entry.getKey(), drawable);
	                    	}
	                    }
            		}
            	}
            	catch (OutOfMemoryError e)
            	{
            		Ln.e(TAG, "OutOfMemoryError loading animation resource");
            	}
            }
            // postInvalidate works from any thread, and it runs even when no resources were
            // available.
            postInvalidate();
        }
    }

    private void loadBitmaps()
    {
        Map<String,Integer> map = new HashMap<String,Integer>();
        if (_keypadMode)
        {
            map.put(RING_RED, R.drawable.kpd_dial_ticks_red);
        }
        else
        {
            map.put(RING_RED, R.drawable.sec_dial_red);
            map.put(RING_GREEN, R.drawable.sec_dial_grn);
        }
        (new BitmapLoader(map)).run();
    }

    private static final boolean KEYPAD_MODE = false;

    public SecurityStatusView(Context context)
    {
        this(context, null);
    }

    public SecurityStatusView(Context context, AttributeSet attrs)
    {
        this(context, attrs, 0);
    }

    public SecurityStatusView(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);

        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.Security);
        // Reads keypadMode from the Security styleable, defaulting to false; it decides which
        // rings load and whether updateStatus tracks state changes.
        _keypadMode = a.getBoolean(R.styleable.Security_keypadMode, SecurityStatusView.KEYPAD_MODE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // With no ring key, as when offline or before the first update, only the base image is
        // drawn.
        if (_ringKey == null)
        {
            return;
        }

        BitmapDrawable drawable;
        synchronized (_drawableMap)
        {
            drawable = _drawableMap.get(_ringKey);
        }
        if (drawable == null)
        {
            return;
        }

        // Store some values as they should depend on 'drawable'
        int height = drawable.getIntrinsicHeight() + 2;
        int width = drawable.getIntrinsicWidth() + 2;

        // The offsets centre the ring within the base image plus padding; they are computed once
        // and recomputed only while _xOffset is still 0.
        if (_xOffset == 0.f)
        {
            float yOff = (getDrawable().getIntrinsicWidth() - height) *.5f;
            float xOff = (getDrawable().getIntrinsicWidth() - width) *.5f;
            _yOffset = yOff + getPaddingTop();
            _xOffset = xOff + getPaddingLeft();
        }
        
        int saveCount = canvas.save();
        // The image matrix is cached and refetched only after updateStatus or onFinishInflate
        // resets it to null, so the ring follows the base image's scaling.
        if (_matrix == null)
        {
        	_matrix = getImageMatrix();
        }
        if (_matrix != null)
        {
        	canvas.concat(_matrix);
        }

        // A nonzero sweep needs an offscreen copy of the ring so the arc can be cut out without
        // touching the view's canvas.
        if (_angleSweep != 0)
        {
        	if (_ringBitmap == null)
        	{
        		// Created once, 2 pixels larger than the drawable in each direction, and then
        		// reused; the ring is drawn at 1,1 to leave a 1-pixel margin.
        		_ringBitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        		_canvas = new Canvas(_ringBitmap);
        		_paint = new Paint();
        		_rect = new RectF(0, 0, _ringBitmap.getWidth(), _ringBitmap.getHeight());
        	}
    		_canvas.drawColor(Color.TRANSPARENT);
    		_canvas.drawBitmap(drawable.getBitmap(), 1, 1, null);
    		_paint.setXfermode(null);
    		_paint.setColor(Color.BLACK);
    		_paint.setXfermode(_xferClear);
    		// The CLEAR mode makes the filled pie slice erase those ring pixels to transparent;
    		// for example, start -90 and sweep 90 clear the quarter from twelve to three o'clock.
    		_canvas.drawArc(_rect, _angleStart, _angleSweep, true, _paint);
    		canvas.drawBitmap(_ringBitmap, _xOffset, _yOffset, null);
        }
        else
        {
    		canvas.drawBitmap(drawable.getBitmap(), _xOffset, _yOffset, null);
        }
        canvas.restoreToCount(saveCount);
    }

    @Override
    protected void onFinishInflate()
    {
        loadBitmaps();
        // Reset after loading so the first draw fetches the current image matrix.
        _matrix = null;
        super.onFinishInflate();
    }

    public void updateStatus(SecuritySystem securitySystem)
    {
        String state = securitySystem.getCurrentState();

        float timeTotal = securitySystem.getTimeTotal();
        // With a countdown running, the arc starts at the top. During EXIT_DELAY the sweep is the
        // remaining fraction of a circle, so 15 of 60 seconds left gives 90. In other states it is
        // that fraction minus a full turn, so 15 of 60 gives -270.
        if (timeTotal > 0)
        {
            float timeLeft = securitySystem.getTimeLeft();
            if ("EXIT_DELAY".equals(state))
            {
                _angleStart = -90;
                _angleSweep = timeLeft * 360 / timeTotal;
            }
            else
            {
                _angleStart = -90;
                _angleSweep = (timeLeft - timeTotal) * 360 / timeTotal;
            }
        }
        else
        {
        	// No countdown means no arc, so onDraw draws the whole ring.
        	_angleSweep = 0;
        	_angleStart = 0;
        }
        if (_keypadMode)
        {
            _ringKey = RING_RED;
        }
        else
        {
        	// An unchanged state skips the colour lookup and the matrix reset but still redraws,
        	// since the arc may have moved.
        	if (state.equals(_state))
        	{
        		invalidate();
        		return;
        	}
        	_state = state;
            if ("ALARM".equals(state) || "ARMED".equals(state) || "CONFIRMATION_REQUIRED".equals(state))
            {
                _ringKey = RING_RED;
            }
            else if ("DISARMED_NOT_READY".equals(state) || "DISARMED_READY".equals(state))
            {
                _ringKey = RING_GREEN;
            }
            else if ("EXIT_DELAY".equals(state) || "ENTRY_DELAY".equals(state))
            {
                _ringKey = RING_RED;
            }
            else if ("OFFLINE".equals(state))
            {
            	_ringKey = null;
            }
            else
            {
                // An unknown state keeps the previous ring key.
                Ln.w(TAG, "Unknown State: " + state);
            }
    		_matrix = null;
        }
        
        invalidate();
    }
    
    private final boolean _keypadMode;

    private static final String RING_RED = "ring red";
    private static final String RING_GREEN = "ring green";
    public static final String TAG = "SecurityStatusView";

}
