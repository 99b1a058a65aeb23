/*
 * Robolectric tests of the argument context classes. The first test checks how each context parses
 * its options and fills defaults. The second checks the callback script that each answer evaluates
 * in the root web view. Contexts built from a carry callback id 7, and tests that wrap their own
 * JSON use other ids. Each script check idles the main looper first, since the answers run there.
 */
package com.uzmap.pkg.uzcore;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.uzmap.pkg.EntranceActivity;
import com.uzmap.pkg.uzcore.external.UZCompat;
import com.uzmap.pkg.uzcore.uzmodule.args.DialogContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameGroupContext;
import com.uzmap.pkg.uzcore.uzmodule.args.FrameScriptContext;
import com.uzmap.pkg.uzcore.uzmodule.args.KeyValueContext;
import com.uzmap.pkg.uzcore.uzmodule.args.NotificationContext;
import com.uzmap.pkg.uzcore.uzmodule.args.ProgressContext;
import com.uzmap.pkg.uzcore.uzmodule.args.RequestContext;
import com.uzmap.pkg.uzcore.uzmodule.args.WebViewModeContext;
import com.uzmap.pkg.uzcore.uzmodule.args.WidgetContext;
import com.uzmap.pkg.uzkit.fineHttp.Response;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

/** Options as the page hands them ({"cbId": n, "arg": {...}}), and the answers that go back. */
@RunWith(RobolectricTestRunner.class)
public class ArgsTest {

	static final String BASE = "file:///android_asset/widget/index.html";

	/** The call JSON around options written with ' for ". */
	static String a(String options) {
		// Example: a("{'k':'v'}") gives {"cbId":7,"arg":{"k":"v"}}.
		return "{\"cbId\":7,\"arg\":" + options.replace('\'', '"') + "}";
	}

	static UZWebView rootWebView() {
		// Runs the entrance activity through its full lifecycle and takes the first UZWebView that
		// StartTest.find reaches under the content view.
		EntranceActivity activity = Robolectric.buildActivity(EntranceActivity.class).setup().get();
		return StartTest.find(activity.findViewById(android.R.id.content), UZWebView.class);
	}

	@Test
	public void optionsOfTheContexts() {
		// Empty options give the default title and a single default button.
		DialogContext d = new DialogContext(a("{}"), null, 0);
		assertEquals("提示消息", d.title);
		assertArrayEquals(new String[] {"确定"}, d.buttons);
		// With a third argument of 1, a lone given button is replaced by the two defaults. With 2,
		// three given buttons stay. With 0, only the first of two given buttons is kept.
		assertArrayEquals(new String[] {"取消", "确定"}, new DialogContext(a("{'buttons':['x']}"), null, 1).buttons);
		assertArrayEquals(new String[] {"x", "y", "z"}, new DialogContext(a("{'buttons':['x','y','z']}"), null, 2).buttons);
		d = new DialogContext(a("{'title':'T','msg':'M','buttons':['x','y']}"), null, 0);
		assertEquals("T", d.title);
		assertEquals("M", d.message);
		assertArrayEquals(new String[] {"x"}, d.buttons);

		// '10px' and the numeric string '100' both parse to ints, and an unset height fills the
		// parent. hasX and hasY report whether x and y were given.
		FrameContext f = new FrameContext(a("{'rect':{'x':'10px','w':'100'}}"), null);
		assertEquals(10, f.left);
		assertEquals(0, f.top);
		assertEquals(100, f.width);
		assertEquals(UZCompat.FILL, f.height);
		assertTrue(f.hasX());
		assertFalse(f.hasY());
		// The one-argument constructor gets no rect, so width fills and bounces defaults to true.
		f = new FrameContext(a("{'url':'a.html'}"));
		assertEquals(UZCompat.FILL, f.width);
		assertFalse(f.hasX());
		assertTrue(f.bounces);

		// The bare 5 in frames is not an object and is skipped, leaving two frames.
		FrameGroupContext g = new FrameGroupContext(a("{'name':'g','url':'g.html','frames':"
				+ "[{'name':'f1','url':'sub/f1.html'}, 5, {'url':'http://localhost/f2.html'}]}"), null);
		assertEquals("g", g.name);
		assertEquals(2, g.frames.size());
		assertEquals("f1", g.frames.get(0).name);
		// Relative urls resolve against BASE's directory; the absolute http url is kept as it is.
		g.resolveUrls(BASE);
		assertEquals("file:///android_asset/widget/g.html", g.url);
		assertEquals("file:///android_asset/widget/sub/f1.html", g.frames.get(0).url);
		assertEquals("http://localhost/f2.html", g.frames.get(1).url);

		FrameScriptContext s = new FrameScriptContext(a("{'name':'w','frameName':'f','script':'go()'}"), null);
		assertEquals("w/f/go()", s.name + "/" + s.frameName + "/" + s.script);
		assertNull(new FrameScriptContext(a("{}"), null).script);
		KeyValueContext kv = new KeyValueContext(a("{'key':'k','value':'v'}"), null);
		assertEquals("k=v", kv.key + "=" + kv.value);
		// JSON without the cbId/arg wrapper yields no key.
		assertNull(new KeyValueContext("{}", null).key);

		NotificationContext n = new NotificationContext(a("{'notify':{'title':'T','content':'C'},'vibrate':[100,200]}"), null);
		assertEquals("T/C", n.getTitle() + "/" + n.getContent());
		// An array gives the pattern as it is, true gives 500,500, and no vibrate option gives
		// none.
		assertArrayEquals(new long[] {100, 200}, n.vibratePattern);
		assertArrayEquals(new long[] {500, 500}, new NotificationContext(a("{'vibrate':true}"), null).vibratePattern);
		assertNull(new NotificationContext(a("{'light':true}"), null).vibratePattern);

		ProgressContext p = new ProgressContext(a("{}"), null);
		// The defaults are the title, the text, modal true and animation type 2.
		assertEquals("加载中|请稍后...|true|2", p.title + "|" + p.text + "|" + p.modal + "|" + p.animationType);
		p = new ProgressContext(a("{'style':1,'animationType':'zoom','modal':false}"), null);
		// A named animation maps to a code: zoom gives 6 and spin gives 2.
		assertEquals(6, p.animationType);
		assertFalse(p.modal);
		assertEquals(2, new ProgressContext(a("{'animationType':'spin'}"), null).animationType);

		// The mode name matches regardless of case. An unknown name gives empty, which is not the
		// default mode; an empty name is.
		assertEquals(UZWebView.Event.shake, new WebViewModeContext(a("{'name':'Shake'}"), null).mode);
		WebViewModeContext m = new WebViewModeContext(a("{'name':'nothing'}"), null);
		assertEquals(UZWebView.Event.empty, m.mode);
		assertFalse(m.isDefaultMode());
		assertTrue(new WebViewModeContext(a("{'name':''}"), null).isDefaultMode());

		// retData stays null and animType is 1 when the options give neither.
		WidgetContext w = new WidgetContext(a("{'id':'W1','wgtParam':{'k':'v'},'silent':true}"), null, true);
		assertEquals("W1", w.id);
		assertEquals("v", w.widgetParam.optString("k"));
		assertTrue(w.silent);
		assertNull(w.retData);
		assertEquals(1, w.animType);
	}

