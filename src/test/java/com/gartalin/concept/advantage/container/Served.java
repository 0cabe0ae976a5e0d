package com.gartalin.concept.advantage.container;

import org.junit.AfterClass;
import org.junit.BeforeClass;

/** A test class that talks to the server: the stand-in runs around the class. */
public abstract class Served {

    /**
     * Starts once before the class's first test and stops after its last, so all its tests share
     * one server.
     */
    @BeforeClass
    public static void serve() throws Exception {
        Host.startServer();
    }

    @AfterClass
    public static void shutDown() {
        Host.stopServer();
    }
}
