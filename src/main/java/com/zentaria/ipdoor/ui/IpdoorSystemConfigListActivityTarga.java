/*
 * Adds nothing to IpdoorSystemConfigListActivity; all behaviour is inherited.
 */
package com.zentaria.ipdoor.ui;

public class IpdoorSystemConfigListActivityTarga extends IpdoorSystemConfigListActivity
{
}
