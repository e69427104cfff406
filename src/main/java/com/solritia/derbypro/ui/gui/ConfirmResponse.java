/*
 * Two-valued result, CONTINUE or CANCEL, visible only within this package.
 */
package com.solritia.derbypro.ui.gui;

enum ConfirmResponse {
	CONTINUE, CANCEL;
}
