/*
 * Shows the premium offer screen, loads one product through the billing manager and lets the user
 * buy it. onCreate builds the views, creates the billing manager with this activity as its
 * listener and then requests the product. onProductLoaded swaps the progress bar for the purchase
 * button and shows the price. A tap that comes before the product has loaded is remembered in
 * purchaseRequested, and onProductLoaded then starts the purchase. The scroll view reports offsets
 * to onScrollChanged, which shows or hides the up and down arrow buttons, and onPremiumUnlocked
 * finishes the screen.
 */
package com.rennenia.soundmeter.activity;

import ads.consent.Purchase;
import app.base.BaseActivity;

import billing.BillingListener;
import billing.BillingManager;
import billing.BillingManagerImpl;
import billing.Product;
import listener.ScrollListener;
import common.AppPrefsUtil;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.rennenia.soundmeter.R;
import com.rennenia.soundmeter.view.ScrollViewExt;

public class PremiumActivity extends BaseActivity implements View.OnClickListener, ScrollListener, BillingListener{
	private BillingManager billing;
	private ScrollViewExt scrollView;
	private Button scrollUpButton;
	private Button scrollDownButton;
	private Button purchaseButton;
	private ProgressBar progressBar;
	private SharedPreferences prefs;
	/**
	 * Set by onProductLoaded both for a real product and for null; while it is false, a purchase
	 * tap is deferred instead of calling billing.
	 */
	private boolean productLoaded = false;
	/**
	 * Remembers a tap made before the product arrived, so that onProductLoaded can start the
	 * purchase at that point.
	 */
	private boolean purchaseRequested = false;
	/**
	 * When true, an early tap shows the error dialog instead of waiting for the product.
	 */
	private boolean purchaseBlocked = false;


