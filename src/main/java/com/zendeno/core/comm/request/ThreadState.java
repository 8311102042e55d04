/*
 * Lists the thread states a view can be filtered by, each with a numeric id, a space-padded
 * display label, a lookup key and a live flag. The constants are built in field initializers, then
 * grouped into ALL_STATES and NON_ALL_STATES in the static block and registered with the Enum_
 * runtime. The finders resolve a key, a trimmed label or an id to a constant. The key and label
 * finders return RUNNING for null and null for no match.
 */
package com.zendeno.core.comm.request;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ThreadState extends Enum_ implements Labeled {
    /**
     * Ids differ from ordinals: ALL has ordinal 0 but id 4, and NET_IO has ordinal 4 but id 5.
     */
    public static final ThreadState ALL = new ThreadState("ALL", 0, 4, "All states ", "all", true);
    public static final ThreadState RUNNING = new ThreadState("RUNNING", 1, 1, "Runnable ", "running", true);
    public static final ThreadState SLEEPING = new ThreadState("SLEEPING", 2, 2, "Waiting ", "waiting", false);
    public static final ThreadState BLOCKING = new ThreadState("BLOCKING", 3, 3, "Blocked ", "blocking", false);
    public static final ThreadState NET_IO = new ThreadState("NET_IO", 4, 5, "Net IO ", "netio", false);
    /**
     * This array is public and not final, so any caller can replace it. It holds every state
     * except ALL.
     */
    public static ThreadState[] NON_ALL_STATES;
    private static final ThreadState[] ALL_STATES;
    private int id;
    private String label;
    private String key;
    private boolean live;

    public static ThreadState[] values() {
        return ALL_STATES.clone();
    }

    public static ThreadState valueOf(String name) {
        return (ThreadState) Enum_.valueOf(ThreadState.class, name);
    }

    public int compareTo(Object o) {
        return super.compareTo((Enum_) o);
    }

    /**
     * A null key gives RUNNING, not ALL. An unknown key such as "idle" gives null, so callers must
     * check the result.
     */
    public static ThreadState findByKey(String key) {
        if (key == null) {
            return RUNNING;
        } else {
            for (ThreadState state : ALL_STATES) {
                if (state.getKey().equals(key)) {
                    return state;
                }
            }

            return null;
        }
    }

    public static ThreadState findByLabel(String label) {
        if (label == null) {
            return RUNNING;
        } else {
            for (ThreadState state : ALL_STATES) {
                // Only the stored label is trimmed, not the argument, so "Runnable" finds RUNNING
                // but "Runnable " with its space finds nothing.
                if (state.getLabel().trim().equals(label)) {
                    return state;
                }
            }

            return null;
        }
    }

    /**
     * Unlike the other two finders, this has no default for a missing value; an unknown id returns
     * null.
     */
    public static ThreadState findById(int id) {
        for (ThreadState state : ALL_STATES) {
            if (state.getId() == id) {
                return state;
            }
        }

        return null;
    }

    private ThreadState(String name, int ordinal, int id, String label, String key, boolean live) {
        super(name, ordinal);
        this.id = id;
        this.label = label;
        this.key = key;
        this.live = live;
    }

    public int getId() {
        return this.id;
    }

    public String getLabel() {
        return this.label;
    }

    public String getKey() {
        return this.key;
    }

    public boolean isLive() {
        return this.live;
    }

    public String toString() {
        return this.label;
    }

    static {
        NON_ALL_STATES = new ThreadState[]{RUNNING, SLEEPING, BLOCKING, NET_IO};
        // These arrays are filled after the constant initializers above have run, because static
        // initialization runs from top to bottom.
        ALL_STATES = new ThreadState[]{ALL, RUNNING, SLEEPING, BLOCKING, NET_IO};
        // register the constants with the retrotranslator enum runtime
        Enum_.setEnumConstants(ThreadState.class, values());
    }
}
