/*
 * Queries a real heap snapshot of this JVM through PollingConnection.executeNow and checks the
 * answers against objects planted in static fields. takeSnapshot starts the agent's offline
 * listener, takes a snapshot, waits for the heap and finds the single Holder and Shared instances.
 * Every test then builds views with QUERY requests, whose ErrorMessage answer carries the new
 * view's id, and reads them back as sorted class-name lists, stats or object lists. View 0 is the
 * base the queries start from, and pair() builds a new view of exactly Holder and Shared on each
 * call. All state is static and shared by the tests, and disconnect deletes the heap file at the
 * end.
 */
package com.zendeno.core.heap;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.zendeno.agent.Agent;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.client.AgentEvent;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.comm.internal.PollingConnection;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.request.DeferredFilterRequest;
import com.zendeno.core.comm.request.DeferredSelectionRequest;
import com.zendeno.core.comm.request.DetailRequest;
import com.zendeno.core.comm.request.DominatedRequest;
import com.zendeno.core.comm.request.EnrichRequest;
import com.zendeno.core.comm.request.HeapSession;
import com.zendeno.core.comm.request.IdFilterRequest;
import com.zendeno.core.comm.request.IdRequest;
import com.zendeno.core.comm.request.InstanceListRequest;
import com.zendeno.core.comm.request.ItemListRequest;
import com.zendeno.core.comm.request.SearchQueryRequest;
import com.zendeno.core.comm.request.SearchRequest;
import com.zendeno.core.comm.request.SelectionRequest;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.response.ClassStatsResponse;
import com.zendeno.core.comm.response.DominatorStatsResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.StatsResponse;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.model.ReferrerEntry;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * A heap of this JVM, dumped by the stand-in agent over the link and opened with retained data on:
 * a Holder alone holds a 1 MB array, a small array and a String; it also holds a Shared object that
 * a static field holds as well.
 */
public class HeapAnalysisTest {
    static class Holder {
        /**
         * 1 << 20 is 1048576 bytes, the figure the size expression test compares Holder's size
         * with.
         */
        byte[] data = new byte[1 << 20];
        int[] small = new int[4];
        /**
         * Reversed at run time, so the String's contents are the needle the search test looks for,
         * while the source holds only the reversed literal.
         */
        String name = new StringBuilder("714-eldeen-qz").reverse().toString();
        /**
         * The value both the field-value search and the mark expression look for.
         */
        int mark = 918273645;
        Shared shared;
    }

    static class Shared {
        long stamp;
    }

    static final String HOLDER = Holder.class.getName();
    static final String SHARED = Shared.class.getName();
    /**
     * Static fields keep both objects reachable in the snapshot; objectPath expects the path from
     * Holder to start at this class's static field.
     */
    static Holder holder = new Holder();
    static Shared shared = new Shared();
    /**
     * One recorder serves the connection and also deferred(), which scans its list directly.
     */
    static HeapSnapshotTest.Events events = new HeapSnapshotTest.Events();
    static Connection connection;
    static HeapItem holderItem;
    static HeapItem sharedItem;

    /** Gives the test the heap file, to delete it. */
    static class Connection extends PollingConnection {
        /**
         * Connects to localhost with up to 3 attempts, using the same HeapSession factory and
         * in-memory output as PollingConnectionTest.connect.
         */
        Connection(int port, HeapSnapshotTest.Events events) {
            super("localhost", port, 3, message -> new HeapSession(), events, CommOutput.MEMORY);
        }

        /**
         * Exposes the connection's handler field as a HeapSnapshot so disconnect can find the heap
         * file to delete.
         */
        HeapSnapshot heap() {
            return handler;
        }
    }

    @BeforeClass
    public static void takeSnapshot() throws Exception {
        // Must be linked before the snapshot is taken, or the heap would hold no reference from
        // Holder to Shared.
        holder.shared = shared;
        int port;
        try (ServerSocket probe = new ServerSocket(0)) {
            port = probe.getLocalPort();
        }
        Agent.startOfflineListener(port);
        connection = new Connection(port, events);
        connection.launch();
        connection.addCommand(MessageType.SNAPSHOT, new HeapSession());
        HeapSnapshotTest.awaitHeap(connection);
        // Both lookups require exactly one instance in view 0, so a second Holder or Shared in the
        // heap fails the setup.
        holderItem = only(instances(0, HOLDER));
        sharedItem = only(instances(0, SHARED));
    }

