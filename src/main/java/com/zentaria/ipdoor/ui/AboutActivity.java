/*
 * Shows the about screen: a title and layout, an exit button that finishes the activity, a version
 * label built from a string resource plus Static.VER, and a privacy policy text whose links
 * respond to taps.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.zentaria.ipdoor.R;

public class AboutActivity extends Activity {
	private Button exitBtn;
	private TextView softwareVersionTextView;
	private TextView privacyPolicyLink;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(getString(R.string.about));

		setContentView(R.layout.about_activity);

		exitBtn = (Button) findViewById(R.id.about_exit);
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		softwareVersionTextView = (TextView)findViewById(R.id.software_version);
		softwareVersionTextView.setText(getString(R.string.version) + " " + Static.VER);
		privacyPolicyLink = (TextView)findViewById(R.id.privacy_policy_link);
		// Without LinkMovementMethod, links in the text are drawn but do nothing when tapped.
		privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
