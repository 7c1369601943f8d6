/*
 * Gives the menu adapters a string-backed ArrayAdapter built from a context and a row layout
 * resource.
 */
package com.welbebex.android.qbook.views;

import android.content.Context;
import android.widget.ArrayAdapter;

public class BaseMenuAdapter extends ArrayAdapter<String> {

	public BaseMenuAdapter(Context context, int textViewResourceId) {
		super(context, textViewResourceId);
	}
}