    @AfterClass
    public static void disconnect() throws Exception {
        java.io.File file = connection.heap().getFile();
        connection.disconnect(false);
        connection = null;
        // The recorder is static, so its list is emptied once the connection is gone.
        events.list.clear();
        file.delete();
    }

    static CommandResponse run(MessageType type, CommandData data) throws Exception {
        // Returns the response to the caller; the deferred queries below go through the queue
        // instead.
        return connection.executeNow(type, data);
    }

    static long classId(String name) throws Exception {
        // CLASS_INSTANCES over view 0 lists every class with its counts, and HeapSnapshotTest.find
        // picks the one named to give its id.
        ClassStatsResponse all = (ClassStatsResponse) run(MessageType.CLASS_INSTANCES, new TypedMessage(0));
        return HeapSnapshotTest.find(all.getClasses(), name).getClassId();
    }

    static List<HeapItem> instances(int view, String name) throws Exception {
        List<HeapItem> items = new ArrayList<>();
        // INSTANCE_LIST gives one referrer entry per instance of the class in the view; only each
        // entry's item is kept.
        ObjectListResponse list = (ObjectListResponse) run(MessageType.INSTANCE_LIST, new InstanceListRequest(view, classId(name)));
        for (ReferrerEntry entry : list.getEntries()) {
            items.add(entry.getItem());
        }
        return items;
    }

    static HeapItem only(List<HeapItem> items) {
        assertEquals(1, items.size());
        return items.get(0);
    }

    static int query(TypedMessage query) throws Exception {
        // A QUERY answer is an ErrorMessage whose index id is the new view's id, which callers
        // pass as the view of later requests.
        return ((ErrorMessage) run(MessageType.QUERY, query)).getIndex().getId();
    }

    static StatsResponse stats(int view) throws Exception {
        return (StatsResponse) run(MessageType.STATS, new TypedMessage(view));
    }

    /** The classes of a view's objects, one name per object. */
    static List<String> classes(int view) throws Exception {
        List<String> names = new ArrayList<>();
        for (HeapClass.Stats stats : stats(view).getHistogram()) {
            // Expands the histogram into one entry per instance, e.g. a class with instance count
            // 2 adds its name twice, so one list comparison checks both classes and counts.
            names.addAll(Collections.nCopies(stats.getInstanceCount(), stats.getName()));
        }
        // Sorting makes comparisons independent of histogram order, so expected lists are written
        // sorted, e.g. "byte[]" before the Holder's name and "int[]" after it.
        Collections.sort(names);
        return names;
    }

    static List<Long> ids(long... ids) {
        List<Long> list = new ArrayList<>();
        for (long id : ids) {
            list.add(id);
        }
        return list;
    }

    static int pair() throws Exception {
        // A SelectionRequest on view 0 with the two items' indexes and all flags false gives a new
        // view of exactly Holder and Shared.
        return query(new SelectionRequest(0, ids(holderItem.getIndex(), sharedItem.getIndex()), false, false, false));
    }

    @Test
    public void dominatorSummaryListsWhatTheObjectAloneHolds() throws Exception {
        // DOMINATOR_SUMMARY for Holder lists the byte array as its only item, and counts the other
        // objects that only Holder holds in the rest count and total.
        DominatorStatsResponse summary = (DominatorStatsResponse) run(MessageType.DOMINATOR_SUMMARY, new IdRequest(holderItem.getIndex()));
        HeapItem data = only(summary.getItems());
        assertEquals(RecordType.BYTE_ARRAY, data.getType());
        assertTrue(data.getSize() >= 1 << 20);
        // the small array and the String; Shared is held by a static field too
        assertEquals(2, summary.getRestCount());
        // A selection of Holder alone gives its shallow size as the view total.
        long shallow = stats(query(new SelectionRequest(0, ids(holderItem.getIndex()), false, false, false))).getTotal();
        // Holder's size is its retained size: its shallow size, plus the listed array, plus the
        // rest total.
        assertEquals(shallow + data.getSize() + summary.getTotal(), holderItem.getSize());
        // The pair's total minus Holder's shallow size is Shared's shallow size, and it must equal
        // Shared's size, since Shared holds only a long field.
        assertEquals(stats(pair()).getTotal() - shallow, sharedItem.getSize());
    }

