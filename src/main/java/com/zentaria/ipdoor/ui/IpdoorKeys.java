/*
 * Builds the key list for one targa device. The constructor loads that device's actuator
 * configuration from the database and copies each actuator's index, name and enabled flag into an
 * IpdoorKey, keeping the configuration's order. The get and size methods then only read that list.
 */
package com.zentaria.ipdoor.ui;

import java.util.ArrayList;

public class IpdoorKeys {
	IpdoorDevice targa;
	IpdoorActuatorsConfig ipdoorActuatorsConfig = null;
	IpdoorKeys my;
	MonitorActivity monitorActivity;
	
	ArrayList<IpdoorKey> items = new ArrayList<IpdoorKey>();
	
	IpdoorKeys(IpdoorDevice targa) {
		this.targa = targa;
		this.ipdoorActuatorsConfig = new IpdoorActuatorsConfig();
		this.ipdoorActuatorsConfig.getFromDB(targa);
		items.clear();
		for (IpdoorActuatorsConfig.IpdoorActuator a : ipdoorActuatorsConfig.items) {
			IpdoorKey key = new IpdoorKey(a.index, a.name, a.enabled);
			items.add(key);
		}
	}
	
	class IpdoorKey {
		int index;
		String name;
		boolean enabled;
		IpdoorKey(int index, String name, boolean enabled) {
			this.index = index;
			this.name = name;
			this.enabled = enabled;
		}
	}
	
	public IpdoorKey get(int index) {
		// Takes a position in the list, not the actuator's index field. A position out of range
		// throws IndexOutOfBoundsException.
		return items.get(index);
	}
	
	int size() {
		return items.size();
	}
}
