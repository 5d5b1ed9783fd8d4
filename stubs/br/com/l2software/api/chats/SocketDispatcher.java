/*
 * Stand-in for the chats API (br.com.l2software.api.chats), which no registry serves:
 * only the members the plug-in calls.
 */
package br.com.l2software.api.chats;

public abstract class SocketDispatcher {

    static SocketDispatcher registered = null;

    public static void register(SocketDispatcher dispatcher) {
        registered = dispatcher;
    }

    public abstract boolean sendText(String session, String msg);

    public abstract void addListener(WAAbsSocketProxy proxy);
}
