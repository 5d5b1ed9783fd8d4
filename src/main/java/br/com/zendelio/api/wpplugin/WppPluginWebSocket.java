/*
 * Keeps the open WebSocket sessions at "/wppplugin-ws" in a static synchronized map keyed by the
 * container session id, and relays text between them and one shared listener. Incoming text goes
 * to the registered WAAbsSocketProxy or, when none is set, is echoed back wrapped in a bounce
 * command. Outgoing text goes through sendMessage, called directly or via the lazily created
 * SocketDispatcher that checkInit registers on open. Sessions leave the map on close, on error, or
 * through killSession.
 */
package br.com.zendelio.api.wpplugin;

import br.com.l2software.api.chats.SocketDispatcher;
import br.com.l2software.api.chats.WAAbsSocketProxy;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.websocket.CloseReason;
import javax.websocket.EndpointConfig;
import javax.websocket.OnClose;
import javax.websocket.OnError;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.server.ServerEndpoint;

@ServerEndpoint(value = "/wppplugin-ws")
public class WppPluginWebSocket 
{

	
    /**
     * Keyed by Session.getId(). Each single get, put or remove is atomic, but the get-then-remove
     * sequences below run as separate steps.
     */
    private static Map<String, Session> sessions = Collections.synchronizedMap(new HashMap<String, Session>());
    private static final Logger LOGGER = Logger.getLogger(WppPluginWebSocket.class.getName());
    /**
     * Built on the first getSocketDispatcher call and reused after that.
     */
    private static SocketDispatcher _instance = null;
    /**
     * Shared by every connection. Both addListener paths overwrite it, so the last call wins.
     * While it is null, onMessage bounces the text back.
     */
    private static WAAbsSocketProxy _listener = null;
    
    public static SocketDispatcher getSocketDispatcher() {
    	if(_instance == null) {
    		// The anonymous dispatcher forwards sends to sendMessage, so its session argument must
    		// be a key of sessions.
    		_instance = new SocketDispatcher() {
    			
				@Override
				public boolean sendText(String session, String msg) {
					return WppPluginWebSocket.sendMessage(session, msg);
				}
				
				@Override
				public void addListener(WAAbsSocketProxy proxy) {
				   _listener = proxy;	
				}
			};
    	}
		return _instance;
	}
    
    /**
     * This is an instance field, so the registration in checkInit happens once per endpoint
     * instance rather than once per application.
     */
    private boolean _isLoaded = false;
    
    private void checkInit() {
    	
		if(!_isLoaded){
			SocketDispatcher.register(WppPluginWebSocket.getSocketDispatcher());
			System.out.println("WPP: Listener criado.");	
			_isLoaded = true;
		}
		
	}
    
	protected static void addListener(WAAbsSocketProxy proxy) {
		_listener = proxy;
	}

	/**
     * Total WebSockets Connected
     */
    public static int getSessionCount() {
        return sessions.size();
    }
    
    public static void killSession(String sessionId) {
    	Session vSession = sessions.get(sessionId);
    	if (vSession != null) {
    		System.out.println(vSession.getId() + " Erro.");
    		try {
                // A session that is already closed is only dropped from the map.
                if(vSession.isOpen()) {
                    vSession.close();
                    vSession= null;
                }
                sessions.remove(sessionId);
            } catch (IOException e) {
                e.printStackTrace();
            }
    	}else {
    		LOGGER.log(Level.WARNING, "WPP: Session to kill not found: {0}", sessionId);
    	}
	}

