// Stand-in for the CICS region behind the ECI adapter: the programs the samples link to.
// taderc99 looks a customer up by number in taderc99.txt and fills the COMMAREA; EC03 reads
// container INPUTDATA and adds CURRENTDATE, CURRENTTIME, INPUTDATALENGTH and OUTPUTMESSAGE.
// COMMAREA text is EBCDIC (code page 037), as on the host.
package com.ibm.connector2.cics;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import javax.resource.ResourceException;

final class CicsRegion {

	static final Charset EBCDIC = Charset.forName("Cp037");

	/** taderc99 COMMAREA: number, first name, last name, street, city, country, phone. */
	private static final int[] CUSTOMER_FIELDS = { 5, 15, 25, 30, 20, 20, 15 };

	private static Map<String, String[]> customers;

	private CicsRegion() {
	}

	/** Runs a COMMAREA program and returns the COMMAREA it hands back. */
	static byte[] link(String program, byte[] commarea) throws ResourceException {
		if ("taderc99".equals(program))
			return taderc99(commarea);
		throw programNotFound(program);
	}

	/** Runs a channel program; the reply channel holds the input containers and the program's. */
	@SuppressWarnings("unchecked")
	static void link(String program, ECIChannelRecord input, ECIChannelRecord output) throws ResourceException {
		if (!"EC03".equals(program))
			throw programNotFound(program);
		Object data = input.get("INPUTDATA");
		if (data == null)
			throw new ResourceException("Program EC03 abended: container INPUTDATA not in channel "
					+ input.getRecordName() + " (CONTAINERERR)");
		String text = data instanceof byte[] ? new String((byte[]) data, EBCDIC) : data.toString();
		text = text.replaceFirst(" +$", "");
		LocalDateTime now = LocalDateTime.now();
		output.putAll(input);
		output.put("CURRENTDATE", now.format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
		output.put("CURRENTTIME", now.format(DateTimeFormatter.ofPattern("HH:mm:ss")));
		output.put("INPUTDATALENGTH", ByteBuffer.allocate(4).putInt(text.length()).array());
		String message = "EC03 read " + text.length() + " characters from INPUTDATA: " + text;
		output.put("OUTPUTMESSAGE", message.length() > 72 ? message.substring(0, 72) : message);
	}

	private static ResourceException programNotFound(String program) {
		return new ResourceException("Program " + program + " not found in the region (PGMIDERR)");
	}

	/** Fills the fields after the customer number, or blanks them when the number is unknown. */
	private static byte[] taderc99(byte[] commarea) throws ResourceException {
		int length = 0;
		for (int width : CUSTOMER_FIELDS)
			length += width;
		byte[] reply = Arrays.copyOf(commarea, length);
		String number = new String(reply, 0, CUSTOMER_FIELDS[0], EBCDIC).trim();
		String[] customer = customers().get(number);
		int offset = CUSTOMER_FIELDS[0];
		for (int i = 1; i < CUSTOMER_FIELDS.length; i++) {
			String value = customer == null ? "" : customer[i];
			byte[] field = Arrays.copyOf(value.getBytes(EBCDIC), CUSTOMER_FIELDS[i]);
			Arrays.fill(field, Math.min(value.length(), field.length), field.length, (byte) 0x40);
			System.arraycopy(field, 0, reply, offset, field.length);
			offset += CUSTOMER_FIELDS[i];
		}
		return reply;
	}

	/** The customer file: one customer a line, its fields in COMMAREA order separated by '|'. */
	private static synchronized Map<String, String[]> customers() throws ResourceException {
		if (customers == null) {
			Map<String, String[]> read = new HashMap<String, String[]>();
			try (BufferedReader in = new BufferedReader(new InputStreamReader(
					CicsRegion.class.getResourceAsStream("taderc99.txt"), StandardCharsets.UTF_8))) {
				for (String line; (line = in.readLine()) != null;) {
					String[] fields = line.split("\\|", -1);
					if (fields.length == CUSTOMER_FIELDS.length)
						read.put(fields[0], fields);
				}
			} catch (IOException e) {
				throw new ResourceException("Program taderc99 cannot read its customer file", e);
			}
			customers = read;
		}
		return customers;
	}
}
