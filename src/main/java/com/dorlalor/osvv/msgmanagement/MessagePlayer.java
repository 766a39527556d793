package com.dorlalor.osvv.msgmanagement;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.PowerManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Class that manages playback of audio from the local storage.
 */
public class MessagePlayer implements NoHideMediaController.MediaPlayerControl, MediaPlayer.OnErrorListener, 
    MediaPlayer.OnCompletionListener, MediaPlayer.OnPreparedListener
{
    /**
     * Helper class for the message audio playback. This is used when the audio type
     * needs to be altered during the playback. Using this object the audio stream can
     * be stopped and resume at the same location.
     */
    public static class AutoRestartData
    {
        /**
         * The data duration in milliseconds.
         */
        public int      duration;
        
        /**
         * The data post play.
         */
        public int      position;
        
        /**
         * Boolean that specifies if the stream was playing or not.
         */
        public boolean  play;
    }
    
    /**
     * The log tag for this class.
     */
    private static final String LogTag = "BVNMessagePlayer";
    
    /**
     * The media player used for playback.
     */
    private MediaPlayer     mediaPlyr = null;
    
    /**
     * The player that is still preparing, at the start or after a speaker switch.
     */
    private MediaPlayer     preparingPlyr = null;
    
    /**
     * Flag that specifies if the audio plays back via the speakers or the earpiece. 
     */
    private boolean         speakerOn;
    
    /**
     * Helper class used to get around the issues with restarting streams. When the
     * audio type needs to be changes (media speaker to the earpiece) the stream
     * needs the release the old stream and prepare a new one. After creating a
     * new one the remaining length and position need to be re-applied. This
     * class records the data needed to do that.
     */
    private AutoRestartData     restartData = null;

    /**
     * The file being played back.
     */
    private File                messageFile;
    
    /**
     * The context from which the {@link MessagePlayer} was created.
     */
    private Context             context;
    
    /**
     * An additional on perpared listener.
     */
    private MediaPlayer.OnPreparedListener  additionalPreparedListener;
    
    /**
     * Creates the message player object. 
     * 
     * @param file      The file with the audio data.
     * @param ctxt      The context from which the {@link MessagePlayer} was created.
     * @param isSpeaker Flag that specifies if the audio is played via the speaker or the
     * earpiece.
     * @param l         Additional preparation listener.
     * @throws FileNotFoundException        Thrown if the data cannot be found.
     * @throws IllegalStateException        Thrown for internal state issues.
     * @throws IllegalArgumentException     Thrown if any invalid arguments are passed.
     * @throws IOException                  Thrown if there is an IO error.
     */
    public MessagePlayer(File file, Context ctxt, boolean isSpeaker, final MediaPlayer.OnPreparedListener l) 
        throws IllegalArgumentException, IllegalStateException, FileNotFoundException, IOException
    {
        messageFile = file;
        speakerOn = isSpeaker;
        context = ctxt;
        additionalPreparedListener = l;

        // Preparation is asynchronous, so mediaPlyr stays null until onPrepared runs. Until then
        // the control methods report 0 or false and do nothing.
        startNewPlayer();
    }
    
    /**
     * Convenience method that starts a new {@link MediaPlayer} for the file data.
     * 
     * @throws IllegalArgumentException     Thrown if an invalid argument is passed.
     * @throws IllegalStateException        Thrown if the overall state is invalid.
     * @throws FileNotFoundException        Thrown if unable to get the data.
     * @throws IOException                  Thrown if there is an IO error.
     */
    private void startNewPlayer() throws IllegalArgumentException, IllegalStateException, FileNotFoundException, IOException
    {
        MediaPlayer newPlayer = new MediaPlayer();
        
        // The player keeps its own copy of the descriptor, so the stream is closed at once.
        FileInputStream audioStream = new FileInputStream(messageFile);
        try
        {
            newPlayer.setDataSource(audioStream.getFD());
        }
        finally
        {
            audioStream.close();
        }
        newPlayer.setOnErrorListener(this);
        newPlayer.setOnCompletionListener(this);
        newPlayer.setOnPreparedListener(this);
        newPlayer.setWakeMode(context, PowerManager.SCREEN_DIM_WAKE_LOCK);
        // The stream type has to be set before the player is prepared, which is why switching
        // between speaker and earpiece builds a whole new player. STREAM_MUSIC plays through the
        // speaker and STREAM_VOICE_CALL through the earpiece.
        if (speakerOn)
        {
            newPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        }
        else
        {
            newPlayer.setAudioStreamType(AudioManager.STREAM_VOICE_CALL);
        }
        
        // The new player is kept as preparingPlyr until onPrepared assigns it to mediaPlyr.
        preparingPlyr = newPlayer;
        newPlayer.prepareAsync();
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#canPause()
     */
    @Override
    public boolean canPause()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#canSeekBackward()
     */
    @Override
    public boolean canSeekBackward()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#canSeekForward()
     */
    @Override
    public boolean canSeekForward()
    {
        return true;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#getBufferPercentage()
     */
    @Override
    public int getBufferPercentage()
    {
        // The audio comes from a local file, so it is always reported as fully buffered.
        return 100;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#getCurrentPosition()
     */
    @Override
    public int getCurrentPosition()
    {
        // While restartData is set, the old player is released and the new one is not yet
        // prepared. The getters report the saved values so the controller sees no jump.
        if (restartData != null)
        {
            return restartData.position;
        }
        
        if (mediaPlyr != null)
        {
            return mediaPlyr.getCurrentPosition();
        }
        
        return 0;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#getDuration()
     */
    @Override
    public int getDuration()
    {
        if (restartData != null)
        {
            return restartData.duration;
        }
        
        if (mediaPlyr != null)
        {
            Log.d(LogTag, "Getting the real duration.");
            return mediaPlyr.getDuration();
        }
        
        return 0;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#isPlaying()
     */
    @Override
    public boolean isPlaying()
    {
        if (restartData != null && restartData.play)
        {
            return true;
        }
        
        if (mediaPlyr != null)
        {
            return mediaPlyr.isPlaying();
        }
        
        return false;
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#pause()
     */
    @Override
    public void pause()
    {
        // During a restart, pause, seekTo and start only edit the saved state. onPrepared applies
        // that state to the new player.
        if (restartData != null)
        {
            restartData.play = false;
        }
        else if (mediaPlyr != null)
        {
            mediaPlyr.pause();
        }
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#seekTo(int)
     */
    @Override
    public void seekTo(int pos)
    {
        if (restartData != null)
        {
            restartData.position = pos;
        }
        else if (mediaPlyr != null)
        {
            mediaPlyr.seekTo(pos);
        }
    }

    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#start()
     */
    @Override
    public void start()
    {
        if (restartData != null)
        {
            restartData.play = true;
        }
        else if (mediaPlyr != null)
        {
            mediaPlyr.start();
        }
        
    }

    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnErrorListener#onError(android.media.MediaPlayer, int, int)
     */
    @Override
    public boolean onError(MediaPlayer player, int what, int extra)
    {
        Log.e(LogTag, "Got an error notification from the player [" + what + "] and an extra value of [" + 
                           extra + "].");
        // Returning true marks the error as handled, so MediaPlayer does not go on to call
        // onCompletion.
        return true;
    }
    
    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnCompletionListener#onCompletion(android.media.MediaPlayer)
     */
    @Override
    public void onCompletion(MediaPlayer player)
    {
        Log.d(LogTag, "Stream complete.");
        // Stop and then prepare puts the player back in the prepared state so start() can replay
        // the message from the beginning.
        player.stop();
        try
        {
            player.prepare();
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an exception trying to re-prepare the file.", ex);
        }
    }
    
    /**
     * Release the prepared and playing instance of the {@link MediaPlayer}, and one still preparing.
     */
    public void release()
    {
        if (mediaPlyr != null)
        {
            mediaPlyr.release();
            mediaPlyr = null;
        }
        if (preparingPlyr != null)
        {
            preparingPlyr.release();
            preparingPlyr = null;
        }
    }
    
    /**
     * Convenience method for turning off the speaker for playback. This will only do
     * anything if the speaker is on.
     */
    public void turnOffSpeaker()
    {
        try
        {
            if (speakerOn)
            {
                // The flag is flipped before the restart because startNewPlayer reads it to pick
                // the stream type. A second call with the same setting does nothing.
                speakerOn = false;
                restartStream();
            }
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an unhandled exception trying to turn off the speaker.", ex);
        }
    }
    
    /**
     * Convenience method for turning on the speaker for playback. This will only do
     * anything if the speaker is off.
     */
    public void turnOnSpeaker()
    {
        try
        {
            if (!speakerOn)
            {
                speakerOn = true;
                restartStream();
            }
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an unhandled exception trying to turn on the speaker.", ex);
        }
    }
    
    /* (non-Javadoc)
     * @see com.dorlalor.osvv.msgmanagement.NoHideMediaController.MediaPlayerControl#toggleSpeaker()
     */
    @Override
    public void toggleSpeaker()
    {
        if (speakerOn)
        {
            turnOffSpeaker();
        }
        else
        {
            turnOnSpeaker();
        }
    }
    
    /**
     * Convenience method to restart the stream for a stream configuration change.
     * 
     * @throws IllegalStateException    Thrown if the stream state is invalid.
     * @throws IOException              Thrown if there is an IO error.
     */
    private void restartStream() throws IllegalStateException, IOException
    {
        // Get the stream data.
        restartData = new AutoRestartData();
        // mediaPlyr must already be prepared here. Before the first onPrepared it is null, and the
        // resulting exception is logged by turnOnSpeaker or turnOffSpeaker.
        restartData.duration = mediaPlyr.getDuration();
        restartData.play = mediaPlyr.isPlaying();
        if (restartData.play)
        {
            // Pause the player while restarting if it was playing.
            mediaPlyr.pause();
        }
        // The position is read after pausing so it matches where playback actually stopped.
        restartData.position = mediaPlyr.getCurrentPosition();
        
        // Release the old one and start a new one with the new setting.
        mediaPlyr.release();
        // restartData was set above, so from here on the getters use the saved values and never
        // touch the released player.
        mediaPlyr = null;
        startNewPlayer();
        Log.d(LogTag, "Did startNewPlayer");
    }
    
    /* (non-Javadoc)
     * @see android.media.MediaPlayer.OnPreparedListener#onPrepared(android.media.MediaPlayer)
     */
    @Override
    public void onPrepared(MediaPlayer player)
    {
        if (restartData != null)
        {
            Log.d(LogTag, "Running Restart Data");
            // Seek before publishing the player so the controller never sees it at position 0.
            player.seekTo(restartData.position);
        }
        
        // Set the currently playing player object here.
        mediaPlyr = player;
        preparingPlyr = null;
        
        // Let any additional listener know that the player was prepared.
        if (additionalPreparedListener != null)
        {
            // The listener receives null instead of the player, so it must not use its argument.
            additionalPreparedListener.onPrepared(null);
        }
        
        Log.d(LogTag, "Called additional onPrepared");
        
        if (restartData != null)
        {
            if (restartData.play)
            {
                try
                {
                    // Sleep for a moment to make sure the system has a second to settle.
                    Thread.sleep(40);
                }
                catch (InterruptedException e)
                {
                    // Not expecting an interrupt, so it is ignored.
                }
                // Playback resumes only if it was playing when the restart began, or if start()
                // was called during the restart.
                player.start();
                Log.d(LogTag, "Did start");
            }

            // Cleared last so the getters switch to the live player only after the seek and start
            // have been applied.
            restartData = null;
            Log.d(LogTag, "Ran Restart Data");
        }
    }
}
