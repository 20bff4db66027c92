package com.zentaria.ipdoor.ui;

/** Classe base per gli oggetti che dispongono di fasce orarie personalizzate.
 * Memorizza lo stato delle fasce
 */
public abstract class ObjectWithTimeBands {
	
	/**
	 * Time band string exactly as given to setTimeBands; null until set.
	 */
	String ipdoorTimeBands;


/* settaggio */
	void setTimeBands(String timeBands) {
		this.ipdoorTimeBands = timeBands;
	}


}
