package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.EditText;

/**
 * The address to call: a SIP URI, with the name shown for it.
 */
public class AddressText extends EditText {
	private String displayedName;

	public AddressText(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void setContactAddress(String uri, String displayedName) {
		this.displayedName = displayedName;
		setText(uri);
	}

	public String getDisplayedName() {
		return displayedName;
	}
}
