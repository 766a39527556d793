package com.dorlalor.osvv;

import android.util.Log;

import com.sun.mail.imap.IMAPFolder;
import com.sun.mail.imap.IMAPStore;

import java.util.Properties;

import javax.mail.Folder;
import javax.mail.Message;
import javax.mail.MessagingException;
import javax.mail.Session;
import javax.mail.Store;
import javax.mail.event.MessageCountAdapter;
import javax.mail.event.MessageCountEvent;

/**
 * A class that will setup a connection to an IMAP server and then just idle while waiting for new
 * messages from the server.
 */
public class IMAPTester
{
    /** The tag that log information will be written with. */
    private static final String LogTag = "IMAPTester";

    /** The IMAP Folder that will be being listened for new messages on. */
    private IMAPFolder folder;

    /** The thread that is waiting for the new messages. */
    private IdleThread thread;

    /** Default constructor. */
    public IMAPTester()
    {
        folder = null;
        thread = null;
    }    

    /**
     * Starts an IMAP Listener in a background thread. As new messages arrive the supplied
     * MessageCollector will be notified of the fact.
     * <p><b>NOTE:</b> It's expected that MessageCollector will handle its own thread synchronisation.
     *
     * @param hostName      The host name or IP address of the mail server.
     * @param userName      The login user name.
     * @param password      The login password.
     * @param folderName    The name of the folder to monitor.
     * @param msgCol        The object that will collect and receive new message information.
     */
    public void startIMAPListener(String hostName, String userName, String password,
                                                                String folderName, MessageCollector msgCol)
    {
        // Only one listener per instance. A start that fails clears the folder itself; otherwise
        // stopIMAPListener must be called before starting again.
        if ((folder != null) || (thread != null))
        {
            // The listener is already running.
            throw new RuntimeException("Seems like the listener is already running.");
        }

        try
        {
            Properties props = new Properties();
            // This asks JavaMail to upgrade the IMAP connection with STARTTLS, and to refuse a
            // server that does not offer it, so the password never goes in clear text.
            props.setProperty("mail.imap.starttls.enable", "true");
            props.setProperty("mail.imap.starttls.required", "true");
            // A session of its own, so these properties apply whatever session the process
            // made first.
            Session session = Session.getInstance(props, null);
            Store store = session.getStore("imap");
            store.connect(hostName, userName, password);
            // The field is assigned before the existence check so the catch block below can close
            // the folder if a later step fails.
            folder = (IMAPFolder) store.getFolder(folderName);

            // A missing folder only prints to standard output and returns, with no thread started,
            // no connection left open and no exception raised.
            if ((folder == null) || (folder.exists() == false))
            {
                System.out.println("Invalid folder");
                store.close();
                folder = null;
            }
            else
            {
                // idle() needs an open folder. The listener added below is only notified while the
                // folder stays open.
                folder.open(Folder.READ_WRITE);
                Log.i(LogTag, "Opened the folder named " + folder.getName() + " and it has " +
                              folder.getNewMessageCount() + " new messages and " + folder.getMessageCount() +
                              " total messages.");

                NewMessageListener nmListener = new NewMessageListener(msgCol);
                // The listener is registered before the idle thread starts, so messages reported
                // by the first idle() call reach the collector.
                folder.addMessageCountListener(nmListener);

                // The IDLE capability check only runs when the store is an IMAPStore. Any other
                // store type goes straight to idling.
                if ( (store instanceof IMAPStore) == true )
                {
                    IMAPStore imStore = (IMAPStore) store;
                    if (imStore.hasCapability("IDLE") == false)
                    {
                        // This is thrown inside the try, so the catch below closes the folder and
                        // the caller sees "Unable to connect." instead.
                        throw new RuntimeException("IDLE Command is not implemented.");
                    }
                }

                // Start the IDLE thread.
                thread = new IdleThread(folder);
                // The Thread object is not kept. The listener is stopped only through the
                // IdleThread flag.
                Thread t = new Thread(thread);
                t.start();
            }
        }
        catch (Exception ex)
        {
            Log.e(LogTag, "Caught an exception trying to connect to the IMAP Host [" + hostName +
                          "] with the username [" + userName + "] an opening the folder [" + folderName +
                          "].", ex);
            // close(false) closes the folder without expunging deleted messages, and closing the
            // store ends its connection.
            if (folder != null)
            {
                try
                {
                    if (folder.isOpen() == true)
                    {
                        folder.close(false);
                    }
                    folder.getStore().close();
                }
                catch (Exception ex2)
                {
                    Log.w(LogTag, "Caught an unhandled exception trying to close the folder.", ex2);
                }
                folder = null;
            }
            // The cause is only logged. The caller gets this generic exception in every failure
            // case.
            throw new RuntimeException("Unable to connect.");
        }
    }

