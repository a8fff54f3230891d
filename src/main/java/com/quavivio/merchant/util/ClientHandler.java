/*
 * Maps message ids to client codes; adding an id again replaces its code.
 */
package com.quavivio.merchant.util;

import java.util.HashMap;
import java.util.Map;

public class ClientHandler {
	Map<Integer, Integer> mClientMap = new HashMap<Integer, Integer>();

	public void addClient(int messageId, int clientCode) {
		mClientMap.put(messageId, clientCode);
	}

	public int getClient(int messageId) {
		Integer i = mClientMap.get(messageId);
		// Unknown ids give 0, which looks the same as a stored code of 0.
		return (i == null) ? 0 : i.intValue();
	}

	public void removeClient(int messageId) {
		mClientMap.remove(Integer.valueOf(messageId));
	}

}
