// Stand-in for ExoPlayer 2.11 (not served here): only the bookkeeping the app calls.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;
import com.welbebex.android.qbook.TKW0001.R;

/**
 * A black video area under the playback controls (the app's layout exo_player_view: a
 * PlaybackControlView with id exo_controller). A tap shows the controls, or hides them when
 * hide-on-touch is on.
 */
public class PlayerView extends FrameLayout {

    private final PlaybackControlView controller;
    private Player player;
    private boolean controllerHideOnTouch = true;

    public PlayerView(Context context) {
        this(context, null);
    }

    public PlayerView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public PlayerView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Nothing is drawn and the area stays black, unlike ExoPlayer, which shows the video on a
        // surface.
        setBackgroundColor(Color.BLACK);
        LayoutInflater.from(context).inflate(R.layout.exo_player_view, this);
        controller = findViewById(R.id.exo_controller);
    }

    public void setPlayer(Player player) {
        this.player = player;
        controller.setPlayer(player);
    }

    public Player getPlayer() {
        return player;
    }

    public void setControllerShowTimeoutMs(int controllerShowTimeoutMs) {
        controller.setShowTimeoutMs(controllerShowTimeoutMs);
    }

    public void setControllerHideOnTouch(boolean controllerHideOnTouch) {
        this.controllerHideOnTouch = controllerHideOnTouch;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (player == null || event.getActionMasked() != MotionEvent.ACTION_DOWN) {
            return false;
        }
        if (controller.isVisible() && controllerHideOnTouch) {
            controller.hide();
        } else {
            controller.show();
        }
        return true;
    }
}
