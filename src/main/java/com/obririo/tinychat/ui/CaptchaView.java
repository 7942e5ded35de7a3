/*
 * Hosts a WebView that renders a captcha page from a raw HTML template and reports the outcome to
 * a CaptchaHandler. loadCaptcha fills the template's {sitekey}, {lang} and {size} placeholders and
 * loads the result. The page calls back through JavaScriptInterface, whose methods move their work
 * onto the UI thread. On a response token, the view hides the WebView, asks the handler for its
 * own token, and reports either onToken with both tokens or onError. Loading state goes either to
 * a FloatingProgress over the container or to handler.onLoading, depending on setUseProgress.
 */
package com.obririo.tinychat.ui;

import air.com.tinychat.mobile.R;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import com.obririo.tinychat.os.AppUtils;
import com.obririo.tinychat.os.ThreadPool;

import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CaptchaView extends FrameLayout {
	//---------------------------------------------------------------------------
	private final static Logger LOG = LoggerFactory.getLogger(CaptchaView.class);

	private ViewGroup container;
	private WebView webView;
	private FloatingProgress progress;

	/**
	 * -1 means no progress is held; showProgress keeps at most one acquisition at a time.
	 */
	private long progressId = -1;
	private boolean useProgress;
	/**
	 * Never null: initViews installs a default, and setHandler substitutes one for null.
	 */
	private CaptchaHandler handler;

	//---------------------------------------------------------------------------
	public static class CaptchaHandler {
		public String getToken() {
			return null;
		}

		public void onError(String message, Exception e) {
		}

		public void onToken(String captchaToken, String token) {
		}

		public void onLoading(boolean isLoading) {
		}
	}

	//---------------------------------------------------------------------------
	public CaptchaView(Context context) {
		super(context);

		initViews();
	}

	//---------------------------------------------------------------------------
	public CaptchaView(Context context, AttributeSet attrs) {
		super(context, attrs);

		initViews();
	}

	//---------------------------------------------------------------------------
	public CaptchaView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);

		initViews();
	}

	//---------------------------------------------------------------------------
	private class JavaScriptInterface {
		//-----------------------------------------------------------------------
		@JavascriptInterface
		public void onCaptchRenderFinished() {
			// JavaScript bridge calls arrive on a WebView thread, so view changes are posted to
			// the UI thread.
			ThreadPool.runOnUiThread(() -> showProgress(false));
		}

		//-----------------------------------------------------------------------
		@JavascriptInterface
		public void onCaptchResponceToken(final String token) {
			ThreadPool.runOnUiThread(() -> {
				webView.setVisibility(View.GONE);
				showProgress(true);
				String captchaToken;
				// Progress is cleared on every path before the handler is called. An exception, a
				// null token and an empty token each end in onError instead of onToken.
				try {
					captchaToken = handler.getToken();
				} catch (Exception e) {
					showProgress(false);
					handler.onError("Can't get token for Captcha.", e);
					return;
				}

				if (TextUtils.isEmpty(captchaToken)) {
					showProgress(false);
					handler.onError("Token for Captcha is empty.", null);
					return;
				}

				showProgress(false);
				handler.onToken(captchaToken, token);
			});
		}
	}

	//---------------------------------------------------------------------------
	private boolean isCompactSize() {
		// Compact when the shorter screen side is under 400 dp; for example, 720 px at density 2
		// is 360 dp, which gives compact.
		final Point sz = AppUtils.screenSize;
		return (float) Math.min(sz.x, sz.y) / AppUtils.density < 400F;
	}

	//---------------------------------------------------------------------------
	public void setHandler(CaptchaHandler handler) {
		if (handler == null) {
			handler = new CaptchaHandler();
		}
		this.handler = handler;
	}

	//---------------------------------------------------------------------------
	private void initViews() {
		handler = new CaptchaHandler();
		// Inflated without a parent and attached by the addView at the end of this method.
		container = (ViewGroup) LayoutInflater.from(getContext()).inflate(R.layout.part_captcha,
				null, false);
		webView = AppUtils.findView(container, R.id.captcha_view);

		final int minProgressHeight =
				getResources().getDimensionPixelSize(R.dimen.progress_cycle_background_size);

		// Twice the progress size keeps room for the spinner before the page has rendered.
		container.setMinimumHeight(minProgressHeight * 2);
		webView.setBackgroundColor(0);
		webView.getSettings().setJavaScriptEnabled(true);
		// Page scripts reach JavaScriptInterface under the name jsAndroidInterface.
		webView.addJavascriptInterface(new JavaScriptInterface(), "jsAndroidInterface");
		webView.setWebViewClient(new WebViewClient() {
			@Override
			public void onPageFinished(WebView webView, String url) {
				super.onPageFinished(webView, url);
			}

			@Override
			public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);

				// Load failures reach the handler as onError carrying the WebView's description.
				ThreadPool.runOnUiThread(() -> CaptchaView.this.handler.onError(String.format(
						"Page load error: %s", description), null));
			}
		});

		addView(container);
	}

	//---------------------------------------------------------------------------
	public void loadCaptcha() {
		String baseUrl = getResources().getString(R.string.captcha_fallback_base_url);
		// The whole template is read, and AppUtils.checkState requires it to be non-empty.
		String html = AppUtils.readAll(getResources().openRawResource(R.raw.captcha));

		AppUtils.checkState(!AppUtils.isEmptyText(html));
		final String size = isCompactSize() ? "compact" : "normal";

		// Locale.toString gives a form such as en_US for the {lang} placeholder.
		final Locale locale = getResources().getConfiguration().locale;
		html = html.replace("{sitekey}", getResources().getString(R.string.captcha_fallback_site_key))
				.replace("{lang}", locale.toString())
				.replace("{size}", size);

		LOG.trace(html);

		showProgress(true);
		webView.setVisibility(VISIBLE);
		// The base URL gives the inline HTML an origin to load against.
		webView.loadDataWithBaseURL(baseUrl, html, null, "", null);
	}

	//---------------------------------------------------------------------------
	private void showProgress(boolean show) {
		if (useProgress) {
			// Built once, on first use, over the container.
			if (progress == null) {
				FloatingProgress.Builder builder = new FloatingProgress.Builder(container);
				builder.setColor(Color.WHITE);
				progress = builder.build();
			}

			if (show) {
				if (progressId < 0) {
					progressId = progress.acquire();
				}
			} else {
				// Releases only what is held, then marks nothing held.
				if (progressId >= 0) {
					progress.release(progressId);
				}
				progressId = -1;
			}
		} else {
			handler.onLoading(show);
		}
	}

	//---------------------------------------------------------------------------
	public void setUseProgress(boolean use) {
		// Only later showProgress calls are affected.
		this.useProgress = use;
	}
	//---------------------------------------------------------------------------
}
