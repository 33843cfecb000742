/*
 * Declares the title, extra icon drawable and extra text a subclass supplies.
 */
package com.obnomex.shot.activities.util;

public abstract class TopBarController {
	protected abstract String getTitle();
	protected abstract int getExtraIconDrawable();
	protected abstract int getExtraText();
}
