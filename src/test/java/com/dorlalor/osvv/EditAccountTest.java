/*
 * Opens Account Settings from the message list's drawer for a telephone account added before each
 * test, and checks how the screen loads the account, how edits are saved when the screen is paused
 * and stopped, and how deletion works. Saving replaces the account's message manager, so the tests
 * read results from a fresh manager or from the account row. The auto-attendant pause is stored as
 * percent-encoded characters appended to the number, and its spinner position is rebuilt from
 * them.
 */
package com.dorlalor.osvv;

import static com.dorlalor.osvv.TestSupport.addTelephoneAccount;
import static com.dorlalor.osvv.TestSupport.awaitSync;
import static com.dorlalor.osvv.TestSupport.lastSync;
import static com.dorlalor.osvv.TestSupport.messageId;
import static com.dorlalor.osvv.TestSupport.helpText;
import static com.dorlalor.osvv.TestSupport.nextStarted;
import static com.dorlalor.osvv.TestSupport.text;
import static com.dorlalor.osvv.TestSupport.type;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ListView;
import android.widget.Spinner;

import com.dorlalor.osvv.msgmanagement.MessageManager;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Editing an account from the drawer's Account Settings. */
@RunWith(AppTestRunner.class)
public class EditAccountTest {

    private VisualVoicemailApplication app;
    private long account;

    @Before
    public void setUp() throws Exception {
        TestSupport.provider();
        app = (VisualVoicemailApplication) RuntimeEnvironment.getApplication();
        // The attendant number ends in two encoded commas, which the screen shows as the number
        // 5551230000 with pause position 1.
        account = addTelephoneAccount(app, "5551230000%2C%2C");
    }

    /** Opens Account Settings from the message list's drawer. */
    private ActivityController<EditAccountActivity> openSettings() throws Exception {
        // Item 0 of the drawer's other list opens Account Settings.
        MessageListActivity list = Robolectric.buildActivity(MessageListActivity.class).setup().get();
        ((ListView) list.findViewById(R.id.MsgListDrawerOtherList)).performItemClick(null, 0, 0);
        // nextStarted takes the intent the list started, used to build the settings screen.
        return Robolectric.buildActivity(EditAccountActivity.class, nextStarted(list)).setup();
    }

    private static String accountColumn(VisualVoicemailApplication app, long accountID, int column) {
        Cursor c = app.getAccount(accountID);
        try {
            c.moveToFirst();
            return c.getString(column);
        } finally {
            c.close();
        }
    }

    private static boolean checked(Activity screen, int viewId) {
        return ((CheckBox) screen.findViewById(viewId)).isChecked();
    }


    @Test
    public void theAccountLoadsAndItsEditsAreKeptOnLeaving() throws Exception {
        MessageManager oldManager = app.getMessageManager(account);
        ActivityController<EditAccountActivity> controller = openSettings();
        EditAccountActivity screen = controller.get();

        assertEquals("Ext. 1234", text(screen, R.id.AccountNameView));
        assertEquals("5551234567", text(screen, R.id.AccountTelephoneNumberView));
        assertEquals("1234", text(screen, R.id.AccountExtensionView));
        // A telephone account hides the username field.
        assertEquals(View.INVISIBLE, screen.findViewById(R.id.AccountUsernameView).getVisibility());
        assertEquals("4321", text(screen, R.id.AccountPasswordView));
        assertEquals("um.vmprovider.example", text(screen, R.id.AccountServerView));
        assertEquals(View.VISIBLE, screen.findViewById(R.id.AccountServerView).getVisibility());
        assertEquals("993", text(screen, R.id.AccountServerPortView));
        assertEquals("5551230000", text(screen, R.id.AccountAutoAttendentView));
        Spinner pause = (Spinner) screen.findViewById(R.id.AccountAutoAttendentPauseView);
        assertEquals(1, pause.getSelectedItemPosition());
        assertTrue(checked(screen, R.id.AccountNotifyLightsView));
        assertTrue(checked(screen, R.id.AccountNotifyVibrateView));
        assertTrue(checked(screen, R.id.AccountNotifyPersistentView));
        // The create button is hidden when editing.
        assertEquals(View.GONE, screen.findViewById(R.id.AccountCreateButton).getVisibility());

        assertEquals(screen.getString(R.string.WelcomeContentDisplay), helpText(screen, R.id.AccountNameHelpView));
        assertEquals(screen.getString(R.string.WelcomeContentTelephoneNumberLookup), helpText(screen, R.id.AccountTelephoneNumberHelpView));
        assertEquals(screen.getString(R.string.WelcomeContentAutoAttendant), helpText(screen, R.id.AccountAutoAttendentHelpView));
        assertEquals(screen.getString(R.string.WelcomeContentExtensionLookup), helpText(screen, R.id.AccountExtLookupHelpView));

        // Toggling secure switches the port between 993 and 143.
        screen.findViewById(R.id.AccountIsSecureView).performClick();
        assertEquals("143", text(screen, R.id.AccountServerPortView));
        screen.findViewById(R.id.AccountIsSecureView).performClick();
        assertEquals("993", text(screen, R.id.AccountServerPortView));

        type(screen, R.id.AccountNameView, "Office");
        pause.setSelection(5);
        ((CheckBox) screen.findViewById(R.id.AccountNotifyVibrateView)).setChecked(false);
        screen.findViewById(R.id.AccountNotifySoundView).performClick();
        // The sound option starts a ringtone picker for a result; its answer is fed back by hand.
        Intent picker = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals("android.intent.action.RINGTONE_PICKER", picker.getAction());
        Uri tone = Uri.parse("content://media/internal/audio/media/7");
        shadowOf(screen).receiveResult(picker, Activity.RESULT_OK, new Intent().putExtra("android.intent.extra.ringtone.PICKED_URI", tone));
        // Pausing and stopping the screen is what saves the edits.
        controller.pause().stop();

        MessageManager newManager = app.getMessageManager(account);
        // Saving replaces the account's message manager.
        assertNotSame(oldManager, newManager);
        assertEquals("Office", newManager.getName());
        assertEquals("Office", accountColumn(app, account, DatabaseHelper.AccountTable.DisplayName));
        // Pause position 5 is stored as one encoded semicolon instead of commas.
        assertEquals("5551230000%3B", newManager.getAutoAttendant());
        assertEquals(tone.toString(), accountColumn(app, account, DatabaseHelper.AccountTable.NotifySoundUri));
        assertEquals("4", accountColumn(app, account, DatabaseHelper.AccountTable.NotifyDefaults));

        ActivityController<EditAccountActivity> againController = openSettings();
        EditAccountActivity again = againController.get();
        // Reopening shows the saved pause and notification choices.
        assertEquals(5, ((Spinner) again.findViewById(R.id.AccountAutoAttendentPauseView)).getSelectedItemPosition());
        assertFalse(checked(again, R.id.AccountNotifyVibrateView));
        assertTrue(checked(again, R.id.AccountNotifyLightsView));

        // Cleared number fields keep the account's extension length and the secure port; the
        // other edits are kept.
        type(again, R.id.AccountExtensionView, "");
        // The extension field is also cleared above, yet the stored length stays 4.
        type(again, R.id.AccountExtensionLengthView, "");
        type(again, R.id.AccountServerPortView, "");
        type(again, R.id.AccountNameView, "Desk");
        againController.pause().stop();
        assertEquals("Desk", app.getMessageManager(account).getName());
        assertEquals(4, app.getMessageManager(account).getExtensionLength());
        assertEquals("993", accountColumn(app, account, DatabaseHelper.AccountTable.IMAPHostPort));
    }

