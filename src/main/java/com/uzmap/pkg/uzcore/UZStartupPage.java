/*
 * Splash overlay that shows uz_splash_bg center-cropped over the whole frame and takes itself away
 * after fading out. fadeOut starts a 300 ms alpha animation and marks the page finished; when the
 * animation ends, the page hides and a posted task detaches it from its parent.
 */
package com.uzmap.pkg.uzcore;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.uzmap.pkg.uzcore.external.UZCompat;

public class UZStartupPage extends FrameLayout {

	private boolean finished;

	public UZStartupPage(Context context) {
		super(context);
		initView(context);
	}

	public UZStartupPage(Context context, AttributeSet attrs) {
		super(context, attrs);
		initView(context);
	}

	public UZStartupPage(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initView(context);
	}

	private void initView(Context context) {
		// Being clickable, the page consumes touches, so the views beneath it do not receive them
		// while it is shown.
		setClickable(true);

		ImageView background = new ImageView(context);
		background.setScaleType(ImageView.ScaleType.CENTER_CROP);
		// Relies on UZResources.init having set uz_splash_bg before this view is built.
		background.setImageResource(UZResources.uz_splash_bg);
		FrameLayout.LayoutParams backgroundParams = UZCompat.FLP(UZCompat.FILL, UZCompat.FILL);
		background.setLayoutParams(backgroundParams);
		addView(background);
	}

	@Override
	protected void onAnimationEnd() {
		super.onAnimationEnd();
		// the disappear process is finished
		setVisibility(View.INVISIBLE);
		// Removal is posted so the parent is not changed inside the animation callback.
		post(new Runnable() {
			@Override
			public void run() {
				removeFromParent();
			}
		});
	}

	public void fadeOut() {
		// use animation to maintain it's fade-out
		AlphaAnimation animation = new AlphaAnimation(1.0f, 0.0f);
		animation.setDuration(300);
		startAnimation(animation);
		// finished becomes true when the fade starts, not when the page is removed.
		setFinished(true);
	}

	private void removeFromParent() {
		ViewGroup parent = (ViewGroup) getParent();
		if (parent != null) {
			parent.removeView(this);
		}
	}

	public void setFinished(boolean flag) {
		if (finished != flag) {
			finished = flag;
		}
	}

	public boolean getFinished() {
		return finished;
	}
}
