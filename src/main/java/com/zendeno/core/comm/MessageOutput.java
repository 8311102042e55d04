package com.zendeno.core.comm;

import java.io.DataOutput;

/**
 * Where a command's payload is written: big-endian, as DataOutput.
 */
public interface MessageOutput extends DataOutput {
}
