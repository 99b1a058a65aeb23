/*
 * WebView subclass that puts a guard in front of the lifecycle, loading, navigation and cache
 * calls: each one does nothing while isDestroyed is set, and most of them swallow any exception
 * the platform throws. It names each page for lookup and logging. It also consumes long presses,
 * turns off web archive saving and skips saving instance state. pauseCore and resumeCore pause and
 * resume the engine through the public API on Honeycomb and later, and through reflection before
 * that.
 */
package com.uzmap.pkg.uzcore.external.layout;

import android.content.Context;
import android.os.Build;
import android.os.Parcelable;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.ValueCallback;
import android.webkit.WebView;

import com.uzmap.pkg.uzcore.UZCoreUtil;
import com.uzmap.pkg.uzcore.external.UZCompat;

import java.lang.reflect.Method;
import java.util.Map;

public class WebViewDelegate extends WebView implements View.OnLongClickListener {

	/**
	 * While true, each guarded method below returns without calling the platform.
	 */
	protected boolean isDestroyed;
	protected String pageName;

	public WebViewDelegate(Context context) {
		super(context);
		initialize(context);
	}

	public WebViewDelegate(Context context, AttributeSet attrs) {
		super(context, attrs);
		initialize(context);
	}

	public WebViewDelegate(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		initialize(context);
    }

    /**
     * Shared by all three constructors: this view listens to its own long presses, gets a
     * transparent background, draws scrollbars over the content and, on API 9 and later, turns off
     * the over-scroll glow.
     */
    private final void initialize(Context context) {
        setOnLongClickListener(this);
        setBackgroundColor(UZCompat.transparent);
        setVerticalScrollbarOverlay(true);
        setHorizontalScrollbarOverlay(true);

        if (UZCompat.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
            setOverScrollMode(View.OVER_SCROLL_NEVER);
        }
    }

	public final String getName() {
		return pageName;
	}

	public final void setName(String name) {
		pageName = name;
	}

	public final boolean destroyed() {
		return isDestroyed;
	}

    public final void pauseCore() {
        if (!destroyed()) {
            // onPause became public in Honeycomb. Older releases reach it by reflection, and any
            // failure there is silently ignored.
            if (UZCompat.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onPause();
            } else {
                try {
                    Class<?>[] paramTypes = new Class[]{};
                    Method method = WebView.class.getDeclaredMethod("onPause", paramTypes);
                    method.setAccessible(true);
                    method.invoke(this);
                } catch (Exception e) {
                }
            }
        }
    }

    public final void resumeCore() {
        if (!destroyed()) {
            // Mirrors pauseCore, calling onResume instead.
            if (UZCompat.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                super.onResume();
            } else {
                try {
                    Class<?>[] paramTypes = new Class[]{};
                    Method method = WebView.class.getDeclaredMethod("onResume", paramTypes);
                    method.setAccessible(true);
                    method.invoke(this);
                } catch (Exception e) {
                }
            }
        }
    }

	@Override
	public final boolean onLongClick(View v) {
		return true;
	}

	@Override
	public final void pauseTimers() {
		if (!isDestroyed) {
            try {
                super.pauseTimers();
            } catch (Exception e) {
            }
		}
	}

	@Override
	public final void resumeTimers() {
		if (!isDestroyed) {
            try {
                super.resumeTimers();
            } catch (Exception e) {
            }
		}
	}

	@Override
	public final void clearCache(boolean includeDiskFiles) {
		if (!isDestroyed) {
			try {
				super.clearCache(includeDiskFiles);
			} catch (Exception e) {

			}
		}
	}

	/**
	 * A shorter form that always loads the data as text/html in UTF-8.
	 */
	public final void loadDataWithBaseURL(String baseUrl, String data, String historyUrl) {
		if (!isDestroyed) {
			try {
				super.loadDataWithBaseURL(baseUrl, data, "text/html", "UTF-8", historyUrl);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public final void loadUrl(String url) {
		if (!isDestroyed) {
			try {
				super.loadUrl(url);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public final void loadUrl(String url, Map<String, String> additionalHttpHeaders) {
		if (!isDestroyed) {
			try {
				super.loadUrl(url, additionalHttpHeaders);
			} catch (Exception e) {

			}
		}
	}

	@Override
	public final void loadData(String data, String mimeType, String encoding) {
		if (!isDestroyed) {
            try {
                super.loadData(data, mimeType, encoding);
            } catch (Exception e) {
            }
		}
	}

	@Override
	public final void goBack() {
		if (!isDestroyed) {
			super.goBack();
		}
	}

	@Override
	public final void goForward() {
		if (!isDestroyed) {
			super.goForward();
		}
	}

	@Override
	public final void stopLoading() {
		// Stopping a load also pauses the engine through pauseCore.
		if (!isDestroyed) {
			super.stopLoading();
			pauseCore();
		}
	}

    @Override
	public String toString() {
		// Prefixes the page name, which reads "null" before setName is called.
		return pageName + "-" + super.toString();
    }

    /**
     * Both archive overloads are no-ops, so no file is written and the callback is never invoked.
     */
    @Override
    public void saveWebArchive(String filename) {}
    @Override
    public void saveWebArchive(String basename, boolean autoname, final ValueCallback<String> callback) {}

    @Override
    protected void finalize() throws Throwable {
        super.finalize();
    }

    @Override
    protected Parcelable onSaveInstanceState() {
        // Returns null, so no WebView state is saved and onRestoreInstanceState below only logs.
        UZCoreUtil.logd("Webview onSaveInstanceState");
        return null;
    }

    @Override
    protected void onRestoreInstanceState(Parcelable state) {
        UZCoreUtil.logd("Webview onRestoreInstanceState");
    }
}