    /**
     * Makes sure the thread and folder are stopped and released.
     */
    public void stopIMAPListener()
    {
        if (thread != null)
        {
            // The loop reads this flag only between idle() calls, so it stops once the current
            // idle() returns.
            thread.setContinueToRun(false);
        }

        if (folder != null)
        {
            try
            {
                // A dropped connection has closed the folder already.
                if (folder.isOpen() == true)
                {
                    folder.close(false);
                }
                folder.getStore().close();
            }
            catch (MessagingException ex)
            {
                Log.w(LogTag, "Caught an exception while closing the IMAP Folder.", ex);
            }
        }

        folder = null;
        thread = null;
    }

    /**
     * Runnable that calls idle() on one folder repeatedly until told to stop.
     */
    public static class IdleThread implements Runnable
    {
        /** The folder that this class will be listening on. */
        private IMAPFolder folder;

        /** Used to determine if the thread should keep running or not. */
        private volatile boolean continueToRun;

        /** Constructor, stores the folder and possibly other parameters needed to run the thread. */
        public IdleThread(IMAPFolder f)
        {
            folder = f;
            continueToRun = true;
        }

        /**
         * Setter that allows the controlliong thread to tell this thread to stop.
         * @param run   True to continue running and false to stop the thread.
         */
        public void setContinueToRun(boolean run)
        {
            continueToRun = run;
        }

        /** Main run method that continually idles the folder until the thread is stopped. */
        @Override public void run()
        {
            // An exception is logged and idle() is called again, unless the folder has closed,
            // as it does when the connection drops: nothing opens it again, so the thread ends.
            while (continueToRun == true)
            {
                try
                {
                    // This method returns only when the folder's 'idle' method returns.
                    folder.idle();
                }
                catch (Exception ex)
                {
                    Log.e(LogTag, "Unhandled Exception while idling the IMAP folder [" +
                                  folder.getFullName() + "].", ex);
                    if (folder.isOpen() == false)
                    {
                        continueToRun = false;
                    }
                }
            }
        }
    }

    /** Simple class used to listen for new messages and collect the message data. */
    public static class NewMessageListener extends MessageCountAdapter
    {
        /** The object that will add the new message data. */
        private MessageCollector msgCol;

        /** Simple constructor just passes the parameter into the internal variable. */
        public NewMessageListener(MessageCollector msgCol)
        {
            this.msgCol = msgCol;
        }

        /** Method that handles the new messages. */
        @Override public void messagesAdded(MessageCountEvent ev)
        {
            Message msgs[] = ev.getMessages();
            // One summary line is added first, then one line per message, given as its number and
            // subject.
            msgCol.addMessage("Got " + msgs.length + " new messages");
            for (int i = 0; i < msgs.length; i++)
            {
                try
                {
                    msgCol.addMessage("Message " + msgs[i].getMessageNumber() + ":" +
                                                 msgs[i].getSubject());
                }
                catch (MessagingException ex)
                {
                    // A message that fails is logged and skipped, and the remaining messages are
                    // still reported.
                    Log.e(LogTag, "Caught an exception procssing a new message.", ex);
                }
            }
        }

    }
}
