/*
 * Holds a single public text string; the layout argument is ignored.
 */
package com.selnevik.chesstactics.Helpers;

import android.widget.RelativeLayout;

public class TextHolder {

	public String text;

	public TextHolder(RelativeLayout main, String text) {
		this.text = text;

	}

}
