package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.status;
import static com.dorlalor.osvv.TestSupport.text;
import static com.dorlalor.osvv.TestSupport.voicemail;
import static com.dorlalor.osvv.TestSupport.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.SeekBar;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import vmprovider.ProviderStandIn;

/** The message screen, opened from the list, and playing its audio. */
@RunWith(AppTestRunner.class)
public class MessageViewTest {

    private static final String LOGIN = "5551234567:1234";
    /** The device's player (ShadowMediaPlayer) finds every message 90.5 s long. */
    private static final int DURATION = 90500;

    private ProviderStandIn provider;
    private VisualVoicemailApplication app;
    private MessageManager manager;
    /**
     * Filled in creation order by the create listener from setUp, across all screens a test opens.
     * The first screen's player is index 0, and a second screen or a replacement player (earpiece,
     * restart) gets index 1.
     */
    private final List<MediaPlayer> players = new ArrayList<MediaPlayer>();

    @Before
    public void setUp() throws Exception {
        provider = TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // MediaInfo(DURATION, 10) gives every data source 90500 ms and a 10 ms preparation delay.
        // A player is therefore prepared only after the main looper has been idled past those 10
        // ms, which is why the tests idle 100 ms first.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(DURATION, 10));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        manager = app.getMessageManager(addTelephoneAccount(app, "5551230000%2C%2C"));
    }

    /** Taps the row in the message list and opens the screen that the tap starts. */
    private ActivityController<MessageViewActivity> open(int position) throws Exception {
        // setup() takes the list through create, start, resume and visible, so its fragment and
        // rows exist before tapMessage taps one. The view activity then gets exactly the extras
        // that the list put in its intent.
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        return Robolectric.buildActivity(MessageViewActivity.class, TestSupport.tapMessage(list, position)).setup();
    }

    private static void click(MessageViewActivity screen, int viewId) {
        screen.findViewById(viewId).performClick();
        // Clicks usually post work such as dialogs, started activities and player callbacks;
        // idling the main looper runs that work before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void idle(int millis) {
        // Moves the main looper's clock forward and runs the delayed tasks that fall due, such as
        // the player's 10 ms preparation.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    @Test
    public void theScreenShowsTheVoicemailAndTheCallerCanBeCalledBack() throws Exception {
        // Row 1 is tn-2, a Starred message from an extension with no caller name.
        MessageViewActivity screen = open(1).get();

        assertEquals("Unknown", text(screen, R.id.MsgFromView));
        assertEquals("x2001", text(screen, R.id.MsgFromTNView));
        assertEquals("This message was Starred", text(screen, R.id.MsgStatusView));
        assertEquals("Reception here, your parcel has arrived.", text(screen, R.id.MsgBodyView));
        assertEquals(View.GONE, screen.findViewById(R.id.MarkImportantBtnView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.MarkNewBtnView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.MarkReturnedBtnView).getVisibility());

        // An extension is dialled through the auto attendant.
        click(screen, R.id.MsgFromView);
        Intent call = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        // Worked example: the auto attendant 5551230000%2C%2C from setUp, followed by the
        // extension 2001 taken from x2001.
        assertEquals(Uri.parse("tel:5551230000%2C%2C2001"), call.getData());
        // Calling back also changes the message's status in the store, and the reopened screen
        // below shows that change.
        assertEquals(MessageManager.MSG_STATUS_RETURNED, status(manager, messageId(manager, "tn-2")));

        // A returned message no longer offers the Returned button.
        MessageViewActivity returned = open(1).get();
        assertEquals("This message has been Returned", text(returned, R.id.MsgStatusView));
        assertEquals(View.GONE, returned.findViewById(R.id.MarkReturnedBtnView).getVisibility());
    }

    @Test
    public void aSyncBeforeTheMenuIsMadeLeavesTheScreenWorking() throws Exception {
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        // The screen hears sync events from onStart on, but its action bar menu is made later.
        ActivityController<MessageViewActivity> screen =
                Robolectric.buildActivity(MessageViewActivity.class, TestSupport.tapMessage(list, 1)).create().start();
        // Sync events from this refresh reach a screen that is started but has no menu yet. The
        // screen must still show tn-2's status and must not finish.
        manager.refreshMessagesFromServer();
        // postCreate takes null because there is no saved state; the rest of the lifecycle then
        // runs as setup() would run it.
        screen.postCreate(null).resume().visible();
        assertEquals("This message was Starred", text(screen.get(), R.id.MsgStatusView));
        assertFalse(screen.get().isFinishing());
    }

    @Test
    public void leavingMarksANewMessageOldAndTheButtonsSetTheStatus() throws Exception {
        // Row 0 is tn-3, the only New message.
        ActivityController<MessageViewActivity> carl = open(0);
        assertEquals("This message is New", text(carl.get(), R.id.MsgStatusView));
        // Leaving without pressing any button marks the message Old, as seen.
        carl.pause().stop();
        assertEquals(MessageManager.MSG_STATUS_OLD, status(manager, messageId(manager, "tn-3")));

        ActivityController<MessageViewActivity> again = open(0);
        // Mark New finishes the screen. The stop that follows must not mark the message Old again,
        // so its status stays New.
        click(again.get(), R.id.MarkNewBtnView);
        assertTrue(again.get().isFinishing());
        again.pause().stop();
        assertEquals(MessageManager.MSG_STATUS_NEW, status(manager, messageId(manager, "tn-3")));

        MessageViewActivity alice = open(2).get();
        click(alice, R.id.MarkDeletedBtnView);
        // Delete first asks for confirmation, and only the positive button deletes.
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.DeleteConfirmMessage), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The work of the positive click is posted, so the looper runs it before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(alice.isFinishing());
        // messageId finds only messages that are not deleted, so -1 means the delete went through.
        assertEquals(-1, messageId(manager, "tn-1"));
    }

