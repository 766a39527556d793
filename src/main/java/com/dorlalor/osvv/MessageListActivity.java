package com.dorlalor.osvv;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.ActionBarDrawerToggle;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import com.dorlalor.osvv.DeleteDialogFragment.DeleteDialogCallback;
import com.dorlalor.osvv.MessageListFragment.MessageSelectCallback;
import com.dorlalor.osvv.msgmanagement.MessageChangeListener;
import com.dorlalor.osvv.msgmanagement.MessageManager;

/**
 * Shows the messages of one account at a time. The activity is registered as a change listener
 * only on the manager of the displayed account.
 */
public class MessageListActivity extends ActionBarActivity implements MessageChangeListener,
                                                                      OnItemClickListener,
                                                                      DeleteDialogCallback,
                                                                      MessageSelectCallback
{
    /** String used to identify this class when writing to the log. */
    private static final String LogTag = "MessageListActivity";

    /** The interface to the application. */
    private VisualVoicemailApplication application;

    /** The interface to the messages to display. */
    private MessageManager messageManager;

    /** The main message list fragment. */
    private MessageListFragment frag;

    /** The Drawer layout object that contains all of the list and buttons. */
    private DrawerLayout drawerLayout;

    /** The drawer that the other drawer components are contained by. */
    private View drawer;

    /** The list of acounts that is displayed on the slide-out drawer. */
    private ListView drawerAccountList;

    /** The list of other items that appear on the slide-out drawer. */
    private ListView drawerOtherList;

    /** Object that takes care of the listening for the button click to open/close the drawer. */
    private ActionBarDrawerToggle drawerToggle;

    /** The ID of the currently selected account ID. */
    private long accountID;

    /** The ID of the message that the user has chosen to delete. */
    private long proposedDeleteMessageID;

    /** A boolean flag that is set to ignore server offline notification events. */
    private boolean ignoreServerOfflineEvents;

    /** A boolean flag that is set to ignore server synchronisation events. */
    private boolean ignoreServerSyncEvents;

    /** If true, the device is running API11 and above and should therefore support action icons. */
    private boolean supportActionIcons;

    /** The menu that we are able to update. */
    private Menu actionMenu;

    /** Sets up the user interface, the slide-out drawer and the action bar. */
    @Override protected void onCreate(Bundle savedInstanceState)
    {
        // requestWindowFeature below must run before setContentView, because Android rejects
        // window features once content is set.
        super.onCreate(savedInstanceState);
        application = (VisualVoicemailApplication) getApplication();

        // Set up the use of the Action bar.
        requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);

        // Load the user-interface.
        setContentView(R.layout.messagelist);
        ActionBar actionBar = getSupportActionBar();

        // Get handles to the controls in the interface that are to be used.
        frag = (MessageListFragment) getSupportFragmentManager().findFragmentById(R.id.MsgListFragment);
        drawerLayout = (DrawerLayout) findViewById(R.id.MsgListDrawLayout);
        drawer = findViewById(R.id.MsgListDrawer);
        drawerAccountList = (ListView) findViewById(R.id.MsgListDrawerAccountList);
        drawerOtherList = (ListView) findViewById(R.id.MsgListDrawerOtherList);

        // Populate the list of accounts.
        drawerAccountList.setAdapter(application.getAccountSpinnerAdaptor(this));
        drawerAccountList.setOnItemClickListener(this);

        // Populate the other list of menu items.
        drawerOtherList.setAdapter(new ArrayAdapter(this, android.R.layout.simple_list_item_1,
                                                    new String[] {"Account Settings", "General Settings",
                                                                  "Refresh", "About"}));
        // The positions of these strings are the case numbers in onItemClick, so reordering them
        // needs the switch changed too.
        drawerOtherList.setOnItemClickListener(this);

        drawerToggle = new ActionBarDrawerToggle(this, drawerLayout, R.drawable.ic_drawer,
                                                 R.string.DrawerOpen, R.string.DrawerClose)
        {
            /** Called when a drawer has settled in a completely closed state. */
            @Override public void onDrawerClosed(View view)
            {
                super.onDrawerClosed(view);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }

            /** Called when a drawer has settled in a completely open state. */
            @Override public void onDrawerOpened(View drawerView)
            {
                super.onDrawerOpened(drawerView);
                invalidateOptionsMenu(); // creates call to onPrepareOptionsMenu()
            }
        };

        // Without this listener the toggle icon would not follow the drawer opening and closing.
        drawerLayout.setDrawerListener(drawerToggle);

        actionBar.setDisplayHomeAsUpEnabled(true);
        actionBar.setHomeButtonEnabled(true);

        // Set some default values.
        ignoreServerOfflineEvents = true;
        // Server events are dropped until displayAccount clears these flags, so nothing is shown
        // before an account is loaded.
        ignoreServerSyncEvents = true;
        // 0 means no account is displayed. onItemClick treats only positive ids as accounts, so
        // the first real account always triggers a switch.
        accountID = 0;
        // API 11 and above show sync progress as an action view on the refresh item. Older
        // versions use the title-bar spinner requested above.
        supportActionIcons = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB);
    }

    /**
     * Lifecycle method called as the activity is destroyed.
     * Stops listening for message changes and resets the current account ID.
     */
    @Override protected void onDestroy()
    {
        super.onDestroy();
        if (messageManager != null)
        {
            messageManager.removeChangeListener(this);
        }

        accountID = 0;
    }

    /** Called to sync the state of the action bar after restoring. */
    @Override protected void onPostCreate(Bundle savedInstanceState)
    {
        super.onPostCreate(savedInstanceState);
        // This is called after state restore so the drawer indicator matches whether the drawer
        // was left open.
        drawerToggle.syncState();
    }

    /** Handling of configuration change events. */
    @Override public void onConfigurationChanged(Configuration newConfig)
    {
        super.onConfigurationChanged(newConfig);
        drawerToggle.onConfigurationChanged(newConfig);
    }

    /**
     * Lifecycle method called as the activity's data is loaded into the form.
     * Loads the correct messages into the list based on the supplied AccountID parameter.
     */
    @Override protected void onStart()
    {
        super.onStart();
        // -1 marks no pending delete. The delete handler only acts on ids above 0.
        proposedDeleteMessageID = -1;

        // Work out what account we're going to load.
        long newAccountID = getIntent().getLongExtra("AccountID", -1);
        // getLongExtra returns -1 when the intent has no AccountID. In that case the account last
        // stored in the application is used.
        if (newAccountID == -1)
        {
            newAccountID = application.getCurrentAccountID();
        }

        // If there is still no account, the add-account screen opens on top. No message manager is
        // set here and the event flags stay set.
        if (newAccountID == -1)
        {
            // No account specified, so launch the add account activity.
            Intent newAccountIntent = new Intent(this, NewAccountActivity.class);
            startActivity(newAccountIntent);
        }
        else
        {
            displayAccount(newAccountID);
        }
    }

    @Override protected void onStop()
    {
        super.onStop();
        // Offline toasts stay off while the activity is not visible. They are turned back on when
        // onStart calls displayAccount.
        ignoreServerOfflineEvents = true;
        setProgressBarIndeterminateVisibility(false);
    }

    // Implement the onCreateOptionsMenu(Menu menu) method
    @Override public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu.
        // This adds items to the action bar if it is present.
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.default_activity_actions, menu);

        // Save a handle to it so we can play with it later.
        actionMenu = menu;

        return super.onCreateOptionsMenu(menu);
    }

    @Override public boolean onOptionsItemSelected(MenuItem item)
    {
        boolean retValue = true;

        // Pass the event to Drawer Toggle. If it returns true, then it has handled the nav button click.
        if (drawerToggle.onOptionsItemSelected(item) == false)
        {
            if (item.getItemId() == R.id.menu_action_refresh)
            {
              // We can handle this.
              messageManager.refreshMessagesFromServerAsync(true);
            }
            else
            {
                retValue = super.onOptionsItemSelected(item);
            }
        }

        return retValue;
    }

    // ==========================
    // Implement the abstract methods from the MessageChangeListener interface
    // ==========================
    @Override public void onMessageStoreChanged()
    {
    }

    @Override public void onServerOffline()
    {
        // Listener callbacks may come from other threads, so the toast is posted to the UI thread.
        if (ignoreServerOfflineEvents == false)
        {
            runOnUiThread(new Runnable()
            {
                @Override public void run()
                {
                    Toast toast = Toast.makeText(getApplicationContext(), "Mail Server is offline.",
                                                 Toast.LENGTH_LONG);
                    toast.show();
                }
            });
        }
    }

    @Override public void onSyncEnded()
    {
        if (ignoreServerSyncEvents == false)
        {
            runOnUiThread(new Runnable()
            {
                @SuppressLint("NewApi") @Override public void run()
                {
                    // actionMenu stays null until onCreateOptionsMenu runs, so sync events before
                    // that change nothing on API 11 and above.
                    if (supportActionIcons == true)
                    {
                        if (actionMenu != null)
                        {
                            // Removing the action view brings back the normal refresh icon.
                            actionMenu.findItem(R.id.menu_action_refresh).setActionView(null);
                        }
                    }
                    else
                    {
                        setProgressBarIndeterminateVisibility(false);
                    }
                }
            });
        }
    }

    @Override public void onSyncStarted()
    {
        if (ignoreServerSyncEvents == false)
        {
            runOnUiThread(new Runnable()
            {
                @SuppressLint("NewApi") @Override public void run()
                {
                    if (supportActionIcons == true)
                    {
                        if (actionMenu != null)
                        {
                            // The refresh icon is replaced by a spinning wheel until onSyncEnded
                            // removes it.
                            MenuItem item = actionMenu.findItem(R.id.menu_action_refresh);
                            LayoutInflater inflater = (LayoutInflater) getBaseContext().
                                                                       getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                            View abprogress = inflater.inflate(R.layout.progress_wheel, null);
                            item.setActionView(abprogress);
                        }
                    }
                    else
                    {
                        setProgressBarIndeterminateVisibility(true);
                    }
                }
            });
        }
    }

    /**
     * Method that is called when the user hits an item in either the slide-out drawer list or
     * the drop-down spinner list.
     *
     * @param adptView  The controlling List View (or spinner control).
     * @param view      The view that raised this event (an item in the list).
     * @param position  The position of the item selected.
     * @param id        The ID of the item selected. (Could be the account ID for account spinner,
     *                  or the position in the list returned from the drawer list.
     */
    @Override public void onItemClick(AdapterView adptView, View view, int position, long id)
    {
        // Always close the drawer when one of the options is clicked.
        drawerLayout.closeDrawer(drawer);

        // One listener serves both drawer lists, and they are told apart by identity. For
        // accounts, the current id or -2 does nothing, a positive id switches account, and any
        // other id opens the add-account screen.
        if (adptView == drawerAccountList)
        {
            // An account was clicked. Determine which one and display it, unless it's already on screen
            // or was the "Add Account" link.
            if ((id == accountID) || (id == -2))
            {
                // Do nothing as nothing has changed.
            }
            else if (id > 0)
            {
                // Display the account's messages.
                displayAccount(id);
            }
            else
            {
                // The add account link was clicked.
                Intent intent = new Intent(this, NewAccountActivity.class);
                startActivity(intent);
            }
        }
        else if (adptView == drawerOtherList)
        {
            // Determine what was clicked.
            switch (position)
            {
                // Cases 0 to 3 follow the order of the string array set in onCreate.
                case 0: // Account Settings option.
                    Intent intent = new Intent(this, EditAccountActivity.class);
                    intent.putExtra("AccountID", accountID);
                    startActivity(intent);
                break;

                case 1: // General Settings option.
                    startActivity(new Intent(this, GeneralSettingsActivity.class));
                break;

                case 2: // Refresh option.
                    messageManager.refreshMessagesFromServerAsync(true);
                break;

                case 3: // About option.
                    startActivity(new Intent(this, AboutActivity.class));
                break;

                default: // Does nothing.
                break;
            }
        }
    }

    /**
     * Helper method to display the account's messages on this activity.
     * @param newAccountID The ID of the account to display.
     */
    private void displayAccount(long newAccountID)
    {
        // This manager belongs to the account still displayed. On a switch it is used only to
        // detach this listener.
        messageManager = application.getMessageManager(accountID);
        if (newAccountID != accountID)
        {
            if (messageManager != null)
            {
                messageManager.removeChangeListener(this);
            }
            accountID = newAccountID;
            // The listener moves to the new account's manager, so only that account notifies this
            // activity.
            messageManager = application.getMessageManager(accountID);
            messageManager.addChangeListener(this);
            frag.displayAccountMessages(accountID);
            // Stored so a later onStart without an AccountID extra comes back to this account.
            application.setCurrentAccountID(accountID);
        }
        else
        {
            // For the same account the data is only reloaded, and the listener registration is
            // left unchanged.
            messageManager = application.getMessageManager(accountID);
            frag.reloadDisplayData();
        }

        setTitle(messageManager.getName());

        // These are cleared only once an account is displayed, so sync and offline events are
        // handled from here on.
        ignoreServerOfflineEvents = false;
        ignoreServerSyncEvents = false;
    }

    @Override public void onDeleteDialog_DeleteClick()
    {
        // The delete confirmation box was confirmed.
        if (proposedDeleteMessageID > 0)
        {
            // The local delete is followed by an asynchronous server refresh.
            messageManager.deleteMessage(proposedDeleteMessageID);
            messageManager.refreshMessagesFromServerAsync();

            // Resetting to 0 makes a repeated confirm click do nothing.
            proposedDeleteMessageID = 0;
        }
    }

    @Override public void onDeleteDialog_CancelClick()
    {
        // Confirmation box cancelled, so stop processing.
        proposedDeleteMessageID = 0;
    }

    /**
     * Delete requests for any account other than the displayed one are ignored. The id waits here
     * until the dialog answers.
     */
    @Override public void onMessageList_DeleteClick(long messageIDToDelete, long accountID)
    {
        // Check if the request to delete is for the current accoutn or not.
        if (this.accountID == accountID)
        {
            // A delete has been request in this form.
            proposedDeleteMessageID = messageIDToDelete;

            // Show the confirmation box.
            DeleteDialogFragment deleteDialog = new DeleteDialogFragment();
            deleteDialog.show(getSupportFragmentManager(), "delete");
        }
    }

    /**
     * The dialog asks its callback for the string resource it shows.
     */
    @Override public int getDeleteConfirmMessage()
    {
        return R.string.DeleteConfirmMessage;
    }
}
