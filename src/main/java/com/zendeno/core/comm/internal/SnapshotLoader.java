/*
 * Loads a snapshot file on a separate thread through loadSnapshot, passing file paths as
 * NUL-terminated byte arrays along with the connection's port. A failed load ends the process,
 * after showing a dialog when a display is available. When the connection reports a
 * CommandHandler, snapshotLoaded picks either the temporary dump or the handler's dump file and
 * opens it as the heap snapshot. isValidSnapshot separately checks a plain or gzip file by
 * counting marker sequences.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.agent.AgentEnvironment;
import com.zendeno.agent.JavaCollector;
import com.zendeno.core.comm.CommOutput;
import com.zendeno.core.comm.packet.CommandHandler;
import com.zendeno.core.heap.HeapSnapshot;

import java.awt.GraphicsEnvironment;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.zip.GZIPInputStream;

import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

public class SnapshotLoader extends LoadPerformer {
	/**
	 * The four-byte sequence counted by isValidSnapshot.
	 */
	private static final byte[] MAGIC_BYTES = new byte[] { (byte) 0xCA, (byte) 0xFE, (byte) 0xD0, (byte) 0x0D };

	private int port;
	private CommOutput output;
	private File outputFile, tempDump;

	public SnapshotLoader(File file, AgentCommunication client, int port, int usedSections, File outputFile,
			CommOutput output) {
		super(file, client, usedSections);
		this.port = port;
		this.outputFile = outputFile;
		this.output = output;
	}

	public void run() {
		try {
			// If the temp file cannot be created, tempDump stays null and its path is passed as
			// null.
			tempDump = File.createTempFile("jps", ".dmp");
		} catch (IOException e) {
			e.printStackTrace();
		}
		// The half-second pause happens only in sequential port mode.
		if (!AgentEnvironment.useRandomPorts()) {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
		}
		if (!loadSnapshot(toPathBytes(file, true), port, getUsedSections(), javaCollector, toPathBytes(outputFile, false),
				toPathBytes(tempDump, false))) {
			// a failed load is reported as a license error and terminates
			if (GraphicsEnvironment.isHeadless()) {
				System.err.println("License error: aborting");
				System.exit(1);
			} else {
				// The dialog is shown on the event thread; showMessageDialog blocks until it is
				// dismissed, and only then does the process exit.
				SwingUtilities.invokeLater(new Runnable() {
					@Override
					public void run() {
						try {
							JOptionPane.showMessageDialog(null,
									"License error. Please check your ZendeNo license key and restart the application.");
							System.err.println("License error: aborting");
							System.exit(1);
						} catch (Throwable t) {
							t.printStackTrace();
						}
					}
				});
			}
		}
		// Deletes whatever tempDump refers to at this point, which may be the handler's dump file
		// if snapshotLoaded swapped it in.
		if (tempDump != null) {
			tempDump.delete();
		}
	}

	private static byte[] toPathBytes(File file, boolean appendExtraTerminator) {
		try {
			if (file == null) {
				return null;
			} else {
				// Only a flagged path on Windows becomes UTF-16LE, two bytes per character
				// including the NUL: C:\a plus NUL is five characters, ten bytes. Other paths use
				// the platform default charset.
				if (System.getProperty("os.name").toLowerCase().startsWith("win") && appendExtraTerminator) {
					return (file.getAbsolutePath() + '\0').getBytes("UTF-16LE");
				} else {
					return (file.getAbsolutePath() + '\0').getBytes();
				}
			}
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		}
		// Reached only when the charset is unsupported.
		return null;
	}

	public JavaCollector getJavaCollector() {
		return javaCollector;
	}

	private static int countHeapDumpMarkers(DataInputStream dis) throws IOException {
		int count = 0;
		byte[] buffer = new byte[10 * 1024];
		// Each read fills the buffer from index 3, leaving the first three slots for bytes carried
		// over from the previous chunk; on the first pass they are zeros, which cannot begin a
		// match.
		for (int read; (read = dis.read(buffer, 3, buffer.length - 3)) > 0; /* nothing */) {
			count += countMagicIn(buffer, read + 3);

			// protect against a match involving the current buffer end and the
			// next buffer start: the last three bytes are at read .. read + 2
			buffer[0] = buffer[read];
			buffer[1] = buffer[read + 1];
			buffer[2] = buffer[read + 2];
		}
		return count;
	}

	private static int countMagicIn(byte[] buffer, int validLen) {
		int count = 0;
		// Stops at validLen - 4 so all four compared bytes are valid; a match starting in the last
		// three bytes is found on the next pass once they are carried to the front, so it is
		// counted once.
		for (int i = 0; i < validLen - 3; ++i) {
			if (buffer[i] != MAGIC_BYTES[0]) {
				continue;
			}
			if (buffer[i + 1] != MAGIC_BYTES[1]) {
				continue;
			}
			if (buffer[i + 2] != MAGIC_BYTES[2]) {
				continue;
			}
			if (buffer[i + 3] != MAGIC_BYTES[3]) {
				continue;
			}
			++count;
		}
		return count;
	}

	// a valid snapshot contains at least six marker sequences
	static boolean isValidSnapshot(File file) {
		try {
			DataInputStream dis;
			FileInputStream in = new FileInputStream(file);
			try {
				// GZIPInputStream reads the header in its constructor and throws IOException for a
				// non-gzip file, so the file is reopened uncompressed.
				dis = new DataInputStream(new GZIPInputStream(new BufferedInputStream(in)));
			} catch (IOException io) {
				in.close();
				dis = new DataInputStream(new BufferedInputStream(new FileInputStream(file)));
			}
			try {
				int markerCount = countHeapDumpMarkers(dis);
				return markerCount >= 6;
			} finally {
				dis.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return false;
	}

	public void snapshotLoaded(CommandHandler handler) throws IOException {
		// A failed handler or a missing temp dump leaves the heap dump unset.
		if (!handler.isFailed()) {
			if (tempDump != null) {
				// A temp dump under 2 bytes is replaced by the handler's dump file; otherwise the
				// handler's file is deleted and the temp dump is kept.
				if ((tempDump.length() < 2) && (handler.getDumpFile() != null)) {
					tempDump.delete();
					tempDump = handler.getDumpFile();
				} else if (handler.getDumpFile() != null) {
					handler.getDumpFile().delete();
				}
				if (tempDump.exists() && (tempDump.length() > 2)) {
					try {
						setHeapDump(HeapSnapshot.openSnapshot(tempDump, agentCommunication, handler,
								handler.getVersion(), output, getUsedSections(), file));
					} catch (Throwable t) {
						t.printStackTrace();
						// A failure to open marks the handler as failed instead of throwing.
						handler.setFailed(true);
					}
				}
			}
		}
	}
}
