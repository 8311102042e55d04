/*
 * Holds one command's message type, data and integer id together in a package-private object.
 */
package com.zendeno.core.comm.internal;

import com.zendeno.core.comm.CommandData;
import com.zendeno.core.comm.MessageType;

class CommandEnvelope
{
	MessageType commandType;

	CommandData payload;

	int commandId;

	CommandEnvelope(MessageType commandType, CommandData payload, int commandId)
	{

		this.commandType = commandType;
		this.payload = payload;

		this.commandId = commandId;
	}

	public String toString()
	{

		// The payload is left out, so the text shows only the type and the id.
		return "command type: " + commandType + ", id: " + commandId;
	}
}
