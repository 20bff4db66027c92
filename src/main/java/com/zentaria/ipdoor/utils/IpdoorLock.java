/*
 * A mutex that does not allow re-entry, built on this object's monitor: lock waits while the flag
 * is set and then sets it, and unlock clears it and wakes every waiter.
 */
package com.zentaria.ipdoor.utils;

import android.util.Log;

public class IpdoorLock {
	private boolean locked;
	
	public IpdoorLock() {
		locked = false;
	}
	
	public synchronized void lock() {
	    long threadId = Thread.currentThread().getId();
	    
	    // Uses a loop because notifyAll wakes every waiter but only one can take the flag.
	    while (locked) {
	    	 try { 
	    		 Log.i("Ipdoor", "ipdoorLock wait Thread: " + threadId);
	    		 wait();
	    	 } catch (InterruptedException e) { 
	    		 e.printStackTrace(); 
	    	 }
	    }
	    
	    locked = true;
	    Log.i("Ipdoor", "ipdoorLock lock gained Thread: " + threadId);
	}
	 
	public synchronized void unlock() {
	    long threadId = Thread.currentThread().getId();
	    locked = false;
	    notifyAll();
	    Log.i("Ipdoor", "ipdoorLock unlock Thread: " + threadId);
	}
}
