/*
 * Holds read and unread message counts, with nTot kept equal to their sum by both constructors and
 * by add, so that counts from several sources can be totalled.
 */
package com.zentaria.ipdoor.ui;

import java.io.Serializable;

public class IpdoorMessagesInfo implements Serializable {
	
	private static final long serialVersionUID = -5719339182691925864L;
	int nTot;
	int nRead;
	int nUnread;
	
	IpdoorMessagesInfo(int nRead, int nUnread){
		this.nRead = nRead;
		this.nUnread = nUnread;
		nTot = nRead + nUnread;
	}
	
	IpdoorMessagesInfo(){
		nRead = 0;
		nUnread = 0;
		nTot = 0;
	}
	
	/**
	 * Accumulates another instance's counts, then recomputes the total.
	 */
	void add(IpdoorMessagesInfo b){
		nRead += b.nRead;
		nUnread += b.nUnread;
		recalculate();
	}
	
	void recalculate(){
		nTot = nRead + nUnread;
	}

}