    @Test
    public void dominatedQueryTakesTheObjectsAndAllTheyDominate() throws Exception {
        // DominatedRequest gives a view of Holder plus everything Holder dominates, so the view
        // total equals Holder's retained size.
        int view = query(new DominatedRequest(0, ids(holderItem.getIndex())));
        assertEquals(holderItem.getSize(), stats(view).getTotal());
        // There are two byte[] entries: the 1 MB array and one more byte array among the objects
        // Holder dominates.
        assertEquals(Arrays.asList("byte[]", "byte[]", HOLDER, "int[]", "java.lang.String"), classes(view));
        // CLASS_STATS recomputes class statistics for this view alone: four classes, with byte[]
        // counted twice.
        ClassStatsResponse rebuilt = (ClassStatsResponse) run(MessageType.CLASS_STATS, new TypedMessage(view));
        assertEquals(2, HeapSnapshotTest.find(rebuilt.getClasses(), "byte[]").getInstanceCount());
        assertEquals(4, rebuilt.getClasses().size());
    }

    @Test
    public void itemListQueryByFastPathAndByScan() throws Exception {
        List<ProfileEntry> holders = Collections.singletonList(new ProfileEntry(RecordType.INSTANCE, classId(HOLDER)));
        // The entry selects instances of the Holder class; applied to view 0 and to the pair view,
        // it must find only the Holder.
        assertEquals(Arrays.asList(HOLDER), classes(query(new ItemListRequest(0, holders, false))));
        assertEquals(Arrays.asList(HOLDER), classes(query(new ItemListRequest(pair(), holders, false))));
    }

    @Test
    public void selectionQueryTakesRootsIdsOrTheRest() throws Exception {
        assertEquals(Arrays.asList(HOLDER, SHARED), classes(pair()));
        // With the first flag set, the class id given yields that class's java.lang.Class object.
        int roots = query(new SelectionRequest(0, ids(classId(HOLDER)), true, false, false));
        assertEquals(Arrays.asList("java.lang.Class"), classes(roots));
        assertEquals(1, instances(roots, "java.lang.Class").size());
        // The second flag takes the rest: the pair view minus Shared leaves Holder.
        assertEquals(Arrays.asList(HOLDER), classes(query(new SelectionRequest(pair(), ids(sharedItem.getIndex()), false, true, false))));
        // The third flag takes the ids as item ids from getId rather than view indexes, and
        // selects Shared.
        assertEquals(Arrays.asList(SHARED), classes(query(new SelectionRequest(0, ids(sharedItem.getId()), false, false, true))));
    }

    @Test
    public void idFilterQueryKeepsTheGivenIdsOfTheView() throws Exception {
        // The list holds Shared's index and 0, yet only Shared comes back, so ids not in the pair
        // view add nothing.
        assertEquals(Arrays.asList(SHARED), classes(query(new IdFilterRequest(pair(), ids(sharedItem.getIndex(), 0)))));
    }

    @Test
    public void searchQueryMatchesStringContentsAndFieldValues() throws Exception {
        // Exactly one String, the contents of Holder's name, matches the needle.
        assertEquals(Arrays.asList("java.lang.String"), classes(query(new SearchRequest(0, "zq-needle-417"))));
        // A number matches an object that holds it as a field value, here Holder's mark.
        assertEquals(Arrays.asList(HOLDER), classes(query(new SearchRequest(0, "918273645"))));
    }

    @Test
    public void expressionQuerySelectsByFieldClassAndSize() throws Exception {
        assertEquals(Arrays.asList(HOLDER), classes(query(new SearchQueryRequest(0, "mark == 918273645"))));
        // Only Holder passes, so size here must count the 1 MB array that Holder holds.
        assertEquals(Arrays.asList(HOLDER), classes(query(new SearchQueryRequest(0, "size >= 1048576 && shared != null && class == " + HOLDER))));
        // Run on the pair view, class != Holder leaves Shared.
        assertEquals(Arrays.asList(SHARED), classes(query(new SearchQueryRequest(pair(), "class != " + HOLDER))));
    }

    @Test
    public void instancesOfAViewAgreeWithItsList() throws Exception {
        ClassStatsResponse all = (ClassStatsResponse) run(MessageType.CLASS_INSTANCES, new TypedMessage(0));
        HeapClass.Stats strings = HeapSnapshotTest.find(all.getClasses(), "java.lang.String");
        // INSTANCE_LIST on view 0 must return as many Strings as CLASS_INSTANCES counts.
        assertEquals(strings.getInstanceCount(), instances(0, "java.lang.String").size());
    }

