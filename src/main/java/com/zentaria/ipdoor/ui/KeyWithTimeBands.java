/*
 * Serializable pairing of a numeric id with a time-band string.
 */
package com.zentaria.ipdoor.ui;

import java.io.Serializable;

public class KeyWithTimeBands implements Serializable {
	
	private static final long serialVersionUID = 144880971961293470L;
	int id;
	String timeBands;
	
	KeyWithTimeBands(int i,String s) {
		id = i;
		timeBands = s;
	}
}