    @Test
    public void shareAndForwardSendTheAudioOrSayThereIsNone() throws Exception {
        // Row 2 is tn-1, whose audio the first sync downloaded.
        MessageViewActivity alice = open(2).get();
        click(alice, R.id.MsgShareBtnView);
        // The started intent wraps the SEND intent in EXTRA_INTENT, as a chooser does.
        Intent share = shadowOf(alice).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("audio/mpeg", share.getType());
        // The stream is a file URI to the stored audio of tn-1.
        assertEquals(Uri.fromFile(manager.getMessageAudioFile(messageId(manager, "tn-1"))), share.getParcelableExtra(Intent.EXTRA_STREAM));
        click(alice, R.id.MsgForwardBtnView);
        Intent forward = shadowOf(alice).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("FW: Voicemail", forward.getStringExtra(Intent.EXTRA_SUBJECT));
        // Forward sends the same file, with a subject added.
        assertEquals(share.getParcelableExtra(Intent.EXTRA_STREAM), forward.getParcelableExtra(Intent.EXTRA_STREAM));

        // A voicemail with an empty caller name and no audio. As the newest message, it becomes
        // row 0 after the sync.
        provider.deliver(LOGIN, "5556660006", "", "No audio.", null);
        // The sync time is read before the sync starts, and the wait needs a later time, so the
        // sync from setUp cannot satisfy it.
        long before = TestSupport.lastSync(app, app.getCurrentAccountID());
        manager.refreshMessagesFromServerAsync();
        TestSupport.awaitSync(app, app.getCurrentAccountID(), before);
        MessageViewActivity erin = open(0).get();
        // An empty caller name shows as Unknown Caller, while tn-2 shows Unknown.
        assertEquals("Unknown Caller", text(erin, R.id.MsgFromView));
        // Opening a message without audio shows a toast at once.
        assertEquals("No Audio for this message.", ShadowToast.getTextOfLatestToast());
        click(erin, R.id.MsgShareBtnView);
        assertEquals("No Audio exists for this message", ShadowToast.getTextOfLatestToast());
        // Share with no audio only shows a toast and starts no activity.
        assertEquals(null, shadowOf(erin).getNextStartedActivity());
    }

