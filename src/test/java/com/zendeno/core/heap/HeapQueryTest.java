/*
 * Queries a live snapshot of this JVM over a PollingConnection: object details, field values of a
 * view, referrers and outgoing references, the capacity cut-off, thread roots, a class object's
 * statics and the referrer list of a view. takeSnapshot builds the object graph, parks a thread
 * that holds a Rooted, starts the agent's offline listener on a free port, asks for a SNAPSHOT and
 * waits for the heap. It then looks up the two Node objects and stores their table indexes in a
 * and b, which every test uses. All tests share the one connection, which disconnect closes after
 * releasing the parked thread.
 */
package com.zendeno.core.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.internal.PollingConnection;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.request.FieldValuesRequest;
import com.zendeno.core.comm.request.HeapSession;
import com.zendeno.core.comm.request.IdRequest;
import com.zendeno.core.comm.request.ItemListRequest;
import com.zendeno.core.comm.request.ObjectListRequest;
import com.zendeno.core.comm.request.SelectionRequest;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.ClassObjectResponse;
import com.zendeno.core.comm.response.FieldValueResponse;
import com.zendeno.core.comm.response.ObjectDetailsResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ReferrerListResponse;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.FieldReference;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ReferrerEntry;
import com.zendeno.core.util.collection.LongCursor;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CountDownLatch;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The stand-in agent dumps this JVM, so the heap holds the test's graph: Node.first is a, whose
 * next is b, also held by Node.second; a's items hold one Leaf three times; a Rooted object is held
 * only by a parked thread's local variable.
 */
public class HeapQueryTest {
    /**
     * The inherited stamp, always 99, checks that superclass fields appear in Node's field list.
     */
    static class Base {
        long stamp = 99;
    }

    static class Node extends Base {
        static Node first;
        static Node second;
        /**
         * Counts constructor calls, 2 here, and is compared with the value read from the class
         * object.
         */
        static int created;
        int number;
        Node next;
        String label;
        /**
         * All three slots point to one Leaf, so that Leaf has three referrer entries from a single
         * array.
         */
        Object[] items;

        Node(int number, String label) {
            this.number = number;
            this.label = label;
            created++;
        }
    }

    static class Leaf {
    }

    static class Rooted {
    }

    /**
     * parked tells takeSnapshot the thread holds its Rooted; release lets the thread end once the
     * tests are done.
     */
    static final CountDownLatch parked = new CountDownLatch(1);
    static final CountDownLatch release = new CountDownLatch(1);
    static PollingConnection connection;
    /**
     * Table indexes of Node.first and Node.second in the snapshot, set by takeSnapshot.
     */
    static int a;
    static int b;

    @BeforeClass
    public static void takeSnapshot() throws Exception {
        Node.first = new Node(1, "alpha");
        // A label with characters beyond ASCII checks that string text is decoded correctly.
        Node.second = new Node(-2, "b\u00fc\u20ac");
        Node.first.next = Node.second;
        Node.first.items = new Object[3];
        Arrays.fill(Node.first.items, new Leaf());
        new Thread(HeapQueryTest::keepRooted).start();
        // Waiting until the thread holds its Rooted makes sure the snapshot sees that frame.
        parked.await();
        int port;
        // Binding port 0 finds a free port, which is closed again so the listener can bind it.
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Agent.startOfflineListener(port);
        // Every message gets a new HeapSession, and MEMORY keeps the analysis in memory only.
        connection = new PollingConnection("localhost", port, 3, message -> new HeapSession(),
                new HeapSnapshotTest.Events(), CommOutput.MEMORY);
        connection.launch();
        connection.addCommand(MessageType.SNAPSHOT, new HeapSession());
        HeapSnapshotTest.awaitHeap(connection);
        // Node has two instances; the one whose number field is 1 is Node.first, the other
        // Node.second.
        for (long index : instances(Node.class)) {
            if (value(details((int) index), "number") == 1) {
                a = (int) index;
            } else {
                b = (int) index;
            }
        }
    }

    static void keepRooted() {
        // local is held only by this frame; using it after the wait keeps it live across await, so
        // the snapshot shows it as a frame root.
        Rooted local = new Rooted();
        parked.countDown();
        try {
            release.await();
        } catch (InterruptedException e) {
        }
        System.identityHashCode(local);
    }

    @AfterClass
    public static void disconnect() throws Exception {
        // Releasing first lets the parked thread finish before the connection is closed.
        release.countDown();
        connection.disconnect(false);
        connection = null;
    }

    static Object ask(MessageType type, CommandData request) throws Exception {
        return connection.executeNow(type, request);
    }

