/*
 * Inherits all of TargaTextActivity unchanged and adds nothing of its own.
 */
package com.zentaria.ipdoor.ui;

public class TargaTextActivityTarga extends TargaTextActivity {
	
	
}
