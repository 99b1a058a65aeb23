/*
 * Pull-to-refresh header. At the bottom of the header it shows a status line, an optional
 * last-updated line, and a 35 dp box to its left that holds an arrow image and an indeterminate
 * progress bar on top of each other. The owning list calls these methods to move between states:
 * rotateArrowImage flips the arrow, the show*Text methods swap the status text, and the visibility
 * methods switch between the arrow and the spinner. The header keeps no state of its own apart
 * from the stored texts and the showTime flag.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.RotateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResources;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.external.UzResourceCache;

public class UZRefreshHeader extends RelativeLayout {

	/**
	 * Status texts for pull, release and loading; the setters below replace them and display them
	 * at once.
	 */
	private String downText = "拖动刷新";// 下拉刷新
	private String upText = "释放刷新";// 释放刷新
	private String loadingText = "刷新中";// 刷新中
	private int textColor = 0xff717171;
    private boolean showTime;// 显示最后一次刷新时间
	private TextView textView;
	private ProgressBar progressBar;
	private TextView timeView;
	private ImageView arrowView;
	private RotateAnimation rotateDownAnimation;
	private RotateAnimation rotateUpAnimation;

	public UZRefreshHeader(Context context) {
		super(context);
		setFocusable(false);

		// The content row is aligned to the parent's bottom, so a header taller than its content
		// keeps the text and arrow at its lower edge.
		RelativeLayout rll = new RelativeLayout(context);
		rll.setFocusable(false);
		int padd = UZCoreUtil.dipToPix(5);
		rll.setPadding(padd, padd, padd, padd);
		RelativeLayout.LayoutParams rllrlp = UZCompat.RLP(UZCompat.FILL, UZCompat.WRAP);
		rllrlp.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, RelativeLayout.TRUE);
		rll.setLayoutParams(rllrlp);
		addView(rll);

		// This fixed id lets the arrow box be placed LEFT_OF the text column further down.
		int textColumnId = 273;
		LinearLayout llTV = new LinearLayout(context);
		llTV.setOrientation(LinearLayout.VERTICAL);
		llTV.setId(textColumnId);
		llTV.setGravity(Gravity.CENTER);

		RelativeLayout.LayoutParams llrlp = UZCompat.RLP(UZCompat.WRAP, UZCompat.WRAP);
		llrlp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		llTV.setLayoutParams(llrlp);
		rll.addView(llTV);

		textView = new TextView(context);
		LinearLayout.LayoutParams tvlp = UZCompat.LLP(UZCompat.WRAP, UZCompat.WRAP);
		textView.setLayoutParams(tvlp);
		textView.setTextColor(textColor);
		textView.setText(downText);
		textView.setTextSize(15);
		llTV.addView(textView);

		timeView = new TextView(context);
		tvlp = UZCompat.LLP(UZCompat.WRAP, UZCompat.WRAP);
		timeView.setLayoutParams(tvlp);
		timeView.setTextColor(textColor);
		timeView.setTextSize(12);
        // Hidden until setShowTime(true) fills it in.
        timeView.setVisibility(GONE);
		llTV.addView(timeView);

		// One 35 dp box holds both the progress bar and the arrow, each centred, so either can
		// stand in for the other.
		RelativeLayout rl = new RelativeLayout(context);
		int size = UZCoreUtil.dipToPix(35);
		RelativeLayout.LayoutParams rlrlp = UZCompat.RLP(size, size);
		rlrlp.rightMargin = UZCoreUtil.dipToPix(10);
		rlrlp.addRule(RelativeLayout.CENTER_VERTICAL, RelativeLayout.TRUE);
		rlrlp.addRule(RelativeLayout.LEFT_OF, textColumnId);
		rl.setLayoutParams(rlrlp);
		rll.addView(rl);

		progressBar = new ProgressBar(context);
		progressBar.setIndeterminate(true);
		int pbSize = UZCoreUtil.dipToPix(25);
		RelativeLayout.LayoutParams pblp = UZCompat.RLP(pbSize, pbSize);
		pblp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		progressBar.setLayoutParams(pblp);
		progressBar.setVisibility(GONE);
		rl.addView(progressBar);

		arrowView = new ImageView(context);
		pblp = UZCompat.RLP(UZCompat.WRAP, UZCompat.WRAP);
		pblp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		arrowView.setLayoutParams(pblp);
		rl.addView(arrowView);

		// Up turns 0 to -180 degrees and down turns -180 back to 0, both about the centre.
		// fillAfter keeps the final angle after the 250 ms animation ends.
		rotateUpAnimation = new RotateAnimation(0.0f, -180.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateUpAnimation.setInterpolator(new AccelerateInterpolator());
		rotateUpAnimation.setDuration(250);
		rotateUpAnimation.setFillAfter(true);

		rotateDownAnimation = new RotateAnimation(-180.0f, 0.0f, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
		rotateDownAnimation.setInterpolator(new AccelerateInterpolator());
		rotateDownAnimation.setDuration(250);
		rotateDownAnimation.setFillAfter(true);
	}

    /**
     * Only shows the text; unlike setDowntext and the other setters, it does not store it for
     * later.
     */
    public void changeText(String text) {
        textView.setText(text);
    }

	public void setArrowVisibility(int visibility) {
		arrowView.setVisibility(visibility);
		// Clearing the animation drops the angle kept by fillAfter, so the arrow is unrotated when
		// shown again.
		if (visibility == View.GONE) {
			arrowView.clearAnimation();
		}
	}

	/**
	 * 0 plays the down rotation and 1 the up rotation; any other value only clears the current
	 * animation.
	 */
	public void rotateArrowImage(int where) {
		arrowView.clearAnimation();

		switch (where) {
			case 0:
				arrowView.startAnimation(rotateDownAnimation);
				break;
			case 1:
				arrowView.startAnimation(rotateUpAnimation);
				break;
		}
	}

	public void setProgressBarVisibility(int visibility) {
		progressBar.setVisibility(visibility);
	}

	public void setTextVisibility(int visibility) {
		textView.setVisibility(visibility);
	}

	/**
	 * Restores the arrow and text only; the progress bar keeps whatever visibility it had.
	 */
	public void componentsEnable() {
        arrowView.setVisibility(VISIBLE);
        textView.setVisibility(VISIBLE);
	}

	public void componentsDisable() {
        arrowView.setVisibility(GONE);
        textView.setVisibility(GONE);
        progressBar.setVisibility(GONE);
	}

    public void setImage(Drawable drawable) {
        Resources res = getContext().getResources();
        // The drawable is set as the arrow's background, and a null argument falls back to the
        // built-in pull-down arrow.
        if (drawable != null) {
            UZCompat.setBackground(arrowView, drawable);
        } else {
            Drawable arrow = res.getDrawable(UZResources.uz_pull_down_refresh_arrow);
            UZCompat.setBackground(arrowView, arrow);
        }
    }

	public void setImage(String value) {
		// The value is looked up in the shared image cache; a cache miss uses the built-in arrow.
		Bitmap bitmap = UzResourceCache.get().getImage(value);
        Drawable drawable;
        Resources res = getContext().getResources();
        if (bitmap != null) {
            drawable = new BitmapDrawable(res, bitmap);
        } else {
            drawable = res.getDrawable(UZResources.uz_pull_down_refresh_arrow);
        }
        setImage(drawable);
	}

    public void setShowTime(boolean value) {
        showTime = value;
        if (showTime) {
            // Turning the line on stamps the current time at once.
            String s = "上次更新于：" + UZCoreUtil.formatDate(System.currentTimeMillis());
            timeView.setText(s);
            timeView.setVisibility(View.VISIBLE);
        } else {
            timeView.setVisibility(View.GONE);
        }
    }

    public void setLastTime() {
        // Refreshes the timestamp only while the time line is enabled.
        if (showTime) {
            String s = "上次更新于：" + UZCoreUtil.formatDate(System.currentTimeMillis());
            timeView.setText(s);
        }
    }

	public void setTextColor(int textColor) {
		textView.setTextColor(textColor);
	}

	public void setDowntext(String value) {
		downText = value;
		showDowntext();
	}

	public void setUptext(String value) {
		upText = value;
		showUptext();
	}

	public void setLoadingText(String value) {
		loadingText = value;
		showLoadingText();
	}

	public void showDowntext() {
		textView.setText(downText);
		textView.setVisibility(View.VISIBLE);
	}

	public void showUptext() {
		textView.setText(upText);
		textView.setVisibility(View.VISIBLE);
	}

	public void showLoadingText() {
		textView.setVisibility(View.VISIBLE);
		textView.setText(loadingText);
	}
}