    /** The table indexes of a class's instances, from a QUERY view. */
    static List<Long> instances(Class<?> type) throws Exception {
        // The QUERY builds a view of the class's instances in view 0, and the cursor is drained
        // into a list.
        long classId = HeapSnapshotTest.find(HeapSnapshotTest.classStats(connection, 0), type.getName()).getClassId();
        ItemListRequest query = new ItemListRequest(0, Collections.singletonList(new ProfileEntry(RecordType.INSTANCE, classId)), false);
        LongCursor it = ((ErrorMessage) ask(MessageType.QUERY, query)).getIndex().cursor();
        List<Long> result = new ArrayList<Long>();
        while (it.hasNext()) {
            result.add(it.next());
        }
        return result;
    }

    static InstanceItem details(int index) throws Exception {
        return (InstanceItem) ((ObjectDetailsResponse) ask(MessageType.OBJECT_DETAILS, new IdRequest(index))).getItem();
    }

    /**
     * Gives a field's position in the given list; a missing name fails with an AssertionError
     * naming the field.
     */
    static int column(List<FieldType> fields, String name) {
        for (int i = 0; i < fields.size(); i++) {
            if (fields.get(i).getName().equals(name)) {
                return i;
            }
        }
        throw new AssertionError(name);
    }

    static long value(InstanceItem item, String field) {
        // The values array runs parallel to the class's getFields list.
        return item.getValues()[column(item.getHeapClass().getFields(), field)];
    }

    /**
     * In these tests filtered false lists the object's referrers, and true its outgoing
     * references, limited to ids when given.
     */
    static Collection<ReferrerEntry> list(long index, int capacity, boolean filtered, List<Long> ids) throws Exception {
        return ((ObjectListResponse) ask(MessageType.OBJECT_LIST, new ObjectListRequest(index, capacity, filtered, ids))).getEntries();
    }

    static int indexOf(InstanceItem holder, String field) throws Exception {
        // Walks the holder's outgoing references, picks the one at the field's column and returns
        // its target's index; used to reach a label String.
        for (ReferrerEntry entry : list(holder.getIndex(), 0, true, null)) {
            if (entry.getColumn() == column(holder.getHeapClass().getFields(), field)) {
                return ((FieldReference) entry).getSource().getIndex();
            }
        }
        throw new AssertionError(field);
    }

    @Test
    public void objectDetailsGiveClassValuesAndStringText() throws Exception {
        InstanceItem first = details(a);
        InstanceItem second = details(b);
        assertEquals(Node.class.getName(), first.getHeapClass().getName());
        assertEquals(99, value(first, "stamp"));
        assertEquals(-2, value(second, "number"));
        // A raw reference value is the target's object id, not its table index; 0 marks a null
        // reference, as b's next.
        assertEquals(second.getId(), value(first, "next"));
        assertEquals(0, value(second, "next"));
        assertEquals("alpha", details(indexOf(first, "label")).getText());
        assertEquals("b\u00fc\u20ac", details(indexOf(second, "label")).getText());
    }

    @Test
    public void fieldValuesOfAViewResolvedOrRawDeepOrNot() throws Exception {
        // A view holding only a.
        SelectionRequest select = new SelectionRequest(0, Collections.singletonList((long) a), false, false, false);
        int view = ((ErrorMessage) ask(MessageType.QUERY, select)).getIndex().getId();
        // The raw answer keeps one value per field with references as ids; the resolved one has
        // one value fewer and turns references into table indexes, as next equal to b shows.
        InstanceItem raw = (InstanceItem) ((FieldValueResponse) ask(MessageType.FIELD_VALUES_RAW, new FieldValuesRequest(view, true))).getItem();
        InstanceItem resolved = (InstanceItem) ((FieldValueResponse) ask(MessageType.FIELD_VALUES, new FieldValuesRequest(view, false))).getItem();
        List<FieldType> fields = raw.getHeapClass().getFields();
        assertEquals(fields.size(), raw.getValues().length);
        assertEquals(99, raw.getValues()[column(fields, "stamp")]);
        assertEquals(details(b).getId(), raw.getValues()[column(fields, "next")]);
        assertEquals(fields.size() - 1, resolved.getValues().length);
        assertEquals(b, resolved.getValues()[column(fields, "next")]);
        assertEquals(1, resolved.getValues()[column(fields, "number")]);
    }

