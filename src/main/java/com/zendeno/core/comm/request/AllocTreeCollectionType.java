/*
 * Defines three fixed choices for how an allocation tree is collected, each with a numeric id and
 * a display label. The static block creates the constants, gathers them in ALL_TYPES and registers
 * them with the Retrotranslator Enum_ runtime, which lets valueOf resolve them by name. findById
 * maps an id back to its constant, and toString returns the label rather than the constant name.
 */
package com.zendeno.core.comm.request;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class AllocTreeCollectionType extends Enum_ {
    public static final AllocTreeCollectionType LIVE_ONLY;
    public static final AllocTreeCollectionType LIVE_AND_GCED_WO_CLASS_RES;
    public static final AllocTreeCollectionType LIVE_AND_GCED;
    private int id;
    private String label;
    /**
     * The order of this array sets the order that values() returns and that findById searches.
     */
    private static final AllocTreeCollectionType[] ALL_TYPES;

    public static AllocTreeCollectionType[] values() {
        // Returns a copy, so callers cannot reorder or replace entries in the shared array.
        return ALL_TYPES.clone();
    }

    public static AllocTreeCollectionType valueOf(String name) {
        return (AllocTreeCollectionType) Enum_.valueOf(AllocTreeCollectionType.class, name);
    }

    public int compareTo(Object o) {
        return super.compareTo((Enum_) o);
    }

    /**
     * Scans the three constants in turn. An unknown id such as 4 throws AssertionError rather than
     * returning null.
     */
    public static AllocTreeCollectionType findById(int id) {
        for (AllocTreeCollectionType type : ALL_TYPES) {
            if (type.getId() == id) {
                return type;
            }
        }

        throw new AssertionError("no alloc tree collection type with id " + id + " found");
    }

    /**
     * The ordinal given to Enum_ is separate from the wire id: LIVE_ONLY has ordinal 0 but id 1.
     */
    private AllocTreeCollectionType(String name, int ordinal, int id, String label) {
        super(name, ordinal);
        this.id = id;
        this.label = label;
    }

    public int getId() {
        return this.id;
    }

    public String toString() {
        return this.label;
    }

    static {
        LIVE_ONLY = new AllocTreeCollectionType("LIVE_ONLY", 0, 1, "Live objects");
        LIVE_AND_GCED_WO_CLASS_RES = new AllocTreeCollectionType("LIVE_AND_GCED_WO_CLASS_RES", 1, 2, "Live and GCed objects without class-resolution");
        LIVE_AND_GCED = new AllocTreeCollectionType("LIVE_AND_GCED", 2, 3, "Live and GCed objects");
        // This must be assigned before setEnumConstants runs, because values() clones this array
        // and would fail on null.
        ALL_TYPES = new AllocTreeCollectionType[]{LIVE_ONLY, LIVE_AND_GCED_WO_CLASS_RES, LIVE_AND_GCED};
        // register the constants with the retrotranslator enum runtime
        Enum_.setEnumConstants(AllocTreeCollectionType.class, values());
    }
}
