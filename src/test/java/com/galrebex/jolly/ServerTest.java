package com.galrebex.jolly;

import org.junit.After;
import org.junit.Before;

import schoolserver.SchoolServer;

/**
 * A test against the school server stand-in, which runs on url_home's port during each test.
 */
public abstract class ServerTest {
    /**
     * A new server for each test; a test may replace it, and the current one is stopped.
     */
    SchoolServer server;

    @Before
    public void startServer() throws Exception {
        server = TestHost.startServer();
    }

    @After
    public void stopServer() {
        server.stop();
    }
}