    @Test
    public void referrersShowStaticFieldAndInstanceField() throws Exception {
        List<RefKind> kinds = new ArrayList<RefKind>();
        ClassDump nodeClass = null;
        // b has two referrers: the Node class object through static second, and a through next.
        for (ReferrerEntry entry : list(b, 10, false, null)) {
            kinds.add(entry.getKind());
            if (entry.getKind() == RefKind.STATIC_FIELD) {
                nodeClass = (ClassDump) entry.getItem();
                // A static field's column is counted in the class's getFieldTypes list, an
                // instance field's in getFields.
                assertEquals(column(nodeClass.getHeapClass().getFieldTypes(), "second"), entry.getColumn());
            } else {
                assertEquals(a, entry.getItem().getIndex());
                assertEquals(column(entry.getItem().getHeapClass().getFields(), "next"), entry.getColumn());
            }
        }
        assertEquals(2, kinds.size());
        assertTrue(kinds.contains(RefKind.STATIC_FIELD) && kinds.contains(RefKind.INSTANCE));

        // Outgoing references of the class object limited to a give one entry: the static field
        // first.
        Collection<ReferrerEntry> statics = list(nodeClass.getIndex(), 10, true, Collections.singletonList((long) a));
        assertEquals(1, statics.size());
        FieldReference ref = (FieldReference) statics.iterator().next();
        assertEquals(RefKind.STATIC_FIELD, ref.getKind());
        assertEquals(a, ref.getSource().getIndex());
    }

    @Test
    public void outgoingRefsAreLimitedToTheGivenIds() throws Exception {
        // a refers to b, its label and its items array; the ids list keeps only b, reached through
        // next.
        Collection<ReferrerEntry> refs = list(a, 10, true, Collections.singletonList((long) b));
        assertEquals(1, refs.size());
        FieldReference ref = (FieldReference) refs.iterator().next();
        assertEquals(column(details(a).getHeapClass().getFields(), "next"), ref.getColumn());
        assertEquals(b, ref.getSource().getIndex());
    }

    @Test
    public void referrersStopAtTheCapacity() throws Exception {
        long leaf = instances(Leaf.class).get(0);
        // The Leaf has three referrer entries; capacity 3 holds them all untruncated, capacity 2
        // returns two and sets the truncated flag.
        ObjectListResponse all = (ObjectListResponse) ask(MessageType.OBJECT_LIST, new ObjectListRequest(leaf, 3, false, null));
        assertFalse(all.isTruncated());
        assertEquals(3, all.getEntries().size());
        ObjectListResponse cut = (ObjectListResponse) ask(MessageType.OBJECT_LIST, new ObjectListRequest(leaf, 2, false, null));
        assertTrue(cut.isTruncated());
        assertEquals(2, cut.getEntries().size());
    }

    @Test
    public void anObjectHeldOnlyByAThreadShowsItsRoot() throws Exception {
        // The Rooted is held only by the parked thread's local, so its one referrer is a
        // JAVA_FRAME.
        Collection<ReferrerEntry> refs = list(instances(Rooted.class).get(0), 10, false, null);
        assertEquals(1, refs.size());
        assertEquals(RefKind.JAVA_FRAME, refs.iterator().next().getKind());
    }

    @Test
    public void classObjectGivesStaticValuesAndLoader() throws Exception {
        // Asked by a's class id; first and second hold the indexes a and b, created holds the
        // plain int 2.
        ClassDump dump = ((ClassObjectResponse) ask(MessageType.CLASS_OBJECT, new IdRequest(details(a).getClassId()))).getDump();
        List<FieldType> statics = dump.getHeapClass().getFieldTypes();
        assertEquals(a, dump.getFieldRefs().get(column(statics, "first")).intValue());
        assertEquals(b, dump.getFieldRefs().get(column(statics, "second")).intValue());
        assertEquals(Node.created, dump.getFieldRefs().get(column(statics, "created")).intValue());
        // The loader reference's target is a table index, which details resolves to an object
        // whose class is checked.
        HeapItem loader = details(dump.getLoaderRef().getTarget().intValue());
        assertTrue(loader.getHeapClass().getName(), loader.getHeapClass().getName().endsWith("AppClassLoader"));
    }

    @Test
    public void referrerListCountsEachReferrerOnceByClass() throws Exception {
        long leaf = instances(Leaf.class).get(0);
        // A view of b and the Leaf: b is held by a and by the Node class object, the Leaf by one
        // Object[] through three slots.
        SelectionRequest select = new SelectionRequest(0, List.of((long) b, leaf), false, false, false);
        int view = ((ErrorMessage) ask(MessageType.QUERY, select)).getIndex().getId();
        List<?> referrers = ((ReferrerListResponse) ask(MessageType.REFERRER_LIST, new TypedMessage(view))).getReferrers();
        List<String> names = new ArrayList<String>();
        for (Object stats : referrers) {
            names.add(((HeapClass.Stats) stats).getName() + " " + ((HeapClass.Stats) stats).getInstanceCount());
        }
        Collections.sort(names);
        // Each referrer object counts once however many slots it uses, so the array gives
        // "java.lang.Object[] 1", not 3.
        assertEquals(List.of(Node.class.getName() + " 1", "java.lang.Class 1", "java.lang.Object[] 1"), names);
    }
}
