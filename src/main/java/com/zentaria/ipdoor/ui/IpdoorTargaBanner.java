/*
 * Draws up to four lines of an IpdoorTargaText as centred black-on-white TextViews in a given
 * LinearLayout, using the impact.ttf typeface. The text model can be loaded from or saved to the
 * database, or sent to an address. The static read fetches the model remotely and wraps it in a
 * new banner. Edits go to the model; setText redraws at once, setFontSize does not.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.IOException;

public class IpdoorTargaBanner
{
  IpdoorTargaText ipdoorTargaText;
  Typeface tf = null;
  Activity activity = null;
  LinearLayout container = null;
  
  IpdoorTargaBanner(Activity activity, LinearLayout container)
  {
    this.activity = activity;
    this.container = container;
    tf = IpdoorTypeface.get(activity, "impact.ttf");
    
    ipdoorTargaText = new IpdoorTargaText();
  }
  
  /**
   * lineNumber marks that many leading lines enabled; it must be at most 4.
   */
  IpdoorTargaBanner(Activity activity, LinearLayout container, int lineNumber)
  {
    this.activity = activity;
    this.container = container;
    tf = IpdoorTypeface.get(activity, "impact.ttf");

    ipdoorTargaText = new IpdoorTargaText(lineNumber);
  }
  
  IpdoorTargaBanner(Activity activity, LinearLayout container, IpdoorTargaText ipdoorTargaText)
  {
    this.activity = activity;
    this.container = container;
    tf = IpdoorTypeface.get(activity, "impact.ttf");
    
    this.ipdoorTargaText = ipdoorTargaText;
  }
  
  void readFromDB()
  {
    ipdoorTargaText.readFromDB();
  }
  
  void saveToDB()
  {
    ipdoorTargaText.saveToDB();
  }
  
  void send(String address) throws IOException
  {
    ipdoorTargaText.send(address);
  }
  
  /**
   * Fetches the text from the device at address and binds it to the given activity and container.
   */
  static IpdoorTargaBanner read(String address, Activity activity, LinearLayout container) throws IOException, ClassNotFoundException
  {
    IpdoorTargaText ipdoorTargaText = IpdoorTargaText.read(address);
    IpdoorTargaBanner ipdoorTargaBanner = new IpdoorTargaBanner(activity, container, ipdoorTargaText);
    return(ipdoorTargaBanner);
  }
  
  void show()
  {
    // Clearing first keeps repeated show calls from stacking duplicate TextViews.
    container.removeAllViews(); // First remove all previous strings
    // Only enabled slots get a view, so with slots 0 and 2 enabled the container holds two views,
    // each with layout weight 1.0.
    for (int i = 0; i < 4; i++)
      if (ipdoorTargaText.enabled[i] == true)
      {
        LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT, 1.0f);

        TextView labelTextView = new TextView(activity);
        labelTextView.setTypeface(tf);
        labelTextView.setTextSize(ipdoorTargaText.fontSize[i]);
        labelTextView.setText(ipdoorTargaText.strings[i]);
        labelTextView.setTextColor(Color.BLACK);
        labelTextView.setBackgroundColor(Color.WHITE);
        labelTextView.setGravity(Gravity.CENTER);
        container.addView(labelTextView, layoutParams);
      }
    
    container.setVisibility(View.VISIBLE);
  }
  
  void hide()
  {
    container.setVisibility(View.GONE);
  }
  
  void setText(int line, String text)
  {
    ipdoorTargaText.setText(line, text); // Update IpdoorTargaText
    
    show();
  }
  
  void setFontSize(int line, int fontSize)
  {
    // Only the model changes; the new size appears on the next show().
    ipdoorTargaText.setFontSize(line, fontSize); // Update IpdoorTargaText
  }
}
