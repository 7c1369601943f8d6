package com.welbebex.android.qbook.menu;

import android.view.View;
import android.widget.ImageView;

import java.util.Hashtable;

/**
 * The drawer's menu adapters (landscape, portrait and paint). Each button's tag reads "NAME:ON" or
 * "NAME:OFF".
 */
public interface MenuPanelAdapter extends View.OnClickListener {

	/**
	 * Sets a button's look and tag to on or off; null flips the current state.
	 */
	void updateState(ImageView imageView, Boolean isOn);

	/**
	 * Maps a button name ("PLAY", "LANGUAGE", ...) to the ImageView last built for it.
	 */
	Hashtable<String, ImageView> getButtons();
}
