package com.zentaria.ipdoor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridLayout;

/**
 * The menu's panel: its buttons in a grid over the theme's background.
 */
public class IpdoorDashboard extends GridLayout {
	public IpdoorDashboard(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
}