	@Test
	public void answersReachThePageScript() throws Exception {
		UZWebView web = rootWebView();
		KeyValueContext cxt = new KeyValueContext(a("{'key':'k'}"), web);
		// The answer becomes uzcallback(id, result, error, flag), and the false passed here
		// becomes the last argument.
		cxt.success(new JSONObject().put("a", 1), false);
		ShadowLooper.idleMainLooper();
		assertEquals("window.uzcallback && uzcallback(7, {\"a\":1}, null, false);",
				shadowOf(web).getLastEvaluatedJavascript());
		cxt.error(null, new JSONObject().put("msg", "bad"), false);
		ShadowLooper.idleMainLooper();
		assertEquals("window.uzcallback && uzcallback(7, null, {\"msg\":\"bad\"}, false);",
				shadowOf(web).getLastEvaluatedJavascript());
		// interrupt ends the call with a null result, a null error and the flag true.
		cxt.interrupt();
		ShadowLooper.idleMainLooper();
		assertEquals("window.uzcallback && uzcallback(7, null, null, true);",
				shadowOf(web).getLastEvaluatedJavascript());
		// Done: nothing more reaches the page.
		cxt.success("late", false, true);
		ShadowLooper.idleMainLooper();
		assertEquals("window.uzcallback && uzcallback(7, null, null, true);",
				shadowOf(web).getLastEvaluatedJavascript());

		RequestContext req = new RequestContext("{\"cbId\":9,\"arg\":{}}", web);
		// A 401 becomes an error object with code auth, and the answer to a request ends with the
		// flag true.
		req.onResult(new Response(401).setError("Unauthorized"));
		ShadowLooper.idleMainLooper();
		String script = shadowOf(web).getLastEvaluatedJavascript();
		assertTrue(script, script.startsWith("window.uzcallback && uzcallback(9, null, {"));
		assertTrue(script, script.contains("\"code\":\"auth\"") && script.endsWith(", true);"));
		req = new RequestContext("{\"cbId\":10,\"arg\":{}}", web);
		// A JSON object body goes into the script as it is.
		Response ok = new Response(200);
		ok.setContent("{\"n\":1}");
		req.onResult(ok);
		ShadowLooper.idleMainLooper();
		assertEquals("window.uzcallback && uzcallback(10, {\"n\":1}, null, true);",
				shadowOf(web).getLastEvaluatedJavascript());
		// An array is written out again; any body that is no JSON object or array reaches the page as a string.
		String[][] bodies = { { "[1, 2]", "[1,2]" }, { "OK", "\"OK\"" }, { "1);x=1;(0", "\"1);x=1;(0\"" } };
		// Example: [1, 2] comes back as [1,2], while OK and 1);x=1;(0 come back quoted, so each
		// body stays a single argument of the call.
		for (String[] body : bodies) {
			req = new RequestContext("{\"cbId\":11,\"arg\":{}}", web);
			// The same Response is reused with only its content changed, and each body gets a
			// fresh context, so every answer is new.
			ok.setContent(body[0]);
			req.onResult(ok);
			ShadowLooper.idleMainLooper();
			assertEquals("window.uzcallback && uzcallback(11, " + body[1] + ", null, true);",
					shadowOf(web).getLastEvaluatedJavascript());
		}
	}
}
