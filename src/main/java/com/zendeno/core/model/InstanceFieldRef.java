/*
 * Pairs a class's named reference with the id of the object it points to. The name is fixed, while
 * the target is a boxed Long that setTarget may replace later.
 */
package com.zendeno.core.model;

/**
 * A class's named reference (super class, class loader, signers, protection domain) and the object
 * it refers to.
 */
public class InstanceFieldRef {
    private final String name;
    private Long target;

    public InstanceFieldRef(String name, Long target) {
        this.name = name;
        this.target = target;
    }

    public String getName() {
        return name;
    }

    public Long getTarget() {
        return target;
    }

    public void setTarget(Long target) {
        this.target = target;
    }
}
