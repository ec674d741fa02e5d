/*
 * A translucent image button that the user can drag around its parent and that, on a plain tap,
 * calls ShowSgameLauncher with the hosting Activity. The constructor sizes it by screen width,
 * gives it pressed and unpressed images, and places it at the parent's top-left corner. onTouch
 * then follows the finger in raw screen coordinates and moves the view by rewriting its margins.
 * The click listener and onTouch share the _moved flag, which is cleared on ACTION_DOWN and set
 * once the finger strays more than 5 pixels, so a drag suppresses the following click.
 */
package com.welvinor.slauncher.android;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.StateListDrawable;
import android.view.Display;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.RelativeLayout;

import com.welvinor.slauncher.R;
import com.welvinor.util.Utils;

public class SgameButton extends ImageButton implements View.OnTouchListener{

	/**
	 * Offset from the finger's raw position to the view's left and top margins at touch-down, so
	 * that margin = raw - delta keeps the grabbed point under the finger.
	 */
	private int _xDelta;
	private int _yDelta;
	/**
	 * Raw touch-down point, used for the 5-pixel drag threshold.
	 */
	private int _xDown;
	private int _yDown;
	
	private String TAG = "SgameButton";
	
	private boolean _moved;
	private StateListDrawable stateList;
	public SgameButton(final Context context) {
		super(context);
		setOnTouchListener(this);
		WindowManager wm = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		Display display = wm.getDefaultDisplay();

		int width = display.getWidth();

		// Side length in pixels: screens 480 wide or narrower get 64, so 480 gives 64 and 720
		// keeps 84.
		int sgameButtonSize = 84;
		stateList = new StateListDrawable();
		
		
		if (width <= 480) {
			sgameButtonSize = 64;			
		}

		
		try{
			// A negative attribute id means "not pressed", so a pressed state skips this entry and
			// falls through to the pressed image.
			int[] stateEnable = {android.R.attr.state_enabled, 	- android.R.attr.state_pressed};
			stateList.addState(stateEnable, context.getResources().getDrawable(R.drawable.sgame_icon) );
			int[] statePress = 	{android.R.attr.state_pressed};
			stateList.addState(statePress, context.getResources().getDrawable(R.drawable.sgame_icon_pressed));
			
			setBackgroundDrawable(stateList);

		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		
		RelativeLayout.LayoutParams lparams = new RelativeLayout.LayoutParams(sgameButtonSize, sgameButtonSize);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
		lparams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		// These margins are what onTouch rewrites while dragging.
		lparams.setMargins(50, 50, 0, 0);
		setLayoutParams(lparams);

		if (Utils.hasHoneycomb()) {
			// 100/255 is an alpha of about 0.39.
			setAlpha(100 / 255f);
		}

		setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// A drag must not open the launcher
				if(!_moved)
				{
					// Throws ClassCastException if the button was built with a Context that is not
					// an Activity.
					SGameLauncherClient.getInstance(context).ShowSgameLauncher((Activity)context, 1000);
				}
			}
		});

	}


	@Override
	public boolean onTouch(View view, MotionEvent motionEvent) {
		final int X = (int) motionEvent.getRawX();
		final int Y = (int) motionEvent.getRawY();
		switch (motionEvent.getAction()) {
		case MotionEvent.ACTION_DOWN:			
			_moved = false;
			_xDown = X;
			_yDown = Y;
			ViewGroup.LayoutParams lParams = view.getLayoutParams();
			// Exact class comparison, so any other params class, subclasses included, leaves the
			// deltas from the previous touch.
			if(lParams.getClass() == RelativeLayout.LayoutParams.class)
			{
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)lParams;
				// Example: finger down at raw x 300 with leftMargin 50 gives _xDelta 250, and
				// moving to 320 sets leftMargin 70.
				_xDelta = X - rparams.leftMargin;
				_yDelta = Y - rparams.topMargin;
			}
			else if(lParams.getClass() == FrameLayout.LayoutParams.class)
			{
				FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams)lParams;
				_xDelta = X - fparams.leftMargin;
				_yDelta = Y - fparams.topMargin;
			}
			break;
		case MotionEvent.ACTION_MOVE:
			lParams = view.getLayoutParams();
			
			// Movements of more than 5 pixels count as a drag
			if(Math.abs(_xDown - X) > 5 || Math.abs(_yDown - Y)> 5)
			{
				_moved = true; 
			}
			
			if(lParams.getClass() == RelativeLayout.LayoutParams.class)
			{
				RelativeLayout.LayoutParams rparams = (RelativeLayout.LayoutParams)lParams;
				rparams.leftMargin = X - _xDelta;
				rparams.topMargin = Y - _yDelta;
				rparams.rightMargin = -250;
				rparams.bottomMargin = -250;
				view.setLayoutParams(rparams);
				return true;
			}
			else if(lParams.getClass() == FrameLayout.LayoutParams.class)
			{
				
				FrameLayout.LayoutParams fparams = (FrameLayout.LayoutParams)lParams;
				fparams.leftMargin = X - _xDelta;
				fparams.topMargin = Y - _yDelta;
				fparams.rightMargin = -250;
				fparams.bottomMargin = -250;
				view.setLayoutParams(fparams);
			}
			// MOVE is consumed, while DOWN and UP return false so the ImageButton still handles
			// them and can fire the click.
			return true;
		default:
			break;
		}

		return false;
	}
	
	 
}