    @Test
    public void theControlsPlayPauseSeekAndSwitchTheSpeaker() throws Exception {
        // tn-1 is not New, so the screen prepares its player but does not start it.
        MessageViewActivity alice = open(2).get();
        idle(100);
        // 90500 ms is shown as 1 minute 30 seconds; the remaining 500 ms are dropped.
        assertEquals("1 minute 30 second message", text(alice, R.id.MsgDurationView));
        // The first player is the speaker player, on the music stream.
        MediaPlayer player = players.get(0);
        assertEquals(AudioManager.STREAM_MUSIC, shadowOf(player).getTheAudioStreamType());
        // Even after a further second, an old message is not played.
        idle(1000);
        assertFalse(player.isPlaying());

        // The same button both starts and pauses playback.
        click(alice, R.id.MediaPauseBtn);
        assertTrue(player.isPlaying());
        SeekBar seekBar = (SeekBar) alice.findViewById(R.id.MediaSeekBar);
        // A user move to progress 500 stands for the middle of the message. After the seek, the
        // position must therefore be at least DURATION / 2, which is 45250 ms.
        shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 500, true);
        idle(100);
        assertTrue(player.getCurrentPosition() >= DURATION / 2);
        click(alice, R.id.MediaPauseBtn);
        assertFalse(player.isPlaying());
        // Playback is started again so that the switch below can be checked to keep it going.
        click(alice, R.id.MediaPauseBtn);

        // The earpiece needs a new player, which goes on from the same place.
        int position = player.getCurrentPosition();
        // Switching to the earpiece makes a second player on the voice call stream, and the 100 ms
        // idle lets it prepare and resume.
        click(alice, R.id.SpeakerBtnView);
        idle(100);
        MediaPlayer earpiece = players.get(1);
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(earpiece).getTheAudioStreamType());
        // The new position is at or past the old one, because playback may have moved on in the
        // meantime.
        assertTrue(earpiece.getCurrentPosition() >= position);
        assertTrue(earpiece.isPlaying());
    }

    @Test
    public void missingAudioIsDownloadedBehindAProgressDialogOrReported() throws Exception {
        manager.deleteAllMessageAudio();
        final MessageViewActivity alice;
        // The stand-in answers the download only once this test lets go of it.
        synchronized (provider) {
            alice = open(2).get();
            waitFor("the download dialog", () -> "Downloading Audio, please wait...".equals(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            assertFalse(alice.findViewById(R.id.MediaController01).isEnabled());
        }
        // Once the monitor is released the download completes: the controls are enabled and the
        // dialog is dismissed.
        waitFor("the downloaded audio", () -> alice.findViewById(R.id.MediaController01).isEnabled());
        assertTrue(manager.doesMessageAudioFileExist(messageId(manager, "tn-1")));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());

        synchronized (provider) {
            voicemail(provider, LOGIN, "tn-2").audio = null;
        }
        final MessageViewActivity reception = open(1).get();
        waitFor("the download failure", () -> "Error downloading the audio.".equals(ShadowToast.getTextOfLatestToast()));
        // After a failed download the player controls are hidden, not merely disabled.
        assertEquals(View.GONE, reception.findViewById(R.id.MediaController01).getVisibility());
    }

    @Test
    public void twoDownloadsAtOnceEachReachTheirOwnScreen() throws Exception {
        manager.deleteAllMessageAudio();
        final MessageViewActivity alice;
        final MessageViewActivity reception;
        // Both screens open while the monitor is held, so their downloads are pending at the same
        // time. Each screen must get its own audio, not only the last screen opened.
        synchronized (provider) {
            alice = open(2).get();
            waitFor("the download dialog", () -> "Downloading Audio, please wait...".equals(
                    shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString()));
            reception = open(1).get();
        }
        waitFor("both downloads", () -> alice.findViewById(R.id.MediaController01).isEnabled()
                && reception.findViewById(R.id.MediaController01).isEnabled());
    }

    @Test
    public void comingBackOrClosingReleasesThePlayer() throws Exception {
        ActivityController<MessageViewActivity> alice = open(2);
        idle(100);
        // Coming back through restart and resume must end the first player. The screen then makes
        // another player, which is index 1 in players.
        alice.pause().stop().restart().resume();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
        idle(100);
        // Destroying the screen must end that second player too.
        alice.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(1)).getState());
    }

    @Test
    public void autoPlayStartsNewMessagesOnly() throws Exception {
        // Row 0 is New, so after 1100 ms, well past the 10 ms preparation, it is playing.
        open(0);
        idle(1100);
        assertTrue(players.get(0).isPlaying());

        // Row 2 is old. Its player is index 1, because the first screen still holds index 0, and
        // it stays stopped.
        open(2);
        idle(1100);
        assertFalse(players.get(1).isPlaying());
    }
}
