/*
 * Shows one full-screen interstitial ad over an Activity, drawn in a WebView inside a centred
 * wrapper whose size, buttons, padding and background come from the ad controller. A single static
 * instance is built once, and the static show method runs on the UI thread to attach the current
 * Activity and start showAd. showAd polls the controller's state, retrying after a delay while it
 * loads and giving up during a cooldown after a failure. When the controller reports LOADED, the
 * listener redoes the layout, loads the ad HTML and animates the wrapper in. dismiss animates it
 * out and only then closes the window and tells the controller.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Handler;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.heyzap.internal.ClickableToast;
import com.heyzap.internal.DimensionUtil;
import com.heyzap.internal.Logger;
import com.heyzap.internal.NetworkUtil;
import com.heyzap.internal.ResourceHelper;

public final class InterstitialAdOverlay extends ClickableToast {
    /**
     * The shared overlay, set once by create and read by show and isAdLoaded; volatile so a write
     * on one thread is seen by reads on another.
     */
    volatile static InterstitialAdOverlay instance = null;

    /**
     * The Activity last passed to attachContext; the code casts it to Activity for the UI thread
     * and the window size.
     */
    Context context;
    AdWebView webView;
    private FrameLayout webViewWrapper;
    RelativeLayout adWrapper;
    private FrameLayout closeWrapper;
    public AdController adController;

    /**
     * Set when ad HTML goes into the WebView and cleared when the controller goes back to NONE.
     */
    boolean contentLoaded = false;

    private long lastShownTime;
    private long failedAt = 0;
    /**
     * Milliseconds after a failed show during which a new NONE-state show fails at once; see
     * showAd.
     */
    private long failureCooldown = 30000;
    /**
     * Milliseconds between showAd polls while an ad is requested or loading.
     */
    private long showDelay = 2000;

    final class AdWebView extends WebView {
        public AdWebView(Context context) {
            super(context);
            this.setBackgroundColor(0x00000000);
        }

        @Override
        public boolean onKeyDown(int keyCode, KeyEvent event) {
            // Back closes the overlay with its animation instead of navigating the WebView's
            // history.
            boolean dispatch = false;
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                dismiss();
                dispatch = true;
            } else {
                dispatch = super.onKeyDown(keyCode, event);
            }
            return dispatch;
        }
    }

    private InterstitialAdOverlay(Context context, AdOptions options) {
        // The application context goes to the base class, while the WebView and controller get the
        // caller's context, which must be an Activity for the later casts.
        super(context.getApplicationContext());

        adController = new DefaultAdController(context, options); 

        this.attachContext(context);
        this.setContentLayout(ResourceHelper.getLayout("interstitial_ad_overlay"));

        setFocusable(true);
        setFocusableInTouchMode(true);

        FrameLayout wrapper = (FrameLayout) findViewById(ResourceHelper.getIdentifier("id", "web_view_wrapper"));
        webView = new AdWebView(context);
        // Kept hidden until ad HTML is loaded, so the initial HTML is never seen.
        webView.setVisibility(View.INVISIBLE);
        RelativeLayout.LayoutParams wvParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
        wvParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
        wvParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
        wrapper.addView(webView, wvParams);

        configureLayout(context);
        setupCloseButton();
        setupCornerButton();
        setupPadding(context);
        setupTouchListener();
        setupBackground();

        webView.setVerticalScrollBarEnabled(false);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);

        webView.setBackgroundColor(Color.TRANSPARENT);
        // Loads the controller's placeholder markup; the real ad HTML replaces it once the state
        // is LOADED.
        webView.loadDataWithBaseURL(null, adController.initialHtml, "text/html", "utf-8", null);

        adController.setListener(adController.new AdListener() {
            @Override
            public void onStateChanged(AdController.AdState state) {
                if (state == AdController.AdState.LOADED) {
                    ((Activity) InterstitialAdOverlay.this.context).runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            AnimationSet animation = new AnimationSet(true);
                            Animation fadeIn = new AlphaAnimation(0.0f, 1.0f);
                            fadeIn.setDuration(200L);
                            animation.addAnimation(fadeIn);
                            Animation scaleUp = new ScaleAnimation(0f, 1f, 0f, 1f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
                            scaleUp.setDuration(300L);
                            scaleUp.setInterpolator(new AccelerateInterpolator());
                            animation.addAnimation(scaleUp);

                            // Configure the layout before the animation starts
                            configureLayout(InterstitialAdOverlay.this.context);
                            setupCloseButton();
                            setupCornerButton();
                            setupPadding(InterstitialAdOverlay.this.context);
                            setupTouchListener();
                            setupBackground();

                            adWrapper.startAnimation(animation);
                            webView.loadDataWithBaseURL(null, adController.getAdHtml(), "text/html", "utf-8", null);
                            contentLoaded = true;
                            webView.setVisibility(View.VISIBLE);
                        }
                    });
                }

                if(state == AdController.AdState.NONE) {
                    contentLoaded = false;
                }
            }
        });

        // Covers an ad that was already loaded before the listener was set, which would otherwise
        // never fire LOADED here.
        if (adController.getState() == AdController.AdState.LOADED) {
            webView.loadDataWithBaseURL(null, adController.getAdHtml(), "text/html", "utf-8", null);
            contentLoaded = true;
            webView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Sizes the ad wrapper and sets the WebView's JavaScript, URL and console handling; called on
     * creation and on every LOADED.
     */
    void configureLayout(Context context) {
        // Get maximum ad size (98% of the width and height of device)
        int maxWidth = Math.round(((Activity)context).getWindowManager().getDefaultDisplay().getWidth() * 0.98f);
        int maxHeight = Math.round(((Activity)context).getWindowManager().getDefaultDisplay().getHeight() * 0.98f);

        int defaultWidth = Math.min(DimensionUtil.scaledPixels(context, 360), maxWidth);
        int defaultHeight = Math.min(DimensionUtil.scaledPixels(context, 360), maxHeight);
        // Uses the smaller side for both, making a square. Example: a 700x1200 display gives max
        // 686x1176; if scaledPixels returns 720, the defaults are 686 and 720, so the wrapper is
        // 686x686.
        int finalWidth = Math.min(defaultWidth, defaultHeight);
        int finalHeight = Math.min(defaultWidth, defaultHeight);

        // A custom size from the controller replaces the square as is, without the 98% cap.
        if (adController.hasCustomSize()) {
            finalWidth = adController.customWidth();
            finalHeight = adController.customHeight();
        }

        webView.getSettings().setJavaScriptEnabled(true);
        WebViewClient client = new WebViewClient() 
        {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // The ad page talks to the SDK by loading URLs that carry marker strings. Each
                // branch is tested in order and only the first match acts. Returning true for
                // every URL stops the WebView from ever navigating.
                if (url.contains("Heyzap.close")) {
                    dismiss();
                } else if (url.contains("Heyzap.installHeyzap")) {
                    dismiss();
                    ClickTracker.prepare();
                    ClickTracker.handleClick(adController);
                } else if (url.contains("Heyzap.clickAd")) {
                    adController.click(false);
                    dismiss();
                } else if (url.contains("Heyzap.clickManualAdUrl=")) {
                    // The tick sits between the 24-character marker and ":::", and the click
                    // target follows the separator. Example: "...clickManualAdUrl=abc:::target"
                    // gives tick "abc" and clickUrl "target".
                    int start = url.indexOf("Heyzap.clickManualAdUrl=");
                    int separator = url.indexOf(":::");
                    String tick = url.substring(start+24, separator);
                    String clickUrl = url.substring(separator+3);


                    adController.clickManualUrl(tick, clickUrl, false);
                    dismiss();
                }

                return true;
            }
        };

        WebChromeClient chromeClient = new WebChromeClient() {
            @Override
            public void onConsoleMessage(String message, int lineNumber, String sourceId) {
                Logger.log("bbb console message", message, lineNumber, sourceId);
            }
        };

        webView.setWebViewClient(client);
        webView.setWebChromeClient(chromeClient);

        // The wrapper lookup is cached, since this method runs again on every load.
        if (adWrapper == null) {
            adWrapper = (RelativeLayout) findViewById(ResourceHelper.getIdentifier("id", "ad_wrapper"));
        }

        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) adWrapper.getLayoutParams();
        params.gravity = Gravity.CENTER;
        params.width = finalWidth;
        params.height = finalHeight;
        adWrapper.setLayoutParams(params);
    }

    void setupCloseButton() {
        // Also rerun on each load, so the close area can toggle between shown and hidden from one
        // ad to the next.
        final boolean showClose = adController.showCloseButton();

        if (this.closeWrapper == null) {
            this.closeWrapper = (FrameLayout) findViewById(ResourceHelper.getIdentifier("id", "close_wrapper"));
        }
        if (showClose) {
            this.closeWrapper.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                }
            });
            this.closeWrapper.setVisibility(View.VISIBLE);
        } else {
            this.closeWrapper.setVisibility(View.GONE);
        }
    }

    void setupCornerButton() {
        final boolean showCorner = adController.showCornerButton();

        ImageView heyzapCorner = (ImageView)findViewById(ResourceHelper.getIdentifier("id", "heyzap_corner"));

        if (showCorner) {
            heyzapCorner.setOnClickListener(new OnClickListener() {
                public void onClick(View v) {
                    dismiss();
                    ClickTracker.prepare();
                    ClickTracker.handleClick(adController);
                }
            });
            heyzapCorner.setVisibility(View.VISIBLE);
        } else { heyzapCorner.setVisibility(View.GONE); }
    }

    void setupPadding(Context context) {
        if (webViewWrapper == null) {
            webViewWrapper = (FrameLayout) findViewById(ResourceHelper.getIdentifier("id", "web_view_wrapper"));
        }

        if (webViewWrapper != null) {
            // Adds a 10 dp inset on all sides whenever the corner or close control is shown, so
            // the controls don't sit on the ad content; otherwise the content fills the wrapper.
            int paddingWidth = (adController.showCornerButton() || adController.showCloseButton() ? DimensionUtil.dpToPx(context, 10) : 0);
            webViewWrapper.setPadding(paddingWidth, paddingWidth, paddingWidth, paddingWidth);
        }
    }

    void setupBackground() {
        setBackgroundColor(adController.getBackgroundColor());
    }

    void setupTouchListener() {
        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent motionEvent) {
                boolean flag = true;
                // When touches are not passed through, the first ACTION_DOWN counts as an ad click
                // and closes the overlay, and every event is consumed. With pass-through, false
                // lets the WebView handle the touch itself.
                if (!adController.isTouchPassthrough()) {
                    if (motionEvent.getAction() == MotionEvent.ACTION_DOWN) {
                        adController.click(false);
                        dismiss();
                    }

                    flag = true;
                } else {
                    flag = false;
                }
                return flag;
            }
        });
    }

    @Override 
    protected void onConfigurationChanged(Configuration configuration){
        // The controller may ask that the ad not outlive a rotation, since the layout was sized
        // for the old screen.
        if (adController != null && adController.shouldDismissOnRotate()) {
            dismiss();
        }
        super.onConfigurationChanged(configuration);
    }

    @Override
    public WindowManager.LayoutParams createWindowParams() {
        WindowManager.LayoutParams params = super.createWindowParams();

        params.gravity = Gravity.CENTER;
        // Fills the screen so the dimmed background covers the whole Activity.
        params.width = WindowManager.LayoutParams.MATCH_PARENT;
        params.height = WindowManager.LayoutParams.MATCH_PARENT;
        params.verticalMargin = 0;
        params.horizontalMargin = 0;
        // remove uneeded flags
        params.flags &= ~(WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN);
        // Clearing NOT_FOCUSABLE lets the window take key events, which the back-key handling
        // depends on.
        params.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        // add needed ones
        params.flags |= WindowManager.LayoutParams.FLAG_WATCH_OUTSIDE_TOUCH;
        // Clearing NOT_TOUCH_MODAL keeps touches outside the window from reaching the windows
        // behind it.
        params.flags &= ~(WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL);
        return params;
    }

    public void attachContext(Context context) {
        this.context = context;
        // The controller is rebound each time, so an overlay reused across Activities reports
        // against the current one.
        this.adController.attach(context);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Consumes all touches that reach the overlay's own view, so taps on the background
        // neither close the ad nor pass through.
        return true;
    }

    @Override    
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        boolean dispatch = false;
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            dismiss();
            dispatch = true;
        } else {
            dispatch = super.onKeyDown(keyCode, event);
        }
        return dispatch;
    }

    @Override
    public void dismiss() {
        AnimationSet animation = new AnimationSet(true);
        // Despite the names, these two animations fade the wrapper out and shrink it to its centre
        // over 150 ms.
        Animation fadeIn = new AlphaAnimation(1.0f, 0.0f);
        fadeIn.setDuration(150L);
        animation.addAnimation(fadeIn);
        Animation scaleUp = new ScaleAnimation(1f, 0f, 1f, 0f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f, ScaleAnimation.RELATIVE_TO_SELF, 0.5f);
        scaleUp.setDuration(150L);
        scaleUp.setInterpolator(new AccelerateInterpolator());
        animation.addAnimation(scaleUp);
        animation.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {}

            @Override
            public void onAnimationEnd(Animation animation) {
                // The window is removed and the controller told only once the animation ends;
                // calling the base dismiss earlier would cut the animation off.
                InterstitialAdOverlay.super.dismiss();
                adController.onDismissed();
                // Clears the load request so the controller won't keep fetching after a close.
                adController.setLoadRequested(false);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {}
        });

        adWrapper.startAnimation(animation);
    }

    @Override
    public void showAd() {
        // The loop only repeats through continue in LOADED; every break leaves the switch and
        // reaches the return.
        while (true) {
            switch (this.adController.getState()) {
                case NONE:
                    // Example: a first show at t=0 in NONE requests a load, and the retry at
                    // t=2000 sets failedAt=2000. If the state is still NONE then, it fails, and so
                    // does any show before t=32000.
                    if (failedAt > 0 && failureCooldown > System.currentTimeMillis() - failedAt) {
                        Logger.log("Attempted to show too early after failure!");
                        this.adController.markFailed();
                        break;
                    } else {
                        this.adController.setLoadRequested(true);
                    }
                // NONE reaches here by falling through after requesting a load. The Handler binds
                // to the calling thread's Looper, which show supplies by running on the UI thread.
                case LOADING :
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            // Stamping the time before each retry makes a NONE state at the retry
                            // count as a failure inside the cooldown, while a LOADED retry resets
                            // it.
                            failedAt = System.currentTimeMillis();
                            showAd();
                        }
                    }, showDelay);
                    break;
                case LOADED:

                    DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();

                    String currentOrientation;
                    // A square screen counts as portrait.
                    if (displayMetrics.widthPixels > displayMetrics.heightPixels ) {
                        currentOrientation = "landscape";
                    } else {
                        currentOrientation = "portrait";
                    }

                    // A null orientation from the controller means the ad fits either orientation.
                    if (null != adController.getOrientation() && !adController.getOrientation().equals(currentOrientation)) {
                        // Loaded for the other orientation: request a new ad and check the state again
                        adController.setLoadRequested(true);
                        continue;
                    } else {
                        failedAt = 0;
                        lastShownTime = System.currentTimeMillis();
                        // Skips a second show while the overlay is already on screen, so onShown
                        // is reported once per display.
                        if (!this.isShown()) {
                            super.showAd();
                            adController.onShown();
                        }
                    }
                    break;
            }
            return;
        }
    }

    public static Boolean isAdLoaded() {
        // Reports false when there is no instance or no network, even if an ad is cached.
        if (instance != null && NetworkUtil.isConnected(instance.getContext())) {
            return instance.adController.getState() == AdController.AdState.LOADED ? true : false;
        } else {
            return false;
        }
    }

    public static void show(Context context) {
        final Context finalContext = context;
        final String tag = AdController.TAG;
        ((Activity)context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (instance == null) {
                    createDefault(finalContext);
                }

                instance.setTag(tag);
                instance.attachContext(finalContext);

                if (!NetworkUtil.isConnected(finalContext)) {
                    // Offline shows fail at once instead of polling.
                    instance.adController.markFailed();
                } else {
                    instance.showAd();
                }
            }
        });
    }

    public static void createDefault(Context context) {
        create(context, null);
    }

    public static void create(Context context, AdOptions options) {
        // Only the first call builds the overlay; later calls, and their options, have no effect.
        if (instance == null) {
            instance = new InterstitialAdOverlay(context, options);
        }
    }
}
