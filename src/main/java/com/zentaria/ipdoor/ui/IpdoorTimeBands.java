/*
 * Holds a list of weekly time bands, each a start time, an end time and a set of weekdays, and
 * answers whether the current local time falls in any of them. The list round-trips through a
 * compact string (toStr/fromStr), which is how an ObjectWithTimeBands stores it. timeBandsDlg
 * shows a dialog whose rows, built by the inner adapter, edit the shared items list in place; Save
 * then writes toStr() back to the owner. Because the adapter and the dialog buttons all mutate the
 * same list, rows are re-rendered via notifyDataSetChanged after each add or delete.
 */
package com.zentaria.ipdoor.ui;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.NumberPicker;

import com.zentaria.ipdoor.R;

import java.util.ArrayList;
import java.util.Calendar;

public class IpdoorTimeBands {
	/**
	 * The single list that parsing, the time checks, the dialog rows and serialization all read
	 * and write.
	 */
	ArrayList<IpdoorTimeBand> items = new ArrayList<IpdoorTimeBand>();
	/**
	 * Set by timeBandsDlg and also used by the New and Delete handlers to refresh the list view.
	 */
	TimeBandsAdapter adapter;
	
	/**
	 * Times are whole hours 0-23 and minutes 0-59; the end may be earlier than the start, meaning
	 * the band crosses midnight.
	 */
	class IpdoorTimeBand {
		int startHour,startMinute;
		int endHour, endMinute;
		/**
		 * Bit (day-1) per Calendar weekday: SUNDAY=1 is bit 0 and SATURDAY=7 is bit 6, so 127
		 * means every day and 62 means Monday to Friday.
		 */
		int dayOfWeekMask;
		/**
		 * The third and fourth arguments are the end hour and end minute.
		 */
		IpdoorTimeBand(int sh,int sm, int ts, int te, int d) {
			startHour = sh;
			startMinute = sm;
			endHour = ts;
			endMinute = te;
			dayOfWeekMask = d;
		}
	}
	
	/**
	 * Same test as isInDayMask, but on a raw mask instead of a list entry.
	 */
	boolean isInDayMask_(int mask,int day) {
		return	(((1 << (day-1)) & mask) != 0);
	}
	
	boolean isInDayMask(int item,int day) {
		return	(((1 << (day-1)) & items.get(item).dayOfWeekMask) != 0);
	}
	
	/**
	 * Sets or clears only the one weekday bit, leaving the other days untouched.
	 */
	void setDayChecked(int item,int day,boolean checked) {
		if (checked)
			items.get(item).dayOfWeekMask |= (1 << (day-1));
		else
			items.get(item).dayOfWeekMask &= ~(1 << (day-1));
	}
	
	/**
	 * Compares minutes since midnight, inclusive at both ends. For 22:00-06:00, ts=1320 and
	 * te=360, so te<ts picks the wrap branch: 23:00 (1380) and 05:00 (300) match, while noon (720)
	 * does not.
	 */
	boolean isInTimeBand(int item,int time,int day) {
		boolean res;
		
		res = false;
		// The day mask is checked for the day of the given time, so the after-midnight part of a
		// wrapping band uses the next day's bit.
		if (isInDayMask(item,day)) {
				int ts = items.get(item).startHour * 60 + items.get(item).startMinute;
				int te = items.get(item).endHour   * 60 + items.get(item).endMinute;
				if (te>=ts) {
					if (time >= ts && time <= te)
						res = true;
				} else {
					// band wraps past midnight
					if (time >= ts || time <= te)
						res = true;
				}
		} 
		return res;		
	}
	
	
	public boolean isInTimeBands() {
		boolean res = true;
		
		// With no bands configured there is no restriction, so the answer is true.
		if (items.size()==0) return true;
		
		long t = System.currentTimeMillis();
		Calendar cal = Calendar.getInstance();
		cal.setTimeInMillis(t);
		
		int h = cal.get(Calendar.HOUR_OF_DAY);
		int m = cal.get(Calendar.MINUTE);
		// Local wall-clock time as minutes since midnight, the same scale as isInTimeBand, e.g.
		// 14:05 gives 845.
		int tim = h * 60 + m;
		int day = cal.get(Calendar.DAY_OF_WEEK);
		
		res = false;
		for (int i=0;i<items.size();i++) {
			if (isInTimeBand(i,tim,day)) {
				res = true;
				break;
			}
		}
				
		return res;
	}
	
	IpdoorTimeBands() {
	}
	
	public static boolean isEmpty(String t) {
		if (t==null || t.length()==0) return true;
		return false;
	}
	
	public boolean isEmpty() {
		if (items.size()==0) return true;
		return false;
	}
	
