// Stand-in for the IMS data store behind the IMS adapter: runs the transaction named by the
// message's transaction code (after LL and ZZ, up to the first blank, at most 8 characters,
// EBCDIC code page 037). SKS7 answers with the message it was sent; an unknown code gets DFS064.
package com.ibm.connector2.ims.ico;

import java.nio.charset.Charset;

final class ImsDataStore {

	private static final Charset EBCDIC = Charset.forName("Cp037");

	private ImsDataStore() {
	}

	static byte[] run(byte[] message) throws IMSDFSMessageException {
		String code = transactionCode(message);
		if ("SKS7".equals(code))
			return message.clone();
		throw new IMSDFSMessageException("DFS064 DESTINATION CAN NOT BE FOUND OR CREATED, DEST=" + code);
	}

	private static String transactionCode(byte[] message) {
		int start = Math.min(4, message.length);
		int end = start;
		while (end < message.length && end < start + 8 && message[end] != 0x40)
			end++;
		return new String(message, start, end - start, EBCDIC);
	}
}
