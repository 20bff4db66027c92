/*
 * Collects alarm flags per device. count tallies the raised alarms, and filter builds a new
 * IpdoorAlarms that holds only the raised entries, sharing the same entry objects.
 */
package com.zentaria.ipdoor.ui;

import java.util.ArrayList;

public class IpdoorAlarms {
	public class IpdoorAlarm
	{
		boolean alarm;
		IpdoorDevice device; 
		
		IpdoorAlarm(IpdoorDevice device, boolean alarm) {
			this.device = device;
			this.alarm = alarm;
		}
	}
	
	ArrayList<IpdoorAlarm> items = null;

	IpdoorAlarms() {
		items = new ArrayList<IpdoorAlarm>();
	}

	int count() {
		int result = 0;
		
		// A null list counts as zero raised alarms.
		if (items == null)
			return 0;
		
		for (IpdoorAlarm i : items)
			if (i.alarm)
				result++;
		
		return result;
	}

	IpdoorAlarms filter() {
		IpdoorAlarms result = new IpdoorAlarms();
		
		for (IpdoorAlarm i : items)
			if (i.alarm)
				result.add(i);
		
		return result;
	}
	
	void add(IpdoorAlarm i) {
		items.add(i);
	}

};
