/*
 * Shows JavaScript error text in a panel pinned to the top of the screen. The panel slides down
 * when shown and slides back up before the dialog closes. init must run once after construction,
 * because it sets up the window and builds the inner layout that setMessage, show's animation and
 * exDismiss all use. Each message is appended as a new line under the text already shown, and the
 * scroll area then jumps to the end. Both slide animations and the back key handling share the
 * dismissing flag, so back presses are ignored while either slide runs.
 */
package com.uzmap.pkg.uzcore.external;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.UZResources;

public class UzJsErrorAction extends Dialog{
    
    /**
     * Built in init and null until then, which is why show checks it before animating.
     */
    private ExLayout layout;
    /**
     * True while the show or dismiss slide is running; onKeyUp swallows the back key while it is
     * set.
     */
    private boolean dismissing;
    /**
     * Opaque light grey is used for the title background and the close button's resting state. The
     * slightly darker grey is the close button's pressed state.
     */
    private int normalColor = 0xFFF1F1F1, pressColor = 0xFFE6E6E6;
    
    
    public UzJsErrorAction(Context context) {
        super(context, UZResources.uz_actionSheet_style);
    }
    
    public void init(Context context, String message){
        // requestWindowFeature has to come before setContentView, which is called below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        WindowManager.LayoutParams params = getWindow().getAttributes(); 
        params.gravity = Gravity.TOP | Gravity.FILL_HORIZONTAL;
        // Plain assignment replaces all other window flags with FLAG_DIM_BEHIND alone. With
        // dimAmount at 0, the content behind is not visibly darkened.
        params.flags = WindowManager.LayoutParams.FLAG_DIM_BEHIND;
        params.dimAmount = 0.0f;
        layout = new ExLayout(context);
        setContentView(layout, UZCompat.GLP(UZCompat.FILL, UZCompat.WRAP));
        // Touching outside never closes the panel; only the close button or the back key do, both
        // through exDismiss.
        setCanceledOnTouchOutside(false);
        layout.setMessage(message);
    }
    public void setMessage(String message){
        // Null or empty messages are skipped here, unlike in init, which appends whatever it is
        // given.
        if(!TextUtils.isEmpty(message)){
        	layout.setMessage(message);
        }
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }
    
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back key presses are consumed on the way down, so closing happens only on key up through
        // the animated exDismiss.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
    
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
        	// While a slide is running, the back key is swallowed, so repeated presses cannot
        	// stack dismiss animations.
        	if (dismissing) {
        		return true;
        	}
        	// This only starts the slide-up; the dialog itself closes when that animation ends.
        	exDismiss();
        }
        return super.onKeyUp(keyCode, event);
    }
    
    @Override
    public void show() {
        super.show();
        if (layout != null) {
        	// Set before the slide-in starts so back presses during it are ignored; the listener
        	// below clears it when the animation ends.
        	dismissing = true;
            // Y runs from -1 to 0 parent heights, so the panel starts one full parent height above
            // its place and slides down into view.
            TranslateAnimation anim = new TranslateAnimation(
            		Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, 
            		Animation.RELATIVE_TO_PARENT, -1.0F, Animation.RELATIVE_TO_PARENT, 0.0F);
            anim.setAnimationListener(new Animation.AnimationListener() {
				
				@Override
				public void onAnimationStart(Animation animation) {}
				
				@Override
				public void onAnimationRepeat(Animation animation) {}
				
				@Override
				public void onAnimationEnd(Animation animation) {
					dismissing = false;
				}
			});
            anim.setDuration(150);
            anim.setInterpolator(new DecelerateInterpolator());
            layout.startAnimation(anim);
        }
    }
    
    public void exDismiss(){
    	dismissing = true;
    	// This mirrors show: Y runs from 0 to -1 parent heights, sliding the panel up and out of
    	// view.
    	TranslateAnimation anim = new TranslateAnimation(
        		Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, 0.0F, 
        		Animation.RELATIVE_TO_PARENT, 0.0F, Animation.RELATIVE_TO_PARENT, -1.0F);
        anim.setAnimationListener(new Animation.AnimationListener() {
			
			@Override
			public void onAnimationStart(Animation animation) {}
			
			@Override
			public void onAnimationRepeat(Animation animation) {}
			
			@Override
			public void onAnimationEnd(Animation animation) {
				// Dialog.dismiss is called only after the slide finishes, so the window stays open
				// for the whole animation.
				UzJsErrorAction.super.dismiss();
				dismissing = false;
			}
		});
        anim.setDuration(150);
        anim.setInterpolator(new DecelerateInterpolator());
        layout.startAnimation(anim);
    }
    
    /**
     * Builds the close button's background. Each state is a gradient whose four stops share one
     * colour, so it paints a flat fill.
     */
    protected StateListDrawable makeSelector() {
    	int[] normalColors = new int[] { normalColor, normalColor, normalColor, normalColor };
    	int[] pressColors = new int[] { pressColor, pressColor, pressColor, pressColor };
        GradientDrawable normalState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, normalColors);
        GradientDrawable pressState = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, pressColors);
        StateListDrawable selector = new StateListDrawable();
        // The pressed entry must be added first, because a StateListDrawable uses the first entry
        // whose states match and the empty state set below matches every state.
        selector.addState(new int[] { android.R.attr.state_pressed }, pressState);
        selector.addState(new int[] {}, normalState);
        return selector;
    }
    
    /**
     * Holds a vertical panel of title, scrolling message area, close button and a thin grey line,
     * anchored to the top of this full-size layout.
     */
    private class ExLayout extends RelativeLayout {
    	
    	public TextView titleView, closeButton, messageView;
    	public ScrollView scrollView;
    
    	public ExLayout(Context context) {
    		super(context);
            //Build root ExLayout
            ViewGroup.LayoutParams glp = UZCompat.GLP(UZCompat.FILL, UZCompat.FILL);
            setLayoutParams(glp);
        	initChild(context);
    	}
    	
        /*
         * 刷新信息
         */
    	public void setMessage(String msg) {
    		// Appends rather than replaces: after setMessage("a") and then setMessage("b"), the
    		// text is "a\nb\n".
    		String text = messageView.getText().toString();
    		text += msg;
    		text += "\n";
    		messageView.setText(text);
    		// The scroll is posted so it runs after the new text has been laid out; scrolling at
    		// once would use the old content height.
    		post(new Runnable() {
				
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		}

		/*
         * 子实例化
         */
        private void initChild(Context context){
            //1.创建BaseLayout
            LinearLayout lLayout =  new LinearLayout(context);
            lLayout.setOrientation(LinearLayout.VERTICAL);
            lLayout.setBackgroundColor(Color.WHITE);
            RelativeLayout.LayoutParams rlp = UZCompat.RLP(UZCompat.FILL, UZCompat.WRAP);
            rlp.addRule(ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            lLayout.setLayoutParams(rlp);
            addView(lLayout);
            
            //标题
            titleView = new TextView(context);
            titleView.setTextSize(18);
            int p = UZCoreUtil.dipToPix(5);
            titleView.setPadding(p, p, p, p);
            titleView.setText("Javascript Error");
            titleView.setTextColor(Color.BLACK);
            titleView.setBackgroundColor(normalColor);
            titleView.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams listlp = UZCompat.LLP(UZCompat.FILL, UZCompat.WRAP);
            titleView.setLayoutParams(listlp);
            lLayout.addView(titleView);
            
            scrollView = new ScrollView(context);
            // The message area is fixed at 200 dp high, and longer text scrolls inside it.
            listlp = UZCompat.LLP(UZCompat.FILL, UZCoreUtil.dipToPix(200));
            scrollView.setLayoutParams(listlp);
            
            // 信息
            messageView = new TextView(context);
            messageView.setTextSize(15);
            p = UZCoreUtil.dipToPix(10);
            messageView.setPadding(p, p, p, p);
            messageView.setTextColor(Color.RED);
            scrollView.addView(messageView);
            lLayout.addView(scrollView);
            
            //close
            closeButton = new TextView(context);
            closeButton.setTextSize(18);
            closeButton.setText("关闭");
            p = UZCoreUtil.dipToPix(10);
            closeButton.setPadding(p, p, p, p);
            closeButton.setGravity(Gravity.CENTER);
            closeButton.setTextColor(Color.BLUE);
            listlp = UZCompat.LLP(UZCompat.FILL, UZCompat.WRAP);
            closeButton.setLayoutParams(listlp);
            closeButton.setBackgroundDrawable(makeSelector());
            lLayout.addView(closeButton);
            closeButton.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					exDismiss();
				}
			});
            
            //横线
            ImageView line = new ImageView(context);
            line.setBackgroundColor(Color.LTGRAY);
            // The divider height is 2 raw pixels, not dp.
            listlp = UZCompat.LLP(UZCompat.FILL, 2);
            line.setLayoutParams(listlp);
            lLayout.addView(line);
        }
    }
}
