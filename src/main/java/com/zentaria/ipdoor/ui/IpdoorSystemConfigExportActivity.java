/*
 * Callbacks reporting whether a system configuration export succeeded or failed.
 */
package com.zentaria.ipdoor.ui;

interface IpdoorSystemConfigExportActivity {
	void refreshAfterExport();
	void exportConfigFailure(String failureMessage);
}
