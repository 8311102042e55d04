/*
 * Names each way an object can be referred to or rooted, and serves as the kind of a
 * ReferrerEntry.
 */
package com.zendeno.core.model;

/**
 * How a referrer holds an object: through a field, an array element or a class, or as a GC root
 * of the named kind.
 */
public enum RefKind {
    STATIC_FIELD, ARRAY_ELEMENT, INSTANCE_FIELD, CLASS_LOADER, INSTANCE, CLASS,
    ROOT_UNKNOWN, JNI_GLOBAL, JNI_LOCAL, JAVA_FRAME, NATIVE_STACK, STICKY_CLASS, THREAD_BLOCK, MONITOR_USED,
    THREAD_OBJECT
}
