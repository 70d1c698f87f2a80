package com.qualedex.babbage.net;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;

import com.qualedex.babbage.Babbage;
import com.qualedex.babbage.model.DatastoreTest;
import com.sun.net.httpserver.HttpServer;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class NetworkClientTest {
    @Test
    public void environmentAndTokenReachANewClient() throws Exception {
        final List<String> requests = new ArrayList<String>();
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            requests.add(exchange.getRequestURI() + " " + new String(exchange.getRequestBody().readAllBytes()));
            exchange.sendResponseHeaders(200, -1);
            exchange.close();
        });
        server.start();
        try {
            RuntimeEnvironment.getApplication().getSharedPreferences("functional_test_properties",
                    Context.MODE_PRIVATE).edit().putString("host_address", "localhost:" + server.getAddress().getPort())
                    .commit();
            DatastoreTest.initialize(Client.Environment.LOCALHOST, "", null);
            Babbage.configureApiToken("t1", Client.Environment.LOCALHOST);
            new NetworkClient().activateAccount("alice", "pw", Client.Environment.LOCALHOST);
            assertEquals(1, requests.size());
            assertTrue(requests.get(0), requests.get(0).startsWith("/api/alice/authenticate.json "));
            assertTrue(requests.get(0), requests.get(0).contains("\"token\":\"t1\""));

            // Tokens are kept per environment.
            Babbage.configureEnvironment(Client.Environment.SANDBOX);
            assertEquals("", Babbage.getAPIToken());
            assertEquals("shield-sandbox.portal.example", new NetworkClient().getBaseUrl().getHost());
        } finally {
            server.stop(0);
        }
    }
}
