/*
 * Checks how CesiumConfigReader fills a CesiumConfig from Properties: defaults for absent keys,
 * the websocket URL derived from baseURL, and suffixes appended only where missing.
 */
package com.zenmedex.tex;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Properties;

import org.junit.jupiter.api.Test;

class CesiumConfigReaderTest {

    /**
     * Takes alternating keys and values; an odd count runs past the array's end.
     */
    private static CesiumConfig parse(String... keysAndValues) {
        Properties properties = new Properties();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            properties.setProperty(keysAndValues[i], keysAndValues[i + 1]);
        }
        return new CesiumConfigReader().parse(properties);
    }

    @Test
    void missingKeysTakeTheirDefaults() {
        CesiumConfig config = parse("texId", "tex-1");
        // Both default URLs use secure schemes on the same host.
        assertEquals("https://app.jobrunner.example/cesium/api/v1", config.getBaseURL());
        assertEquals("wss://app.jobrunner.example/messages/websocket/connect", config.getProxyURL());
        assertEquals(600, config.getHeartBeatPeriod());
        assertEquals(14400, config.getTaskExpiryTimeInSeconds());
        assertEquals(120, config.getMessagePollerPeriod());
        assertFalse(config.isAcknowledgeSocketMessage());
        assertFalse(config.isWebsocketAuthzEnabled());
    }

    @Test
    void plainHttpGivesPlainWebsocket() {
        // With http the derived proxy uses ws on the same host and port, and the base gains
        // /cesium/api/v1.
        CesiumConfig config = parse("baseURL", "http://localhost:8080");
        assertEquals("http://localhost:8080/cesium/api/v1", config.getBaseURL());
        assertEquals("ws://localhost:8080/messages/websocket/connect", config.getProxyURL());
    }

    @Test
    void proxyAddsOnlyTheMissingSuffixes() {
        // A base ending in /cesium only gets /api/v1 added, and a proxy that already has a path is
        // left as given.
        assertEquals("http://h/cesium/api/v1", parse("baseURL", "http://h", "proxyURL", "ws://p").getBaseURL());
        assertEquals("http://h/cesium/api/v1", parse("baseURL", "http://h/cesium", "proxyURL", "ws://p").getBaseURL());
        CesiumConfig full = parse("baseURL", "http://h/cesium/api/v1", "proxyURL", "ws://p/socket");
        assertEquals("http://h/cesium/api/v1", full.getBaseURL());
        assertEquals("ws://p/socket", full.getProxyURL());
    }
}
