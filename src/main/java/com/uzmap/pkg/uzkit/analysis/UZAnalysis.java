/*
 * Records app usage (session durations, page visits, events, package entries and title/content
 * pairs) into an AnalyticsStore and uploads the stored behaviour and event data to the analysis
 * host. onResume starts a timing segment and may renew the session id; onPause saves the elapsed
 * seconds, attempts a report, then sets pending so later report calls return early until the next
 * resume. Most records are saved by tasks posted to the LoopScheduler; onFinish saves its run
 * record on the calling thread instead. A report response whose JSON status is 1 clears the
 * reported data from the store.
 */
package com.uzmap.pkg.uzkit.analysis;

import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.uzmap.pkg.uzapp.UZApplication;
import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzkit.data.UZWidgetInfo;
import com.uzmap.pkg.uzkit.fineHttp.RequestListener;
import com.uzmap.pkg.uzkit.fineHttp.RequestParam;
import com.uzmap.pkg.uzkit.fineHttp.Response;
import com.uzmap.pkg.uzkit.fineHttp.UZHttpClient;

import compile.Properties;

import org.json.JSONObject;

public class UZAnalysis implements LoopScheduler.LoopListener {

	/**
	 * Created on the first get() call, with the application object as its context.
	 */
	private static UZAnalysis instance;

	private LoopScheduler scheduler = new LoopScheduler();

	private AnalyticsStore store;

	/**
	 * Start of the current timing segment; reset on every resume and after every recorded
	 * duration, so consecutive run records do not overlap.
	 */
	private long segmentStartTime;

	private long pauseTime;

	private long resumeTime;

	/**
	 * True from the end of onPause until the next onResume; while true, statisticReport and
	 * geoDataReport return without sending.
	 */
	private boolean pending;

	/**
	 * Starts as the construction time in milliseconds; run records from pauses of 30 seconds or
	 * less share one id.
	 */
	private String sessionId;

	private UZAnalysis(Context context) {
		store = new AnalyticsStore(context);
		scheduler.addListener(this);
		sessionId = Long.toString(System.currentTimeMillis());
	}

	public static UZAnalysis get() {
		if (instance == null) {
			instance = new UZAnalysis(UZApplication.get());
		}
		return instance;
	}

	/*
	 * 打开应用第一个页面resume
	 */
	public final void onResume(UZWidgetInfo wgtInfo) {
		
		setPending(false);
		
		long cur = System.currentTimeMillis();
		
		resumeTime = cur;

		segmentStartTime = resumeTime;// 设置应用session开始时间
		
		// pauseTime starts at 0, so the first resume always gets a new id. Example: a pause at
		// 100000 ms and a resume at 125000 ms gives 25000, not over 30000, so the id is kept; a
		// resume at 131000 ms gives 31000 and the id becomes "131000".
		if (resumeTime - pauseTime > 30 * 1000) {
			// 超过30秒重新产生唯一id，识别不同sessio
			sessionId = Long.toString(cur);
		}
	}

	public final void onPause(UZWidgetInfo wgtInfo) {
		
		pauseTime = System.currentTimeMillis();
		
		// The duration is queued before the report is built, and pending is set only afterwards,
		// so this call's statisticReport is not stopped by its own pause.
		analyticsRunInfo(false);//记录session时间

		statisticReport(wgtInfo);// 行为统计上报

		setPending(true);
	}
	
	public final void onFinish() {
		// Saved synchronously, so the record is written before this method returns rather than
		// waiting on the scheduler.
		analyticsRunInfo(true);//记录session时间
	}

	protected void resumeReport(){
		
	}
	
	protected void pauseReport() {
		
	}

	/**
	 * 记录页面跳转信息
	 */
	public void sendPageInfo(final String name, final String from,
			final long duration) {
		final AnalyticsRecord model = new AnalyticsRecord();
		model.name = name;
		model.from = from;
		model.duration = duration;
		
		Runnable action = new Runnable(){
			@Override
			public void run() {
				UZAnalysis.this.store.savePage(model);
			}
		};
		queueToThread(action);
	}

