/*
 * Holds the listener id fixed at construction; subclasses read it through getListenerId to address
 * their events.
 */
package com.pelrivia.android;

/**
 * Base of a class that the game creates with a listener id; its events go to that id.
 */
public class NativeClass {
    private final int listenerId;

    public NativeClass(int listenerId) {
        this.listenerId = listenerId;
    }

    public int getListenerId() {
        return listenerId;
    }
}
