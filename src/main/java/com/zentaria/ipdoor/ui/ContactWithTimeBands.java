/*
 * Bundles an id, a time-band string and a delay as a Serializable value; the fixed
 * serialVersionUID keeps serialized instances readable.
 */
package com.zentaria.ipdoor.ui;

import java.io.Serializable;

public class ContactWithTimeBands implements Serializable
{
    private static final long serialVersionUID = -8932209130684523707L;
    int id;
    String timeBands;
    int delay;
  
 
    
    public ContactWithTimeBands(int id, String timeBands, int delay)
    {
	this.id = id;
	this.timeBands = timeBands;
	this.delay = delay;
	
    }
    
}
