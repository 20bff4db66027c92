/*
 * Shows a dotted IPv4 address as four EditText boxes, with octets caching their numeric values.
 * set parses a string into octets and then writes them to the boxes through update. get reads the
 * boxes back into octets and returns the dotted string, or null.
 */
package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.zentaria.ipdoor.R;

public class IpAddressField extends FrameLayout {
	/**
	 * -1 marks a blank box, which update shows as empty text.
	 */
	private int[] octets = {-1, -1, -1, -1};
	private EditText[] editTexts = new EditText[4];

	public IpAddressField(Context context, AttributeSet attrs) {
		super(context, attrs);
		LayoutInflater factory = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		LinearLayout layout = (LinearLayout) factory.inflate(R.layout.ip_address, null);
		addView(layout);
		editTexts[0] = (EditText) layout.findViewById(R.id.ip_c1);
		editTexts[1] = (EditText) layout.findViewById(R.id.ip_c2);
		editTexts[2] = (EditText) layout.findViewById(R.id.ip_c3);
		editTexts[3] = (EditText) layout.findViewById(R.id.ip_c4);
		update();
	}

	/**
	 * Returns null as soon as a box is blank, non-numeric or outside 0 to 255; for example
	 * "192","168","1","" gives null. Octets already read stay overwritten.
	 */
	public String get() {
		for(int i = 0; i < 4; i++) {
			String text = editTexts[i].getText().toString();
			try {
				octets[i] = Integer.parseInt(text);
				if(octets[i] > 255 || octets[i] < 0)
					return null;
			} catch(NumberFormatException e) {
				return null;
			}
		}
		return new StringBuilder(String.valueOf(octets[0])).append(".").append(octets[1]).append(".").append(octets[2]).append(".").append(octets[3]).toString();
	}
	
	public boolean set(String address) {
		// Null or empty input clears all four boxes and counts as success.
		if(address == null || address.length() == 0) {
			for(int i = 0; i < 4; i++) {
				octets[i] = -1;
			}
			update();
			return true;
		}
		String[] tok = address.split("\\.");
		if(tok.length == 4) {
			for(int i = 0; i < 4; i++) {
				try {
					octets[i] = Integer.parseInt(tok[i]);
					if(octets[i] > 255 || octets[i] < 0)
						return false;
				} catch (NumberFormatException e) {
					return false;
				}
			}
		} else {
			return false;
		}
		update();
		return true;
	}
	
	private void update() {
		for(int i = 0; i < 4; i++) {
			if(octets[i] == -1)
				editTexts[i].setText("");
			else
				editTexts[i].setText("" + octets[i]);
		}
	}
}
