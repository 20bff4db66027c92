/*
 * Builds and shows a two-button confirm dialog from the yes_no_dialog layout. The shorter
 * overloads pass null to the full one for the texts, icons and negative action they leave out. A
 * null text keeps the layout's label, a null button icon falls back to the save or delete badge,
 * and a null center icon leaves the image as the layout defines it.
 */
package com.zentaria.ipdoor.utils;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.zentaria.ipdoor.R;

public class UiUtils {
	public static void showYesNoDialog(final Context context, String text, final Runnable positiveAction) {
		showYesNoDialog(context, text, null, null, null, null, null, positiveAction, null);
	}
	
	public static void showYesNoDialog(final Context context, String text, String yesText, String noText, Drawable yesIcon, Drawable noIcon, Drawable centerIcon, final Runnable positiveAction) {
		showYesNoDialog(context, text, yesText, noText, yesIcon, noIcon, centerIcon, positiveAction, null);
	}
	
	public static void showYesNoDialog(final Context context, String text, String yesText, String noText, Drawable yesIcon, Drawable noIcon, Drawable centerIcon, final Runnable positiveAction, final Runnable negativeAction) {
    	final Dialog dialog = new Dialog(context);
		dialog.requestWindowFeature(Window.FEATURE_NO_TITLE); 
		dialog.setContentView(R.layout.yes_no_dialog);
		// The back key closes the dialog without running either action.
		dialog.setCancelable(true);
		
	    Button buttonYes = (Button)dialog.findViewById(R.id.ipdoor_dialog_yes);
	    if (yesText != null)
	    	buttonYes.setText(yesText);
	    // getDrawable(int) on Resources supplies the default icon; the icon is placed on the left
	    // of the button.
	    buttonYes.setCompoundDrawablesWithIntrinsicBounds(yesIcon == null ? context.getResources().getDrawable(R.drawable.badge_save) : yesIcon, null, null, null);
	    buttonYes.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // positiveAction is run without a null check, so callers must pass one; the dialog
	            // closes after it returns.
	            positiveAction.run();
	            dialog.cancel();
	        }
	    });
	    
	    Button buttonNo = (Button)dialog.findViewById(R.id.ipdoor_dialog_no);
	    if (noText != null)
	    	buttonNo.setText(noText);
	    buttonNo.setCompoundDrawablesWithIntrinsicBounds(noIcon == null ? context.getResources().getDrawable(R.drawable.badge_delete) : noIcon, null, null, null);
	    buttonNo.setOnClickListener(new View.OnClickListener() {
	        @Override
	        public void onClick(View v) {
	            // The negative action is optional; both buttons close the dialog through cancel.
	            if (negativeAction != null) negativeAction.run();
	            dialog.cancel();
	        }
	    });
	    
	    TextView label = (TextView)dialog.findViewById(R.id.ipdoor_dialog_text);
	    label.setText(text);
	    
	    // The image is made visible only when a center icon is given.
	    if (centerIcon != null) {
	    	ImageView img = (ImageView)dialog.findViewById(R.id.ipdoor_dialog_img);
	    	img.setImageDrawable(centerIcon);
	    	img.setVisibility(View.VISIBLE);
	    }
	    
	    dialog.show();
    }
}
