/*
 * Tests that the message list's drawer opens General Settings and About, and what each screen
 * does, with one telephone account added before each test. The settings test checks the default
 * checkbox states and that Save writes the auto-play flag to shared preferences. It then checks
 * that the saved choices decide whether MessageViewActivity starts an old message at once and on
 * which audio stream, and that a reopened screen shows them. The About test checks the version,
 * the no-push warning, the website and email intents, and the warning again after the current
 * account is deleted. Both screens are built from the intent that a real drawer click starts, so
 * the tests depend on the drawer's item order.
 */
package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.nextStarted;
import static com.dorlalor.osvv.TestSupport.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.widget.CheckBox;
import android.widget.ListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** General Settings and About, opened from the message list's drawer. */
@RunWith(AppTestRunner.class)
public class GeneralSettingsAndAboutTest {

    private VisualVoicemailApplication app;
    private MessageListActivity list;

    @Before
    public void setUp() throws Exception {
        // Called before any account exists; its returned handle is not needed in this class.
        TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        addTelephoneAccount(app, "");
        // setup() takes the list through create, start and resume, so its drawer lists can take
        // clicks at once.
        list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
    }

    /**
     * Clicks the drawer's second list at the given position, using the position as the item id,
     * and returns the intent the list started. For example, fromDrawer(1) gives the intent that
     * buildActivity then turns into the settings screen.
     */
    private Intent fromDrawer(int item) throws Exception {
        ((ListView) list.findViewById(R.id.MsgListDrawerOtherList)).performItemClick(null, item, item);
        return nextStarted(list);
    }

    /**
     * Throws ClassCastException if the id belongs to a view that is not a CheckBox.
     */
    private static CheckBox box(GeneralSettingsActivity screen, int viewId) {
        return (CheckBox) screen.findViewById(viewId);
    }

    @Test
    public void theBoxesLoadTheirDefaultsAndThePlayerFollowsWhatIsSaved() throws Exception {
        // The controller is kept, not just the activity, so the screen can be paused and stopped
        // later in the test.
        ActivityController<GeneralSettingsActivity> controller =
                Robolectric.buildActivity(GeneralSettingsActivity.class, fromDrawer(1)).setup();
        GeneralSettingsActivity screen = controller.get();
        // These three asserts give the defaults: auto-play new on, auto-play old off, speaker on.
        assertTrue(box(screen, R.id.GeneralAutoPlayNewView).isChecked());
        assertFalse(box(screen, R.id.GeneralAutoPlayOldView).isChecked());
        assertTrue(box(screen, R.id.GeneralUseSpeakerView).isChecked());

        box(screen, R.id.GeneralAutoPlayOldView).setChecked(true);
        screen.findViewById(R.id.GeneralSaveButton).performClick();
        // The read falls back to false, so the assert passes only if Save really wrote true.
        assertTrue(app.getSharedPreferences(GeneralSettings.PREFERENCES_FILE_NAME, 0).getBoolean(GeneralSettings.TAG_AUTO_PLAY_OTHER, false));
        // This change comes after Save and is followed only by pause and stop. The reopened screen
        // still shows it unchecked, so the test expects leaving the screen to store the boxes as
        // well.
        box(screen, R.id.GeneralUseSpeakerView).setChecked(false);
        controller.pause().stop();

        // An old message now plays at once, through the earpiece.
        final List<MediaPlayer> players = new ArrayList<MediaPlayer>();
        // Every media source reports a 30000 ms duration and a 10 ms prepare delay, so the player
        // can prepare and start under the paused clock.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 10));
        // Keeps each player the app creates, so the first one can be checked after the message
        // opens.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        // Opens the third row, an already seen message, which plays at once only because auto-play
        // for old messages is now on.
        Robolectric.buildActivity(MessageViewActivity.class, TestSupport.tapMessage(list, 2)).setup();
        // Moves the main looper clock on by 1100 ms, enough for the prepare delay and any delayed
        // start to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue(players.get(0).isPlaying());
        // Because the speaker box was cleared, playback must use the voice-call stream, not the
        // speaker.
        assertEquals(AudioManager.STREAM_VOICE_CALL, shadowOf(players.get(0)).getTheAudioStreamType());

        GeneralSettingsActivity reopened = Robolectric.buildActivity(GeneralSettingsActivity.class).setup().get();
        assertTrue(box(reopened, R.id.GeneralAutoPlayOldView).isChecked());
        assertFalse(box(reopened, R.id.GeneralUseSpeakerView).isChecked());
    }

    @Test
    public void aboutShowsTheVersionTheAccountsWithoutPushAndSendsItsIntents() throws Exception {
        // Adds a second account that logs in with a username, so the About screen has more than
        // one account to report.
        app.createNewAccount("Ext. jsm", "jsmith@pbx.example", "", "", "secret", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), true, app.getDefaultJSONServerUrl(), false, "", "", 3, 6, null, 32);
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class, fromDrawer(3)).setup().get();

        assertEquals("Version 1.0", text(about, R.id.AboutVersionView));
        String warning = text(about, R.id.AboutPushNotSupportedView);
        // The warning must end with the telephone account's name in parentheses.
        assertTrue(warning, warning.endsWith("(Ext. 1234)"));

        about.findViewById(R.id.AboutWebsiteView).performClick();
        // getNextStartedActivity removes the intent from the queue, so the next click's intent is
        // read fresh below.
        Intent web = shadowOf(about).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, web.getAction());
        assertEquals(Uri.parse("http://www.vendor.example"), web.getData());

        about.findViewById(R.id.AboutEmailView).performClick();
        // The email intent is wrapped in a chooser, so the real send intent is taken from its
        // EXTRA_INTENT.
        Intent email = shadowOf(about).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, email.getAction());
        assertEquals("MobileAppSupport@vendor.example", email.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        String body = email.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(body, body.contains("App Version:1.0"));
        // The support email body lists the login of every account.
        assertTrue(body, body.contains("5551234567:1234") && body.contains("jsmith@pbx.example"));
        assertTrue(body, body.contains("Device Push Supported:false"));

        // With only username accounts, no account is named.
        app.deleteAccount(app.getCurrentAccountID());
        AboutActivity again = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // Once the current account is deleted, the warning text is empty but the version line
        // stays.
        assertEquals("", text(again, R.id.AboutPushNotSupportedView));
        assertEquals("Version 1.0", text(again, R.id.AboutVersionView));
    }
}
