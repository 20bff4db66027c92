/*
 * Reuses InstallActivity unchanged, adding no behaviour of its own.
 */
package com.zentaria.ipdoor.ui;

public class InstallActivityTarga extends InstallActivity  {
}
