package com.dorlalor.osvv.msgmanagement;

import com.dorlalor.osvv.json.InvalidLoginException;
import com.dorlalor.osvv.json.JSONManager;
import com.dorlalor.osvv.json.JSONServerOfflineException;

/**
 * Does a credential test on a thread so the credential test is done off of the UI thread.
 */
public class CredentialTestThread
    extends Thread
{
    /**
     * The callback that will be notified when the test is complete.
     */
    private CredentialTestCallback callback = null;
    
    /**
     * The extension being tested.
     */
    private String extension = null;
    
    /**
     * The password being tested.
     */
    private String password = null;
    
    /**
     * The JSON manager string being tested.
     */
    private String jsonManager = null;
    
    /**
     * The JSON user agent string being tested.
     */
    private String userAgent = null;
    
    /**
     * The phone number being tested.
     */
    private String telephoneNumber = null;
    
    /**
     * The user name being tested.
     */
    private String username = null;
    
    /**
     * Create a new instance.
     * 
     * @param telNum    The telephone number to test.
     * @param ext       The extension to test.
     * @param  pwd      The password to test.
     * @param jsonMgr   The JSON manager string to test.
     * @param userAgnt  The user agent string for the server.
     * @param cb        The callback to be notified when the test is complete.
     */
    public CredentialTestThread(String telNum, String ext, String pwd, String jsonMgr, String userAgnt, CredentialTestCallback cb)
    {
        super();
        callback = cb;
        telephoneNumber = telNum;
        extension = ext;
        password = pwd;
        jsonManager = jsonMgr;
        userAgent = userAgnt;
    }

    /**
     * Create a new instance.
     * 
     * @param user      The user name to test.
     * @param  pwd      The password to test.
     * @param jsonMgr   The JSON manager string to test.
     * @param userAgnt  The user agent string for the server.
     * @param cb        The callback to be notified when the test is complete.
     */
    public CredentialTestThread(String user, String pwd, String jsonMgr, String userAgnt, CredentialTestCallback cb)
    {
        super();
        callback = cb;
        username = user;
        password = pwd;
        jsonManager = jsonMgr;
        userAgent = userAgnt;
    }

    /* (non-Javadoc)
     * @see java.lang.Thread#run()
     */
    @Override
    public void run()
    {
        JSONManager     mgr = null;
        
        // A non-null telephone number selects the phone and extension constructor. Anything else
        // uses the user name constructor.
        if (telephoneNumber != null)
        {
            mgr = new JSONManager(telephoneNumber, extension, password, jsonManager, userAgent);
        }
        else
        {
            mgr = new JSONManager(username, password, jsonManager, userAgent);
        }
        
        try
        {
            // The callback gets null only when testConnection returns normally. Every callback
            // call runs on this worker thread, not the UI thread, so the callback must switch
            // threads itself before touching views.
            mgr.testConnection();
            callback.credentialTestComplete(null);
        }
        catch (JSONServerOfflineException badServerEx)
        {
            // Offline and bad-login failures reach the callback as their own exception types, so
            // the callback can tell them apart with instanceof.
            callback.credentialTestComplete(badServerEx);
        }
        catch (InvalidLoginException invalLoginEx)
        {
            callback.credentialTestComplete(invalLoginEx);
        }
        catch (Exception ex)
        {
            callback.credentialTestComplete(ex);
        }
    }

}
