/*
 * Shows a full-screen layout whose background comes from the stored theme preference, then closes
 * itself after 1.5 seconds. Theme values 1 to 4 pick the blue, red, green and yellow drawables.
 * Any other value leaves the layout's own background in place.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;

public class MonitorChangeThemeActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		int theme;

		setContentView(R.layout.monitor_change_theme_activity);
		LinearLayout ll = (LinearLayout) findViewById(R.id.monitor_change_theme_container);

		theme = IpdoorPreferences.Pref.getInteger(IpdoorPreferences.PREFERENCE_GROUP_IPDOOR,IpdoorPreferences.PREFERENCE_THEME);

		switch(theme) {
			case 1:
				ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_blue));
				break;
			case 2:
				ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_red));
				break;
			case 3:
				ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_green));
				break;
			case 4:
				ll.setBackgroundDrawable(getResources().getDrawable(R.drawable.back_yellow));
				break;
		}

		// The Handler is created on the UI thread, so finish() runs there 1500 ms after onCreate.
		Handler handler = new Handler();
		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				finish();
			}
		}, 1500);
	}
}
