package com.zendeno.core.comm;

import java.io.DataInput;

/**
 * Where a message is read from: big-endian, as DataInput.
 */
public interface CommInput extends DataInput {
}
