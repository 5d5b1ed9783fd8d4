/*
 * Stand-in for the chats API (br.com.l2software.api.chats), which no registry serves:
 * only the members the plug-in calls.
 */
package br.com.l2software.api.chats;

public abstract class WAAbsSocketProxy {

    public abstract void onMessage(String session, String message);
}
