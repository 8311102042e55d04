/*
 * Numbers each command and answer type for the wire and maps a received id back to its type.
 */
package com.zendeno.core.comm;

/**
 * The type of a command and of its answer, sent as its id. Id 0 is kept free: an answer of type 0
 * means "no answer".
 */
public enum MessageType {
    /**
     * The ids run from 1 to 57 in declaration order, so each id is the ordinal plus one.
     * PacketCases relies on ordinals, not ids, so inserting a constant shifts its table but not
     * the wire ids.
     */
    PROTOCOL_VERSION(1), SESSION_INIT(2), HANDSHAKE(3), SESSION_START(4), NAME_MAP(5), POLL(6), ATTACH(7),
    SNAPSHOT(8), DATA(9), LOAD(10), RESYNC(11), HANDLER(12), FILE_TRANSFER(13), DISCONNECT(14),
    DISCONNECT_KEEP_AGENT(15), EXIT(16),
    DOMINATOR_SUMMARY(17), OBJECT_LIST(18), OBJECT_DETAILS(19), HEAP_INFO(20), CLASS_STATS(21), QUERY(22),
    FIELD_VALUES(23), FIELD_VALUES_RAW(24), CLASS_INSTANCES(25), INSTANCE_LIST(26), OBJECT_PATH(27),
    CLASS_OBJECT(28), STATS(29), REFERRER_LIST(30), OBJECT_TREE(31), ENRICH_ALL(32), ENRICH(33),
    STATUS(34), INFO(35), EVENT(36), OBJECT_REQUEST(37), CLASS_DUMP(38), THREAD_STATES(39), EMPTY(40), GC(41),
    HEAP_DUMP(42), LIST(43), CONFIG(44), EVENT_FILTERS(45), RESET(46), TRANSFER(47), FLAGS(48), THREADS(49),
    START(50), DATA_PACKET(51), STOP(52), REPORT(53), OBJECT_DUMP(54), CONFIGURE(55), EXTRA_INFO(56), PING(57);

    private final int id;

    MessageType(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    /**
     * A linear scan over 57 values. 0 and any unknown id throw IllegalArgumentException, so a
     * caller must test for the "no answer" 0 before calling.
     */
    public static MessageType fromId(int id) {
        for (MessageType type : values()) {
            if (type.id == id) {
                return type;
            }
        }
        throw new IllegalArgumentException("unknown message type " + id);
    }
}