	/**
	 * Parses the toStr format "mask;h:m-h:m" with entries joined by commas, e.g. "62;8:0-18:30"
	 * gives one Monday-to-Friday band from 08:00 to 18:30. The list is cleared first, so a null or
	 * empty string leaves no bands. A non-numeric field makes Integer.parseInt throw and leaves
	 * only the entries parsed so far.
	 */
	public void fromStr(String t) {
		items.clear();
		if (t==null || t.length()==0) return;
		String[] ts = t.split(",");
		for (String s : ts) {
			String[] ss = s.split(";");
			// The leading number is stored as the weekday mask, not as a single day.
			int day = Integer.parseInt(ss[0]);
			ss = ss[1].split("-");
			String[][] times = new String[2][2];
			int i=0;
			for (String k : ss) {
				String[] k2 = k.split(":");
				times[i] = k2;
				i++;
			}
			items.add(new IpdoorTimeBand(	Integer.parseInt(times[0][0]),
										Integer.parseInt(times[0][1]),
										Integer.parseInt(times[1][0]),
										Integer.parseInt(times[1][1]),day));
		}
		
	}
	
	/**
	 * Minutes are written without zero padding, so 08:05 becomes "8:5"; fromStr reads that form
	 * back unchanged.
	 */
	public String toStr() {
		String s = new String("");
		int i = 0;
		for (IpdoorTimeBand itb : items) {
			s += itb.dayOfWeekMask + ";";
			s += itb.startHour + ":" + itb.startMinute + "-" + itb.endHour + ":" + itb.endMinute;
			i++;
			if (i<items.size())
				s += ",";
		}
		return s;
	}
	
	void newItem() {
		// A new band covers 00:00-00:01 on all seven days (mask 127).
		items.add(new IpdoorTimeBand(0,0,0,1,127));
	}
	
