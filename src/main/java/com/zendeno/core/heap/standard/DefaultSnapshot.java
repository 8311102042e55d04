/*
 * Parses HPROF into the structures HeapSnapshot works with. readClasses makes a first pass over
 * the whole file to collect strings, class names and class dumps, and fills the class map.
 * traverse then walks heap dump records only: it sends GC roots to the visitor as PendingTasks and
 * every object through readNext, built by HprofRecordFactory. The factory parses instances against
 * the class map's field lists. That is why readObjects and loadFromDisk both call readClasses
 * before any object is read.
 */
package com.zendeno.core.heap.standard;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.heap.IdMapper;
import com.zendeno.core.heap.PendingTask;
import com.zendeno.core.heap.RecordFactory;
import com.zendeno.core.heap.RefSink;
import com.zendeno.core.heap.item.ArrayItem;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.heap.store.SnapshotStore;
import com.zendeno.core.model.ArrayRef;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.InstanceFieldRef;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/**
 * A heap snapshot read from an HPROF file. The class definitions found in the file (LOAD_CLASS
 * names, CLASS_DUMP fields) fill the agent's class map; the heap dump records become the heap's
 * items, and its GC root records become PendingTasks.
 */
public class DefaultSnapshot extends HeapSnapshot {
    /**
     * Top-level record tags; a heap dump or heap dump segment holds the sub-records tagged below.
     */
    private static final int STRING = 0x01;
    private static final int LOAD_CLASS = 0x02;
    private static final int HEAP_DUMP = 0x0C;
    private static final int HEAP_DUMP_SEGMENT = 0x1C;
    /**
     * GC root sub-record tags; all lie outside the object tags 0x20 to 0x23, so one tag byte tells
     * a root from an object record.
     */
    private static final int ROOT_UNKNOWN = 0xFF;
    private static final int ROOT_JNI_GLOBAL = 0x01;
    private static final int ROOT_JNI_LOCAL = 0x02;
    private static final int ROOT_JAVA_FRAME = 0x03;
    private static final int ROOT_NATIVE_STACK = 0x04;
    private static final int ROOT_STICKY_CLASS = 0x05;
    private static final int ROOT_THREAD_BLOCK = 0x06;
    private static final int ROOT_MONITOR_USED = 0x07;
    private static final int ROOT_THREAD_OBJECT = 0x08;
    /**
     * Object sub-record tags: class, instance, object array and primitive array.
     */
    private static final int CLASS_DUMP = 0x20;
    private static final int INSTANCE_DUMP = 0x21;
    private static final int OBJ_ARRAY_DUMP = 0x22;
    private static final int PRIM_ARRAY_DUMP = 0x23;

    public DefaultSnapshot(File heapFile, AgentCommunication agent, IdMapper idMapper, int tag, CommOutput storageMode,
            int maxClassCount, File backupFile) throws IOException {
        super(heapFile, agent, idMapper, maxClassCount, new HprofRecordFactory(), storageMode, tag, backupFile);
    }

    @Override
    protected void readObjects() throws IOException {
        // Classes come first, because instance values are laid out by the class map's field lists.
        // Every class then takes the snapshot's version, which comes from the store's format
        // version.
        readClasses();
        setVersion(store.getFormatVersion());
        for (HeapClass klass : getClassMap().values()) {
            klass.setVersion(getVersion());
        }
        findSpecialClasses();
        computeSizes(isRetainedEnabled());
        computeReferrers(false, true);
    }

    /**
     * A saved analysis names classes by id, so the class map is filled from the file first.
     */
    @Override
    protected void loadFromDisk() throws IOException {
        readClasses();
        super.loadFromDisk();
    }

