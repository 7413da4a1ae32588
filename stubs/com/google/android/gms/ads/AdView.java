/*
 * Stand-in for the ads SDK's banner view (com.google.android.gms.ads.AdView), which is not served
 * under the names the app calls: only the members WBGoogleAdMob uses. No ad service and no
 * network: a request fills the view with a plain placeholder of the requested size and then
 * reports loaded; an empty ad unit id (or no size) reports a failed load, 1 ("Invalid request").
 * A tap opens the ad's page (AdActivity).
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

public class AdView extends View {
	private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private AdSize size;
	private String adUnitId;
	private AdListener listener;
	private AdSize shown;
	private boolean test, destroyed;

	public AdView(Context context) {
		super(context);
		setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				if (shown == null || listener == null) return;
				AdActivity.listener = listener;
				getContext().startActivity(new Intent(getContext(), AdActivity.class));
				listener.b();
			}
		});
	}

	public void setAdSize(AdSize size) {
		this.size = size;
	}

	public void setAdUnitId(String adUnitId) {
		this.adUnitId = adUnitId;
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/** The ad size. */
	public AdSize c() {
		return size;
	}

	/** Destroys the banner: nothing more is shown or reported. */
	public void d() {
		destroyed = true;
		shown = null;
	}

	/** Fills the banner and reports it loaded, as an answer from the ad service would. */
	public void loadAd(final AdRequest request) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (destroyed) return;
				if (size == null || adUnitId == null || adUnitId.isEmpty()) {
					if (listener != null) listener.onAdFailedToLoad(1);
					return;
				}
				shown = size;
				test = request.testDevices.contains(AdRequest.a);
				requestLayout();
				invalidate();
				if (listener != null) listener.a();
			}
		});
	}

	@Override
	protected void onMeasure(int widthSpec, int heightSpec) {
		if (shown == null) {
			setMeasuredDimension(0, 0);
			return;
		}
		float dp = getResources().getDisplayMetrics().density;
		int screenDp = getResources().getConfiguration().screenHeightDp;
		int height = shown.height > 0 ? shown.height : screenDp <= 400 ? 32 : screenDp <= 720 ? 50 : 90;
		setMeasuredDimension(shown.width > 0 ? Math.round(shown.width * dp) : MeasureSpec.getSize(widthSpec),
				Math.round(height * dp));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		if (shown == null) return;
		canvas.drawColor(Color.rgb(255, 179, 0));
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(Math.min(getHeight() / 2f, 16 * getResources().getDisplayMetrics().density));
		canvas.drawText(test ? "Test ad" : "Ad", getWidth() / 2f, (getHeight() + paint.getTextSize() * 0.7f) / 2f, paint);
	}
}