    private void setupViews() {
        TextView titleTextView = findViewById(R.id.premium_title_text);
        String text1 = getString(R.string.text_premium_title_1);
        String text2 = getString(R.string.text_premium_title_2);
        SpannableStringBuilder sb = new SpannableStringBuilder(text1 + " " + text2);
        final StyleSpan bss = new StyleSpan(Typeface.BOLD); // Span to make text bold
        // The span starts at the end of text1, so it also covers the joining space; for "Go" and
        // "Premium" it bolds indexes 2 to 10, that is " Premium".
        sb.setSpan(bss, text1.length(), (text1 + " " + text2).length(), Spannable.SPAN_EXCLUSIVE_EXCLUSIVE); // make second part bold
        titleTextView.setText(sb);
        purchaseButton = findViewById(R.id.premium_apply_button);
        purchaseButton.setOnClickListener(this);
        // With no transformation method the price text appears exactly as set, without any case
        // change from the button style.
        purchaseButton.setTransformationMethod(null);
        progressBar = findViewById(R.id.premium_progress);
        scrollView = findViewById(R.id.premium_scroll);
        scrollView.setScrollListener(this);
        scrollUpButton = findViewById(R.id.premium_scroll_up);
        scrollDownButton = findViewById(R.id.premium_scroll_down);
        scrollUpButton.setOnClickListener(this);
        scrollDownButton.setOnClickListener(this);
        scrollView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @SuppressWarnings("deprecation")
            @Override
            public void onGlobalLayout() {
                // The listener is removed first so that the height check runs only once, on the
                // first layout pass.
                removeLayoutListener(scrollView, this);
                // check if scrolling is necessary and possible
                int minHeight = findViewById(R.id.premium_descriptions).getHeight();
                int actualHeight = scrollView.getHeight() - (scrollView.getPaddingTop() + scrollView.getPaddingBottom());
                // The down arrow stays only when the descriptions are taller than the inner
                // height; an 800 px scroll view with 16 px top and bottom padding has 768 px, so
                // 700 px of descriptions hides the arrow.
                boolean scroll = actualHeight < minHeight;
                if (!scroll) scrollDownButton.setVisibility(View.INVISIBLE);
            }
        });
        findViewById(R.id.premium_cancel_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
    }

    /**
     * removeOnGlobalLayoutListener exists only from API level 16, which this annotation marks.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    public static void removeLayoutListener(View view, ViewTreeObserver.OnGlobalLayoutListener listener) {
        view.getViewTreeObserver().removeOnGlobalLayoutListener(listener);
    }
	
	private void scrollDown() {
		// Each tap moves by half the visible height; a 1000 px view scrolls 500 px down, and
		// scrollUp moves the same amount back.
		int stepY = (scrollView.getHeight()/2);
		scrollView.smoothScrollBy(0, stepY);
	}
	
	private void scrollUp() {
		int stepY = -(scrollView.getHeight()/2);
		scrollView.smoothScrollBy(0, stepY);
	}

	private void showErrorDialog() {
		new AlertDialog.Builder(this)
		.setTitle(R.string.billing_problem_title)
		.setMessage(R.string.billing_problem_message)
		.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				dialog.dismiss();
			}
		}).show();
	}

	private void applyKeepScreenOn() {
        SharedPreferences prefs = AppPrefsUtil.getPreferences(this);
        if (prefs.getBoolean("keep_screen_on", false)) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        } else {
            getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        }
	}

    @Override
    protected void onPremiumUnlocked() {
        super.onPremiumUnlocked();

        Intent sourceIntent = getIntent();
        if (sourceIntent!=null && sourceIntent.getBooleanExtra("from_consent", false)) {
            // The result code is set only when the launching intent carries from_consent set to
            // true; otherwise the screen finishes with whatever result was set earlier.
            setResult(1337);
        }
        finish();
    }

	public void finishActivity() {
		this.finish();
	}

	@Override
	public void onScrollChanged(ScrollViewExt scrollView, int l, int t, int oldl, int oldt) {
		// The last child is taken as the scrolled content; bottomDelta is how far its bottom lies
		// below the visible bottom, e.g. bottom 2000, height 800, scrollY 1200 gives 0, so the
		// down arrow is hidden.
		View innerView = scrollView.getChildAt(scrollView.getChildCount() - 1);
		int bottomDelta = innerView.getBottom() - (scrollView.getHeight() + scrollView.getScrollY());
		if(t <= 0) scrollUpButton.setVisibility(View.INVISIBLE);
		else scrollUpButton.setVisibility(View.VISIBLE);
		if(bottomDelta <= 0) scrollDownButton.setVisibility(View.INVISIBLE);
		else scrollDownButton.setVisibility(View.VISIBLE);
	}

	@Override
	public void onProductLoaded(Product product) {
		// A null product leaves the progress bar showing, but it still sets productLoaded, so a
		// later tap calls billing.purchase directly.
		if(product != null) {
			progressBar.setVisibility(View.GONE);
			purchaseButton.setVisibility(View.VISIBLE);
			// An empty price keeps the button text from the layout.
			if(product.price.length() > 0) purchaseButton.setText(product.price);
			this.productLoaded = true;
			if(purchaseRequested) {
				this.billing.purchase();
				// Closes the overlay that onClick showed for the deferred tap.
				this.dismissLoading();
			}
		}else{
			this.productLoaded = true;
		}
	}
	
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
        // Passes the result on so the billing manager can complete a flow that returns through an
        // activity result; the call is skipped while billing is still null.
        if(billing != null) this.billing.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed() {
		// Back sets RESULT_OK before finishing, while the cancel button finishes without setting a
		// result.
		setResult(RESULT_OK);
		super.onBackPressed();
	}

	@Override
	public void onClick(View view) {
		switch(view.getId()) {
		case R.id.premium_scroll_up:
			scrollUp();
			break;
		case R.id.premium_scroll_down:
			scrollDown();
			break;
		case R.id.premium_apply_button:
			if(productLoaded) billing.purchase();
			else{
				if(!purchaseBlocked){
					this.purchaseRequested = true;
					this.showLoadingOverlay();
				}else{
					showErrorDialog();
				}
			}
			break;
		}
	}

	@SuppressLint("MissingSuperCall")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// onCreateWithFlags takes the place of super.onCreate, which is why the missing super call
		// lint check is suppressed.
		super.onCreateWithFlags(savedInstanceState, 4);
		setContentView(R.layout.premium_activity);
		this.prefs = PreferenceManager.getDefaultSharedPreferences(this);
		this.setupViews();
		this.billing = new BillingManagerImpl();
		// The listener is attached before loadProduct so that the product callback has a receiver.
		this.billing.setListener(this);
		this.billing.loadProduct(new Product("com.soundmeter.hms.huawei.premium"), this);
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		this.applyKeepScreenOn();
    }

    @Override
    protected void onPremiumPurchase(Purchase purchase) {
        super.onPremiumPurchase(purchase);
        progressBar.setVisibility(View.GONE);
        purchaseButton.setVisibility(View.VISIBLE);
        String priceText = purchase.getPrice();

        // Splits at each boundary between a digit and a non-digit: "US$ 4,99" gives "US$ ", "4",
        // ",", "99", and the loop below strips the whitespace from each piece.
        String[] priceTextSplit = priceText.split("(?<=\\D)(?=\\d)|(?<=\\d)(?=\\D)");

        for (int i = 0; i < priceTextSplit.length; i++) priceTextSplit[i] = priceTextSplit[i].replaceAll("\\s+", "");

        priceText = "";

        // Rejoins the pieces: "," and "." are appended directly, and any other piece gets a
        // leading space unless the first "." or "," already sits at the end, so the example
        // becomes "US$", "US$ 4", "US$ 4,", "US$ 4,99".
        for (int i = 0; i < priceTextSplit.length; i++) {
            if (i == 0) priceText += priceTextSplit[i];
            else {
                if (!(priceTextSplit[i].equalsIgnoreCase(",") || priceTextSplit[i].equalsIgnoreCase("."))) {
                    if  (
                            (priceText.indexOf(".") == (priceText.length() - 1)) ||
                            (priceText.indexOf(",") == (priceText.length() - 1)) ||
                            (priceText.lastIndexOf(" ") == (priceText.length() - 1))
                        )
                    priceText += priceTextSplit[i];
                    else priceText += " " + priceTextSplit[i];
                } else {
                    priceText += priceTextSplit[i];
                }
            }
        }
        purchaseButton.setText(priceText);
    }
}