	/**
	 * Edits this object's items directly. Save pushes toStr() to otb and, for a Contact, also
	 * stores the delay. Exit only closes the dialog: otb is left unchanged, but edits already made
	 * to items stay in memory.
	 */
	public void timeBandsDlg(final Activity activity,String title,final ObjectWithTimeBands otb, boolean showDelay) {
		final Dialog dialog = new Dialog(activity);
		dialog.setContentView(R.layout.time_bands_dialog);
		dialog.setCancelable(true);
		dialog.setTitle(title);
		
		final ListView lv;
		lv = (ListView) dialog.findViewById(R.id.time_bands_list);
		adapter = new TimeBandsAdapter(activity);
		lv.setAdapter(adapter);
		
		final Button saveBtn;
		final Button exitBtn;
		final Button newBtn;
		
		saveBtn = (Button) dialog.findViewById(R.id.time_bands_save_b);
		exitBtn = (Button) dialog.findViewById(R.id.time_bands_exit_b);
		newBtn = (Button) dialog.findViewById(R.id.time_bands_new_b);
		
		final EditText delay;
		delay = (EditText) dialog.findViewById(R.id.contact_delay);
		
		// The delay field appears only when requested. It is prefilled only for a Contact whose
		// delay is positive.
		if (showDelay==true) {
			delay.setVisibility(View.VISIBLE);
			if (otb instanceof BellConfigActivity.Contacts.Contact) {
				BellConfigActivity.Contacts.Contact item = (BellConfigActivity.Contacts.Contact) otb;
				if (item.delay>0) {
					String s = new Integer(item.delay).toString();
					delay.setText(s);
				}
			}
		} else 
			delay.setVisibility(View.GONE);			

		
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	 		public void onClick(View v) {
				// Dropping focus fires the pickers' focus listeners, so a value still being typed
				// into a NumberPicker is written into items before toStr() runs.
				lv.clearFocus();
				otb.setTimeBands(toStr());
				if (otb instanceof BellConfigActivity.Contacts.Contact) {
					String ds = ((EditText) dialog.findViewById(R.id.contact_delay)).getText().toString();
					int d = 0;
					try {
						// A blank or non-numeric entry leaves the delay at 0.
						d = Integer.parseInt(ds);
					} catch (NumberFormatException nfe) {
					};
					((BellConfigActivity.Contacts.Contact) otb).delay = d;
				}
				dialog.dismiss();
			}
		});
		
		exitBtn.setOnClickListener(new View.OnClickListener() {
			@Override
	 		public void onClick(View v) {
				dialog.dismiss();
			}
		});
		
		newBtn.setOnClickListener(new View.OnClickListener() {
			@Override
 			public void onClick(View v) {
				newItem();
				adapter.notifyDataSetChanged();
			}
		});
		
		dialog.show();		
		// Widens the dialog to the full screen width once it is showing.
		dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
	}
	
	/**
	 * Builds one row per band; each row's views write their changes straight back into items.
	 */
	class TimeBandsAdapter extends BaseAdapter {
		Activity activity;
		BellConfigActivity.Contacts contacts=null;
		TimeBandsAdapter(Activity a) {
			activity = a;
		}

		@Override
		public int getCount() {
			return items.size();
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(final int position, View arg1, ViewGroup arg2) {
			View v=null;
			LayoutInflater mInflater = (LayoutInflater)activity.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			LinearLayout layout = (LinearLayout) mInflater.inflate(R.layout.time_bands_row, null);
			
			NumberPicker tpStartHour;
			NumberPicker tpEndHour;
			NumberPicker tpStartMinute;
			NumberPicker tpEndMinute;
			
			tpStartHour = (NumberPicker) layout.findViewById(R.id.timeBandStartHour);
			tpEndHour = (NumberPicker) layout.findViewById(R.id.timeBandEndHour);
			tpStartMinute = (NumberPicker) layout.findViewById(R.id.timeBandStartMinute);
			tpEndMinute = (NumberPicker) layout.findViewById(R.id.timeBandEndMinute);
			
			// Each view's id is set to the row position so listeners can find their item
			CheckBox sunCB = (CheckBox) layout.findViewById(R.id.day_sun);
			sunCB.setChecked(isInDayMask(position,Calendar.SUNDAY));
			// The row position is stored as the view id; the listeners below read getId() to
			// locate the band they edit.
			sunCB.setId(position);

			CheckBox monCB = (CheckBox) layout.findViewById(R.id.day_mon);
			monCB.setChecked(isInDayMask(position,Calendar.MONDAY));
			monCB.setId(position);

			CheckBox tueCB = (CheckBox) layout.findViewById(R.id.day_tue);
			tueCB.setChecked(isInDayMask(position,Calendar.TUESDAY));
			tueCB.setId(position);

			CheckBox wedCB = (CheckBox) layout.findViewById(R.id.day_wed);
			wedCB.setChecked(isInDayMask(position,Calendar.WEDNESDAY));
			wedCB.setId(position);

			CheckBox thuCB = (CheckBox) layout.findViewById(R.id.day_thu);
			thuCB.setChecked(isInDayMask(position,Calendar.THURSDAY));
			thuCB.setId(position);

			CheckBox friCB = (CheckBox) layout.findViewById(R.id.day_fri);
			friCB.setChecked(isInDayMask(position,Calendar.FRIDAY));
			friCB.setId(position);

			CheckBox satCB = (CheckBox) layout.findViewById(R.id.day_sat);
			satCB.setChecked(isInDayMask(position,Calendar.SATURDAY));
			satCB.setId(position);
			
			// Hour and minute
			
			tpStartHour.setMinValue(0);
			tpStartHour.setMaxValue(23);
			tpStartMinute.setMinValue(0);
			tpStartMinute.setMaxValue(59);
			
			// Values are set before the listeners are attached, so filling in a row does not write
			// back into items or toggle day bits.
			tpStartHour.setValue(items.get(position).startHour);
			tpStartMinute.setValue(items.get(position).startMinute);

			tpEndHour.setMinValue(0);
			tpEndHour.setMaxValue(23);
			tpEndMinute.setMinValue(0);
			tpEndMinute.setMaxValue(59);
			
			tpEndHour.setValue(items.get(position).endHour);
			tpEndMinute.setValue(items.get(position).endMinute);
			
			tpStartHour.setId(position);
			tpStartMinute.setId(position);
			tpEndHour.setId(position);
			tpEndMinute.setId(position);
								
			ImageButton btn;
			btn = (ImageButton) layout.findViewById(R.id.timeBandDeleteBtn);
			btn.setId(position);
			
			btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Removes the band at this row's position, then refreshes so every row is
					// rebuilt with renumbered ids.
					items.remove(v.getId());
					adapter.notifyDataSetChanged();
				}
			});

			// The focus-loss listeners catch a value typed directly into a picker; the
			// value-change listeners further down handle scrolling.
			tpStartHour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { 
						NumberPicker p = (NumberPicker) v;
						items.get(v.getId()).startHour = p.getValue();
					}
				}
			  
			});
			
			tpEndHour.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { 
						NumberPicker p = (NumberPicker) v;
						items.get(v.getId()).endHour = p.getValue();
					}
				}
			  
			});

			tpStartMinute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { 
						NumberPicker p = (NumberPicker) v;
						items.get(v.getId()).startMinute = p.getValue();
					}
				}
			  
			});

			tpEndMinute.setOnFocusChangeListener(new View.OnFocusChangeListener() {
				@Override
				public void onFocusChange(View v, boolean hasFocus) {
					if (!hasFocus) { 
						NumberPicker p = (NumberPicker) v;
						items.get(v.getId()).endMinute = p.getValue();
					}
				}
			  
			});
			
			tpStartHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
	  		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					items.get(picker.getId()).startHour = newVal;
			        }

			});

			tpStartMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
	  		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					items.get(picker.getId()).startMinute = newVal;
			        }

			});

			tpEndHour.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
	  		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					items.get(picker.getId()).endHour = newVal;
			        }

			});

			tpEndMinute.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
				@Override
	  		        public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
					items.get(picker.getId()).endMinute = newVal;
			        }

			});
			
			
			
			sunCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.SUNDAY,isChecked);
			    }});

			monCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.MONDAY,isChecked);
			    }});

			tueCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.TUESDAY,isChecked);
			    }});

			wedCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.WEDNESDAY,isChecked);
			    }});

			thuCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.THURSDAY,isChecked);
			    }});

			friCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.FRIDAY,isChecked);
			    }});

			satCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			    @Override
			    public void onCheckedChanged(CompoundButton view, boolean isChecked) {
				  setDayChecked(view.getId(),Calendar.SATURDAY,isChecked);
			    }});

			v = layout;
			return v;
		}
		
		
	}
}
