/*
 * Builds and serves a searchable analysis of a heap dump file. A static factory picks a subclass
 * from the agent's capabilities. The constructor either reuses a saved analysis directory, found
 * as a plain folder or inside a tar or tar.gz archive and checked through check.dat, or parses the
 * heap file afresh. A fresh parse runs traversals in which a RefWriter writes every object and its
 * outgoing references to outgoing.dat, fills the ObjectTable and records referrer links in the
 * IdIndex; forEachRef and readObject later read these records back. After loading, handle
 * dispatches each request over ObjectIndex views, numbered by their position in indexes, and
 * releases every view when the request ends. HeapClass stats are shared across requests: they are
 * reset and refilled per view, and loadedIndex records which view they currently reflect.
 */
package com.zendeno.core.heap;

import com.zendeno.agent.AgentFiles;
import com.zendeno.core.util.Lifecycle;
import com.zendeno.core.util.cache.BlockCache;
import com.zendeno.core.cache.BoundedHashSet;
import com.zendeno.core.util.cache.SetFactory;
import com.zendeno.core.util.collection.LongCursor;
import com.zendeno.core.util.collection.list.LongList;
import com.zendeno.core.util.collection.map.LongHashMap;
import com.zendeno.core.util.collection.map.LongMap;
import com.zendeno.core.util.collection.set.IntHashSet;
import com.zendeno.core.util.collection.set.IntSet;
import com.zendeno.core.util.collection.set.LongHashSet;
import com.zendeno.core.util.collection.set.LongSet;
import com.zendeno.core.io.stream.CountingOutput;
import com.zendeno.core.util.io.FileUtils;
import com.zendeno.core.util.io.tar.ArchiveInputStream;
import com.zendeno.core.util.io.tar.ArchiveOutputStream;
import com.zendeno.core.config.ProfileEntry;
import com.zendeno.core.model.ReferrerEntry;
import com.zendeno.core.model.FieldReference;
import com.zendeno.core.model.InstanceFieldRef;
import com.zendeno.core.model.ArrayRef;
import com.zendeno.core.model.HeapItem;
import com.zendeno.core.model.ClassDump;
import com.zendeno.core.model.HeapClass;
import com.zendeno.core.model.RecordType;
import com.zendeno.core.model.FieldType;
import com.zendeno.core.model.RefKind;
import com.zendeno.core.heap.table.ObjectTable;
import com.zendeno.core.heap.store.SnapshotStore;
import com.zendeno.core.heap.extended.ExtendedSnapshot;
import com.zendeno.core.heap.item.ArrayItem;
import com.zendeno.core.heap.item.InstanceItem;
import com.zendeno.core.heap.analysis.DominatorTree;
import com.zendeno.core.heap.analysis.IdIndex;
import com.zendeno.core.heap.analysis.QueryEngine;
import com.zendeno.core.heap.analysis.SearchEngine;
import com.zendeno.core.heap.analysis.IndexHelper;
import com.zendeno.core.heap.analysis.DominatorBuilder;
import com.zendeno.core.heap.analysis.DetailBuilder;
import com.zendeno.core.heap.analysis.SearchQuery;
import com.zendeno.core.heap.classic.ClassicSnapshot;
import com.zendeno.core.heap.standard.DefaultSnapshot;
import com.zendeno.core.comm.request.TypedMessage;
import com.zendeno.core.comm.request.DetailRequest;
import com.zendeno.core.comm.request.ItemListRequest;
import com.zendeno.core.comm.request.InstanceListRequest;
import com.zendeno.core.comm.request.FieldValuesRequest;
import com.zendeno.core.comm.request.ObjectListRequest;
import com.zendeno.core.comm.request.IdRequest;
import com.zendeno.core.comm.request.SelectionRequest;
import com.zendeno.core.comm.request.IdFilterRequest;
import com.zendeno.core.comm.request.SearchRequest;
import com.zendeno.core.comm.request.SearchQueryRequest;
import com.zendeno.core.comm.request.DominatedRequest;
import com.zendeno.core.comm.request.DeferredFilterRequest;
import com.zendeno.core.comm.request.DeferredSelectionRequest;
import com.zendeno.core.comm.request.EnrichRequest;
import com.zendeno.core.comm.response.ReferrerListResponse;
import com.zendeno.core.comm.packet.CommandResponse;
import com.zendeno.core.comm.response.ClassObjectResponse;
import com.zendeno.core.comm.response.ObjectDetailsResponse;
import com.zendeno.core.comm.response.DominatorStatsResponse;
import com.zendeno.core.comm.packet.CommandResult;
import com.zendeno.core.comm.packet.ErrorMessage;
import com.zendeno.core.comm.response.StatsResponse;
import com.zendeno.core.comm.response.FieldValueResponse;
import com.zendeno.core.comm.response.ObjectListResponse;
import com.zendeno.core.comm.response.ClassStatsResponse;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.MessageType;
import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.FailureReason;
import com.zendeno.core.comm.event.EventType;
import com.zendeno.core.comm.internal.AgentCommunication;
import com.zendeno.core.comm.internal.DataReader;
import com.zendeno.core.comm.internal.DataWriter;
import com.zendeno.core.comm.internal.CancelException;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import net.sf.retrotranslator.runtime.java.io.Closeable_;

/**
 * Subclasses supply readObjects, which parses the heap file during a fresh load, and traverse,
 * which feeds each record to a Visitor and optionally to a RefSink.
 */
public abstract class HeapSnapshot implements HandlerContext, Lifecycle {
    /**
     * Read once, when the class is loaded, from the zendeno.debugHeapDump system property.
     */
    public static final boolean debugHeapDump = Boolean.getBoolean("zendeno.debugHeapDump");
    /**
     * Referrer id used for links that come from pending tasks rather than from an object;
     * getRefsFor sees it in readRefs output and calls collectExtra instead of collectRefs.
     */
    public static final long NO_REF = -2L;
    /**
     * Written first into check.dat; isValidDir rejects any saved analysis whose check.dat holds a
     * different value.
     */
    private static final int FORMAT_VERSION = 2;
    /**
     * Block size passed to the BlockCache, the ObjectTable and the sets and lists made by
     * SetFactory.
     */
    public static final int BLOCK_SIZE = 4;

    private final File heapFile;

    protected AgentCommunication agent;
    protected SnapshotStore store;
    /**
     * Incremented once per object by the first computeSizes pass, persisted in main.dat, and used
     * as the divisor for referrer progress.
     */
    private int objectCount;
    /**
     * Holds objects registered with collectRefs set, or records matching the incremental position;
     * it is saved and reloaded ahead of index 0 and, in detailed filtering, is scanned before the
     * source view.
     */
    private ObjectIndex firstIndex;
    /**
     * Tasks whose target object was found in the table; they are persisted in main.dat and scanned
     * linearly by collectExtra.
     */
    private List<PendingTask> pendingTasks = new ArrayList<>();
    protected ObjectTable objectTable;
    private IdIndex idIndex;
    private QueryEngine queryEngine;
    private SearchEngine searchEngine;
    /**
     * Views over table indexes; a view's id is its position in this list, and index 0 is the root
     * view used for HEAP_INFO and getRootResponse.
     */
    private List<ObjectIndex> indexes = new ArrayList<>();
    HeapClass classObject;
    /**
     * Lazily built from classInfos by getInstanceIndex and then reused; nothing in this class
     * rebuilds it when classInfos changes.
     */
    private transient LongHashMap<ClassDump> instanceIndex;
    /**
     * Lazily built by getReferrerIndex, keyed by HeapClass id, and then reused.
     */
    private transient LongHashMap<ClassDump> referrerIndex;
    /**
     * Non-null only from initStores until computeReferrers ends; it is the RefSink that writes
     * outgoing.dat.
     */
    private RefWriter writerState;
    /**
     * Id of the view whose instance counts and sizes currently sit in the HeapClass stats;
     * getClassStats recomputes them when a different view is asked for.
     */
    private int loadedIndex = 0;
    private IdMapper idMapper;
    protected boolean compact = false;
    protected boolean eagerLoad = true;
    protected boolean retainedEnabled = false;
    protected boolean retainedSizes = true;
    protected boolean cacheReferences;
    protected boolean cacheStrings;
    private CommOutput storageMode;
    private File outputFile;
    protected boolean incremental = false;
    /**
     * Heap file position compared with each record's position in incremental mode to tell the new
     * records from the base ones.
     */
    protected long position = 0;
    private int classCount;
    private Map<HeapClass, ClassDump> classInfos = new HashMap<>();
    protected Map<RecordType, HeapClass> specialClasses;
    private DominatorTree dominatorTree;
    /**
     * Per-table-index object sizes gathered while referrers are computed and handed to the
     * DominatorBuilder; null when retained sizes are off or memory is short.
     */
    private int[] indexBuffer;
    /**
     * Target view of the last deferred query seen by isSupported; applyFilter reads objects from
     * this view.
     */
    private int selectedId;
    private RecordFactory recordFactory;
    private File analysisDir;
    /**
     * Set only at the end of loadFresh or loadFromDisk; closeIndex discards the output file while
     * it is false.
     */
    private boolean completed = false;
    /**
     * True when analysisDir is a temporary folder, which closeIndex then deletes.
     */
    private boolean tempDir = false;
    private BlockCache blockCache;
    /**
     * Non-null means an existing analysis is reused: either the valid analysis folder itself or
     * the archive it was extracted from.
     */
    private File analysisFile;
    private FailureReason lastError;
    private File backupFile;
    private boolean outOfMemory;
    private File tarFile;
    private File outgoingFile;
    private DataWriter outgoingStream;
    private CountingOutput rawOutgoing;
    private SnapshotStore outgoingStore;
    /**
     * Single record buffer reused by every readObject call, so each read overwrites the result of
     * the previous one.
     */
    private RawRecord objectReader = new RawRecord();
    /**
     * Sentinel values in outgoing.dat: END_MARK ends a list, NONE marks an empty slot or the
     * list-style header, and references at or below NEG_REF_OFFSET are weak.
     */
    public static final int END_MARK = -2;
    public static final int NEG_REF_OFFSET = -3;
    public static final int NONE = -1;
    public static final int END_OF_LIST = -2;
    /**
     * Boxed form of NONE for code that works with Long ids.
     */
    public static final Long NONE_LONG = Long.valueOf(-1L);
    private String warning;
    private int version;

    protected abstract void readObjects() throws IOException;

    public abstract void traverse(Visitor content, RefSink sink) throws IOException;

