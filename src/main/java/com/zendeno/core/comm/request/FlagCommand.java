/*
 * Holds one boolean, false until setFileDeleted is called, and writes it as the whole command.
 */
package com.zendeno.core.comm.request;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageOutput;
import java.io.IOException;

/**
 * A command that tells the agent whether the file it named has been deleted here. The connection
 * sets the flag as the command is added.
 */
public class FlagCommand implements CommandData {
    /**
     * The default is false, so a command written before the setter runs reports the file as not
     * deleted.
     */
    private boolean fileDeleted;

    public void setFileDeleted(boolean fileDeleted) {
        this.fileDeleted = fileDeleted;
    }

    public void write(MessageOutput messageOutput) throws IOException {
        messageOutput.writeBoolean(this.fileDeleted);
    }
}
