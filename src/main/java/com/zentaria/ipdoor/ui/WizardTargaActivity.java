/*
 * Inherits the whole wizard flow from WizardActivity, adding no members.
 */
package com.zentaria.ipdoor.ui;

public class WizardTargaActivity extends WizardActivity
{

}