    /**
     * The tag Integer.MAX_VALUE has every low bit set, so the constructor turns on
     * cacheReferences, cacheStrings, retainedEnabled and retainedSizes, and because it is not
     * below 19 the classic subclass is never chosen here; no backup file is passed, so no earlier
     * analysis is looked up.
     */
    public static HeapSnapshot open(File heapFile, AgentCommunication agent, CommOutput storageMode) throws IOException {
        return openSnapshot(heapFile, agent, null, Integer.MAX_VALUE, storageMode, 0, null);
    }

    /** Uses ids unchanged in both directions. */
    protected static final IdMapper SAME_IDS = new IdMapper() {
        @Override
        public long forward(long id) {
            return id;
        }

        @Override
        public long backward(long id) {
            return id;
        }
    };

    /**
     * Returns null for a null heap file. Otherwise the subclass is chosen in a fixed order:
     * classic when the agent lacks batch support and the tag is below 19, extended when the agent
     * is encrypted, and the default subclass in every other case.
     */
    public static HeapSnapshot openSnapshot(File heapFile, AgentCommunication agent, IdMapper idMapper, int tag, CommOutput storageMode,
            int maxClassCount, File backupFile) throws IOException {
        if (heapFile == null) {
            return null;
        }
        if (idMapper == null) {
            idMapper = SAME_IDS;
        }
        // For example, tag 18 on an agent without batch support gives ClassicSnapshot, while tag
        // 19 on the same agent falls through to the encryption test.
        if (!agent.supportsBatch() && tag < 19) {
            return new ClassicSnapshot(heapFile, agent, idMapper, tag, storageMode, maxClassCount, backupFile);
        }
        if (agent.isEncrypted()) {
            return new ExtendedSnapshot(heapFile, agent, idMapper, tag, storageMode, maxClassCount, backupFile);
        }
        return new DefaultSnapshot(heapFile, agent, idMapper, tag, storageMode, maxClassCount, backupFile);
    }

    /**
     * Sets up storage in three stages: look for a reusable analysis next to the backup output
     * file, otherwise choose where a new analysis will be written according to storageMode, then
     * load from disk or parse the heap file.
     */
    protected HeapSnapshot(File heapFile, AgentCommunication agent, IdMapper idMapper, int maxClassCount,
            RecordFactory recordFactory, CommOutput storageMode, int tag, File backupOutputFile) throws IOException {
        this.heapFile = heapFile;
        this.agent = agent;
        this.idMapper = idMapper;
        this.classCount = maxClassCount;
        this.recordFactory = recordFactory;
        this.storageMode = storageMode;

        // Each flag is one bit of tag: for example, 0xE0 enables retainedEnabled, retainedSizes
        // and cacheReferences and leaves cacheStrings off.
        cacheReferences = (tag & 0x80) > 0;
        cacheStrings = (tag & 0x100) > 0;
        retainedEnabled = (tag & 0x20) > 0;
        retainedSizes = (tag & 0x40) > 0;
        if (backupOutputFile != null) {
            analysisDir = new File(backupOutputFile.getAbsolutePath() + ".analysis");
            if (isValidDir(analysisDir)) {
                analysisFile = analysisDir;
            } else {
                File tarFile = new File(backupOutputFile.getAbsolutePath() + ".analysis.tar");
                if (!tarFile.isFile()) {
                    tarFile = new File(tarFile + ".gz");
                }
                if (tarFile.isFile()) {
                    // createTempFile reserves a unique name; the folder uses that name plus
                    // ".dir", and the placeholder file is deleted once the folder has been made.
                    File dirFlag = File.createTempFile("jpa", ".analysis");
                    File backupDir = new File(dirFlag.getAbsolutePath() + ".dir");
                    boolean success = backupDir.mkdir();
                    if (success) {
                        try {
                            // Whether the archive is gunzipped is decided only by its ".gz" name
                            // suffix.
                            FileUtils.extract(new ArchiveInputStream(tarFile.getName().endsWith(".gz")
                                    ? new GZIPInputStream(new BufferedInputStream(new FileInputStream(tarFile)))
                                    : new BufferedInputStream(new FileInputStream(tarFile))), backupDir);
                        } catch (IOException e) {
                            // A failed extraction is reported as MISSING, and the extracted folder
                            // is deleted in the else branch below.
                            lastError = FailureReason.MISSING;
                            success = false;
                        }
                        // The extracted folder is used only if it passes isValidDir; tempDir makes
                        // closeIndex remove it, and analysisFile records the archive as the
                        // source.
                        if (success && isValidDir(backupDir)) {
                            analysisDir = backupDir;
                            tempDir = true;
                            analysisFile = tarFile;
                        } else {
                            FileUtils.delete(backupDir, true);
                        }
                    }
                    dirFlag.delete();
                }
            }
        }
        // The agent is told which analysis is reused; it receives null when a new analysis will be
        // built.
        agent.setOutputFile(analysisFile);
        if (analysisFile == null) {
            // Memory mode keeps no analysis folder, so save is skipped and initStores writes
            // outgoing data to a temporary file.
            if (storageMode == CommOutput.MEMORY) {
                analysisDir = null;
            } else if (storageMode == CommOutput.TAR || storageMode == CommOutput.TAR_GZ) {
                boolean mustDelete = false;
                if (analysisDir != null) {
                    tarFile = new File(analysisDir.getAbsolutePath() + ".tar"
                            + (storageMode == CommOutput.TAR_GZ ? ".gz" : ""));
                    // An existing archive is removed by deleteOld; if that fails, mustDelete stays
                    // true and analysisDir ends up null.
                    if (tarFile.exists()) {
                        // If the old archive cannot be removed, no temporary directory is set up
                        // and no files are kept.
                        mustDelete = !deleteOld(tarFile);
                    }
                }
                if (!mustDelete) {
                    File dirFlag = File.createTempFile("jpa", ".analysis");
                    File backupDir = new File(dirFlag.getAbsolutePath() + ".dir");
                    if (backupDir.mkdir()) {
                        analysisDir = backupDir;
                        tempDir = true;
                    } else {
                        analysisDir = null;
                    }
                    dirFlag.delete();
                } else {
                    analysisDir = null;
                }
            } else {
                File dirFlag = null;
                if (analysisDir == null) {
                    dirFlag = File.createTempFile("jpa", ".analysis");
                    analysisDir = new File(dirFlag.getAbsolutePath() + ".dir");
                    tempDir = true;
                } else if (analysisDir.exists()) {
                    deleteOld(analysisDir);
                }
                if (analysisDir != null) {
                    analysisDir.mkdirs();
                    // A folder that cannot be created or written falls back to no analysis folder,
                    // as in memory mode.
                    if (!analysisDir.isDirectory() || !analysisDir.canWrite()) {
                        analysisDir = null;
                    }
                }
                if (dirFlag != null) {
                    // In this branch the placeholder file is removed only when the JVM exits, not
                    // at once.
                    dirFlag.deleteOnExit();
                }
            }
        }
        // A fresh analysis is saved right away only when there is both a folder to write and a
        // backup output file to pair it with.
        try {
            if (analysisFile == null) {
                loadFresh(); // this sets completed
                if (analysisDir != null && backupOutputFile != null) {
                    save();
                }
            } else {
                loadFromDisk();
            }
        } catch(CancelException c) {
            cleanup(analysisFile);
            throw c;
        } catch(RuntimeException e) {
            cleanup(analysisFile);
            logError(e);
            throw e;
        } catch(IOException e) {
            cleanup(analysisFile);
            logError(e);
            throw e;
        } catch(Error e) {
            cleanup(analysisFile);
            logError(e);
            throw e;
        }
    }

    /**
     * Does nothing when an existing analysis was reused, so a saved analysis is never deleted
     * here. Files are closed before the folder is deleted so their handles are released first.
     */
    private void cleanup(File analysisFile) {
        if (analysisFile == null && analysisDir != null) {
            try {
                closeIndex();
            } catch (IOException e) {
                e.printStackTrace();
            }
            FileUtils.delete(analysisDir, false);
        }
    }

    /**
     * The first call saves the analysis for the new file. A later call with a different canonical
     * path moves the archive, in tar modes, or copies the analysis folder to sit beside the new
     * file.
     */
    public void setOutputFile(File file) throws IOException {
        File oldOutputFile = outputFile;
        outputFile = file;
        if (analysisDir != null) {
            if (oldOutputFile == null) {
                AgentFiles.discard(file);
                save();
            } else if (!file.getCanonicalFile().equals(oldOutputFile.getCanonicalFile())) {
                AgentFiles.discard(file);
                if (storageMode == CommOutput.TAR || storageMode == CommOutput.TAR_GZ) {
                    File oldTarFile = tarFile;
                    tarFile = new File(file.getAbsolutePath() + ".analysis.tar"
                            + (storageMode == CommOutput.TAR_GZ ? ".gz" : ""));
                    if (oldTarFile != null && oldTarFile.exists()) {
                         FileUtils.move(oldTarFile, tarFile);
                    }
                } else {
                    // canShare becomes false when an existing folder at the new location can be
                    // neither deleted nor renamed to a backup, and then nothing is copied.
                    boolean canShare = true;
                    File newDir = new File(file.getAbsolutePath() + ".analysis");
                    File oldDir = new File(oldOutputFile.getAbsolutePath() + ".analysis");
                    if (newDir.exists()) {
                        canShare = deleteOld(newDir);
                    }
                    if (canShare && oldDir.isDirectory()) {
                        newDir.mkdir();
                        FileUtils.copy(oldDir, newDir, true);
                    }
                }
            }
        }
    }

    public File getBackupFile() {
        return backupFile;
    }

