/*
 * Lets callers ask an object for the file that holds its data.
 */
package com.zendeno.core.util;

import java.io.File;

/**
 * An object whose data is stored in a file.
 */
public interface FileBacked {

	File getFile();
}
