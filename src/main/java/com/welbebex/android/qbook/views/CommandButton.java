/*
 * A Button that carries public command, action and selected fields for callers to use, and adds no
 * behaviour of its own.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.Button;

public class CommandButton extends Button {
	public String command;
	public Runnable action;
	public boolean selected = false;

	public CommandButton(Context context) {
		super(context);
	}
	
}
