package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.heyzap.internal.ResourceHelper;

public final class BannerView extends LinearLayout {
    private RelativeLayout container;
    private LinearLayout adWrapper;
    WebView webView;
    private Context context;
    private boolean hidden = false;
    BannerLoader controller;
    boolean attached = false;
    boolean shown = false;

    public BannerView(final Context context, AttributeSet attrs) {
        super(context, attrs);

        BannerLoader loader = new BannerLoader(context);
        if(attrs!=null) {
            String tag =
            context.obtainStyledAttributes(attrs, new int[]{ResourceHelper.getResourceId("styleable", "HzBannerAdView")}
            ).getString(ResourceHelper.getResourceId("styleable", "HzBannerAdView_tag"));

            if(tag!=null) {
                loader.setAdTag(tag);
            }
        }

        LayoutInflater mInflater = LayoutInflater.from(context);
        View view = mInflater.inflate(ResourceHelper.getLayoutId("banner_ad_view"), null, false);
        this.addView(view);


        this.context = context;
        this.controller = loader;

        loader.setPosition("bottom");
        this.setFocusable(true);
        this.setFocusableInTouchMode(true);

        this.container = (RelativeLayout)this.findViewById(ResourceHelper.getResourceId("id", "container"));
        Activity parentActivity = (Activity)this.getContext();

        int deviceWidth = Math.round(parentActivity.getWindowManager().getDefaultDisplay().getWidth());
        int deviceHeight = Math.round(parentActivity.getWindowManager().getDefaultDisplay().getHeight());

        int refWidth = deviceWidth <= deviceHeight?deviceWidth:deviceHeight;

        ViewGroup.LayoutParams params = this.container.getLayoutParams();
        params.width = refWidth;
        this.container.setLayoutParams(params);

        this.adWrapper = (LinearLayout)this.findViewById(ResourceHelper.getResourceId("id", "ad_wrapper"));
        this.adWrapper.setBackgroundColor(Color.TRANSPARENT);
        this.webView = (WebView)this.findViewById(ResourceHelper.getResourceId("id", "web_view"));
        this.webView.setVerticalScrollBarEnabled(false);
        this.webView.setHorizontalScrollBarEnabled(false);
        this.webView.setScrollBarStyle(View.SCROLLBARS_OUTSIDE_OVERLAY);
        ImageView heyzapCorner = (ImageView)this.findViewById(ResourceHelper.getResourceId("id", "heyzap_corner"));
        heyzapCorner.setOnClickListener(new OnClickListener() {
            @Override
            public final void onClick(View v) {
                AdInfoScreen.init();
                AdInfoScreen.show(BannerView.this.controller);
            }
        });

        this.webView.setOnTouchListener(new OnTouchListener() {
            @Override
            public final boolean onTouch(View v, MotionEvent event) {
                if(event.getAction() == MotionEvent.ACTION_DOWN) {
                    BannerView.this.controller.setClicked(true);
                    return true;
                } else {
                    return false;
                }
            }
        });
        this.webView.setBackgroundColor(Color.TRANSPARENT);
        this.webView.loadDataWithBaseURL(null, this.controller.initialHtml, "text/html", "utf-8", null);
        this.controller.setListener(this.controller.new AdListener() {
            @Override
            public final void onStateChanged(AdController.AdState state) {
                if(state == AdController.AdState.LOADED) {
                    ((Activity)context).runOnUiThread(new Runnable() {
                        @Override
                        public final void run() {
                            Animation anim = AnimationUtils.loadAnimation(BannerView.this.getContext(), ResourceHelper.getAnimId("slide_up"));
                            anim.setAnimationListener(new Animation.AnimationListener() {
                                @Override
                                public final void onAnimationEnd(Animation animation) {
                                    BannerView.this.webView.loadDataWithBaseURL(null, BannerView.this.controller.getAdHtml(), "text/html", "utf-8", null);
                                    BannerView.this.shown = true;
                                    BannerView.this.webView.setVisibility(View.VISIBLE);
                                    Animation anim = AnimationUtils.loadAnimation(BannerView.this.getContext(), ResourceHelper.getAnimId("slide_from_top"));
                                    BannerView.this.webView.startAnimation(anim);
                                    if(BannerView.this.attached) {
                                        BannerView.this.controller.onDisplayed();
                                    }

                                }

                                @Override
                                public final void onAnimationRepeat(Animation animation) {
                                }

                                @Override
                                public final void onAnimationStart(Animation animation) {
                                }
                            });
                            BannerView.this.webView.startAnimation(anim);
                        }
                    });
                }

            }
        });
    }

    @Override
    protected final void onAttachedToWindow() {
        super.onAttachedToWindow();
        this.controller.setHidden(false);
        this.controller.start();
        this.attached = true;
        if(this.controller.getState() == AdController.AdState.LOADED) {
            this.controller.onDisplayed();
        }

    }

    @Override
    protected final void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Activity parentActivity = (Activity)this.getContext();
        int deviceWidth = Math.round(parentActivity.getWindowManager().getDefaultDisplay().getWidth());
        int deviceHeight = Math.round(parentActivity.getWindowManager().getDefaultDisplay().getHeight());
        int refWidth = deviceWidth <= deviceHeight?deviceWidth:deviceHeight;
        if(refWidth <= w) {
            return;
        } else {
            throw new RuntimeException("BannerView must have a minimum width of the shortest side of the screen.");
        }
    }

    @Override
    protected final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        this.attached = false;
        this.controller.setHidden(true);
    }

    @Override
    protected final void onVisibilityChanged(View changedView, int visibility) {
        if(visibility == View.VISIBLE) {
            this.controller.setHidden(false);
        } else {
            this.controller.setHidden(true);
        }

    }

    @Override
    protected final void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        this.controller.setHidden(!gainFocus);
    }
}
