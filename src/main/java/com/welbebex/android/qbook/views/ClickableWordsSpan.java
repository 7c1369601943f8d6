/*
 * A clickable span over one word that plays its audio through the owning PageView. A single tap
 * waits 325 ms to rule out a second tap and then plays the word's asset. A double tap with auto
 * words on plays the word's sub-texts one after another. playWordAsset is given this span, and
 * onPrepared starts the player, posts a highlight, and on completion plays the next sub-text or
 * posts a reset. The fields playing, spellingIndex, lettersSpoken and wordView are shared between
 * onClick and those callbacks.
 */
package com.welbebex.android.qbook.views;

import android.graphics.Color;
import android.media.MediaPlayer;
import android.media.MediaPlayer.OnCompletionListener;
import android.media.MediaPlayer.OnPreparedListener;
import android.os.Handler;
import android.os.Message;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;

import com.welbebex.android.qbook.model.ImageAsset;
import com.welbebex.android.qbook.model.PageOptions;
import com.welbebex.android.qbook.model.TextBlock;
import com.welbebex.android.qbook.model.Word;

import java.util.List;

public class ClickableWordsSpan extends ClickableSpan implements OnPreparedListener {
	/**
	 * Its command selects the linked-page path, and its name length sets how many letters a
	 * spelled playback covers.
	 */
	private TextBlock timing = null;
	public Word wordBlock = null;
	private PageView wordView = null; 

	/**
	 * Starts at 0, so the first tap's delay is large and always takes the single-tap path.
	 */
	private long lastClickTime;

	/**
	 * Read by the delayed single-tap handler; a second tap sets it and cancels the pending
	 * single-tap playback.
	 */
	private boolean doubleClicked = false;
	/**
	 * True only during spelled playback of a word with a non-empty name; it selects the spelling
	 * branch in onCompletion.
	 */
	private boolean playing = false;
	private int spellingIndex = 0;
	private int lettersSpoken = 0;

	public ClickableWordsSpan(TextBlock timing, Word wordBlock) {
		this.timing = timing;
		this.wordBlock = wordBlock;
	}

	public TextBlock getTiming() {
		return timing;
	}

	/** Used by PageView to reset the control after playing back an entire sequence **/
	public void resetPlaying() {
		playing = false;
	}
	
	@Override
	public void onClick(final View parent) {
		// Both flags stay true when the parent is not a PageView.
		boolean autoWords = true;
		boolean showWords = true;
		if( parent instanceof PageView) { 
			final PageOptions options = ( (PageView) parent ).getActivity().getPageOptions();

			if( timing.getCommand().toLowerCase().startsWith("play")) {
				// The third ';' field names an image asset, e.g. "play;x;cover" gives "cover"; the
				// command needs at least three fields.
				String linkName = timing.getCommand().split(";")[2];
				String linkedPage = "";
				//find the image asset with the same name and take its linked page
				List<ImageAsset> assets = ((PageView) parent).getActivity().getBook().getAssets();
				// The loop does not break, so the last asset with a matching name decides the
				// linked page.
				for( ImageAsset asset : assets ) {
					Log.i("ClickableWordsSpan", "AssetAddInfo: " + asset.getName() + " / " + linkName);
					if( asset.getName().equals(linkName )) {
						linkedPage = asset.getLinkedPage();
					}
				}
				// An empty result means no asset matched, and nothing opens.
				if( linkedPage.length() > 0 ) {
					((PageView) parent).getActivity().openLinkedPage(linkedPage);
				}
				// Returning here skips the lastClickTime update, so these taps never count toward
				// a double tap.
				return; 
			}
			else {
				showWords = options.isShowWords();
				autoWords = options.isAutoWords();
			}
		}
		final boolean clickWords = showWords;

		final long clickTime = System.currentTimeMillis();
		final long delay = clickTime - lastClickTime;

		// a second click within 325 ms plays the word spelled out
		if (delay <= 325) {
			doubleClicked = true;
			// Returning skips the lastClickTime update, so a third tap within 325 ms of the first
			// still counts as a double tap.
			if( !autoWords )
				return;

			if( timing.getName().length () > 0 )
				playing = true;
			spellingIndex = 0;
			lettersSpoken = 0;

			final List<Word> wordSpelled = wordBlock.getSubTexts();

			// A word with no sub-texts plays nothing on a double tap, because doubleClicked has
			// already cancelled the single-tap playback.
			if( wordSpelled.size() > 0 ) {
				wordView = ((PageView) parent);
				wordView.setSubTextsClickedWord(wordSpelled);
				
				Word firstWordTiming = wordSpelled.get(0); 
				wordView.setParentWordStartLocation(firstWordTiming.getStart());

				wordView.playWordAsset(this, wordSpelled.get(0).getAssetId(), true);
			}
		} else {
			doubleClicked = false;
			final ClickableWordsSpan self = this;
			// The message arrives 325 ms later on the tapping thread's looper, and it plays only
			// if no second tap set doubleClicked in the meantime.
			new Handler() {
				@Override
				public void handleMessage(Message m) {
					if (!doubleClicked) {
						if (clickWords) {
							// An asset id of 0 means the word has no audio.
							if( wordBlock.getAssetId() == 0) {
								//no audio asset for this word
								return;
							}

							playing = false;
							wordView = (PageView) parent;

							Log.i("ClickableWordsSpan",
									"Word clicked: " + timing.getName());
							wordView.playWordAsset(self,
									wordBlock.getAssetId(), true);

						}
					}
				}
			}.sendMessageDelayed(new Message(), 325);

		}
		lastClickTime = clickTime;
	}

