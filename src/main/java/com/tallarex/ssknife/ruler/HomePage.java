/*
 * Shows the home layout and starts the ruler again through RulerActivity.start when open_ruler is
 * clicked; this page doesn't finish itself.
 */
package com.tallarex.ssknife.ruler;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;

public class HomePage extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_home);
		findViewById(R.id.open_ruler).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				RulerActivity.start(HomePage.this);
			}
		});
	}
}
