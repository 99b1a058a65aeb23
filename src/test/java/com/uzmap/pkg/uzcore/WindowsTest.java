package com.uzmap.pkg.uzcore;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameBaseContext;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class WindowsTest {

	@Test
	public void probe() {
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		View content = activity.findViewById(android.R.id.content);
		UZHybridWidget widget = StartTest.find(content, UZHybridWidget.class);
		UZWebView root = StartTest.find(content, UZWebView.class);
		root.dispatchPageFinished(root, StartTest.CONTENT);
		HybridWindowBase rootWin = root.getHybridWin();
		FrameBaseContext args = new FrameBaseContext("{\"arg\":{\"name\":\"w1\",\"url\":\"file:///android_asset/widget/w1.html\"}}", root, true);
		widget.openWindow(rootWin, root, args);
		UZHybridWindow w1 = (UZHybridWindow) widget.findWindow("w1");
		UZWebView wv = StartTest.find(w1, UZWebView.class);
		System.out.println("before finish anim=" + w1.getAnimation());
		wv.dispatchPageFinished(wv, "file:///android_asset/widget/w1.html");
		System.out.println("after finish anim=" + w1.getAnimation() + " rootanim=" + rootWin.getAnimation()+ " vis=" + w1.getVisibility() + " idx=" + widget.indexOfChild(w1));
		for (int i = 0; i < 10; i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			System.out.println(i + " anim=" + w1.getAnimation() + " vis=" + w1.getVisibility() + " rootParent=" + rootWin.getParent() + " rootVis=" + rootWin.getVisibility() + " idx=" + widget.indexOfChild(w1));
		}
		System.out.println(StartTest.dump(content, ""));
	}
}
