/*
 * Shows the installed version name and an update link, and runs an UpdateChecker in its
 * user-started mode when the link is tapped. updateText is static and is set again on every
 * onCreate, so it always holds the link of the most recently created screen.
 */
package com.tallarex.ssknife.ruler;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

public class TallarexAbout extends Activity {

	public static TextView updateText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_about);
		try {
			((TextView) findViewById(R.id.version)).setText(getPackageManager()
					.getPackageInfo(getPackageName(), 0).versionName);
		} catch (PackageManager.NameNotFoundException e) {
			// A missing package entry only leaves the version text as the layout has it; the
			// screen still opens.
			e.printStackTrace();
		}
		updateText = (TextView) findViewById(R.id.update);
		updateText.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The user's own check: no once-a-day limit, and the no-network toast shows.
				new UpdateChecker(TallarexAbout.this, getPackageName(),
						getString(R.string.app_name), true).checkUpdate();
			}
		});
	}
}
