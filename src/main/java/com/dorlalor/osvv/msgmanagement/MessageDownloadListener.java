package com.dorlalor.osvv.msgmanagement;

/**
 * Interface to the partial message download process.
 */
public interface MessageDownloadListener
{
    /**
     * Called when the message audio download is starting.
     */
    public void downloadStarted();
    
    /**
     * Called with notification of the download progress.
     * 
     * @param percent       The percentage of data downloaded.
     */
    public void downloadProgress(int percent);
    
    /**
     * Called when a download operation has completed successfully.
     */
    public void downloadComplete();
    
    /**
     * Called when a download operation has failed.
     */
    public void downloadFailed();
}