	private void analyticsRunInfo(boolean sync) {
		long curTime = System.currentTimeMillis();
		// Whole seconds, truncated: 12500 ms since the segment start gives 12.
		int duration = (int) ((curTime - segmentStartTime) / 1000);
		segmentStartTime = curTime;
		sendRunInfo(sessionId, duration,sync);
	}

	public void sendRunInfo(final String id, final long duration,boolean sync) {
		final AnalyticsRecord model = new AnalyticsRecord();
		model.id = id;
		model.duration = duration;
		
		// The sync branch touches the store on the calling thread; the other branch defers the
		// same save to the scheduler's thread.
		if(sync){
			this.store.saveRunInfo(model);
		} else {
			Runnable action = new Runnable(){
				@Override
				public void run() {
					UZAnalysis.this.store.saveRunInfo(model);
				}
			};
			queueToThread(action);
		}
	}

	public void sendCashInfo(final String title,final String content) {
		// Either value being null drops the record without saving anything.
		if(null==title || null==content){
			return;
		}
		final AnalyticsRecord model = new AnalyticsRecord();
		model.title = title;
		model.content = content;
		
		Runnable action = new Runnable(){
			@Override
			public void run() {
				UZAnalysis.this.store.saveCashInfo(model);
			}
		};
		queueToThread(action);
	}
	
	
	/**
	 * 记录事件分析
	 */
	public void sendEventInfo(final String eventName) {
		if(TextUtils.isEmpty(eventName)){
			return;
		}
		final AnalyticsRecord model = new AnalyticsRecord();
		model.name = eventName;
		
		Runnable action = new Runnable(){
			@Override
			public void run() {
				UZAnalysis.this.store.saveEvent(model);
			}
		};
		queueToThread(action);
	}

	public void sendPackageInfo(int option, String packge, String packageName) {
		final AnalyticsRecord model = new AnalyticsRecord();
		model.option = option;
		model.packge = packge;
		model.name = packageName;

		Runnable action = new Runnable() {
			@Override
			public void run() {
				// Stored through savePage, like page records, with option and packge filled
				// instead of from and duration.
				UZAnalysis.this.store.savePage(model);
			}
		};
		queueToThread(action);
		
	}
	

	public final void statisticReport(UZWidgetInfo wgtInfo) {
		//是否禁用统计上报
		if (UZApplication.get().forbiddenAnalytics()) {
			return;
		}
		// 未加载mam模块
		if (!UZApplication.get().containMamModule()) {
			return;
		}
		// 处于待上传状态中
		if (this.pending()) {
			return;
		}
		// wgtInfo
		if (wgtInfo == null) {
			return;
		}
		// 仅在连接类型为2时上报
		int type = UZCoreUtil.getConnectedType();
		// Any connection type other than 2 skips the report, leaving the stored data for a later
		// attempt.
		if (2 != type) {
			return;
		}

		final String behaviorInfo = this.store.behaviorInfo();
		
		final String eventInfo = this.store.eventInfo();
		
		// The report is skipped only when both are null; behaviorInfo is always sent, while
		// eventInfo is added only when non-empty.
		if(behaviorInfo == null && eventInfo==null){
			return;
		}

		String widgetId = wgtInfo.id;
		String appVersion = UZCoreUtil.getAppVersionName();
		String url = Properties.analysisHost() + "/AM_Service_API/StatisticAnalysis";
		String systemType = "android";
		String systemVersion = Build.VERSION.RELEASE;
		String dateString = UZCoreUtil.formatDate(System.currentTimeMillis());
		String model = !TextUtils.isEmpty(Build.DEVICE) ? Build.DEVICE : "unknown";
		RequestParam rp = new RequestParam();
		rp.setUrl(url);
		rp.setMethod(1);
		rp.setResultDataType(0);
		rp.setEscape(false);
		rp.setInSecure(widgetId);
		rp.setRqValue("systemType", systemType);
		rp.setRqValue("appVersion", appVersion);
		rp.setRqValue("model", model);
		rp.setRqValue("systemVersion", systemVersion);
		rp.setRqValue("reportTime", dateString);
		rp.setRqValue("behaviorInfo", behaviorInfo);
		if(!TextUtils.isEmpty(eventInfo)){
			rp.setRqValue("eventInfo", eventInfo);
		}
		RequestListener listener = new AnalysisCallback();
		UZHttpClient.get().execute(rp, listener);
	}
	
