/*
 * Integration tests start an embedded Jetty server on a free port that serves target/classes with
 * annotation scanning, then connect real WebSocket clients to /wppplugin-ws. Each test opens a
 * Client, which connects in its constructor and queues the text it receives, and sendToListener
 * installs a listener on the shared dispatcher and returns the session id and message it heard.
 * The server, URI and dispatcher are static and shared by all tests, so the listener is reset
 * after each test. Session counts are checked against a value read first, because the count is
 * shared across tests.
 */
package br.com.zendelio.api.wpplugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.l2software.api.chats.SocketDispatcher;
import br.com.l2software.api.chats.WAAbsSocketProxy;

import java.net.URI;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.websocket.ClientEndpointConfig;
import javax.websocket.CloseReason;
import javax.websocket.ContainerProvider;
import javax.websocket.Endpoint;
import javax.websocket.EndpointConfig;
import javax.websocket.MessageHandler;
import javax.websocket.Session;

import org.eclipse.jetty.annotations.AnnotationConfiguration;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.webapp.Configuration;
import org.eclipse.jetty.webapp.WebAppContext;
import org.eclipse.jetty.webapp.WebInfConfiguration;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Deploys target/classes as the host does: scanned, published through WebPluginClubConfig. */
class WppPluginWebSocketTest {

    private static Server server;
    private static URI uri;
    private static final SocketDispatcher dispatcher = WppPluginWebSocket.getSocketDispatcher();

    @BeforeAll
    static void startServer() throws Exception {
        // Port 0 lets the operating system pick a free port, which is read back when the URI is
        // built.
        server = new Server(0);
        WebAppContext context = new WebAppContext("target/classes", "/");
        context.setExtraClasspath("target/classes");
        // With parent-first loading, the web app uses the test's own classes, so the static
        // dispatcher and session count the tests read are the ones the endpoint updates.
        context.setParentLoaderPriority(true);
        // Annotation scanning lets the server find the WebSocket endpoint in target/classes.
        context.setConfigurations(new Configuration[] { new AnnotationConfiguration(), new WebInfConfiguration() });
        server.setHandler(context);
        server.start();
        // Server(int) creates a single connector, so index 0 is the one bound to the chosen port.
        uri = URI.create("ws://localhost:" + ((ServerConnector) server.getConnectors()[0]).getLocalPort() + "/wppplugin-ws");
    }

    @AfterAll
    static void stopServer() throws Exception {
        server.stop();
    }

    @AfterEach
    void removeListener() {
        // Resets the dispatcher with a null listener so a listener from one test does not take
        // messages meant for the next.
        dispatcher.addListener(null);
    }

    static class Client extends Endpoint {
        final BlockingQueue<String> received = new LinkedBlockingQueue<>();
        final CountDownLatch closed = new CountDownLatch(1);
        final Session session;

        Client() throws Exception {
            // connectToServer blocks until the handshake ends, and onOpen has registered the
            // message handler by then.
            session = ContainerProvider.getWebSocketContainer().connectToServer(this, ClientEndpointConfig.Builder.create().build(), uri);
        }

        @Override
        public void onOpen(Session session, EndpointConfig config) {
            session.addMessageHandler(new MessageHandler.Whole<String>() {
                @Override
                public void onMessage(String message) {
                    received.add(message);
                }
            });
        }

        @Override
        public void onClose(Session session, CloseReason reason) {
            // The count drops to zero once on close, which killSessionClosesClient waits for.
            closed.countDown();
        }

        String next() throws InterruptedException {
            // Returns null after five seconds, so a missing reply fails the assertion instead of
            // hanging the test.
            return received.poll(5, TimeUnit.SECONDS);
        }
    }

    /** Sets a listener through the dispatcher, sends from the client and returns what the listener got. */
    private static String[] sendToListener(Client client, String message) throws Exception {
        BlockingQueue<String[]> heard = new LinkedBlockingQueue<>();
        dispatcher.addListener(new WAAbsSocketProxy() {
            @Override
            public void onMessage(String session, String message) {
                heard.add(new String[] { session, message });
            }
        });
        client.session.getBasicRemote().sendText(message);
        // Returns null on timeout, so callers that index the result then throw instead of
        // asserting.
        return heard.poll(5, TimeUnit.SECONDS);
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Polls up to 100 times at 50 ms, about five seconds, then asserts once more.
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertTrue(condition.getAsBoolean());
    }

    @Test
    void countsSessionWhileOpen() throws Exception {
        int before = WppPluginWebSocket.getSessionCount();
        Client client = new Client();
        waitFor(() -> WppPluginWebSocket.getSessionCount() == before + 1);
        client.session.close();
        waitFor(() -> WppPluginWebSocket.getSessionCount() == before);
    }

    @Test
    void bouncesMessageWithoutListener() throws Exception {
        Client client = new Client();
        client.session.getBasicRemote().sendText("{\"text\": \"oi\"}");
        // With no listener set, the server sends the raw text back inside a bounce command as its
        // msg field.
        assertEquals("{\"cmd\": \"bounce\", \"type\": \"cmd\", \"msg\": {\"text\": \"oi\"}}", client.next());
        client.session.close();
    }

    @Test
    void listenerGetsMessageInsteadOfBounce() throws Exception {
        Client client = new Client();
        assertEquals("oi", sendToListener(client, "oi")[1]);
        // Nothing arriving within 500 ms shows the listener replaced the bounce.
        assertNull(client.received.poll(500, TimeUnit.MILLISECONDS));
        client.session.close();
    }

    @Test
    void sendTextReachesOnlyAConnectedSession() throws Exception {
        Client client = new Client();
        // The id the listener heard is the server-side session id, so sendText reaches this client
        // and returns true.
        assertTrue(dispatcher.sendText(sendToListener(client, "oi")[0], "for this client"));
        assertEquals("for this client", client.next());
        assertFalse(dispatcher.sendText("no-such-session", "oi"));
        client.session.close();
    }

    @Test
    void killSessionClosesClient() throws Exception {
        Client client = new Client();
        String session = sendToListener(client, "oi")[0];
        int before = WppPluginWebSocket.getSessionCount();
        WppPluginWebSocket.killSession(session);
        assertTrue(client.closed.await(5, TimeUnit.SECONDS));
        // The count has dropped by one by the time the client's close callback runs.
        assertEquals(before - 1, WppPluginWebSocket.getSessionCount());
    }
}
