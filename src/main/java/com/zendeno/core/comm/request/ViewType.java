/*
 * Lists the views: methods, classes, packages and Java EE components, each with an id, a
 * space-padded label and a lookup key. The static block groups the constants into ALL_VIEWS and
 * NON_METHOD_VIEWS and registers them with the Enum_ runtime, so valueOf works by name. findByKey
 * and findByLabel return METHOD for null and null for no match.
 */
package com.zendeno.core.comm.request;

import net.sf.retrotranslator.runtime.java.lang.Enum_;

public final class ViewType extends Enum_ implements Labeled {
    /**
     * For every view the id equals the ordinal, from METHOD at 0 to J2EE_COMPONENTS at 3.
     */
    public static final ViewType METHOD = new ViewType("METHOD", 0, 0, "Methods ", "method");
    public static final ViewType CLASS = new ViewType("CLASS", 1, 1, "Classes ", "class");
    public static final ViewType PACKAGE = new ViewType("PACKAGE", 2, 2, "Packages ", "package");
    public static final ViewType J2EE_COMPONENTS = new ViewType("J2EE_COMPONENTS", 3, 3, "Java EE Components ", "component");
    private static final ViewType[] NON_METHOD_VIEWS;
    private static final ViewType[] ALL_VIEWS;
    private int id;
    private String label;
    private String key;

    public static ViewType[] values() {
        return ALL_VIEWS.clone();
    }

    public static ViewType valueOf(String name) {
        return (ViewType) Enum_.valueOf(ViewType.class, name);
    }

    public int compareTo(Object o) {
        return super.compareTo((Enum_) o);
    }

    /**
     * Unlike values(), this returns the shared array itself, so a caller writing into it changes
     * what later callers see.
     */
    public static ViewType[] getNonMethodViews() {
        return NON_METHOD_VIEWS;
    }

    public static ViewType findByKey(String key) {
        if (key == null) {
            return METHOD;
        } else {
            for (ViewType type : ALL_VIEWS) {
                if (type.getKey().equals(key)) {
                    return type;
                }
            }

            return null;
        }
    }

    /**
     * Only the stored label is trimmed: "Classes" finds CLASS, while "Classes " with its space
     * finds nothing.
     */
    public static ViewType findByLabel(String label) {
        if (label == null) {
            return METHOD;
        } else {
            for (ViewType type : ALL_VIEWS) {
                if (type.getLabel().trim().equals(label)) {
                    return type;
                }
            }

            return null;
        }
    }

    private ViewType(String name, int ordinal, int id, String label, String key) {
        super(name, ordinal);
        this.id = id;
        this.label = label;
        this.key = key;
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

    public String toString() {
        return this.label;
    }

    static {
        NON_METHOD_VIEWS = new ViewType[]{CLASS, PACKAGE, J2EE_COMPONENTS};
        // This must be assigned before setEnumConstants, because values() clones this array.
        ALL_VIEWS = new ViewType[]{METHOD, CLASS, PACKAGE, J2EE_COMPONENTS};
        // register the constants with the retrotranslator enum runtime
        Enum_.setEnumConstants(ViewType.class, values());
    }
}
