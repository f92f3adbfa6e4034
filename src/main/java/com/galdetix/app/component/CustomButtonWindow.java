/*
 * Shows the custom buttons of a CustomButtonScreen, up to six, in a popup laid over an anchor
 * view, with a button carrying the screen name at one end. The constructor inflates the layout and
 * sets up the PopupWindow once. Each show() call fills the buttons, picks the direction from the
 * anchor's screen position, measures the content and displays it. Touches on a button, and Enter
 * or D-pad center presses when UiUtils.isOnScreen() is true, become pressButton/releaseButton
 * calls on the CustomButton held in that view's tag. Every dismissal runs one listener that
 * detaches those handlers and then calls the listener passed to show().
 */
package com.galdetix.app.component;

import android.content.Context;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;

import com.galdetix.app.R;
import com.galdetix.commonui.util.UiUtils;
import com.galdetix.director.data.CustomButton;
import com.galdetix.director.data.CustomButtonScreen;

public class CustomButtonWindow
{

    /**
     * Divider at index i sits after button i and is shown only while another button follows it, so
     * n buttons show n-1 dividers.
     */
    private final int divIds[] = new int[]{ R.id.div1, R.id.div2, R.id.div3, R.id.div4, R.id.div5 };
    /**
     * show() takes one id per button, so the screen it gets must have at most six buttons.
     */
    private final int buttonIds[] = new int[]{ R.id.button1, R.id.button2, R.id.button3, R.id.button4, R.id.button5, R.id.button6 };

    private final PopupWindow _window;
    private final WindowManager _windowManager;
    private final Button _topScreenButton;
    private final Button _bottomScreenButton;
    private final LinearLayout _root;
    /**
     * Set on every show() call, including one with a null screen; may be null.
     */
    private PopupWindow.OnDismissListener _dismissListener;
    
    /**
     * Runs for every way the popup closes, whether by outside touch, screen-name click or
     * left/right key. It clears the handlers that show() attached, so hidden buttons stop
     * forwarding presses to the previous screen's CustomButtons.
     */
    private final PopupWindow.OnDismissListener _windowDismissListener = new PopupWindow.OnDismissListener()
    {

        @Override
        public void onDismiss()
        {
            for(int i = 0; i < buttonIds.length; i++)
            {
                Button b = (Button)_root.findViewById(buttonIds[i]);
                b.setOnTouchListener(null);
                if(UiUtils.isOnScreen())
                {
                    b.setOnKeyListener(null);
                }
            }
            if (UiUtils.isOnScreen())
            {
                _bottomScreenButton.setOnKeyListener(null);
                _topScreenButton.setOnKeyListener(null);
            }
            if(_dismissListener != null)
            {
                _dismissListener.onDismiss();
            }
        }
        
    };

    
    private View.OnKeyListener _keyListener = new View.OnKeyListener()
    {
        
        // Only Enter or D-pad center on a view tagged with a CustomButton counts; the screen-name
        // buttons get no tag here, so their keys fall through to the left/right check.
        private boolean isCustomButtonPress(View view, int keyCode)
        {
            return  (view.getTag() != null) && 
                    (view.getTag() instanceof CustomButton) && 
                    (keyCode == KeyEvent.KEYCODE_ENTER || keyCode == KeyEvent.KEYCODE_DPAD_CENTER);
            
        }
        
        @Override
        public boolean onKey(View view, int keyCode, KeyEvent event)
        {
            
            if(isCustomButtonPress(view, keyCode))
            {
                CustomButton cb = (CustomButton)view.getTag();
                // KeyEvent.ACTION_DOWN and ACTION_UP share the values 0 and 1 with
                // MotionEvent.ACTION_DOWN and ACTION_UP, so a key down presses and a key up
                // releases; ACTION_MULTIPLE (2) matches MotionEvent.ACTION_MOVE and is ignored.
                handleCustomButtonPress(cb, event.getAction());
                
                // the key event is not consumed here
            }
            else if(event.getAction() ==  KeyEvent.ACTION_UP)
            {
                // Left or right on release closes the popup, and consuming it stops focus from
                // moving to another view.
                if(event.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT
                        || event.getKeyCode() == KeyEvent.KEYCODE_DPAD_RIGHT)
                {
                    _window.dismiss();
                    return true;
                }
            }
            // Returning false keeps the default key handling, such as the click on Enter.
            return false;
        }
        
    };
    
    /**
     * The windowLayout must hold a LinearLayout root with the top and bottom screen buttons, the
     * six button ids and the five divider ids; div0 and div6 are optional because show()
     * null-checks them.
     */
    public CustomButtonWindow(Context context, int windowLayout)
    {
        _window = new PopupWindow(context);
        _windowManager = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);