	/**
	 * Shared by every AnalysisCallback; each new callback increments it and keeps the result, so
	 * log lines can pair a response with its request.
	 */
	static int requestCount = 0;
	
	class AnalysisCallback implements RequestListener {
		
		private int requestNumber;
		
		public AnalysisCallback() {
			requestCount ++;
			requestNumber = requestCount;
			Log.i("ldx", "analysis out: "+requestNumber);
		}
		
		@Override
		public void onResult(Response result) {
			if (result.success()) {
				logSuccess("analysis ok! result: " + result+" , "+requestNumber);
				parseAnalysis(result.content);
			} else {
				logError("analysis faild! result: " + result+" , "+requestNumber);
			}
		}
	}
	
	public void geoDataReport(double lat, double lng, String wgtId) {
		// 处于待上传状态中
		if (this.pending()) {
			return;
		}
		
		if (TextUtils.isEmpty(wgtId)) {
			return;
		}
		
		// A coordinate of exactly 0 on either axis is treated as missing and nothing is sent.
		if (0 == lat || 0 == lng) {
			return;
		}
		
		String url = Properties.analysisHost() + "/AM_Service_API/GeoDataReport";
		
		RequestParam rp = new RequestParam();
		rp.setUrl(url);
		rp.setMethod(1);
		rp.setEscape(false);
		rp.setResultDataType(0);
		rp.setInSecure(wgtId);
		
		rp.setRqValue("systemType", "android");
		rp.setRqValue("appVersion", UZCoreUtil.getAppVersionName());
		rp.setRqValue("longitude", lng + "");
		rp.setRqValue("latitude", lat + "");
		// Sent as raw milliseconds, unlike statisticReport, which sends a date string from
		// UZCoreUtil.formatDate.
		rp.setRqValue("reportTime", System.currentTimeMillis() + "");
		
		RequestListener listener = new RequestListener() {
			@Override
			public void onResult(Response result) {
				if (result.success()) {
					logSuccess("Geo ok! result: " + result);
				} else {
					logError("Geo faild! result: " + result);
				}
			}
		};
		UZHttpClient.get().execute(rp, listener);
	}

	private void parseAnalysis(String content) {
		try {
			
			JSONObject json = new JSONObject(content);
			// optInt gives 0 when status is absent, so the store is kept; a parse failure is
			// printed and also keeps the store, so the same data is sent again on the next report.
			int status = json.optInt("status");
			// 客户端删除缓存
			if (1 == status) { // 上传成功
				this.store.clearReported();
			}
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final boolean pending() {
		return pending;
	}

	public void setPending(boolean pending) {
		this.pending = pending;
	}

	private void logSuccess(String what) {
		String msg = what == null ? "" : what;
		Log.d("ldx", msg);
	}

	private void logError(String what) {
		String msg = what == null ? "" : what;
		Log.e("ldx", msg);
	}

	/**
	 * Required by LoopScheduler.LoopListener; this class does nothing on each loop.
	 */
	@Override
	public void onLoop() {

	}

	/**
	 * Every store write in this class, apart from the synchronous run record, goes through here,
	 * so store access is ordered by the scheduler.
	 */
	public void queueToThread(Runnable action) {
		scheduler.post(action);
	}

	public void queueToThread(Runnable action, long delay) {
		scheduler.postDelayed(action, delay);
	}

	public String getRuntimeInfo() {
		return this.store.getRuntimeInfo();
	}

	public void clearRuntimeInfo() {
		this.store.clearRuntimeInfo();
	}

}