    /**
     * Returns true when the path is gone or moved aside. Folders holding "jpinstls", which
     * initStoresFull creates, are treated as analysis folders and deleted. Any other folder is
     * renamed to ".bak", ".bak1", ".bak2" and so on: if x.bak and x.bak1 exist, x.bak2 is used.
     */
    private boolean deleteOld(File dir) {
        if (dir.isFile()) {
            return dir.delete();
        } else if (dir.isDirectory()) {
            if (new File(dir, "jpinstls").exists()) {
                return FileUtils.delete(dir, false);
            } else {
                int counter = 0;
                String base = dir.getAbsolutePath() +".bak";
                backupFile = new File(base);
                while (backupFile.exists()) {
                    backupFile = new File(base + ++counter);
                }
                if (dir.renameTo(backupFile)) {
                    return true;
                } else {
                    // A failed rename also drops analysisDir, so no analysis is written over a
                    // folder that could not be moved aside.
                    analysisDir = null;
                    backupFile = null;
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Runs the full parse: it opens the heap store, stamps the format version on every class, and
     * lets the subclass read objects before any indexing starts.
     */
    private void loadFresh() throws IOException {
        store = SnapshotStore.open(heapFile, false, this);
        LongMap<HeapClass> classMap = agent.getParameterBuffer().getClassMap();
        for (HeapClass klass : classMap.values()) {
            klass.setVersion(getVersion());
        }
        readObjects();
        objectTable.init(true);
        // With zero objects, indexing and the dominator tree are skipped, but completed is still
        // set.
        if (objectCount > 0) {
            if (isRetainedEnabled()) {
                resetCounts();
                // In incremental mode a fresh set collects the ids for idIndex; otherwise the id
                // set of firstIndex is used after index 0 is built.
                LongSet filterSet = incremental ? SetFactory.createSet(BLOCK_SIZE) : null;
                // List.set needs an entry at position 0 already, so readObjects has to have added
                // one through newIndex, or this throws IndexOutOfBoundsException.
                indexes.set(0, IndexHelper.createIndex(this, filterSet));
                closeAll();
                reportProgressInt(EventType.READY, -1);
                idIndex.setFilter(filterSet == null ? firstIndex.toIdSet() : filterSet);
            } else {
                closeAll();
            }
            IndexHelper.build(this);
            idIndex.build();
            // Dominator errors do not fail the load: an index error is printed, cancellation just
            // leaves no tree, and running out of memory sets outOfMemory, which HEAP_INFO
            // responses report.
            if (shouldComputeRetained() && !outOfMemory) {
                try {
                    DominatorBuilder builder = new DominatorBuilder(this, indexBuffer);
                    // Clearing the field leaves the builder holding the only reference to the
                    // buffer.
                    indexBuffer = null; // release for GC
                    dominatorTree = builder.build();
                } catch(IndexOutOfBoundsException e) {
                    e.printStackTrace();
                } catch(CancelException c) {
                } catch(OutOfMemoryError e) {
                    outOfMemory = true;
                }
            }
        }
        completed = true;
    }

    /**
     * Closes each class's instance list when it implements Closeable_; this runs after indexing
     * and again when notifyObject hits a FileNotFoundException.
     */
    private void closeAll() throws IOException {
        for (HeapClass klass : getClassMap().values()) {
            LongList c = klass.getRefs();
            if (c instanceof Closeable_) {
                ((Closeable_) c).close();
            }
        }
    }

    /**
     * Only one level of cause is unwrapped before printing and passing the error to the agent.
     */
    private void logError(Throwable e) {
        Throwable cause = e.getCause();
        if (cause != null) {
            e = cause;
        }
        e.printStackTrace();
        agent.recordError(e);
    }

    public boolean isRetainedEnabled() {
        return retainedEnabled;
    }

    /**
     * All three must hold: retained support on, retained sizes requested, and the
     * zendeno.skipRetained system property not true.
     */
    public boolean shouldComputeRetained() {
        return retainedEnabled && retainedSizes && !Boolean.getBoolean("zendeno.skipRetained");
    }

    /**
     * Reads main.dat field by field in exactly the order save writes it; changing either method
     * needs the same change in the other.
     */
    protected void loadFromDisk() throws IOException {
        DataReader mi = new DataReader(new BufferedInputStream(new FileInputStream(new File(analysisDir, "main.dat"))));
        version = mi.readInt();
        mi.setProtocolVersion(version);
        objectCount = mi.readInt();
        compact = mi.readBoolean();
        eagerLoad = mi.readBoolean();
        retainedEnabled = mi.readBoolean();
        retainedSizes = mi.readBoolean();
        incremental = mi.readBoolean();
        position = mi.readLong();
        classCount = mi.readInt();
        // save writes -1 for any view other than the root, so after a reload the first
        // getClassStats for such a view recomputes its counts.
        loadedIndex = mi.readInt();
        LongMap<HeapClass> classMap = getClassMap();
        for (HeapClass klass : classMap.values()) {
            klass.setVersion(version);
        }
        // firstIndex and index 0 are read before initStoresFull, which therefore does not replace
        // firstIndex with an empty one.
        firstIndex = ObjectIndex.read(mi, false, this);
        indexes.add(ObjectIndex.read(mi, false, this));
        initStoresFull();
        objectTable.init(false);
        outgoingFile = new File(analysisDir, "outgoing.dat");
        outgoingStore = SnapshotStore.open(outgoingFile, true, this);
        outgoingStore.setVersion(version);
        classMap = agent.getParameterBuffer().getClassMap();
        int count = mi.readInt();
        for (int i = 0; i < count; i++) {
            // Ids are stored unmapped and mapped back here; classes missing from the current class
            // map are skipped with HeapClass.skip so the stream stays aligned for the next entry.
            HeapClass heapClass = classMap.get(mapId(mi.readLong()));
            if (heapClass == null) {
                HeapClass.skip(mi);
            } else {
                heapClass.readFrom(mi, this, blockCache);
            }
        }
        int refTasks = mi.readInt();
        for (int i = 0; i < refTasks; i++) {
            PendingTask task = new PendingTask(this, mi);
            pendingTasks.add(task);
        }
        count = mi.readInt();
        for (int i = 0; i < count; i++) {
            HeapClass klass = classMap.get(mapId(mi.readLong()));
            ClassDump dump = new ClassDump(getClassMap(), this, mi);
            classInfos.put(klass, dump);
        }
        mi.close();
        findSpecialClasses();
        // A dominator tree exists only when dominator.dat was saved.
        if (new File(analysisDir, "dominator.dat").isFile()) {
            dominatorTree = new DominatorTree(this);
        }
        // The heap store is reopened only after all saved state is read, in read-only mode with
        // the saved format version.
        store = SnapshotStore.open(heapFile, true, this);
        store.setVersion(version);
        completed = true;
    }

    /**
     * Each flushProgress call checks for cancellation between steps. On cancellation or any other
     * failure, main.dat is closed and the exception propagates, leaving an incomplete analysis
     * with no check.dat.
     */
    public File save() throws IOException {
        // Section order in main.dat must match loadFromDisk. check.dat is written only after
        // main.dat, the object table and the id index are complete, so an interrupted save fails
        // isValidDir.
        reportProgressInt(EventType.SAVE_START, -1);
        DataWriter mo = new DataWriter(new BufferedOutputStream(new FileOutputStream(new File(analysisDir, "main.dat"))));
        try {
            mo.setProtocolVersion(store.getFormatVersion());
            mo.writeInt(store.getFormatVersion());
            mo.writeInt(objectCount);
            mo.writeBoolean(compact);
            mo.writeBoolean(eagerLoad);
            mo.writeBoolean(retainedEnabled);
            mo.writeBoolean(retainedSizes);
            mo.writeBoolean(incremental);
            mo.writeLong(position);
            mo.writeInt(classCount);
            // Only the root view survives a reload, so any other loaded view is stored as -1 to
            // force a recount later.
            mo.writeInt(loadedIndex > 0 ? -1 : 0);
            flushProgress();
            firstIndex.writeTo(mo);
            flushProgress();
            indexes.get(0).writeTo(mo);
            flushProgress();
            LongMap<HeapClass> classMap = agent.getParameterBuffer().getClassMap();
            Collection<HeapClass> classes = classMap.values();
            mo.writeInt(classes.size());
            for (HeapClass klass : classes) {
                mo.writeLong(unmapId(klass.getId()));
                klass.writeTo(mo, this);
            }
            flushProgress();
            mo.writeInt(pendingTasks.size());
            for (PendingTask task : pendingTasks) {
                task.writeTo(mo, this);
            }
            flushProgress();
            mo.writeInt(classInfos.size());
            for (Map.Entry<HeapClass, ClassDump> entry : classInfos.entrySet()) {
                mo.writeLong(unmapId(entry.getKey().getId()));
                entry.getValue().writeTo(this, mo);
            }
            // Setting mo to null after the explicit close keeps the finally block from closing it
            // a second time.
            mo.close();
            mo = null;
            flushProgress();
            objectTable.save();
            flushProgress();
            idIndex.save();
            flushProgress();
            // check.dat records the size of every file, so it has to come after all the other
            // writes; the export copies the folder only once check.dat is in place.
            writeCheck();
            exportArchive();
            flushProgress();
            return analysisDir;
        } finally {
            if (mo != null) {
                mo.close();
            }
        }
    }

    /**
     * With an output file, the target sits beside it: tarFile is renamed for archive modes, or the
     * folder is copied for folder mode. Without one, archive modes reuse the tarFile set in the
     * constructor. Nothing is exported when deleteOld could not clear an old copy.
     */
    private void exportArchive() throws IOException {
        boolean mustDelete = false;
        if (outputFile != null) {
            if (storageMode == CommOutput.TAR || storageMode == CommOutput.TAR_GZ) {
                tarFile = new File(outputFile.getAbsolutePath() + ".analysis.tar"
                        + (storageMode == CommOutput.TAR_GZ ? ".gz" : ""));
                if (tarFile.exists()) {
                    mustDelete = !deleteOld(tarFile);
                }
            } else {
                File exportDir = new File(outputFile.getAbsolutePath() + ".analysis");
                if (exportDir.exists()) {
                    mustDelete = !deleteOld(exportDir);
                }
                if (!mustDelete) {
                    if (exportDir.mkdir() || exportDir.isDirectory()) {
                        FileUtils.copy(analysisDir, exportDir, true);
                    }
                }
            }
        }
        if (!mustDelete) {
            if (storageMode == CommOutput.TAR) {
                FileUtils.pack(new ArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile))), analysisDir);
            } else if (storageMode == CommOutput.TAR_GZ) {
                FileUtils.pack(new ArchiveOutputStream(new GZIPOutputStream(new BufferedOutputStream(new FileOutputStream(tarFile)))), analysisDir);
            }
        }
    }

    /**
     * Sets lastError to the reason for rejection. It checks the format version, then a checksum of
     * the heap file, then each listed file's existence and exact length; a true flag precedes each
     * entry and a false flag ends the list.
     */
    private boolean isValidDir(File dir) throws IOException {
        if (!dir.isDirectory()) {
            return false;
        }
        lastError = null;
        File check = new File(dir, "check.dat");
        if (!check.isFile()) {
            lastError = FailureReason.MISSING;
            return false;
        }
        DataInputStream mi = new DataInputStream(new BufferedInputStream(new FileInputStream(check)));
        try {
            int formatVersion = mi.readInt();
            if (formatVersion != FORMAT_VERSION) {
                lastError = FailureReason.VERSION_MISMATCH;
                return false;
            }
            long signature = mi.readLong();
            if (signature != FileUtils.checksum(heapFile)) {
                lastError = FailureReason.SIGNATURE_MISMATCH;
                return false;
            }
            while (mi.readBoolean()) {
                File file = new File(dir, mi.readUTF());
                long size = mi.readLong();
                // For example, an entry "map.dat" with size 4096 fails if the file is absent or
                // now has any other length.
                if (!file.isFile() || file.length() != size) {
                    lastError = FailureReason.MISSING;
                    return false;
                }
            }
        } finally {
            mi.close();
        }
        return true;
    }

    /**
     * The layout matches what isValidDir reads back: format version, heap checksum, a flagged list
     * of files, and a closing false.
     */
    private void writeCheck() throws IOException {
        long checksum = FileUtils.checksum(heapFile);
        File check = new File(analysisDir, "check.dat");
        DataOutputStream mo = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(check)));
        try {
            mo.writeInt(FORMAT_VERSION);
            mo.writeLong(checksum);
            // The prefix skips the folder path and its separator: for "/tmp/a.dir" (10 characters)
            // the prefix is 11, so "/tmp/a.dir/main.dat" is stored as "main.dat".
            writeFileList(analysisDir, analysisDir.getAbsolutePath().length() + 1, check, mo);
            mo.writeBoolean(false);
        } finally {
            mo.close();
        }
    }

    /**
     * Recurses into subfolders, so their files are listed with relative paths, and leaves out
     * check.dat itself.
     */
    private void writeFileList(File dir, int prefixLength, File check, DataOutputStream dos) throws IOException {
        for (File file : dir.listFiles()) {
            if (file.isDirectory()) {
                writeFileList(file, prefixLength, check, dos);
            } else if (!file.getCanonicalFile().equals(check.getCanonicalFile())) {
                dos.writeBoolean(true);
                dos.writeUTF(file.getAbsolutePath().substring(prefixLength));
                dos.writeLong(file.length());
            }
        }
    }

    /**
     * Closes every open resource. The output file is discarded when there was no analysis folder
     * or the load never completed, and a temporary analysis folder is deleted last, after all its
     * files are closed.
     */
    public void closeIndex() throws IOException {
        if (outgoingStream != null) {
            try {
                // Failures closing the outgoing writer are ignored so the rest of the shutdown
                // still runs.
                outgoingStream.close();
            } catch (IOException e) {
            }
        }
        if ((analysisDir == null || !completed) && outputFile != null) {
            AgentFiles.discard(outputFile);
        }
        if (firstIndex != null) {
            firstIndex.close();
        }
        for (ObjectIndex index : indexes) {
            index.close();
        }
        if (objectTable != null) {
            objectTable.close();
        }
        if (idIndex != null) {
            idIndex.close();
        }
        if (dominatorTree != null) {
            dominatorTree.close();
        }
        if (outgoingStore != null) {
            // With an analysis folder the outgoing store is closed with closeFiles and otherwise
            // with close.
            if (analysisDir != null) {
                outgoingStore.closeFiles();
            } else {
                outgoingStore.close();
            }
        }
        for (HeapClass klass : agent.getParameterBuffer().getClassMap().values()) {
            klass.close();
        }
        closeStore();
        if (analysisDir != null && tempDir) {
            FileUtils.delete(analysisDir, true);
        }
    }

    protected void closeStore() {
        if (store != null) {
            store.close();
        }
    }

    protected void findSpecialClasses() {
        specialClasses = IndexHelper.findSpecialClasses(getClassMap());
    }

    /**
     * Adds the size of each object under the cursor to its class stats; callers reset the counts
     * first so the stats describe that set alone.
     */
    protected void readAll(LongCursor refs) throws IOException {
        while (refs.hasNext()) {
            indexObject(getObject((int) refs.next()));
        }
    }

    public Map<HeapClass, ClassDump> getClassInfos() {
        return classInfos;
    }

    public ObjectIndex getFirstIndex() {
        return firstIndex;
    }

    public List<PendingTask> getPendingTasks() {
        return pendingTasks;
    }

    /**
     * A null id yields NONE.
     */
    public int getIdIndex(Long objectId) throws IOException {
        if (objectId == null) {
            return NONE;
        }
        return objectTable.findIndex(objectId, true);
    }

    public int getTableSize() {
        return objectTable.size();
    }

    public int getObjectCount() {
        return objectCount;
    }

    public void setSize(int index, long size) throws IOException {
        getIndexEntry(index).setSize(size);
    }

    public DominatorTree getDominator() {
        return dominatorTree;
    }

    public boolean isIncremental() {
        return incremental;
    }

    /**
     * The NO_REF link makes readRefs for the target yield NO_REF, which leads getRefsFor to
     * collectExtra for the task entries.
     */
    public void addTask(PendingTask task) throws IOException {
        pendingTasks.add(task);
        idIndex.addReference(NO_REF, task.getTargetId(), false);
    }

    public int getClassCount() {
        return classCount;
    }

    public boolean hasDominator() {
        return dominatorTree != null;
    }

    /**
     * The first traversal only counts objects. When doRetained is set, initStores runs and a
     * second traversal creates a table entry for every record. Progress is split: with a 1000-byte
     * file at position 400 the first pass reports 20 and the second 70.
     */
    protected void computeSizes(boolean doRetained) throws IOException {
        final long length = heapFile.length();
        final int firstShare = doRetained ? 50 : 100;
        traverse(new Visitor() {
            @Override
            public void onObject(HeapItem record, boolean collectRefs) throws IOException {
                reportProgress(EventType.TRAVERSE, (store.getPosition() * firstShare) / length);
                incrementObjectCount(HeapSnapshot.this);
            }

            @Override
            public void onProgress(long position) throws IOException {
            }

            @Override
            public void onTask(PendingTask task) {
                reportProgress(EventType.TRAVERSE, (store.getPosition() * firstShare) / length);
            }
        }, null);
        // Runs between the passes because the object table is sized from the objectCount the first
        // pass produced.
        initStores(doRetained);
        if (doRetained) {
            final int secondShare = 100 - firstShare;
            traverse(new Visitor() {
                @Override
                public void onObject(HeapItem record, boolean collectRefs) throws IOException {
                    reportProgress(EventType.TRAVERSE, firstShare + (store.getPosition() * secondShare) / length);
                    objectTable.findIndex(record.getId(), false);
                }

                @Override
                public void onProgress(long position) throws IOException {
                }

                @Override
                public void onTask(PendingTask task) {
                    reportProgress(EventType.TRAVERSE, firstShare + (store.getPosition() * secondShare) / length);
                }
            }, null);
        }
    }

    /**
     * Traverses a third time with writerState as the sink, so each object and its references are
     * written to outgoing.dat while this visitor closes lists, records sizes and registers objects
     * in the views.
     */
    protected void computeReferrers(final boolean mapToFirst, final boolean indexLoaded) throws IOException {
        final ObjectIndex loaded = newIndex(false);
        final IntHashSet cloneSet = new IntHashSet();
        traverse(new Visitor() {
            long count = 0;

            @Override
            public void onObject(HeapItem record, boolean collectRefs) throws IOException {
                count++;
                reportProgress(EventType.REFERRERS, (count * 100) / getObjectCountOf(HeapSnapshot.this));
                // Closes the previous object's reference list: a NONE header needs one END_MARK,
                // and an END_MARK header needs a column-and-referrer pair of END_MARKs; a count
                // header needs nothing.
                if (RefWriter.getLastIndex(getWriterState(HeapSnapshot.this)) == NONE) {
                    getOutgoingStream(HeapSnapshot.this).writeInt(END_MARK);
                } else if (RefWriter.getLastIndex(getWriterState(HeapSnapshot.this)) == END_MARK) {
                    getOutgoingStream(HeapSnapshot.this).writeInt(END_MARK);
                    getOutgoingStream(HeapSnapshot.this).writeInt(END_MARK);
                }
                // Resetting lastIndex to 0 means the next object's list is not closed again.
                RefWriter.setLastIndex(getWriterState(HeapSnapshot.this), 0);
                // currentIndex is set by writeObject and reset to -1 after each object, so -1 here
                // means no record was written for this object.
                if (RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)) == -1) {
                    throw new RuntimeException("writeObject was not called for " + record.getHeapClass() + ", " + record.getType());
                }
                if (getIndexBuffer(HeapSnapshot.this) != null) {
                    getIndexBuffer(HeapSnapshot.this)[RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this))] = record.getSize();
                }
                // Objects flagged to collect references go to firstIndex; other objects go to the
                // loaded view when registerObject accepts them, or always when indexLoaded is
                // false.
                if (collectRefs) {
                    registerObject(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)), false, false);
                    getFirstIndexOf(HeapSnapshot.this).add(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)));
                    notifyObject(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)), true);
                } else {
                    if (registerObject(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)), true, mapToFirst) || !indexLoaded) {
                        loaded.add(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)));
                    }
                    notifyObject(record, RefWriter.getCurrentIndex(getWriterState(HeapSnapshot.this)), true);
                }
                RefWriter.setCurrentIndex(getWriterState(HeapSnapshot.this), -1);
            }

            @Override
            public void onProgress(long position) throws IOException {
                // Saved on the writer so writeObject can pass the current heap position to
                // RawRecord.writeTo.
                getWriterState(HeapSnapshot.this).position = position;
            }

            @Override
            public void onTask(PendingTask task) throws IOException {
                // Tasks are kept only when their target has a table index, and each target gets
                // one NO_REF link however many tasks point at it.
                int taskTargetIndex = objectTable.findIndex(task.getTargetId(), RefWriter.isWriteAll(getWriterState(HeapSnapshot.this)));
                if (taskTargetIndex != NONE) {
                    task.setIndex(taskTargetIndex);
                    pendingTasks.add(task);
                    // only the first task for a target registers a reference
                    if (cloneSet.add(taskTargetIndex)) {
                        getNewRefs(HeapSnapshot.this).addReference(NO_REF, taskTargetIndex, false);
                    }
                }
            }
        }, writerState);
        // The outgoing file is closed and reopened for reading only after the traversal has
        // finished writing it.
        writerState = null; // release for GC
        outgoingStream.close();
        reopenStore();
    }

    /**
     * Opens outgoing.dat for reading. If the heap store is not at its end, it is reopened
     * read-only at the same position and format version, so parsing can continue where it stopped.
     */
    private void reopenStore() throws IOException {
        System.gc();
        outgoingStore = SnapshotStore.open(outgoingFile, true, this);
        outgoingStore.setVersion(getVersion());
        if (!store.isAtEnd()) {
            int formatVersion = store.getFormatVersion();
            long position = store.getPosition();
            store.closeFiles();
            store = SnapshotStore.open(heapFile, true, this);
            store.setVersion(formatVersion);
            store.seek(position);
        }
    }

    /**
     * Reads an object's reference list from outgoing.dat and hands each entry to the visitor; the
     * outgoing stream position is restored afterwards so the caller's reads are unaffected. For
     * instances, column skips fields that are not object references, so it matches the field
     * position.
     */
    public void forEachRef(int id, RefVisitor visitor) throws IOException {
        long pos = outgoingStore.getPosition();
        if (id == NONE) {
            return;
        }
        try {
            // readObject with setSize false leaves the stream just past the record, which is where
            // the list header was written.
            RawRecord m = readObject(id, false);
            if (visitor.visitRecord(m)) {
                int column = 0;
                ArrayList<FieldType> fieldTypes = null;
                if (m.getType() == RecordType.INSTANCE) {
                    fieldTypes = m.getHeapClass().getFields();
                }
                // NONE: list terminated by END_MARK, END_MARK: (column, referrer) pairs, else: number of references
                int header = outgoingStore.readInt();
                if (header == NONE) {
                    int referrerId = outgoingStore.readInt();
                    while (referrerId != END_MARK) {
                        if (fieldTypes != null) {
                            while (!fieldTypes.get(column).isObjectRef()) {
                                column++;
                            }
                        }
                        boolean isWeak = false;
                        if (referrerId <= NEG_REF_OFFSET) {
                            // Weak references are decoded from NEG_REF_OFFSET minus the index: a
                            // stored -8 gives -3 - (-8) = 5.
                            referrerId = NEG_REF_OFFSET - referrerId;
                            isWeak = true;
                        }
                        visitor.visitRef(referrerId, column, isWeak);
                        referrerId = outgoingStore.readInt();
                        column++;
                    }
                } else if (header == END_MARK) {
                    int referrerColumn = outgoingStore.readInt();
                    int next = outgoingStore.readInt();
                    while (next != END_MARK) {
                        boolean isWeak = false;
                        if (next <= NEG_REF_OFFSET) {
                            next = NEG_REF_OFFSET - next;
                            isWeak = true;
                        }
                        visitor.visitRef(next, referrerColumn, isWeak);
                        referrerColumn = outgoingStore.readInt();
                        next = outgoingStore.readInt();
                    }
                } else {
                    // In the count format each value is one reference slot, including NONE slots,
                    // which the visitor also receives.
                    for (int i = 0; i < header; i++) {
                        if (fieldTypes != null) {
                            while (!fieldTypes.get(column).isObjectRef()) {
                                column++;
                            }
                        }
                        int referrerId = outgoingStore.readInt();
                        boolean isWeak = false;
                        if (referrerId <= NEG_REF_OFFSET) {
                            referrerId = NEG_REF_OFFSET - referrerId;
                            isWeak = true;
                        }
                        visitor.visitRef(referrerId, column, isWeak);
                        column++;
                    }
                }
            }
        } finally {
            outgoingStore.seek(pos);
        }
    }

    /**
     * Returns the shared objectReader, so the result has to be used or copied before the next
     * read.
     */
    public RawRecord getObject(int id) throws IOException {
        return readObject(id, true);
    }

    /**
     * NONE gives null. The stream position is restored only when setSize is true; forEachRef
     * relies on the false case to stay positioned at the reference header.
     */
    private RawRecord readObject(int id, boolean setSize) throws IOException {
        if (id == NONE) {
            return null;
        }
        long pos = outgoingStore.getPosition();
        objectReader.readFrom(this, outgoingStore, id);
        if (setSize) {
            outgoingStore.seek(pos);
        }
        return objectReader;
    }

    /**
     * The store's pointer size chooses between 64-bit and 32-bit pointer resolution in the
     * outgoing store.
     */
    private long resolveOffset(long offset) {
        if (store.getPointerSize() == 8) {
            return outgoingStore.resolvePointer64(offset);
        }
        return outgoingStore.resolvePointer32(offset);
    }

    public boolean isCompact() {
        return compact;
    }

    public boolean hasIndex() {
        return true;
    }

    /**
     * Re-parses an object from the heap file through the offset stored in its table entry; an
     * offset of 0 means no position is known and gives null.
     */
    private HeapItem readCached(final int index, final RefSink dest) throws IOException {
        long offset = getIndexEntry(index).getOffset();
        if (offset == 0) {
            return null;
        }
        long newOffset = resolveOffset(offset);
        store.seek(newOffset);
        return readFrom(dest, false);
    }

    protected final HeapItem readNext(RefSink dest) throws IOException {
        return readFrom(dest, true);
    }

    /**
     * Logs the heap store position where parsing failed and rethrows, so the error keeps its
     * original type.
     */
    private HeapItem readFrom(RefSink dest, boolean setSize) throws IOException {
        long pos = store.getPosition();
        try {
            return recordFactory.create(HeapSnapshot.this, getClassMap(), dest, setSize);
        } catch (IOException e) {
            System.err.println("IOException at " + pos);
            throw e;
        } catch (RuntimeException e) {
            System.err.println("RuntimeException at " + pos);
            throw e;
        }
    }

    /**
     * Adds one object's size to its class stats. Records without a class use the special class for
     * their type, class records always count under the CLASS special class, and instances of
     * hidden classes are left out.
     */
    public void indexObject(HeapRecord m) throws IOException {
        HeapClass klass = m.getHeapClass();
        if (klass == null) {
            klass = specialClasses.get(m.getType());
        }
        if (m.getType() == RecordType.CLASS) { // as in registerObject
            klass = specialClasses.get(RecordType.CLASS);
        }
        if (klass != null && !(m.getType() == RecordType.INSTANCE && klass.isHidden())) {
            klass.getStats().addSize(m.getSize());
        }
    }

    /**
     * Returns whether the object counts for the view being built. A class dump is cloned, resolved
     * and kept in classInfos before being counted under the CLASS special class. In incremental
     * mode with fixClasses, records at the base position go to firstIndex and return false;
     * hidden-class instances also return false.
     */
    public final boolean registerObject(HeapRecord m, int offset, boolean setSize, boolean fixClasses) throws IOException {
        HeapClass klass = m.getHeapClass();
        if (klass == null) {
            klass = specialClasses.get(m.getType());
        }
        if (m instanceof ClassDump) {
            ClassDump dump = (ClassDump) ((ClassDump) m).clone();
            dump.resolve(this);
            classInfos.put(klass, dump);
            klass = specialClasses.get(RecordType.CLASS);
        } else if (m.getType() == RecordType.CLASS) {
            klass = specialClasses.get(RecordType.CLASS);
        }
        if (fixClasses && incremental && m.getPosition() == position) {
            firstIndex.add(m, offset);
            return false;
        }
        if (m.getType() == RecordType.INSTANCE && klass.isHidden()) {
            return false;
        }
        if (setSize && klass != null) {
            klass.getStats().addSize(m.getSize());
        }
        return true;
    }

    public boolean isLazy() {
        return eagerLoad;
    }

    public long mapId(long id) {
        return idMapper.forward(id);
    }

    public long unmapId(long id) {
        return idMapper.backward(id);
    }

    protected Collection<? extends ClassDump> getAllInstances() {
        return classInfos.values();
    }

    public final ObjectTable.Entry getIndexEntry(int id) throws IOException {
        return objectTable.getEntry(id);
    }

    public File getAnalysisDir() {
        return analysisDir;
    }

    /**
     * Prepares the stores for the referrer pass. It creates the writer, may allocate the size
     * buffer, opens outgoing.dat or a temporary file, and sets the low-memory warning.
     */
    protected final void initStores(boolean writeAll) throws IOException {
        initStoresFull();
        writerState = new RefWriter(writeAll);
        if (shouldComputeRetained()) {
            int addresses = (getTableSize() + 1);
            // The estimate is 32 bytes per table slot: 1,000,000 entries give 1,000,001 * 32 =
            // 32,000,032 bytes, compared against the JVM's maximum heap.
            int estimate = addresses * 4 * 8;
            try {
                if (Runtime.getRuntime().maxMemory() > estimate) {
                    indexBuffer = new int[getTableSize() + 1];
                }
            }
            catch(OutOfMemoryError e) {
            }
        }
        if (analysisDir != null) {
            outgoingFile = new File(analysisDir, "outgoing.dat");
        } else {
            outgoingFile = File.createTempFile("jpo", ".out");
        }
        rawOutgoing = new CountingOutput(new BufferedOutputStream(new FileOutputStream(outgoingFile)));
        outgoingStream = new DataWriter(rawOutgoing);
        outgoingStream.setProtocolVersion(getVersion());
        // The leading 8-byte zero means no record is written at offset 0.
        outgoingStream.writeLong(0);

        // The warning is sent with every later progress event through reportProgressInt.
        if (!objectTable.hasMemory()) {
            if (!System.getProperty("sun.arch.data.model").equals("64")) {
                warning = "Not enough memory. Disk-based fallback mode is used."
                        + " Using a 64-bit JVM for the ZendeNo UI would make all operations faster.";
            } else {
                warning = "Not enough memory. Disk-based fallback mode is used."
                        + " All operations will be slow.";
            }
        }
    }

    /**
     * Creates the id index, the query and search engines, the block cache and the object table.
     * With an analysis folder, the table is backed by map.dat and the cache by the "jpinstls"
     * folder, which deleteOld uses to recognise analysis folders.
     */
    private void initStoresFull() throws IOException {
        idIndex = new IdIndex(this);
        queryEngine = new QueryEngine(this);
        searchEngine = new SearchEngine(this);
        File dir = null;
        if (analysisDir != null) {
            dir = new File(analysisDir, "map.dat");
            File installations = new File(analysisDir, "jpinstls");
            installations.mkdir();
            blockCache = new BlockCache(BLOCK_SIZE, 500, installations);
        } else {
            blockCache = new BlockCache(BLOCK_SIZE, 500);
        }
        objectTable = new ObjectTable(objectCount, getVersion(), BLOCK_SIZE, SnapshotStore.readVersion(heapFile), dir);
        if (firstIndex == null) {
            firstIndex = ObjectIndex.create(-1, false, this);
        }
    }

    protected final void setVersion(int version) {
        this.version = version;
        if (store != null) {
            store.setVersion(version);
        }
    }

    public int getVersion() {
        return version;
    }

    public SnapshotStore getStore() {
        return store;
    }

    /**
     * Keyed by each dump's own id; null dumps and id 0 are skipped.
     */
    public LongMap<ClassDump> getInstanceIndex() {
        if (instanceIndex == null) {
            instanceIndex = new LongHashMap<>();
            for (ClassDump dump : getAllInstances()) {
                if (dump != null && dump.getId() != 0) {
                    instanceIndex.put(dump.getId(), dump);
                }
            }
        }
        return instanceIndex;
    }

    /**
     * Keyed by the dump's HeapClass id, which is how getClassView and root selection find class
     * dumps.
     */
    public LongMap<ClassDump> getReferrerIndex() {
        if (referrerIndex == null) {
            referrerIndex = new LongHashMap<>();
            for (ClassDump dump : getAllInstances()) {
                if (dump != null && dump.getHeapClass() != null) {
                    referrerIndex.put(dump.getHeapClass().getId(), dump);
                }
            }
        }
        return referrerIndex;
    }

    public ObjectTable getObjectTable() {
        return objectTable;
    }

    public ObjectIndex getIndex(int index) {
        return indexes.get(index);
    }

    /**
     * A view's id is its list position at creation. Creating the first view also clears all class
     * stats.
     */
    public ObjectIndex newIndex(boolean readOnly) {
        if (indexes.size() == 0) {
            resetCounts();
        }
        ObjectIndex result = ObjectIndex.create(indexes.size(), readOnly, this);
        indexes.add(result);
        return result;
    }

    private ObjectDetailsResponse fieldValuesOf(int objectId) throws IOException {
        HeapItem item = getObjectView(objectId);
        if (!eagerLoad && item != null) {
            onItemLoaded(item);
        }
        return new ObjectDetailsResponse(item, getClassMap());
    }

    protected void onItemLoaded(HeapItem item) {
    }

    private ClassObjectResponse getClassView(long id) throws IOException {
        ClassDump dump = getReferrerIndex().get(id);
        if (!eagerLoad) {
            onItemLoaded(dump);
        }
        return new ClassObjectResponse(dump);
    }

    /**
     * An index of NONE yields null.
     */
    public HeapItem getObjectAt(int index, boolean cloned) throws IOException {
        if (index == NONE) {
            return null;
        }
        return createObject(readObject(index, true), cloned);
    }

    /**
     * Class records map to the stored ClassDump, instances and arrays get fresh items, and setSize
     * copies the size from the object table.
     */
    private HeapItem createObject(RawRecord r, boolean setSize) throws IOException {
        HeapItem m = null;
        if (r.getType() == RecordType.CLASS) {
            m = getClassInfos().get(r.getHeapClass());
        } else if (r.getType() == RecordType.INSTANCE) {
            m = new InstanceItem(getClassMap(), r);
        } else {
            m = new ArrayItem(getClassMap(), r, eagerLoad);
        }
        m.setStore(store);
        if (setSize) {
            m.setSize(getIndexEntry((int) r.getId()).getSize());
        }
        return m;
    }

    /**
     * Unlike createObject, this builds views bound to the snapshot. When eagerLoad is set,
     * instances also get a copy re-parsed from the heap file, and other record types are cloned
     * from that re-parse.
     */
    public HeapItem getObjectView(int index) throws IOException {
        RawRecord r = getObject(index);
        if (r == null) {
            return null;
        }
        HeapItem m = null;
        if (r.getType() == RecordType.CLASS) {
            m = createObject(r, false);
        } else if (r.getType() == RecordType.ARRAY) {
            m = new ArrayItem(getClassMap(), r, this);
        } else if (r.getType() == RecordType.INSTANCE) {
            HeapItem mc = null;
            if (eagerLoad) {
                mc = readCached(index, null);
            }
            m = new InstanceItem(getClassMap(), r, this, mc);
        } else if (eagerLoad) {
            m = (HeapItem) readCached(index, null).clone();
            m.setIndex(index);
        } else {
            m = new ArrayItem(getClassMap(), r, eagerLoad);
        }
        m.setStore(store);
        m.setSize(getIndexEntry(index).getSize());
        return m;
    }

    /**
     * Filtered requests walk the object's own outgoing references, keeping only the chosen ids
     * when a filter list is given. Unfiltered requests walk its referrers from idIndex. When the
     * bounded set fills up, the exception returns the partial result flagged as truncated.
     */
    private ObjectListResponse getRefsFor(final ObjectListRequest request) throws IOException {
        final BoundedHashSet<ReferrerEntry> refs = new BoundedHashSet<>(request.getCapacity());
        try {
            if (request.isFiltered()) {
                final IntSet ids;
                if (request.getFilterIds() == null) {
                    ids = null;
                } else {
                    ids = new IntHashSet();
                    for (Long id : request.getFilterIds()) {
                        ids.add(id.intValue());
                    }
                }
                forEachRef((int) request.getId(), new RefVisitor() {
                    private HeapItem src;

                    @Override
                    public boolean visitRecord(RawRecord record) throws IOException {
                        if (record.getType() == RecordType.CLASS) {
                            // A class object's references come from its class dump, so the
                            // per-reference walk is skipped.
                            collectFieldsOf(HeapSnapshot.this, refs, getClassInfos().get(record.getHeapClass()), ids);
                            return false;
                        }
                        src = createObjectOf(HeapSnapshot.this, record, false);
                        return true;
                    }

                    @Override
                    public void visitRef(int referrerId, int column, boolean weak) throws IOException {
                        if (isSelectedOf(HeapSnapshot.this, referrerId, ids)) {
                            FieldReference ref = new FieldReference(src, getRefTypeOf(HeapSnapshot.this, src), column);
                            ref.setSource(getObjectAt(referrerId, false));
                            refs.add(ref);
                        }
                    }
                });

            } else {
                LongCursor it = readRefs(request.getId(), true);
                while (it.hasNext()) {
                    int referrerId = (int) it.next();
                    if (referrerId == NO_REF) {
                        collectExtra((int) request.getId(), refs);
                    } else {
                        collectRefs(refs, referrerId, (int) request.getId());
                    }
                }
            }
        } catch (BoundedHashSet.BoundedHashSetFullException e) {
            return new ObjectListResponse(refs, request.isFiltered(), true);
        }
        return new ObjectListResponse(refs, request.isFiltered(), false);
    }

    /**
     * Scans the referrer's outgoing references and keeps those pointing at id; for a class
     * referrer the class dump adds its own matches.
     */
    public void collectRefs(final Collection<ReferrerEntry> refs, int referrerId, final int id) throws IOException {
        forEachRef(referrerId, new RefVisitor() {
            private HeapItem src;

            @Override
            public boolean visitRecord(RawRecord record) throws IOException {
                if (record.getType() == RecordType.CLASS) {
                    getClassInfos().get(record.getHeapClass()).addRefs(id, refs);
                    return false;
                }
                src = createObjectOf(HeapSnapshot.this, record, false);
                return true;
            }

            @Override
            public void visitRef(int referrerId, int column, boolean weak) throws IOException {
                if (referrerId == id) {
                    ReferrerEntry ref = new ReferrerEntry(getRefType(src), Long.valueOf(src.getClassId()), column, src);
                    refs.add(ref);
                }
            }
        });
    }

    /**
     * Static field slots line up with the class's field types, so only object-reference slots are
     * read. Array, instance and class loader references from the dump are checked against the same
     * filter.
     */
    private void collectFields(Collection<ReferrerEntry> refs, ClassDump dump, IntSet ids) throws IOException {
        List<FieldType> types = dump.getHeapClass().getFieldTypes();
        for (int i = 0; i < dump.getFieldRefs().size(); i++) {
            if (types.get(i).isObjectRef()) {
                int referrerId = dump.getFieldRefs().get(i).intValue();
                if (isSelected(referrerId, ids)) {
                    FieldReference ref = new FieldReference(dump, RefKind.STATIC_FIELD, i);
                    ref.setSource(getObjectAt(referrerId, false));
                    refs.add(ref);
                }
            }
        }
        for (int i = 0; i < dump.getArrayRefs().size(); i++) {
            int referrerId = dump.getArrayRefs().get(i).getTarget().intValue();
            if (isSelected(referrerId, ids)) {
                FieldReference ref = new FieldReference(dump, RefKind.ARRAY_ELEMENT, i);
                ref.setSource(getObjectAt(referrerId, false));
                refs.add(ref);
            }
        }
        for (int i = 0; i < dump.getInstanceRefs().size(); i++) {
            int referrerId = dump.getInstanceRefs().get(i).getTarget().intValue();
            if (isSelected(referrerId, ids)) {
                FieldReference ref = new FieldReference(dump, RefKind.INSTANCE_FIELD, i);
                ref.setSource(getObjectAt(referrerId, false));
                refs.add(ref);
            }
        }
        int referrerId = dump.getLoaderRef().getTarget().intValue();
        if (isSelected(referrerId, ids)) {
            FieldReference ref = new FieldReference(dump, RefKind.CLASS_LOADER, 0);
            ref.setSource(getObjectAt(referrerId, false));
            refs.add(ref);
        }
    }

    /**
     * NONE never matches; a null id set accepts every other referrer.
     */
    private boolean isSelected(int referrerId, IntSet ids) {
        return referrerId != NONE && (ids == null || ids.contains(referrerId));
    }

    private RefKind getRefType(HeapItem src) {
        return src.getType() == RecordType.INSTANCE ? RefKind.INSTANCE : RefKind.CLASS;
    }

    /**
     * The target object is loaded once, on the first matching task, and shared by all the entries.
     */
    public void collectExtra(int id, Collection<ReferrerEntry> refs) throws IOException {
        HeapItem dst = null;
        for (PendingTask task : pendingTasks) {
            if (task.getTargetId() == id) {
                if (dst == null) {
                    dst = getObjectAt(id, false);
                }
                refs.add(new ReferrerEntry(task.getKind(), Long.valueOf(task.getValue()), 0, dst));
            }
        }
    }

    public LongCursor readRefs(long memoryId, boolean includePendingTasks) throws IOException {
        return idIndex.readIds(memoryId, includePendingTasks);
    }

    public int countRefs(long memoryId) {
        return idIndex.countRefs(memoryId);
    }

    /**
     * The Class class is found lazily before dispatch. Cancellation is rethrown; any other
     * throwable is logged and answered with a type-specific empty result plus the error. Every
     * view is released afterwards, whatever the outcome.
     */
    public CommandResult handle(MessageType type, CommandData data) throws IOException {
        findClassObject();
        try {
            return new CommandResult(dispatch(type, data));
        } catch(CancelException e) {
            throw e;
        } catch(Throwable e) {
            logError(e);
            return new CommandResult(fallbackResult(type, data), e);
        } finally {
            for (ObjectIndex index : indexes) {
                index.release();
            }
        }
    }

    /**
     * Only three message types have an empty fallback; the rest give null.
     */
    private CommandResponse fallbackResult(MessageType type, CommandData data) {
        switch (type) {
        case DOMINATOR_SUMMARY:
            return new DominatorStatsResponse(Collections.<HeapItem> emptyList(), 0, 0, 0);
        case OBJECT_LIST:
            return new ObjectListResponse(Collections.<ReferrerEntry> emptyList(), ((ObjectListRequest) data).isFiltered(), false);
        case OBJECT_DETAILS:
            return new ObjectDetailsResponse(null, getClassMap());
        default:
            return null;
        }
    }

    private CommandResponse dispatch(MessageType type, CommandData data) throws IOException {
        switch (type) {
        case DOMINATOR_SUMMARY:
            return getSummary(((IdRequest) data).getId());
        case OBJECT_LIST:
            return getRefsFor((ObjectListRequest) data);
        case OBJECT_DETAILS:
            return fieldValuesOf((int) ((IdRequest) data).getId());
        case HEAP_INFO:
            // Before any view exists, HEAP_INFO returns an empty ErrorMessage.
            if (indexes.size() == 0) {
                return new ErrorMessage();
            }
            return new ErrorMessage(indexes.get(0), lastError, backupFile, outOfMemory);
        case CLASS_STATS:
            return getClassStats(((TypedMessage) data).getTargetId());
        case QUERY:
            return handleQuery((TypedMessage) data);
        case FIELD_VALUES:
            return getFieldValues((FieldValuesRequest) data, true);
        case FIELD_VALUES_RAW:
            return getFieldValues((FieldValuesRequest) data, false);
        case CLASS_INSTANCES:
            return queryEngine.instances(((TypedMessage) data).getTargetId());
        case INSTANCE_LIST:
            return queryEngine.list((InstanceListRequest) data);
        case OBJECT_PATH:
            return DetailBuilder.build(this, (DetailRequest) data);
        case CLASS_OBJECT:
            return getClassView(((IdRequest) data).getId());
        case STATS:
            return getStats(((TypedMessage) data).getTargetId());
        case REFERRER_LIST:
            return getReferrerList(((TypedMessage) data).getTargetId());
        case OBJECT_TREE:
            return searchEngine.tree(((TypedMessage) data).getTargetId());
        default:
            return null;
        }
    }

    /**
     * Without a dominator tree there are no dominated objects, so only the parent size takes part.
     */
    private DominatorStatsResponse getSummary(long id) throws IOException {
        ObjectTable.Entry entry = getIndexEntry((int) id);
        return summarize(dominatorTree == null ? new int[0] : dominatorTree.getDominated((int) id), entry.getSize());
    }

    /**
     * Objects above 0.5% of the parent's size are listed one by one. With a parent size of
     * 200,000, the limit is 1,000, and smaller objects are only counted and totalled.
     */
    public DominatorStatsResponse summarize(int[] dominated, long parentSize) throws IOException {
        List<HeapItem> data = new ArrayList<>();
        long maxSize = 0;
        long total = 0;
        int freeCount = 0;
        for (int dominatedId : dominated) {
            long dominatedSize = getIndexEntry(dominatedId).getSize();
            // The threshold uses integer arithmetic, so for a parent below 200 bytes it is 0 and
            // every object with a positive size is listed.
            if (dominatedSize > (parentSize * 5) / 1000) {
                data.add(getObjectAt(dominatedId, true));
            } else {
                freeCount++;
                total += dominatedSize;
                maxSize = Math.max(dominatedSize, maxSize);
            }
        }
        return new DominatorStatsResponse(data, maxSize, total, freeCount);
    }

    /**
     * The referrer list of a view is built against the root view's count.
     */
    private ReferrerListResponse getReferrerList(int index) throws IOException {
        ObjectIndex source = getIndex(index);
        return new ReferrerListResponse(source.toReferrerList(getIndex(0).getCount()));
    }

    /**
     * If building the histogram runs out of memory, a response flagged with true is returned
     * instead of failing the request.
     */
    private StatsResponse getStats(int index) throws IOException {
        ObjectIndex view = getIndex(index);
        try {
            return new StatsResponse(index, view.getHistogram(), view.getTotal());
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
            return new StatsResponse(index, true);
        }
    }

    public ErrorMessage getRootResponse() {
        return new ErrorMessage(getIndex(0), lastError, backupFile, outOfMemory);
    }

    private FieldValueResponse getFieldValues(FieldValuesRequest request, boolean withResolve) throws IOException {
        HeapItem item = getIndex(request.getTargetId()).getFieldValues(withResolve, request.isDeep());
        if (!eagerLoad) {
            onItemLoaded(item);
        }
        return new FieldValueResponse(item, getClassMap());
    }

    public LongMap<HeapClass> getClassMap() {
        return agent.getParameterBuffer().getClassMap();
    }

    /**
     * An unknown query type gives an ErrorMessage wrapping a null index.
     */
    private ErrorMessage handleQuery(TypedMessage query) throws IOException {
        ObjectIndex newIndex = null;
        if (query instanceof ItemListRequest) {
            ItemListRequest listQuery = (ItemListRequest) query;
            // Reports progress across the full 0 to 100 range.
            newIndex = filterReferrers(newIndex(false), listQuery.getItems(), listQuery.getTargetId(), listQuery.isDetailed(), 0,
                    100);
        } else if (query instanceof SelectionRequest) {
            newIndex = filterByQuery((SelectionRequest) query);
        } else if (query instanceof IdFilterRequest) {
            newIndex = queryEngine.filterByIds((IdFilterRequest) query);
        } else if (query instanceof SearchRequest) {
            newIndex = searchEngine.filter((SearchRequest) query);
        } else if (query instanceof SearchQueryRequest) {
            newIndex = new SearchQuery(this).run((SearchQueryRequest) query);
        } else if (query instanceof DominatedRequest) {
            newIndex = filterByIds((DominatedRequest) query);
        }
        return new ErrorMessage(newIndex);
    }

    private ObjectIndex filterByIds(DominatedRequest query) throws IOException {
        ObjectIndex newIndex = newIndex(true);
        resetCounts();
        loadedIndex = newIndex.getId();
        if (dominatorTree != null) {
            LongList todo = SetFactory.createIntList(BLOCK_SIZE);
            for (Long id : query.getIds()) {
                int idInt = id.intValue();
                RawRecord record = getObject(idInt);
                indexObject(record);
                newIndex.add(record, idInt);
                todo.add(id);
            }
            while (!todo.isEmpty()) {
                int current = (int) todo.removeAt(todo.size() - 1);
                for (int childId : dominatorTree.getDominated(current)) {
                    HeapRecord m = getObject(childId);
                    indexObject(m);
                    newIndex.add(m, childId);
                    if (!m.getType().isLeaf()) {
                        todo.add(childId);
                    }
                }
            }
        }
        return newIndex;
    }

    /**
     * Roots mode adds the class dumps for the given class ids. Set-only mode keeps the objects of
     * the target view that are not in the id list. Otherwise each listed id is added.
     */
    private ObjectIndex filterByQuery(SelectionRequest query) throws IOException {
        ObjectIndex newIndex = newIndex(false);
        if (query.isRoots()) {
            for (Long id : query.getIds()) {
                ClassDump klass = getReferrerIndex().get(id);
                if (klass != null) {
                    newIndex.add(klass, objectTable.resolveIndex(klass.getId()));
                }
            }
        } else if (query.isSetOnly()) {
            LongSet cloneSet = SetFactory.createSet(BLOCK_SIZE);
            for (Long id : query.getIds()) {
                cloneSet.add(resolveId(id, query.isResolved()));
            }
            ObjectIndex srcIndex = getIndex(query.getTargetId());
            long done = 0;
            LongCursor it = srcIndex.cursor();
            while (it.hasNext()) {
                int objectId = (int) it.next();
                if (!cloneSet.contains(objectId)) {
                    newIndex.add(getObject(objectId), objectId);
                }
                // Progress is the share of the source view scanned so far.
                reportProgress(EventType.INDEX, ((++done) * 100) / srcIndex.count());
            }
        } else {
            for (Long id : query.getIds()) {
                int queryId = resolveId(id, query.isResolved());
                newIndex.add(getObject(queryId), queryId);
            }
        }
        return newIndex;
    }

    /**
     * Unresolved ids are already table indexes. A null resolved id gives NONE.
     */
    private int resolveId(Long id, boolean isResolved) throws IOException {
        if (isResolved) {
            if (id == null) {
                return NONE;
            }
            return objectTable.resolveIndex(id);
        }
        return (int) (long) id;
    }

    /**
     * Loads the object into its class instance list unless retained support is on and the call
     * comes from a reference. Class records and records without a class are skipped. A
     * FileNotFoundException cause triggers closeAll and one retry; a second failure propagates.
     */
    public final void notifyObject(HeapRecord m, int offset, boolean isRef) {
        HeapClass klass = m.getHeapClass();
        if ((!retainedEnabled || !isRef) && klass != null && m.getType() != RecordType.CLASS) {
            try {
                klass.loadInstances(offset, blockCache);
            } catch(RuntimeException e) {
                if (e.getCause() instanceof FileNotFoundException) {
                    try {
                        closeAll();
                    } catch(IOException ex) {
                        throw new RuntimeException(ex);
                    }
                    klass.loadInstances(offset, blockCache);
                    return;
                }
                throw e;
            }
        }
    }

    /**
     * Fills target with objects whose type and class match the profile entries. For root-view
     * instance queries on known classes it reads each class's instance list directly; otherwise it
     * scans the source view, and firstIndex too when detailed.
     */
    public ObjectIndex filterReferrers(ObjectIndex target, List<ProfileEntry> ids, int indexId, boolean isDetailed, int progressBase, int progressStep)
            throws IOException {
        // Sized for a 0.75 load factor: 30 entries give 30 / 0.75 + 1 = 41 slots, with a minimum
        // of 16.
        LongSet idSet = new LongHashSet(Math.max((int) (ids.size() / 0.75F) + 1, 16));
        Set<RecordType> types = new HashSet<>();
        int refCount = 0;
        boolean badClass = false;
        for (ProfileEntry entry : ids) {
            RecordType type = entry.getType();
            Long id = Long.valueOf(entry.getClassId());
            if (id != null && id != 0) {
                idSet.add(id);
                HeapClass klass = getClassMap().get(id);
                if (klass != null) {
                    if (klass.isHidden()) {
                        badClass = true;
                    }
                    LongList refs = klass.getRefs();
                    if (refs != null) {
                        refCount += refs.size();
                    } else {
                        badClass = true;
                    }
                } else {
                    badClass = true;
                }
            }
            types.add(type);
        }
        ObjectIndex source = getIndex(indexId);
        int remainingItems = source.count();
        long current = 0;
        // The per-class fast path needs all classes present and visible with instance lists, the
        // root view, a single INSTANCE type, and not a non-detailed incremental load at position
        // 0.
        if (badClass || indexId != 0 || (!isDetailed && incremental && position == 0) || types.size() != 1 || types.iterator().next() != RecordType.INSTANCE) {
            if (isDetailed) {
                // Progress counts the firstIndex objects and the source view together, so it
                // reaches progressStep only after both are scanned.
                remainingItems += firstIndex.count();
                LongCursor it = firstIndex.cursor();
                while (it.hasNext()) {
                    int objectId = (int) it.next();
                    HeapRecord m = getObject(objectId);
                    HeapClass klass = m.getHeapClass();
                    RecordType type = m.getType();
                    if (types.contains(type) && (type == RecordType.CLASS || klass == null || idSet.contains(klass.getId()))) {
                        target.add(m, objectId);
                    }
                    reportProgress(EventType.INDEX, progressBase + ((++current) * progressStep) / remainingItems);
                }
            }
            LongCursor it = source.cursor();
            while (it.hasNext()) {
                int objectId = (int) it.next();
                HeapRecord m = getObject(objectId);
                HeapClass klass = m.getHeapClass();
                RecordType type = m.getType();
                if (types.contains(type) && (type == RecordType.CLASS || klass == null || idSet.contains(klass.getId()))) {
                    target.add(m, objectId);
                }
                reportProgress(EventType.INDEX, progressBase + ((++current) * progressStep) / remainingItems);
            }
        } else {
            LongCursor it = idSet.cursor();
            while (it.hasNext()) {
                HeapClass klass = getClassMap().get(it.next());
                if (klass != null) {
                    LongCursor instances = klass.getRefs().cursor();
                    while (instances.hasNext()) {
                        int objectId = (int) instances.next();
                        HeapRecord m = getObject(objectId);
                        reportProgress(EventType.INDEX, progressBase + ((++current) * progressStep) / refCount);
                        // Non-detailed incremental queries leave out records at the base position.
                        if (incremental && !isDetailed) {
                            if (m.getPosition() != position) {
                                target.add(m, objectId);
                            }
                        } else {
                            target.add(m, objectId);
                        }
                    }
                }
            }
        }
        return target;
    }

    /**
     * Counts are rebuilt only when a different view is asked for than the one last loaded. Only
     * classes with instances are reported.
     */
    private ClassStatsResponse getClassStats(int viewId) throws IOException {
        if (viewId != loadedIndex) {
            resetCounts();
            readAll(getIndex(viewId).cursor());
            loadedIndex = viewId;
        }
        ClassStatsResponse response = new ClassStatsResponse();
        List results = response.getClasses();
        for (HeapClass klass : getClassMap().values()) {
            if (klass.getStats().getInstanceCount() > 0) {
                results.add(klass.getStats().toSummary());
            }
        }
        return response;
    }

    private void resetCounts() {
        for (HeapClass klass : getClassMap().values()) {
            klass.getStats().resetCount(0);
            klass.getStats().resetSize(0);
        }
    }

    /**
     * Searched once by exact class name; if none is found, the search repeats on the next call.
     */
    protected void findClassObject() {
        if (classObject == null) {
            for (HeapClass klass : getClassMap().values()) {
                if (klass.getName().equals("java.lang.Class")) {
                    classObject = klass;
                    break;
                }
            }
        }
    }

    public File getFile() {
        return heapFile;
    }

    /**
     * Has side effects: deferred queries store their target view in selectedId for applyFilter and
     * report false, and enrich requests are applied to their view at once and also report false.
     */
    public boolean isSupported(MessageType type, CommandData command) {
        switch (type) {
        case DOMINATOR_SUMMARY:
        case OBJECT_LIST:
        case OBJECT_DETAILS:
        case CLASS_STATS:
        case FIELD_VALUES:
        case FIELD_VALUES_RAW:
        case CLASS_INSTANCES:
        case INSTANCE_LIST:
        case OBJECT_PATH:
        case CLASS_OBJECT:
        case STATS:
        case REFERRER_LIST:
        case OBJECT_TREE:
            return true;
        case HEAP_INFO:
            // HEAP_INFO is handled here only for agents without batch support.
            return !agent.supportsBatch();
        case QUERY:
            if ((command instanceof DeferredFilterRequest) || (command instanceof DeferredSelectionRequest)) {
                selectedId = ((TypedMessage) command).getTargetId();
                return false;
            }
            return true;
        case ENRICH_ALL:
        case ENRICH:
            EnrichRequest data = (EnrichRequest) command;
            data.apply(getIndex(data.getTargetId()), this);
            return false;
        default:
            return false;
        }
    }

    /**
     * For an ErrorMessage carrying an id set, builds a new view of those objects in the selectedId
     * view whose mapped non-zero position is in the set, and attaches it as the filter.
     */
    public void applyFilter(CommandResponse result) throws IOException {
        if (result instanceof ErrorMessage) {
            ErrorMessage errorMessage = (ErrorMessage) result;
            LongSet filter = errorMessage.getIdSet();
            if (filter != null) {
                ObjectIndex source = newIndex(false);
                LongCursor it = getIndex(selectedId).cursor();
                while (it.hasNext()) {
                    int pos = (int) it.next();
                    HeapRecord m = getObject(pos);
                    long offset = m.getPosition();
                    if (offset != 0 && filter.contains(mapId(offset))) {
                        source.add(m, pos);
                    }
                }
                errorMessage.setFilter(source);
            }
        }
    }

    public final void reportProgress(EventType type, long progress) {
        reportProgressInt(type, (int) progress);
    }

    protected final void reportProgressInt(EventType type, int progress) {
        agent.raiseEvent(type, progress, warning);
    }

    /**
     * Only asks the agent to check for cancellation; save calls this between steps so a cancel
     * stops at a section boundary.
     */
    public void flushProgress() {
        agent.checkCancel();
    }

    /**
     * Returns the count from before the increment, as post-increment does.
     */
    static int incrementObjectCount(HeapSnapshot heap) {
        return heap.objectCount++;
    }

    static int getObjectCountOf(HeapSnapshot heap) {
        return heap.objectCount;
    }

    static RefWriter getWriterState(HeapSnapshot heap) {
        return heap.writerState;
    }

    static DataWriter getOutgoingStream(HeapSnapshot heap) {
        return heap.outgoingStream;
    }

    static int[] getIndexBuffer(HeapSnapshot heap) {
        return heap.indexBuffer;
    }

    static ObjectIndex getFirstIndexOf(HeapSnapshot heap) {
        return heap.firstIndex;
    }

    static List getPendingTasksOf(HeapSnapshot heap) {
        return heap.pendingTasks;
    }

    static IdIndex getNewRefs(HeapSnapshot heap) {
        return heap.idIndex;
    }

    static CountingOutput getRawOutgoing(HeapSnapshot heap) {
        return heap.rawOutgoing;
    }

    static void collectFieldsOf(HeapSnapshot heap, Collection refs, ClassDump dump, IntSet ids) throws IOException {
        heap.collectFields(refs, dump, ids);
    }

    static HeapItem createObjectOf(HeapSnapshot heap, RawRecord record, boolean setSize) throws IOException {
        return heap.createObject(record, setSize);
    }

    static boolean isSelectedOf(HeapSnapshot heap, int referrerId, IntSet ids) {
        return heap.isSelected(referrerId, ids);
    }

    static RefKind getRefTypeOf(HeapSnapshot heap, HeapItem item) {
        return heap.getRefType(item);
    }

    /**
     * RefSink used during the referrer pass. writeObject writes a record and its header, writeRef
     * writes each reference, and the visitor in computeReferrers closes each list and resets
     * currentIndex.
     */
    protected class RefWriter implements RefSink {
        private boolean writeAll;
        private int currentIndex;
        private int lastIndex;
        public long position;
        final HeapSnapshot heap;

        public RefWriter(boolean writeAll) {
            heap = HeapSnapshot.this;
            this.currentIndex = -1;
            this.writeAll = writeAll;
        }

        /**
         * A null id or an id missing from the table writes nothing under a NONE header; under
         * other headers it writes NONE, after the column when one is given, so the slot is still
         * present. A resolved target is linked from currentIndex in idIndex and written as its
         * table index.
         */
        @Override
        public void writeRef(HeapItem src, long id, boolean weak, int column) throws IOException {
            if (id == 0) {
                if (lastIndex != NONE) {
                    if (column != -1) {
                        getOutgoingStream(heap).writeInt(column);
                    }
                    getOutgoingStream(heap).writeInt(NONE);
                }
            } else {
                int tablePos = heap.objectTable.findIndex(id, writeAll);
                if (tablePos == NONE) {
                    if (lastIndex != NONE) {
                        if (column != -1) {
                            getOutgoingStream(heap).writeInt(column);
                        }
                        getOutgoingStream(heap).writeInt(NONE);
                    }
                } else {
                    getNewRefs(heap).addReference(currentIndex, tablePos, weak);
                    if (column != -1) {
                        getOutgoingStream(heap).writeInt(column);
                    }
                    // weak references are stored as NEG_REF_OFFSET - index
                    getOutgoingStream(heap).writeInt(weak ? NEG_REF_OFFSET - tablePos : tablePos);
                }
            }
        }

        @Override
        public boolean accepts(RecordType type) {
            return true;
        }

        /**
         * offset is the list header, NONE, END_MARK or a count, and is remembered in lastIndex so
         * the visitor knows how to close the list. The table entry records the byte position in
         * outgoing.dat at which the record starts.
         */
        @Override
        public void writeObject(HeapItem m, int offset) throws IOException {
            lastIndex = offset;
            ObjectTable.Entry entry = heap.objectTable.createEntry(m.getId());
            currentIndex = entry.getIndex();
            entry.setOffset(getRawOutgoing(heap).getPosition());
            RawRecord.writeTo(m, getOutgoingStream(heap), heap, position);
            getOutgoingStream(heap).writeInt(offset);
        }

        static int getLastIndex(RefWriter writer) {
            return writer.lastIndex;
        }

        static int setLastIndex(RefWriter writer, int value) {
            writer.lastIndex = value;
            return value;
        }

        static int getCurrentIndex(RefWriter writer) {
            return writer.currentIndex;
        }

        static int setCurrentIndex(RefWriter writer, int value) {
            writer.currentIndex = value;
            return value;
        }

        static boolean isWriteAll(RefWriter writer) {
            return writer.writeAll;
        }
    }

    /**
     * Receives callbacks from traverse: a record, its heap position, or a pending task.
     */
    public interface Visitor {
        void onProgress(long filePosition) throws IOException;

        void onObject(HeapItem record, boolean collectRefs) throws IOException;

        void onTask(PendingTask task) throws IOException;
    }
}
