/*
 * Shows a short message in a rounded, translucent dark bubble inside a parent RelativeLayout. The
 * bubble fades and scales in, then later fades out and removes itself. make builds the toast and
 * attaches it; the caller then calls show, which schedules hide after the delay. When the fade-out
 * ends, onAnimationEnd sees the hiding flag and detaches the view from its parent.
 */
package com.uzmap.pkg.uzcore.external;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;

public class UzToast extends RelativeLayout {
	
	private TextView messageView;
	private Animation showAnim, hideAnim;
	private int delay;
	private boolean hiding;
	/**
	 * show posts this after the delay to start the fade-out.
	 */
	private Runnable hideTask = new Runnable() {

		@Override
		public void run() {
			hide();
		}
	};
	
	private Runnable removeTask = new Runnable() {

		@Override
		public void run() {
			remove();
		}
	};
	
	public UzToast(Context context) {
		super(context);
		
		int pad = UZCoreUtil.dipToPix(10);
		// Puts 30 dp left and right and 10 dp above and below around the bubble.
		setPadding(pad * 3, pad, pad * 3, pad);
		
		messageView = new TextView(context);
   		LayoutParams parmMsg = 
   			UZCompat.RLP(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
   		parmMsg.addRule(RelativeLayout.CENTER_VERTICAL);
   		messageView.setLayoutParams(parmMsg);
   		messageView.setTextColor(Color.WHITE);
   		messageView.setTextSize(16);
   		messageView.setGravity(Gravity.CENTER);
   		int tpad = UZCoreUtil.dipToPix(5);
   		messageView.setPadding(tpad * 3, tpad, tpad * 3, tpad);
   		// Translucent black that darkens towards the bottom, with a 1 px grey border and rounded
   		// corners.
   		GradientDrawable background = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x99000000, 0xEE000000 });
   		background.setStroke(1, 0x99CCCCCC);
   		background.setCornerRadius(6);
   		UZCompat.setBackground(messageView, background);
   		addView(messageView);
   		
   		initAnim();
	}
	
	public static UzToast make(RelativeLayout parent, String msg, int location, int delay) {
		UzToast toast = new UzToast(parent.getContext());
   		RelativeLayout.LayoutParams parm = UZCompat.RLP(UZCompat.WRAP, UZCompat.WRAP);
   		parm.addRule(RelativeLayout.CENTER_HORIZONTAL);
   		// Location 2 puts the toast 80 dp below the top, 1 centres it, and any other value puts it
   		// 80 dp above the bottom.
   		if (location == 2) {
   			parm.addRule(RelativeLayout.ALIGN_PARENT_TOP);
   			parm.topMargin = UZCoreUtil.dipToPix(80);
   		} 
   		 else if (location == 1) {
   			parm.addRule(RelativeLayout.CENTER_IN_PARENT);
   		} 
   		else {
   			parm.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
   			parm.bottomMargin = UZCoreUtil.dipToPix(80);
   		 }
   		toast.setLayoutParams(parm);
   		toast.setMessage(msg);
   		toast.setDelay(delay);
   		// The toast is attached here but not animated; nothing is scheduled until show is called.
   		parent.addView(toast);
   		return toast;
	}
	
 	public void setDelay(int delay) {
 		this.delay = delay;
 	}
 	
 	public void setMessage(String msg) {
   		messageView.setText(msg);
   	}
 	
 	public void show() {
 		// A delay of zero or below falls back to 2000 ms, so make(parent, msg, 0, 0).show() hides
 		// after two seconds.
 		if (delay <= 0) {
 			delay = 2000;
 		}
 		postDelayed(hideTask, delay);
 		startAnimation(showAnim);
 	}
 	
 	@Override
 	protected void onAnimationEnd() {
 		super.onAnimationEnd();
 		// Only the end of the hide animation removes the view; the end of the show animation
 		// leaves it in place.
 		if (hiding) {
 			setVisibility(View.INVISIBLE);
 			// Removal is posted to run after this callback returns; if posting fails, it happens
 			// at once.
 			if (!post(removeTask)) {
 				remove();
 			}
 		}
 	}
 	 	
 	private void hide() {
 		hiding = true;
 		startAnimation(hideAnim);
 	}
 	
 	private void remove() {
 		ViewGroup parent = (ViewGroup)getParent();
 		if (parent != null) {
 			parent.removeView(this);
 		}	
 	}
 	
 	private void initAnim() {
 		hideAnim = new AlphaAnimation(1f, 0f);
 		// Showing grows the bubble from 90% to full size around its centre while fading it from
 		// 60% to full opacity over 200 ms. Hiding is a 150 ms fade to fully transparent.
 		ScaleAnimation insp = new ScaleAnimation(0.9f, 1f, 0.9f, 1f, 
 				ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
 				ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
 		AlphaAnimation inap = new AlphaAnimation(0.6f, 1f);
 		AnimationSet inSet = new AnimationSet(true);
 		inSet.addAnimation(inap);
 		inSet.addAnimation(insp);
 		showAnim = inSet;
 		showAnim.setDuration(200);
 		hideAnim.setDuration(150);
 	}
}
