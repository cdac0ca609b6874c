package com.qualeno.core.transport;

import com.qualeno.core.structle.Message;

/**
 * Specifies a listener to messages received from a {@link Transport} instance
 * <p>
 * Defines a callback method for handling {@link Message} instances from a transport
 * </p>
 * @see Transport
 */
public interface MessageListener {
	
	/**
	 * A callback function for handling messages arriving from a {@link Transport}
	 * @param message the message
	 */
	void handleMessage(Message message);
}
