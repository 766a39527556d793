package com.dorlalor.osvv.msgmanagement;

/**
 * The callback required by the {@link CredentialTestThread} class for credential test
 * completions.
 */
public interface CredentialTestCallback
{
    /**
     * Called when a credential test is completed. If the test is successful the exception
     * object will be null. If the test failed it will contain information on the cause of
     * the failure.
     * 
     * @param ex        The exception object, this will be null if the test was a success.
     */
    public void credentialTestComplete(Exception ex);
}