        final LayoutInflater inflater = (LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        _root = (LinearLayout) inflater.inflate(windowLayout, null);
        _topScreenButton = (Button) _root.findViewById(R.id.top_screen_button);
        _bottomScreenButton = (Button) _root.findViewById(R.id.bottom_screen_button);
        
        // A click on either screen-name button only closes the popup.
        _topScreenButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _window.dismiss();
            };
        });
        _bottomScreenButton.setOnClickListener( new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                _window.dismiss();
            };
        });

        _window.setContentView(_root);
        _window.setTouchable(true);
        // Focusable so key events reach the buttons; outside-touchable so touches outside the
        // content reach the interceptor as ACTION_OUTSIDE.
        _window.setFocusable(true);
        _window.setOutsideTouchable(true);
        _window.setBackgroundDrawable(context.getResources().getDrawable(R.drawable.transparent));
        _window.setTouchInterceptor(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                // Outside touches close the popup and are consumed; all other touches go on to the
                // content.
                if(event.getAction() == MotionEvent.ACTION_OUTSIDE)
                {
                    _window.dismiss();
                    return true;
                }
                return false;
            }
        });
        _window.setOnDismissListener(_windowDismissListener);
    }

    /**
     * Down maps to press, up and cancel map to release; every other action is ignored.
     */
    private void handleCustomButtonPress(CustomButton cb, int action)
    {
        if(action == MotionEvent.ACTION_DOWN)
        {
            cb.pressButton();
        }
        else if(action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL)
        {
            cb.releaseButton();
        }
    }

    /**
     * With a null screen only the listener is stored and nothing is shown.
     */
    public void show(final View anchorView, final CustomButtonScreen screen, PopupWindow.OnDismissListener listener)
    {
        _dismissListener = listener;
        if(screen != null)
        {
            // Every divider and button is hidden first, so nothing from a previous screen with
            // more buttons stays visible.
            View div0 = _root.findViewById(R.id.div0);
            if(div0 != null) { div0.setVisibility(View.GONE); }
            View div6 = _root.findViewById(R.id.div6);
            if(div6 != null) { div6.setVisibility(View.GONE); }
            
            for(int i = 0; i < divIds.length; i++)
            {
                _root.findViewById(divIds[i]).setVisibility(View.GONE);
            }

            for(int i = 0; i < buttonIds.length; i++)
            {
                ((Button)_root.findViewById(buttonIds[i])).setVisibility(View.GONE);
            }
            
            final int buttoncount = screen.numberOfButtons();


            _topScreenButton.setText(screen.getScreenName());
            _bottomScreenButton.setText(screen.getScreenName());
            
            for(int i = 0; i < buttoncount; i++)
            {
                final CustomButton cb = screen.buttonAtIndex(i);


                // With 3 buttons, i runs 0 to 2, and the dividers at indices 0 and 1 are shown.
                if(i < buttoncount - 1)
                {
                    View div = _root.findViewById(divIds[i]);
                    div.setVisibility(View.VISIBLE);
                }
                
                final Button b = (Button) _root.findViewById(buttonIds[i]);
                // The tag is how _keyListener finds the CustomButton behind a key press.
                b.setTag(cb);
                b.setVisibility(View.VISIBLE);

                b.setText(cb.getName());
                
                if(i == 0)
                {
                    b.requestFocus();
                }

                // Each closure keeps its own cb. Returning false leaves the normal pressed state
                // and click handling to the button.
                b.setOnTouchListener(new View.OnTouchListener()
                {
                    @Override
                    public boolean onTouch(View v, MotionEvent event)
                    {
                        handleCustomButtonPress(cb, event.getAction());
                        return false;
                    }
                });
                
                if(UiUtils.isOnScreen())
                {
                  b.setOnKeyListener(_keyListener);
                }
            }
            
            final int location[] = new int[2];

            anchorView.getLocationOnScreen(location);
            final Rect anchorRect = new Rect(location[0], location[1],
                    location[0] + anchorView.getWidth(), location[1] + anchorView.getHeight());

            // anchor in the upper half: the popup opens downwards with the screen button at its bottom
            boolean at_bottom = anchorRect.top < _windowManager.getDefaultDisplay().getHeight() / 2;

            int xPos = anchorRect.left;
            int windowAlign = _windowManager.getDefaultDisplay().getWidth() / 2;

            // Only one screen-name button is visible, on the side away from the anchor, together
            // with its extra divider when the layout has one.
            if(at_bottom)
            {
                _bottomScreenButton.setVisibility(View.VISIBLE);
                if(UiUtils.isOnScreen())
                {
                    _bottomScreenButton.setOnKeyListener(_keyListener);
                }
                if(div6 != null){ div6.setVisibility(View.VISIBLE); }
                _topScreenButton.setVisibility(View.GONE);
                _window.setAnimationStyle(R.style.PopDownAnimation);
            }
            else
            {
                _topScreenButton.setVisibility(View.VISIBLE);
                if(UiUtils.isOnScreen())
                {
                    _topScreenButton.setOnKeyListener(_keyListener);
                }
                _bottomScreenButton.setVisibility(View.GONE);
                if(div0 != null){ div0.setVisibility(View.VISIBLE); }
                _window.setAnimationStyle(R.style.PopUpAnimation);
            }
            
            // The content is measured against the display size because its height is needed to
            // place the popup before it is shown.
            _root.measure(View.MeasureSpec.makeMeasureSpec(_windowManager.getDefaultDisplay().getWidth(), View.MeasureSpec.AT_MOST),
                    View.MeasureSpec.makeMeasureSpec(_windowManager.getDefaultDisplay().getHeight(), View.MeasureSpec.AT_MOST));

            int yPos = 0;
            int measuredHeight = _root.getMeasuredHeight();

            // Opening down, the top lines up with the anchor's top; opening up, the bottom lines
            // up with the anchor's bottom. Example: anchor bottom 900, measured height 400 gives
            // yPos 500, so the popup spans 500 to 900.
            if(at_bottom)
            {
                yPos = anchorRect.top;
            }
            else
            {
                yPos = anchorRect.bottom - measuredHeight;
            }

            // The popup is as wide as the anchor and starts at its left edge.
            _window.setWidth(anchorView.getWidth());
            _window.setHeight(measuredHeight);
            _window.showAtLocation(anchorView, Gravity.NO_GRAVITY, anchorRect.left, yPos);
        }
    }
}
