/*
 * Offers a one-time product and a subscription through BillingProcessor, and records in Logx
 * whether either is owned. The layout and click handlers are set up first, then the billing
 * processor is built with a handler. That handler re-checks ownership after initialization, a
 * purchase or a restored history. onResume runs the same check. When either item is owned, "vip"
 * is stored as true and the screen closes. Otherwise "vip" is stored as false. The billing
 * processor is released in onDestroy.
 */
package com.sollano.adsforcast.movix;

import android.app.Activity;
import android.graphics.Paint;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.anjlab.android.iab.v3.BillingProcessor;
import com.anjlab.android.iab.v3.PurchaseInfo;
import com.sollano.adsforcast.Logx;
import com.sollano.adsforcast.R;

import java.util.Iterator;

public class PremiumAccessActivity extends Activity {
	private static final String LOG_TAG = "iabv3";
	// PRODUCT & SUBSCRIPTION IDS
	private static final String PRODUCT_ID = "alltime";
	private static final String SUBSCRIPTION_ID = "premium";
	private static final String LICENSE_KEY = "YOUR_LICENSE_KEY";
	private static final String MERCHANT_ID = "YOUR_MERCHANT_ID";
	private static final String ACTIVITY_NUMBER = "activity_num";

	private BillingProcessor bp;
	private boolean readyToPurchase = false;
	Button btnAll, btnSub;
    ImageView btnCancel;

	boolean isopen = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.nova_activity_pro);
		TextView tvdiscount = (TextView) findViewById(R.id.nova_tvdiscount);
		// OR-ing the flag adds a strike-through while keeping the view's existing paint flags.
		tvdiscount.setPaintFlags(tvdiscount.getPaintFlags() | Paint.STRIKE_THRU_TEXT_FLAG);

		btnSub = (Button) findViewById(R.id.nova_btnUpgradeMonth);
		btnAll = (Button) findViewById(R.id.nova_btnUpgradeAll);
        btnCancel = findViewById(R.id.nova_btnCancel);

		// bp is assigned later in onCreate, and these handlers only read it on click, after
		// onCreate has returned.
		btnSub.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				bp.subscribe(PremiumAccessActivity.this, SUBSCRIPTION_ID);
			}
		});

		btnAll.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				bp.purchase(PremiumAccessActivity.this, PRODUCT_ID);
			}
		});
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
		// An unavailable billing service only shows a toast, and the processor is still created
		// below.
		if (!BillingProcessor.isIabServiceAvailable(this)) {
			showToast("In-app billing service is unavailable, please upgrade Android Market/Play to version >= 3.9.16");
		}

		bp = new BillingProcessor(PremiumAccessActivity.this, LICENSE_KEY, MERCHANT_ID,
				new BillingProcessor.IBillingHandler() {
					@Override
					public void onProductPurchased(String productId,
											PurchaseInfo details) {
						showToast("onProductPurchased: " + productId);
						updateTextViews();
					}

					@Override
					public void onBillingError(int errorCode, Throwable error) {
						showToast("onBillingError: " + errorCode);
					}

					@Override
					public void onBillingInitialized() {
						readyToPurchase = true;
						updateTextViews();
					}

					@Override
					public void onPurchaseHistoryRestored() {
						// Owned product and subscription IDs are only logged, and the vip decision
						// is left to updateTextViews.
						for (String sku : bp.listOwnedProducts())
							Log.d(LOG_TAG, "Owned Managed Product: " + sku);
						for (String sku : bp.listOwnedSubscriptions())
							Log.d(LOG_TAG, "Owned Subscription: " + sku);
						updateTextViews();
					}
				});
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		updateTextViews();
	}
	
	/**
	 * The subscription is checked before the one-time product, and either one sets vip to true and
	 * closes the screen. For example, subscribed but not purchased gives true and finish. Owning
	 * neither writes false, so each check replaces the stored flag with the current result.
	 */
	private void updateTextViews() {
		if (bp.isSubscribed(SUBSCRIPTION_ID)) {
			new Logx(getApplicationContext()).setBoolean("vip",true);
			System.out.println("#subcribe buy");
			finish();
		}else if (bp.isPurchased(PRODUCT_ID)){
			new Logx(getApplicationContext()).setBoolean("vip",true);
			System.out.println("#product buy");
			finish();
		}else {
			new Logx(getApplicationContext()).setBoolean("vip",false);
		}
	}

	@Override
	public void onDestroy() {
		// Releasing the processor ends its billing connection before the activity is torn down.
		if (bp != null) bp.release();

		super.onDestroy();
	}

	private void showToast(String message) {
		Toast.makeText(this, message, Toast.LENGTH_LONG).show();
	}
}
