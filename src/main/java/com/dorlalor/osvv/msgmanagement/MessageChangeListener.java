package com.dorlalor.osvv.msgmanagement;

/**
 * This interface is for notifier for changes in the message state. This will be used for
 * when {@link MessageManager} refreshes it's message cache and we want the UI to be notified.
 */
public interface MessageChangeListener
{
    /**
     * Called when the message store has changed in any way. This may be from a refresh,
     * a message being deleted or when a new message is added to the cache outside of the
     * refresh call. This will be called every time so just assume something has changed
     * and update the UI accordingly.
     */
    public void onMessageStoreChanged();
    
    /**
     * Called if it has been determined that the server is offline.
     */
    public void onServerOffline();
    
    /**
     * Called when a sync operation is starting. This may called for a manual or refresh cycle
     * sync.
     */
    public void onSyncStarted();
    
    /**
     * Called when a sync operation is finished. This may called for a manual or refresh cycle
     * sync.
     */
    public void onSyncEnded();
}