    @Test
    public void objectPathLeadsFromTheObjectToARoot() throws Exception {
        // OBJECT_PATH for Holder returns referrer entries leading from the object towards a GC
        // root.
        ObjectListResponse path = (ObjectListResponse) run(MessageType.OBJECT_PATH, new DetailRequest(holderItem.getIndex()));
        List<ReferrerEntry> entries = new ArrayList<>(path.getEntries());
        // The first step is the static holder field, whose referrer item is of class
        // HeapAnalysisTest.
        assertEquals(RefKind.STATIC_FIELD, entries.get(0).getKind());
        assertEquals(HeapAnalysisTest.class.getName(), entries.get(0).getItem().getHeapClass().getName());
        // Kinds with an ordinal at or above ROOT_UNKNOWN are roots, and only the last entry may be
        // one.
        assertTrue(entries.get(entries.size() - 1).getKind().ordinal() >= RefKind.ROOT_UNKNOWN.ordinal());
        for (ReferrerEntry entry : entries.subList(0, entries.size() - 1)) {
            assertTrue(entry.getKind().ordinal() < RefKind.ROOT_UNKNOWN.ordinal());
        }
    }

    @Test
    public void objectTreeListsTheTopsOfAView() throws Exception {
        // On the pair view Holder is the listed top, while Shared, held by Holder and also by a
        // static field, is counted in the rest with its size as the total.
        DominatorStatsResponse tree = (DominatorStatsResponse) run(MessageType.OBJECT_TREE, new TypedMessage(pair()));
        assertEquals(holderItem.getIndex(), only(tree.getItems()).getIndex());
        assertEquals(1, tree.getRestCount());
        assertEquals(sharedItem.getSize(), tree.getTotal());
        tree = (DominatorStatsResponse) run(MessageType.OBJECT_TREE, new TypedMessage(query(new DominatedRequest(0, ids(holderItem.getIndex())))));
        assertEquals(holderItem.getIndex(), only(tree.getItems()).getIndex());
        // On Holder's dominated view, Holder is the single top and nothing is left over.
        assertEquals(0, tree.getRestCount());
    }

    @Test
    public void enrichFillsTheRequestWithTheView() throws Exception {
        // Both message types must fill the request the same way.
        for (MessageType type : new MessageType[] { MessageType.ENRICH, MessageType.ENRICH_ALL }) {
            EnrichRequest request = new EnrichRequest(pair());
            run(type, request);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            request.write(new DataWriter(bytes));
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
            // Skips the written request's first int; a count and that many longs follow, compared
            // as a set so their order does not matter.
            in.readInt();
            Set<Long> sent = new HashSet<>();
            for (int i = in.readInt(); i > 0; i--) {
                sent.add(in.readLong());
            }
            assertEquals(new HashSet<>(ids(holderItem.getIndex(), sharedItem.getIndex())), sent);
        }
    }

    @Test
    public void deferredQueryFiltersTheViewByTheAgentsIds() throws Exception {
        int view = pair();
        // Deferred requests take item ids from getId, not view indexes, and go through deferred()
        // instead of run().
        assertEquals(Arrays.asList(HOLDER), classes(deferred(new DeferredFilterRequest(view, ids(holderItem.getId())))));
        assertEquals(Arrays.asList(SHARED), classes(deferred(new DeferredSelectionRequest(view, ids(sharedItem.getId()), false, false, false))));
    }

    /** Sends the query through the queue, as the agent's answer reaches applyFilter there. */
    static int deferred(TypedMessage query) throws Exception {
        // addCommand returns the id that the answer's ErrorMessage carries as its event id.
        int id = connection.addCommand(MessageType.QUERY, query);
        // Polls up to 100 times, 50 ms apart, about five seconds in all, holding the recorder's
        // monitor while scanning its list.
        for (int i = 0; i < 100; i++) {
            synchronized (events) {
                for (AgentEvent event : events.list) {
                    if (event.getPayload() instanceof ErrorMessage && ((ErrorMessage) event.getPayload()).getEventId() == id) {
                        return ((ErrorMessage) event.getPayload()).getIndex().getId();
                    }
                }
            }
            Thread.sleep(50);
        }
        throw new AssertionError("no answer to the deferred query");
    }
}
