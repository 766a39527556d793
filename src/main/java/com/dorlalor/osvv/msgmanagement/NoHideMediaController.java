/*
 * Draws an always-visible play/pause button, position and duration labels and a seek bar for a
 * MediaPlayerControl, and keeps them in step with it. setAnchorView must run first to inflate the
 * controls; until then updateControls and setEnabled do nothing to them. setMediaPlayer binds the
 * player and starts a self-reposting Runnable that calls updateControls once a second, which is
 * also where optional autoplay fires. User input flows the other way: the button and the seek bar
 * call the player, then refresh the labels.
 */
package com.dorlalor.osvv.msgmanagement;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.SeekBar;
import android.widget.TextView;

import com.dorlalor.osvv.R;

/**
 * Audio control bar that, unlike the platform's MediaController, is always shown: a play/pause
 * button, the current position, a seek bar and the duration of the bound player.
 */
public class NoHideMediaController extends FrameLayout
{
    /**
     * The player that the controls drive.
     */
    public interface MediaPlayerControl
    {
        void start();
        void pause();
        int getDuration();
        int getCurrentPosition();
        void seekTo(int pos);
        boolean isPlaying();
        int getBufferPercentage();
        boolean canPause();
        boolean canSeekBackward();
        boolean canSeekForward();
        void toggleSpeaker();
    }

    /** The seek bar's range; a position is kept as a share of the duration. */
    private static final int PROGRESS_MAX = 1000;

    /**
     * May be null; every use below checks it first.
     */
    private MediaPlayerControl player;
    private ImageButton pauseButton;
    private SeekBar progressBar;
    private TextView currentTimeTxt;
    private TextView endTimeTxt;
    private boolean autoPlay;
    /**
     * Makes autoplay fire at most once per bound player; setMediaPlayer clears it again.
     */
    private boolean autoPlayDone;

    /** Refreshes the controls every second while the bar is shown. */
    private final Runnable showProgress = new Runnable()
    {
        @Override
        public void run()
        {
            updateControls();
            // The chain of posts ends once no player is bound or the view is not shown; only
            // setMediaPlayer posts it again.
            if ((player != null) && isShown())
            {
                postDelayed(showProgress, 1000);
            }
        }
    };

    public NoHideMediaController(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }

    /**
     * Builds the controls. They are laid out inside this view, which already sits in the anchor's
     * layout, so they are never hidden.
     */
    public void setAnchorView(View view)
    {
        // Clears earlier controls, so calling this again replaces them rather than stacking a
        // second set.
        removeAllViews();
        // Inflated without attaching so the listeners can be wired before addView puts the
        // controls in place.
        View controls = LayoutInflater.from(getContext()).inflate(R.layout.media_controller, this, false);
        pauseButton = (ImageButton) controls.findViewById(R.id.MediaPauseBtn);
        progressBar = (SeekBar) controls.findViewById(R.id.MediaSeekBar);
        currentTimeTxt = (TextView) controls.findViewById(R.id.MediaCurrentTime);
        endTimeTxt = (TextView) controls.findViewById(R.id.MediaEndTime);

        pauseButton.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (player == null)
                {
                    return;
                }
                // A playing player that cannot pause is left playing; the refresh still runs.
                if (player.isPlaying())
                {
                    if (player.canPause())
                    {
                        player.pause();
                    }
                }
                else
                {
                    player.start();
                }
                updateControls();
            }
        });

        progressBar.setMax(PROGRESS_MAX);
        progressBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
        {
            @Override
            public void onProgressChanged(SeekBar bar, int progress, boolean fromUser)
            {
                // updateControls calls setProgress every second, which also lands here with
                // fromUser false; without this check each refresh would seek the player to its own
                // position.
                if (!fromUser || (player == null))
                {
                    return;
                }
                // Widened to long so the product cannot overflow: a 3,000,000 ms track at progress
                // 1000 gives 3,000,000,000, beyond int. Example: duration 90000, progress 500
                // gives position 45000.
                int position = (int) ((long) player.getDuration() * progress / PROGRESS_MAX);
                // Seeks only where the player allows that direction; otherwise the bar moves but
                // the player and label do not.
                if ((position < player.getCurrentPosition()) ? player.canSeekBackward() : player.canSeekForward())
                {
                    player.seekTo(position);
                    currentTimeTxt.setText(formatTime(position));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar bar)
            {
            }

            @Override
            public void onStopTrackingTouch(SeekBar bar)
            {
            }
        });

        addView(controls);
        updateControls();
    }

    /**
     * Binds the player and keeps the controls current while they are shown.
     */
    public void setMediaPlayer(MediaPlayerControl player)
    {
        this.player = player;
        autoPlayDone = false;
        // Removing first keeps a single refresh chain running when a player is rebound.
        removeCallbacks(showProgress);
        post(showProgress);
    }

    /**
     * When set, the bound player is started once it is prepared, which it shows by reporting its
     * duration.
     */
    public void setAutoPlay(boolean autoPlay)
    {
        this.autoPlay = autoPlay;
    }

    public void toggleSpeaker()
    {
        if (player != null)
        {
            player.toggleSpeaker();
        }
    }

    @Override
    public void setEnabled(boolean enabled)
    {
        super.setEnabled(enabled);
        // Null until setAnchorView has built the controls.
        if (pauseButton != null)
        {
            pauseButton.setEnabled(enabled);
            progressBar.setEnabled(enabled);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        // Stops the reposting so a detached view leaves nothing queued.
        removeCallbacks(showProgress);
    }

    private void updateControls()
    {
        // Nothing to update before setAnchorView.
        if (pauseButton == null)
        {
            return;
        }
        int duration = 0;
        int position = 0;
        boolean playing = false;
        if (player != null)
        {
            duration = player.getDuration();
            // A positive duration is taken as the sign that the player is prepared.
            if (autoPlay && !autoPlayDone && (duration > 0))
            {
                autoPlayDone = true;
                player.start();
            }
            position = player.getCurrentPosition();
            playing = player.isPlaying();
            // Scales a percentage to the bar's range: 50 becomes 500.
            progressBar.setSecondaryProgress(player.getBufferPercentage() * PROGRESS_MAX / 100);
        }
        // Example: position 45000 of 90000 gives 500. A zero duration shows 0 and avoids dividing
        // by zero.
        progressBar.setProgress((duration > 0) ? (int) ((long) position * PROGRESS_MAX / duration) : 0);
        currentTimeTxt.setText(formatTime(position));
        endTimeTxt.setText(formatTime(duration));
        pauseButton.setImageResource(playing ? android.R.drawable.ic_media_pause : android.R.drawable.ic_media_play);
        pauseButton.setContentDescription(playing ? "Pause" : "Play");
    }

    private static String formatTime(int milliSeconds)
    {
        int seconds = milliSeconds / 1000;
        // Minutes and zero-padded seconds: 65000 ms gives 65 s, shown as "1:05".
        return (seconds / 60) + ":" + ((seconds % 60) < 10 ? "0" : "") + (seconds % 60);
    }
}