	@Override
	public void onPrepared(final MediaPlayer mp) {

		mp.start();
		// wordView must have been set by an earlier click, or this dereference fails.
		final Handler handler = wordView.getHandler();

		final List<Word> wordTimings = wordBlock.getSubTexts();
		handler.post(wordView.createHighlightTask(timing,
				PageView.HIGHLIGHT_START, playing, spellingIndex));

		final ClickableWordsSpan self = this;

		mp.setOnCompletionListener(new OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer player) {
				if (playing) {
					Log.d("ClickableWordsSpan", "OnCompletion: totalLettersSpoken: " + lettersSpoken + " textTiming.getName().length():  " + timing.getName().length());
					Word spellWordTiming = wordTimings
							.get(spellingIndex);
					// The first sub-text is not counted as spoken letters; later ones add their
					// length until the word's name length is reached or the sub-texts run out.
					if( spellingIndex >= 1 )
						lettersSpoken+=spellWordTiming.getLength();
					
					// Example: name "cat" with sub-texts [whole, "c", "a", "t"] plays whole, c, a
					// and t, with lettersSpoken reaching 0, 1, 2 and then 3, where 3 is not below
					// 3, so it resets.
					if (lettersSpoken < timing.getName().length() && spellingIndex + 1 < wordTimings.size()) {
						spellingIndex++;
						boolean foundNext = false;
						// Sub-texts without an asset are skipped, but their length still counts as
						// spoken.
						while( !foundNext) {
							Word nextWordTiming = wordTimings
									.get(spellingIndex);
							if (nextWordTiming.getAssetId() > 0) {
								foundNext = true;
								// Stops the finished player before the next sub-text's asset is
								// requested.
								mp.stop();
								Log.i("ClickableWordsSpan", "Playing speelingIndex: " + spellingIndex + " assetID: " + wordTimings
										.get(spellingIndex).getAssetId());
								wordView
										.playWordAsset(
												self,
												wordTimings
												.get(spellingIndex).getAssetId(),
												true);
							} else{
								lettersSpoken += nextWordTiming.getLength();
								spellingIndex++;
								if( spellingIndex < wordTimings.size() ) {
									if( lettersSpoken >= timing.getName().length() ) {
										foundNext = true;
										handler
										.post(wordView.createResetTask(
												null,
												PageView.HIGHLIGHT_END));
										playing = false;
									}
								} else {
									foundNext = true;
									handler
									.post(wordView.createResetTask(
											null,
											PageView.HIGHLIGHT_END));
									playing = false;
								}
								
							}
						}
					} else {
						handler.post(wordView.createResetTask(null,
								PageView.HIGHLIGHT_END));
						playing = false;

					}
				} else {
					// When a single-tap playback ends, only the highlight is reset.
					handler.post(wordView.createResetTask(null,
							PageView.HIGHLIGHT_END));
				}

			}
		});
	}
	
	@Override
	public void updateDrawState(TextPaint ds) {
		super.updateDrawState(ds);
		// super applies the link color, and this line and the next then remove the underline and
		// background that a clickable span would show.
		ds.setUnderlineText(false);
		ds.bgColor = Color.TRANSPARENT;
	}
}
