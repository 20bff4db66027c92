/*
 * Reuses PostitActivity unchanged under a separate activity class name.
 */
package com.zentaria.ipdoor.ui;

public class PostitActivityTarga extends PostitActivity {

}