    /**
     * Goes through every record: a heap dump's GC roots go to onTask, its objects, classes and
     * arrays are read through the record factory (which hands their references to the sink) and
     * go to onObject. Each object's table entry starts with its shallow size.
     */
    @Override
    public void traverse(Visitor visitor, RefSink sink) throws IOException {
        // Every pass starts at the first record, so traverse can run more than once.
        store.seek(store.getStart());
        while (!store.isAtEnd()) {
            int tag = store.readUnsignedByte();
            // Each top-level record is a tag, a 4-byte time that is skipped, and a 4-byte length
            // read as unsigned, so lengths of 2 GiB or more stay positive.
            store.readInt();
            long length = store.readInt() & 0xFFFFFFFFL;
            long end = store.getPosition() + length;
            // Strings, class loads and every other non-dump record are skipped whole.
            if (tag != HEAP_DUMP && tag != HEAP_DUMP_SEGMENT) {
                store.seek(end);
                continue;
            }
            while (store.getPosition() < end) {
                long position = store.getPosition();
                // readRoot consumes a root's bytes. For anything else it has read one tag byte,
                // which the seek below gives back so readNext sees the whole record.
                PendingTask task = readRoot(store);
                if (task != null) {
                    visitor.onTask(task);
                    continue;
                }
                store.seek(position);
                visitor.onProgress(position);
                HeapItem item = readNext(sink);
                // Table entries are created only on a pass with a sink; a pass with a null sink
                // leaves the table as it is.
                if (sink != null) {
                    objectTable.createEntry(item.getId()).setSize(item.getSize());
                }
                visitor.onObject(item, false);
            }
        }
    }

    /**
     * Reads a GC root record, or returns null, having read one byte, when the record is none.
     */
    private static PendingTask readRoot(SnapshotStore in) throws IOException {
        // After the tag comes the object id. A JNI global adds the global ref's id. Thread roots
        // add a 4-byte thread serial, and JNI local, Java frame and thread object roots add 4 more
        // bytes that are skipped.
        int tag = in.readUnsignedByte();
        switch (tag) {
        case ROOT_UNKNOWN:
            return new PendingTask(RefKind.ROOT_UNKNOWN, in.readId(), 0);
        case ROOT_JNI_GLOBAL:
            return new PendingTask(RefKind.JNI_GLOBAL, in.readId(), in.readId());
        case ROOT_JNI_LOCAL:
            return rootOfThread(RefKind.JNI_LOCAL, in, 4);
        case ROOT_JAVA_FRAME:
            return rootOfThread(RefKind.JAVA_FRAME, in, 4);
        case ROOT_NATIVE_STACK:
            return rootOfThread(RefKind.NATIVE_STACK, in, 0);
        case ROOT_STICKY_CLASS:
            return new PendingTask(RefKind.STICKY_CLASS, in.readId(), 0);
        case ROOT_THREAD_BLOCK:
            return rootOfThread(RefKind.THREAD_BLOCK, in, 0);
        case ROOT_MONITOR_USED:
            return new PendingTask(RefKind.MONITOR_USED, in.readId(), 0);
        case ROOT_THREAD_OBJECT:
            return rootOfThread(RefKind.THREAD_OBJECT, in, 4);
        default:
            return null;
        }
    }

    private static PendingTask rootOfThread(RefKind kind, SnapshotStore in, int skip) throws IOException {
        long target = in.readId();
        // The thread serial becomes the task's third value; skip covers the frame or stack trace
        // number that some root kinds carry.
        long thread = in.readInt();
        in.skip(skip);
        return new PendingTask(kind, target, thread);
    }

