/*
 * Exposes only WppPluginWebSocket as an annotated WebSocket endpoint to the container. Whatever
 * annotated classes the scan finds are ignored, and this method does not add any programmatic
 * endpoint configs.
 */
package br.com.zendelio.api.wpplugin;

import java.util.HashSet;
import java.util.Set;

import javax.websocket.Endpoint;
import javax.websocket.server.ServerApplicationConfig;
import javax.websocket.server.ServerEndpointConfig;

public class WebPluginClubConfig implements ServerApplicationConfig {
    @Override
    public Set<ServerEndpointConfig> getEndpointConfigs(Set<Class<? extends Endpoint>> endpointClasses) {
        return null;
    }

    @Override
    public Set<Class<?>> getAnnotatedEndpointClasses(Set<Class<?>> scanned) {
        Set<Class<?>> results = new HashSet<Class<?>>();

        // The scanned set is not consulted, so only this class is deployed as an annotated
        // endpoint.
        results.add(WppPluginWebSocket.class);

        return results;
    }
   
}