	/**
     * @param account_id o account id
     */
    public static boolean sendMessage(String account_id, String message) {
        // The key is whatever onOpen stored, which is the container session id, despite the
        // parameter name.
        Session vSession = sessions.get(account_id);

        // Se o account id não estiver disponível…
        if (vSession == null) {
            LOGGER.log(Level.INFO, "WPP: Account id not found: {0}.", account_id);
            return false;
        }
        
        if (vSession.isOpen()) {
            try {
                System.out.println("WPP: '" + message + "'.");
                // This is a blocking send. The method returns true only when sendText finishes
                // without an IOException.
                vSession.getBasicRemote().sendText(message);
                return true;
            } catch (IOException e) {
                e.printStackTrace();
                LOGGER.log(Level.INFO, "WPP: SESSION WAS CLOSED: {0}.", account_id);
                return false;
            }
        } else {
            LOGGER.log(Level.WARNING, "WPP: SESSION NOT OPEN: {0}.", account_id);
            return false;
        }
    }
    
    /**
     * @OnOpen allows us to intercept the creation of a new session. The session
     * is registered, replacing any previous one with the same id.
     */
    @OnOpen
    public void onOpen(Session session,EndpointConfig config){
    	
        LOGGER.log(Level.WARNING, "WPP: Session OPEN: {0}", session.getId());
        // Both limits are 8388608 bytes, which is 8 × 1024 × 1024, so incoming messages of up to 8
        // MiB are accepted.
        session.setMaxBinaryMessageBufferSize(8388608);
        session.setMaxTextMessageBufferSize(8388608);

        Session vSession = sessions.get(session.getId());

        // Se o session id já estiver cadastrado por ele tentar ou se conectar mais de uma vez…
        if (vSession != null) {
            // An earlier session stored under the same id is closed and removed before this one
            // replaces it.
            removeSession(session.getId());
        }

        sessions.put(session.getId(), session);
        // Registers the shared dispatcher the first time this instance opens a session.
        checkInit();
    }    
    
    /**
     * When a user sends a message to the server, this method will intercept the
     * message and allow us to react to it. For now the message is read as a
     * String.
     */
    @OnMessage
    public void onMessage(Session session, String message) 
    {
        System.out.println("WPP: Session " + session.getId() + ", MESSAGE: " + message);

        if(_listener!=null) {
        	// Only the session id and the text reach the listener. Replies go back through the
        	// dispatcher's sendText.
        	_listener.onMessage(session.getId(), message);
        }else {
        	
            LOGGER.log(Level.WARNING,
                    "WPP: Session " + session.getId() + " MESSAGE: {0}", message);
            
            //Bounce...
            try {
                // The message is inserted unquoted as the value of msg. For example, an incoming
                // {"a":1} yields {"cmd": "bounce", "type": "cmd", "msg": {"a":1}}.
                session.getBasicRemote().sendText("{\"cmd\": \"bounce\", \"type\": \"cmd\", \"msg\": " + message + "}");
            	
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }   
    
    /**
     * The user closes the connection.
     */
    @OnClose
    public void onClose(Session session, CloseReason reason) {
        LOGGER.log(Level.INFO, "WPP: Close connection for client: {0}. Reason: {1} - {2}",
                new Object[]{session.getId(), reason.getCloseCode(), reason.getReasonPhrase()});

        // Also closes the session if the container still reports it as open.
        removeSession(session.getId());
    }

    @OnError
    public void onError(Throwable exception, Session session) {
        LOGGER.log(Level.INFO, "WPP: Error for client: {0}. Cause : {1}", new Object[]{session.getId(), exception.getMessage()});
        exception.printStackTrace();
        // After an error the session is closed and forgotten, just as it is on a normal close.
        removeSession(session.getId());
    }
    
    /**
     * 
     * @param session_id cliente_id
     */
    private void removeSession(String session_id) 
    {
        // Does nothing for an unknown id. This covers a session that never finished opening or was
        // already removed.
        Session vSession = sessions.get(session_id);

        // Se o session id não estiver disponível para conexão, naõ deu tempo de entrar ou já saiu…
        if (vSession != null) {
            if (vSession.isOpen()) {
                try {
                    vSession.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            vSession = null;
            sessions.remove(session_id);
        }
    }
}
