/*
 * Stand-in for the ads SDK's ad page (com.google.android.gms.ads.AdActivity): a tapped banner
 * opens it over the app; its button leaves the app for the advertiser's site (a browser intent);
 * closing it returns to the app. It reports each to the banner's listener.
 */
package com.google.android.gms.ads;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;

public class AdActivity extends Activity {
	/** The listener of the banner that opened the page. */
	static AdListener listener;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		Button visit = new Button(this);
		visit.setText("Ad page: visit the advertiser");
		visit.setBackgroundColor(Color.rgb(255, 179, 0));
		visit.setTextColor(Color.BLACK);
		visit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.d();
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://example.test/")));
			}
		});
		setContentView(visit);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (isFinishing()) listener.c();
	}
}
