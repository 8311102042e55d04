/*
 * Models a class-dump record whose static values, constant pool refs, named refs and loader start
 * out as heap-file object ids. writeTo and the DataReader constructor share one field order for
 * saving and reading back. resolve turns the ids into table indexes, and addRefs then searches
 * them for references to a given index. clone copies every list and ref, so a copy can be resolved
 * or changed on its own.
 */
package com.zendeno.core.model;

import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.heap.HeapSnapshot;
import com.zendeno.core.util.collection.map.LongMap;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * A class object of the heap. Its id and class id are the id of the class it describes. It holds
 * the values of the static fields (in {@link HeapClass#getFieldTypes()} order; an object's id, or a
 * primitive's bits), its constant pool references, its named references (super class, signers,
 * protection domain) and its class loader. As read from the heap file these refer by object id;
 * {@link #resolve} turns them into table indexes (NONE where there is none), and gives the class
 * object its own table index.
 * <p>
 * Saved as: long id, long offset, long size, int index, int n, n × long static value, int c, c × [int slot,
 * long target], int r, r × [UTF name, long target], long loader.
 */
public class ClassDump extends HeapItem {
    /**
     * One long per static field: an object id or index for object fields, raw bits for primitives.
     */
    private List<Long> fieldRefs;
    private List<ArrayRef> arrayRefs;
    private List<InstanceFieldRef> instanceRefs;
    private InstanceFieldRef loaderRef;

    public ClassDump(long id, HeapClass described, long offset, List<Long> fieldRefs, List<ArrayRef> arrayRefs,
            List<InstanceFieldRef> instanceRefs, long loader) {
        // The described class's id serves as both the id and the class id.
        super(id, id, described, RecordType.CLASS, offset);
        this.fieldRefs = fieldRefs;
        this.arrayRefs = arrayRefs;
        this.instanceRefs = instanceRefs;
        this.loaderRef = new InstanceFieldRef("loader", loader);
    }

    public ClassDump(LongMap<HeapClass> classMap, HeapSnapshot heap, DataReader in) throws IOException {
        // Java evaluates arguments left to right, so the first long read is the id and the second
        // the offset, matching writeTo's order.
        super(in.readLong(), 0, null, RecordType.CLASS, in.readLong());
        classId = id;
        // Null when classMap has no entry for the id, which later skips static field resolution
        // and matching.
        heapClass = classMap.get(id);
        size = in.readLong();
        index = in.readInt();
        int n = in.readInt();
        fieldRefs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            fieldRefs.add(in.readLong());
        }
        n = in.readInt();
        arrayRefs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            arrayRefs.add(new ArrayRef(in.readInt(), in.readLong()));
        }
        n = in.readInt();
        instanceRefs = new ArrayList<>(n);
        for (int i = 0; i < n; i++) {
            instanceRefs.add(new InstanceFieldRef(in.readUTF(), in.readLong()));
        }
        // The loader is read last because writeTo writes it last.
        loaderRef = new InstanceFieldRef("loader", in.readLong());
    }

    public void writeTo(HeapSnapshot heap, DataWriter out) throws IOException {
        out.writeLong(id);
        out.writeLong(offset);
        out.writeLong(size);
        out.writeInt(index);
        out.writeInt(fieldRefs.size());
        for (Long value : fieldRefs) {
            out.writeLong(value);
        }
        out.writeInt(arrayRefs.size());
        for (ArrayRef ref : arrayRefs) {
            out.writeInt(ref.getIndex());
            out.writeLong(ref.getTarget());
        }
        out.writeInt(instanceRefs.size());
        for (InstanceFieldRef ref : instanceRefs) {
            out.writeUTF(ref.getName());
            out.writeLong(ref.getTarget());
        }
        out.writeLong(loaderRef.getTarget());
    }

    public List<Long> getFieldRefs() {
        return fieldRefs;
    }

    public List<ArrayRef> getArrayRefs() {
        return arrayRefs;
    }

    public List<InstanceFieldRef> getInstanceRefs() {
        return instanceRefs;
    }

    public InstanceFieldRef getLoaderRef() {
        return loaderRef;
    }

    /**
     * Turns the object ids into table indexes; 0 and ids the table does not hold become NONE. The
     * class object's own index is set too.
     */
    public void resolve(HeapSnapshot heap) throws IOException {
        // Must run only once; a second pass would look up table indexes as if they were ids.
        index = resolve(heap, id).intValue();
        // Without a class there are no field types, so no static value is changed.
        List<FieldType> types = heapClass == null ? null : heapClass.getFieldTypes();
        for (int i = 0; i < fieldRefs.size(); i++) {
            // Primitive statics keep their bits. types needs an entry for each static value.
            if (types != null && types.get(i).isObjectRef()) {
                fieldRefs.set(i, resolve(heap, fieldRefs.get(i)));
            }
        }
        for (ArrayRef ref : arrayRefs) {
            ref.setTarget(resolve(heap, ref.getTarget()));
        }
        for (InstanceFieldRef ref : instanceRefs) {
            ref.setTarget(resolve(heap, ref.getTarget()));
        }
        loaderRef.setTarget(resolve(heap, loaderRef.getTarget()));
    }

    private static Long resolve(HeapSnapshot heap, Long id) throws IOException {
        // An id of 0 becomes NONE_LONG without touching the table.
        if (id == 0) {
            return HeapSnapshot.NONE_LONG;
        }
        // With retained sizes enabled, findIndex only looks up, so unknown ids give NONE.
        // Otherwise an unknown id is given a new index at the end of the table.
        return (long) heap.getObjectTable().findIndex(id, heap.isRetainedEnabled());
    }

    /**
     * Adds an entry for each of this class's references to the object at table index idx.
     */
    public void addRefs(int idx, Collection<ReferrerEntry> refs) {
        List<FieldType> types = heapClass == null ? null : heapClass.getFieldTypes();
        for (int i = 0; i < fieldRefs.size(); i++) {
            // Only object-typed statics are compared, so a primitive whose bits happen to equal
            // idx is not reported. For example, an object static at position 2 holding index 5
            // yields a STATIC_FIELD entry with 2 when called as addRefs(5, ...).
            if (types != null && types.get(i).isObjectRef() && fieldRefs.get(i) == idx) {
                refs.add(new ReferrerEntry(RefKind.STATIC_FIELD, classId, i, this));
            }
        }
        for (int i = 0; i < arrayRefs.size(); i++) {
            // The targets are unboxed for comparison, and the match only means something after
            // resolve has turned them into indexes.
            if (arrayRefs.get(i).getTarget() == idx) {
                refs.add(new ReferrerEntry(RefKind.ARRAY_ELEMENT, classId, i, this));
            }
        }
        for (int i = 0; i < instanceRefs.size(); i++) {
            if (instanceRefs.get(i).getTarget() == idx) {
                refs.add(new ReferrerEntry(RefKind.INSTANCE_FIELD, classId, i, this));
            }
        }
        if (loaderRef.getTarget() == idx) {
            // The loader has no slot, so its entry uses 0.
            refs.add(new ReferrerEntry(RefKind.CLASS_LOADER, classId, 0, this));
        }
    }

    @Override
    public Object clone() {
        ClassDump copy = (ClassDump) super.clone();
        // Long values are immutable, so copying the list is enough here; the ref objects below are
        // mutable and are rebuilt.
        copy.fieldRefs = new ArrayList<>(fieldRefs);
        copy.arrayRefs = new ArrayList<>();
        for (ArrayRef ref : arrayRefs) {
            copy.arrayRefs.add(new ArrayRef(ref.getIndex(), ref.getTarget()));
        }
        copy.instanceRefs = new ArrayList<>();
        for (InstanceFieldRef ref : instanceRefs) {
            copy.instanceRefs.add(new InstanceFieldRef(ref.getName(), ref.getTarget()));
        }
        copy.loaderRef = new InstanceFieldRef("loader", loaderRef.getTarget());
        return copy;
    }
}
