/*
 * Builds a full-size overlay with a centred, rounded, translucent dark box that holds an optional
 * title above a row with a spinner and a message. setAnimType must be called before show or close,
 * since it creates the two animations they play. close plays the hide animation with closing set;
 * when that animation ends, onAnimationEnd hides the overlay and detaches it from its parent.
 * setModal decides whether the overlay catches touches, and setMasking decides whether it darkens
 * what lies behind.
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
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;

public class UzProgress extends RelativeLayout {
	
	private ProgressBar progressBar;
	private TextView messageView;
	private RelativeLayout container;
	private TextView titleView;
	private Animation showAnim, hideAnim;
	/**
	 * Set by close and cleared by remove; it tells onAnimationEnd whether the animation that just
	 * ended was the hide one.
	 */
	private boolean closing;
	private Runnable removeTask = new Runnable() {

		@Override
		public void run() {
			remove();
		}
	};
	
	public UzProgress(Context context) {
		super(context);
		
		container = new RelativeLayout(context);
		RelativeLayout.LayoutParams lp = UZCompat.RLP(
			UZCompat.WRAP, UZCompat.WRAP);
		lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		container.setLayoutParams(lp);
		addView(container);
		
		GradientDrawable grade = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, new int[] { 0x99000000, 0x99000000  });
		grade.setCornerRadius(10);
		UZCompat.setBackground(container, grade);
		int vPad = UZCoreUtil.dipToPix(30);
		int hPad = UZCoreUtil.dipToPix(25);
		container.setPadding(hPad, vPad, hPad, vPad);
		
		//标题
		titleView = new TextView(context);
		// The text row's BELOW rule refers to this id, so the two values must stay equal.
		titleView.setId(0x00001100);
		titleView.setTextColor(Color.WHITE);
        titleView.setTextSize(15);
        // The title stays hidden until setTitle receives a non-null title.
        titleView.setVisibility(View.GONE);
        titleView.setMaxWidth(UZCoreUtil.dipToPix(180));
        titleView.setGravity(Gravity.LEFT);
		lp = UZCompat.RLP(UZCompat.WRAP, UZCompat.WRAP);
		lp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
		lp.bottomMargin = UZCoreUtil.dipToPix(5);
		titleView.setLayoutParams(lp);
		container.addView(titleView);
		
		LinearLayout textArea = new LinearLayout(context);
		textArea.setOrientation(LinearLayout.HORIZONTAL);
		textArea.setGravity(Gravity.CENTER);
		lp = UZCompat.RLP(UZCompat.WRAP, UZCompat.WRAP);
		lp.addRule(RelativeLayout.BELOW, 0x00001100);
		textArea.setLayoutParams(lp);
		container.addView(textArea);
		
		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		int spinnerSize = UZCoreUtil.dipToPix(20);
		// The spinner is 20 dp square with a 5 dp gap before the message.
		LinearLayout.LayoutParams llp = UZCompat.LLP(spinnerSize, spinnerSize);
		llp.rightMargin = UZCoreUtil.dipToPix(5);
		progressBar.setLayoutParams(llp);
		progressBar.setMinimumHeight(10);
		textArea.addView(progressBar);
		
		messageView = new TextView(context);
		llp = UZCompat.LLP(UZCompat.WRAP, UZCompat.WRAP);
		messageView.setLayoutParams(llp);
		messageView.setTextColor(Color.WHITE);
		messageView.setTextSize(15);
		messageView.setMaxWidth(UZCoreUtil.dipToPix(180));
		textArea.addView(messageView);
	}
	/**
	 *  显示进度条
	 */
	public void showProgress(){
		progressBar.setVisibility(VISIBLE);
	}
	/**
	 *  不显示进度条
	 */
	public void hiddenProgress(){
		progressBar.setVisibility(GONE);
	}
	/**
	 *  设置信息
	 * @param msg 设置进度条信息
	 */
	public void setMsg(String msg) {
		messageView.setText(msg);
	}
	/**
	 *  设置标题
	 * @param title 进度条标题
	 */
	public void setTitle(String title) {
		if (title != null) {
			titleView.setText(title);
			titleView.setVisibility(VISIBLE);
		}
	}
	/**
	 *  设置遮盖是否能点击 
	 * @param modal 设置是否能单击
	 */
	public void setModal(boolean modal) {
		if (modal) {
			// A clickable overlay consumes touches itself, so views behind it do not receive them.
			this.setClickable(true);
		}
		else {
			this.setClickable(false);
		}
	}
	/**
	 *  设置遮罩层
	 * @param mask
	 */
	public void setMasking(boolean mask) {
		if (mask) {
			// Translucent black covers the whole overlay area, behind the centred box.
			this.setBackgroundColor(0x90000000);
		}
		else {
			this.setBackgroundColor(UZCompat.transparent);
		}
	}
	/**
	 *  显示进度条动画显示
	 */
	public void show(){
		// Brought in front of its siblings so it draws above them.
		this.bringToFront();
		setVisibility(View.VISIBLE);
		startAnimation(showAnim);
	}
	/**
	 *   关闭进度条
	 */
	public void close(){
		closing = true;
		startAnimation(hideAnim);
	}
	/**
	 *  设置进度条动画效果
	 * @param animType  指定动画
	 */
	public void setAnimType(int animType) {
		// Type 2 is a plain fade; any other value, including 0, uses scale plus fade.
		if(2 == animType){
			showAnim = new AlphaAnimation(0f, 1f);
			hideAnim = new AlphaAnimation(1f, 0f);
		}else{
			// On show, the overlay shrinks from 1.5 times to normal size around its centre; on
			// hide, it shrinks from normal to 0.4 times.
			showAnim = new ScaleAnimation(1.5f, 1f, 1.5f, 1f,  
		            ScaleAnimation.RELATIVE_TO_SELF, 0.5f,  
		            ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			hideAnim = new ScaleAnimation(1f, 0.4f, 1f, 0.4f, 
					ScaleAnimation.RELATIVE_TO_SELF, 0.5f,
		            ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
			AlphaAnimation inap = new AlphaAnimation(0.5f, 1f);
			AlphaAnimation outap = new AlphaAnimation(1f, 0.5f);
			// Each set pairs a scale with a fade between half and full opacity. Passing true makes
			// the children share the set's interpolator.
			AnimationSet inSet = new AnimationSet(true);
			AnimationSet outSet = new AnimationSet(true);
			inSet.addAnimation(inap);
			inSet.addAnimation(showAnim);
			outSet.addAnimation(outap);
			outSet.addAnimation(hideAnim);
			showAnim = inSet;
			hideAnim = outSet;
		}
		// The 250 ms is set on the outer animation, which for the default type is the set.
		showAnim.setDuration(250);
		hideAnim.setDuration(250);
	}
	
	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// onAnimationEnd also fires after the show animation; only the hide animation, flagged by
		// closing, removes the view.
		if (closing) {
			setVisibility(View.INVISIBLE);
			// post defers removal until after this callback has returned; if the post fails, the
			// view is removed at once.
			if (!post(removeTask)) {
				remove();
			}
		}
	}
	
	private void remove() {
		// A view that is already detached is left alone, and closing is reset either way.
		ViewGroup parent = (ViewGroup)getParent();
		if (parent != null) {
			parent.removeView(this);
		}
		closing = false;
	}
}