    @Test
    public void pausesRoundTripThroughTheirEncoding() throws Exception {
        // Positions 0 to 4 each survive a save and reload.
        for (int choice = 0; choice < 5; choice++) {
            ActivityController<EditAccountActivity> controller = openSettings();
            ((Spinner) controller.get().findViewById(R.id.AccountAutoAttendentPauseView)).setSelection(choice);
            controller.pause().stop();
            Spinner reloaded = (Spinner) openSettings().get().findViewById(R.id.AccountAutoAttendentPauseView);
            assertEquals(choice, reloaded.getSelectedItemPosition());
        }
        // The last choice, 4, stores five encoded commas: position n maps to n + 1.
        assertEquals("5551230000%2C%2C%2C%2C%2C", app.getMessageManager(account).getAutoAttendant());
    }

    @Test
    public void aReleaseBuildHidesTheServerFields() throws Exception {
        // Clearing the debuggable flag makes the screen act as in a release build.
        app.getApplicationInfo().flags &= ~ApplicationInfo.FLAG_DEBUGGABLE;
        EditAccountActivity screen = openSettings().get();
        assertEquals(View.GONE, screen.findViewById(R.id.AccountServerView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.AccountServerPortView).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.AccountJSONURLView).getVisibility());
        assertEquals(View.VISIBLE, screen.findViewById(R.id.AccountPasswordView).getVisibility());
    }

    @Test
    public void deleteAsksThenRemovesTheAccountAndItsMessages() throws Exception {
        // A second account is added so one remains, and the account to delete is made current.
        app.createNewAccount("Ext. jsm", "jsmith@pbx.example", "", "", "secret", app.getDefaultIMAPServerUrl(),
                app.getDefaultIMAPServerPort(), true, app.getDefaultJSONServerUrl(), false, "", "", 3, 6, null, 32);
        app.setCurrentAccountID(account);
        EditAccountActivity screen = openSettings().get();

        shadowOf(screen).clickMenuItem(R.id.menu_action_delete);
        // Idling lets the menu action show its confirmation dialog.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog confirm = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(screen.getString(R.string.DeleteConfirmAccount), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Idling runs the deletion started by the positive button.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(screen.isFinishing());
        assertNull(app.getMessageManager(account));
        assertEquals(0, app.getAccount(account).getCount());
        assertEquals(1, app.getAccounts().getCount());
        // The remaining account becomes current.
        assertEquals("Ext. jsm", app.getMessageManager(app.getCurrentAccountID()).getName());
        // The deleted account's messages are gone from the database too.
        Cursor messages = new DatabaseHelper(app).getAllMessages(account);
        assertEquals(0, messages.getCount());
        messages.close();
    }

    @Test
    public void deletingAnAccountsMessagesRefetchesThemFromTheServer() throws Exception {
        MessageManager manager = app.getMessageManager(account);
        // The file is taken before deleting so it can be checked afterwards.
        File audio = manager.getMessageAudioFile(messageId(manager, "tn-1"));
        // Removing the audio first means the deletion below meets a missing audio folder.
        manager.deleteAllMessageAudio();
        long before = lastSync(app, account);
        // The account's audio folder is gone already, which is no failure.
        app.deleteAccountMessages(account);
        assertNull(ShadowToast.getTextOfLatestToast());
        assertFalse(audio.exists());

        // Deleting the messages leads to a sync that fetches all three headers again.
        awaitSync(app, account, before);
        assertEquals(3, manager.getAllMessageHeaders().getCount());
        // The refetch brings back the audio for tn-1 as well.
        assertTrue(manager.doesMessageAudioFileExist(messageId(manager, "tn-1")));
    }
}
