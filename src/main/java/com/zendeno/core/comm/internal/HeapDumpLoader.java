/*
 * Loads a heap dump file, normally on its own thread, by building a HeapDumpFile and storing it as
 * the load result. Any failure stores null instead; only errors other than LoadFailedException are
 * printed.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.heap.dump.HeapDumpFile;
import com.zendeno.core.heap.failure.LoadFailedException;

import java.io.File;
import java.io.IOException;

public class HeapDumpLoader extends LoadPerformer {
	private CommOutput output;
	private File outputFile;

	public HeapDumpLoader(File file, AgentCommunication agentCommunication, CommOutput output, int usedSections,
			File outputFile) {
		super(file, agentCommunication, usedSections);
		this.output = output;
		this.outputFile = outputFile;
	}

	@Override
	public synchronized void run() {
		try {
			// usedSections and outputFile are passed through to HeapDumpFile unchanged.
			setHeapDump(new HeapDumpFile(file, agentCommunication, output, getUsedSections(), outputFile));
		} catch (LoadFailedException io) {
			setHeapDump(null);
		} catch (Throwable t) {
			t.printStackTrace();
			setHeapDump(null);
		}
	}

	public void snapshotLoaded(CommandHandler handler) throws IOException {
		// nothing to do for heap dump files
	}
}
