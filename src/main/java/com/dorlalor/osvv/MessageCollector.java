package com.dorlalor.osvv;

/** Simple interface thats used to collect new messages. */
public interface MessageCollector
{
    /**
     * Method to add a message.
     * @param msg   The message to add.
     */
    public void addMessage(String msg);
}
