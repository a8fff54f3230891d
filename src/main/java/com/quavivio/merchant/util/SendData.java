/*
 * Carries one outgoing request: its id, protocol number and encoded bytes are serialized. The
 * transient send bookkeeping is skipped, so on deserialization it starts at zero or false instead.
 */
package com.quavivio.merchant.util;

import java.io.Serializable;

public class SendData implements Serializable {

	private static final long serialVersionUID = -2850943614231299746L;
	public int messageId;
	public int protocolNo;
	public byte[] data;
	public transient int clientCode;
	
	public transient int tryTimes = 0;
	public transient boolean isSuccessed = false;
	
	public transient long sendTimestamp = System.currentTimeMillis();

	/* (non-Javadoc)
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return "SendData [tryTimes=" + tryTimes + ", messageId=" + messageId
				+ ", protocolNo=" + protocolNo + ", clientCode=" + clientCode
				+ ", isSuccessed=" + isSuccessed + ", sendTime=" + sendTimestamp
				+ "]";
	}
	
}