    /**
     * Fills the class map from the file's class definitions: names from LOAD_CLASS (in Java form),
     * super class and fields from CLASS_DUMP. A class's instance fields are its own followed by
     * its super classes', as an instance's values are stored.
     */
    private void readClasses() throws IOException {
        // Opens its own store on the file, closed in the finally block even when parsing fails.
        SnapshotStore in = SnapshotStore.open(getFile(), false, this);
        try {
            // strings is keyed by string id, the other maps by class id; supers wraps each super
            // id in a one-element array.
            LongMap<String> strings = new LongHashMap<>();
            LongMap<String> names = new LongHashMap<>();
            LongMap<long[]> supers = new LongHashMap<>();
            LongMap<List<FieldType>> declared = new LongHashMap<>();
            LongMap<List<FieldType>> statics = new LongHashMap<>();
            int idSize = in.getPointerSize();
            while (!in.isAtEnd()) {
                int tag = in.readUnsignedByte();
                in.readInt();
                long length = in.readInt() & 0xFFFFFFFFL;
                long end = in.getPosition() + length;
                if (tag == STRING) {
                    long id = in.readId();
                    // The body is the id followed by UTF-8 bytes filling the rest of the record;
                    // with 8-byte ids and a length of 20 that is 12 bytes of text.
                    byte[] text = new byte[(int) (length - idSize)];
                    in.readFully(text);
                    strings.put(id, new String(text, StandardCharsets.UTF_8));
                } else if (tag == LOAD_CLASS) {
                    // The body is a 4-byte class serial, the class object id, a 4-byte stack trace
                    // serial, then the name string's id. The name string must have appeared
                    // earlier in the file to be found.
                    in.readInt();
                    long id = in.readId();
                    in.readInt();
                    names.put(id, strings.get(in.readId()));
                } else if (tag == HEAP_DUMP || tag == HEAP_DUMP_SEGMENT) {
                    while (in.getPosition() < end) {
                        long position = in.getPosition();
                        // Roots are consumed and passed over.
                        if (readRoot(in) != null) {
                            continue;
                        }
                        in.seek(position);
                        // Anything that is not a class dump gets its tag byte back and is skipped
                        // by its own layout.
                        if (in.readUnsignedByte() != CLASS_DUMP) {
                            in.seek(position);
                            skipRecord(in);
                            continue;
                        }
                        long id = in.readId();
                        // After the class id: a stack trace serial, then the super class id.
                        in.readInt();
                        supers.put(id, new long[] { in.readId() });
                        // Skips the loader, signers, protection domain and two reserved ids (5
                        // ids) plus the 4-byte instance size; with 8-byte ids that is 44 bytes.
                        in.skip(5L * idSize + 4);
                        // Counts are unsigned shorts. Each constant pool entry is a 2-byte index,
                        // a type byte and a value of that type's size, all skipped.
                        int n = in.readShort() & 0xFFFF;
                        for (int i = 0; i < n; i++) {
                            in.readShort();
                            in.skip(FieldType.sizeOf(in.readUnsignedByte(), idSize));
                        }
                        n = in.readShort() & 0xFFFF;
                        List<FieldType> fields = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            // Static fields are a name id, a type and a value; the value is
                            // skipped, and only name and type are kept.
                            String name = strings.get(in.readId());
                            int type = in.readUnsignedByte();
                            in.skip(FieldType.sizeOf(type, idSize));
                            fields.add(new FieldType(name, type));
                        }
                        statics.put(id, fields);
                        // Instance field declarations carry no values: name id and type only.
                        n = in.readShort() & 0xFFFF;
                        fields = new ArrayList<>(n);
                        for (int i = 0; i < n; i++) {
                            fields.add(new FieldType(strings.get(in.readId()), in.readUnsignedByte()));
                        }
                        declared.put(id, fields);
                    }
                }
                // Realigns on the record boundary, whatever the inner parsing consumed.
                in.seek(end);
            }
            LongMap<HeapClass> classMap = getClassMap();
            // Cleared, so a reload does not keep the classes of an earlier read.
            classMap.clear();
            // Only classes named by LOAD_CLASS enter the map; a class dump with no LOAD_CLASS is
            // dropped.
            for (long id : toArray(names)) {
                ArrayList<FieldType> fields = new ArrayList<>();
                // Walks up the super chain while each class has a dump, appending its
                // declarations; the walk ends at a super id with no dump, such as 0 above
                // java.lang.Object. E.g. B extends A, with B declaring x and A declaring y, gives
                // [x, y].
                for (long c = id; declared.containsKey(c); c = supers.get(c)[0]) {
                    fields.addAll(declared.get(c));
                }
                // A class with no dump gets super id 0, no instance fields and no statics.
                long superId = supers.containsKey(id) ? supers.get(id)[0] : 0;
                List<FieldType> staticFields = statics.containsKey(id) ? statics.get(id) : new ArrayList<FieldType>();
                classMap.put(id, new HeapClass(id, javaName(names.get(id)), superId, false, fields, staticFields));
            }
        } finally {
            in.closeFiles();
        }
    }

    private static long[] toArray(LongMap<?> map) {
        long[] keys = new long[map.size()];
        int i = 0;
        for (com.zendeno.core.util.collection.LongCursor it = map.keySet().cursor(); it.hasNext();) {
            keys[i++] = it.next();
        }
        return keys;
    }

    /**
     * "java/lang/String" becomes "java.lang.String", "[I" becomes "int[]" and "[[Ljava/lang/Object;"
     * becomes "java.lang.Object[][]".
     */
    static String javaName(String name) {
        int dims = 0;
        // Leading '[' characters count the dimensions; a plain class name has none and only has
        // its '/' replaced.
        while (dims < name.length() && name.charAt(dims) == '[') {
            dims++;
        }
        String base = name.substring(dims);
        if (dims > 0) {
            switch (base.charAt(0)) {
            case 'Z': base = "boolean"; break;
            case 'C': base = "char"; break;
            case 'F': base = "float"; break;
            case 'D': base = "double"; break;
            case 'B': base = "byte"; break;
            case 'S': base = "short"; break;
            case 'I': base = "int"; break;
            case 'J': base = "long"; break;
            // An object element type has the form L...; so the first and last characters are cut.
            default: base = base.substring(1, base.length() - 1);
            }
        }
        StringBuilder result = new StringBuilder(base.replace('/', '.'));
        for (int i = 0; i < dims; i++) {
            result.append("[]");
        }
        return result.toString();
    }

    /**
     * Skips an instance or array record.
     */
    private static void skipRecord(SnapshotStore in) throws IOException {
        int idSize = in.getPointerSize();
        int tag = in.readUnsignedByte();
        // The id and the 4-byte serial are common to all three layouts.
        in.readId();
        in.readInt();
        if (tag == INSTANCE_DUMP) {
            in.readId();
            // The class id is passed over, then the value bytes are skipped by their 4-byte
            // length, read unsigned.
            in.skip(in.readInt() & 0xFFFFFFFFL);
        } else if (tag == OBJ_ARRAY_DUMP) {
            int n = in.readInt();
            // After the count come the array class id and n ids; n = 3 with 8-byte ids skips 8 +
            // 24 = 32 bytes.
            in.skip(idSize + (long) n * idSize);
        } else if (tag == PRIM_ARRAY_DUMP) {
            int n = in.readInt();
            // After the count come a type byte, then n values of that type's size.
            in.skip((long) n * FieldType.sizeOf(in.readUnsignedByte(), idSize));
        } else {
            // Class dumps never reach here, as readClasses handles them first; any other tag stops
            // the pass with an IOException.
            throw new IOException("unknown heap dump record " + tag + " at " + (in.getPosition() - 1));
        }
    }

    @Override
    public int getProtocolVersion() {
        return agent.getProtocolVersion();
    }

    @Override
    public void close() throws IOException {
        closeIndex();
    }

    /**
     * Turns the heap dump record at the store's position into an item. Shallow sizes count an
     * object header of two ids: an instance adds its field values as the file stores them, an
     * array a 4-byte length and its elements, a class its static values. With a sink, an instance
     * gives one reference per object field (the count layout; Reference.referent is weak), an
     * object array one per element, a class its non-null static values, constant pool entries,
     * super class, loader, signers and protection domain (the NONE layout), a primitive array none.
     */
    static class HprofRecordFactory implements RecordFactory {
        @Override
        public HeapItem create(HeapSnapshot heap, LongMap<HeapClass> classMap, RefSink sink, boolean setSize)
                throws IOException {
            // Reads at the store's current position, which must be a sub-record's tag.
            SnapshotStore in = heap.getStore();
            int idSize = in.getPointerSize();
            long offset = in.getPosition();
            int tag = in.readUnsignedByte();
            long id = in.readId();
            in.readInt();
            HeapItem item;
            // An object header of two ids: 16 bytes with 8-byte ids, 8 with 4-byte ids.
            long size = 2L * idSize;
            if (tag == INSTANCE_DUMP) {
                long classId = in.readId();
                int length = in.readInt();
                HeapClass klass = classMap.get(classId);
                long[] values = null;
                // Without its class the values cannot be split into fields, so they are skipped
                // and values stays null; the size still counts them.
                if (klass == null) {
                    in.skip(length);
                } else {
                    List<FieldType> fields = klass.getFields();
                    values = new long[fields.size()];
                    // One value per field in the class's list; each width comes from the field's
                    // type, so the widths must add up to length for the store to land on the next
                    // record.
                    for (int i = 0; i < values.length; i++) {
                        values[i] = readValue(in, fields.get(i).getType(), idSize);
                    }
                }
                item = new InstanceItem(id, klass, classId, offset, values);
                // With 8-byte ids and 12 value bytes the shallow size is 16 + 12 = 28.
                item.setSize(size + length);
                if (sink != null && sink.accepts(RecordType.INSTANCE)) {
                    writeInstance(heap, classMap, sink, item, klass, values);
                }
            } else if (tag == OBJ_ARRAY_DUMP) {
                // The body is the count, the array class id, then the element ids.
                int n = in.readInt();
                long classId = in.readId();
                long[] elements = new long[n];
                for (int i = 0; i < n; i++) {
                    elements[i] = in.readId();
                }
                item = new ArrayItem(id, classMap.get(classId), classId, RecordType.ARRAY, offset, n, elements);
                // 3 elements with 8-byte ids give 16 + 4 + 24 = 44.
                item.setSize(size + 4 + (long) n * idSize);
                if (sink != null && sink.accepts(RecordType.ARRAY)) {
                    sink.writeObject(item, n);
                    for (long element : elements) {
                        sink.writeRef(item, element, false, -1);
                    }
                }
            } else if (tag == PRIM_ARRAY_DUMP) {
                int n = in.readInt();
                int type = in.readUnsignedByte();
                // The basic type minus one picks the RecordType by ordinal: type 4 gives ordinal
                // 3, the slot SPECIAL_NAMES holds as boolean[]. RecordType's order must therefore
                // stay in step with the basic types.
                RecordType recordType = RecordType.values()[type - 1];
                in.skip((long) n * FieldType.sizeOf(type, idSize));
                // Contents are skipped here; ArrayItem.readValues reads them later from offset.
                item = new ArrayItem(id, null, 0, recordType, offset, n, null);
                item.setSize(size + 4 + (long) n * FieldType.sizeOf(type, idSize));
                if (sink != null && sink.accepts(recordType)) {
                    sink.writeObject(item, 0);
                }
            } else if (tag == CLASS_DUMP) {
                // Tag, id and serial are already read; next come the super, loader, signers and
                // domain ids, then two reserved ids and the instance size, which are skipped.
                long superId = in.readId();
                long loader = in.readId();
                long signers = in.readId();
                long domain = in.readId();
                in.skip(2L * idSize + 4);
                List<ArrayRef> constants = new ArrayList<>();
                int n = in.readShort() & 0xFFFF;
                for (int i = 0; i < n; i++) {
                    int slot = in.readShort() & 0xFFFF;
                    int type = in.readUnsignedByte();
                    long value = readValue(in, type, idSize);
                    // Only object-typed constant pool entries are kept, with their slot, as
                    // references.
                    if (type == FieldType.OBJECT) {
                        constants.add(new ArrayRef(slot, value));
                    }
                }
                n = in.readShort() & 0xFFFF;
                List<Long> statics = new ArrayList<>(n);
                for (int i = 0; i < n; i++) {
                    in.readId();
                    int type = in.readUnsignedByte();
                    // Only static values add to a class's shallow size; e.g. two int statics and
                    // one reference with 8-byte ids add 4 + 4 + 8.
                    size += FieldType.sizeOf(type, idSize);
                    statics.add(readValue(in, type, idSize));
                }
                n = in.readShort() & 0xFFFF;
                // Instance field declarations, a name id and a type byte each, are not needed
                // here; readClasses already has them.
                in.skip(n * (idSize + 1L));
                List<InstanceFieldRef> named = new ArrayList<>();
                named.add(new InstanceFieldRef("super", superId));
                named.add(new InstanceFieldRef("signers", signers));
                named.add(new InstanceFieldRef("protectionDomain", domain));
                ClassDump dump = new ClassDump(id, classMap.get(id), offset, statics, constants, named, loader);
                dump.setSize(size);
                item = dump;
                if (sink != null && sink.accepts(RecordType.CLASS)) {
                    writeClass(sink, dump);
                }
            } else {
                throw new IOException("unknown heap dump record " + tag + " at " + offset);
            }
            return item;
        }

        private static long readValue(SnapshotStore in, int type, int idSize) throws IOException {
            // Dispatches on width. 1- and 2-byte values are sign-extended, and 4-byte object ids
            // are read unsigned so an id of 0x80000000 or more stays positive. Other 4-byte values
            // are signed, and 8 bytes are read as a long.
            switch (FieldType.sizeOf(type, idSize)) {
            case 1:
                return in.readByte();
            case 2:
                return in.readShort();
            case 4:
                return type == FieldType.OBJECT ? in.readInt() & 0xFFFFFFFFL : in.readInt();
            default:
                return in.readLong();
            }
        }

        private static void writeInstance(HeapSnapshot heap, LongMap<HeapClass> classMap, RefSink sink, HeapItem item,
                HeapClass klass, long[] values) throws IOException {
            // An instance of an unknown class is written with no references.
            if (klass == null) {
                sink.writeObject(item, 0);
                return;
            }
            List<FieldType> fields = klass.getFields();
            // The reference count goes to writeObject before the references themselves.
            int count = 0;
            for (FieldType field : fields) {
                if (field.isObjectRef()) {
                    count++;
                }
            }
            sink.writeObject(item, count);
            for (int i = 0; i < values.length; i++) {
                FieldType field = fields.get(i);
                if (field.isObjectRef()) {
                    // Only a field named referent, in a class that is or extends
                    // java.lang.ref.Reference, counts as weak; isReference walks the super chain
                    // anew for each such field.
                    boolean weak = "referent".equals(field.getName()) && isReference(klass, classMap);
                    sink.writeRef(item, values[i], weak, -1);
                }
            }
        }

        private static boolean isReference(HeapClass klass, LongMap<HeapClass> classMap) {
            // The walk stops when a super id has no class in the map, as at the top of the chain.
            for (HeapClass c = klass; c != null; c = classMap.get(c.getSuperId())) {
                if (c.getName().equals("java.lang.ref.Reference")) {
                    return true;
                }
            }
            return false;
        }

        private static void writeClass(RefSink sink, ClassDump dump) throws IOException {
            // NONE in place of a count: the number of references is not given ahead.
            sink.writeObject(dump, NONE);
            // Static references are picked by the class's field types, index for index with
            // getFieldRefs; a class missing from the map writes no static references.
            List<FieldType> types = dump.getHeapClass() == null ? null : dump.getHeapClass().getFieldTypes();
            for (int i = 0; types != null && i < types.size(); i++) {
                if (types.get(i).isObjectRef()) {
                    sink.writeRef(dump, dump.getFieldRefs().get(i), false, -1);
                }
            }
            for (ArrayRef ref : dump.getArrayRefs()) {
                sink.writeRef(dump, ref.getTarget(), false, -1);
            }
            for (InstanceFieldRef ref : dump.getInstanceRefs()) {
                sink.writeRef(dump, ref.getTarget(), false, -1);
            }
            // The loader comes last, after statics, constant pool entries and the named references
            // super, signers and protection domain.
            sink.writeRef(dump, dump.getLoaderRef().getTarget(), false, -1);
        }
    }
}
