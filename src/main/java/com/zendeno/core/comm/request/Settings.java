/*
 * Holds an int id, an enabled flag and an AllocTreeCollectionType mode, all set only in the
 * constructor. It has getters but no write method, so it is not sent as command data itself.
 */
package com.zendeno.core.comm.request;

/**
 * Recording settings that a request names: their id, whether they are on, and the collection mode.
 */
public class Settings {
    private int id;
    private boolean enabled;
    private AllocTreeCollectionType mode;

    public Settings(int id, boolean enabled, AllocTreeCollectionType mode) {
        this.id = id;
        this.enabled = enabled;
        this.mode = mode;
    }

    public int getId() {
        return this.id;
    }

    public boolean isEnabled() {
        return this.enabled;
    }

    public AllocTreeCollectionType getMode() {
        return this.mode;
    }
}
