/*
 * Exercises the static helpers of DBUtils one group per test: text joining and trimming, stream
 * reading, Java serialization, JSON and CRC-32 checksums, the session-held referer host, and UTC
 * date shifting. Each test feeds small fixed input and compares against a value computed
 * independently, such as a CRC32 over the JSON or a SimpleDateFormat-free offset sum.
 */
package com.priteto.externaldatasource.utils;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.TimeZone;
import java.util.zip.CRC32;

import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpSession;

public class DBUtilsTest {

	public static class Item extends JO {
		public String name = "cup";
		public int size = 2;
	}

	/**
	 * Records close() without closing, so tests can tell whether getBytes closed its input.
	 */
	private static class ClosingStream extends ByteArrayInputStream {
		boolean closed = false;
		ClosingStream(byte[] bytes) { super(bytes); }
		@Override public void close() { closed = true; }
	}

	@Test
	public void joinsTextThroughTransformerChain() throws Exception {
		DBUtils.StringTransformer suffix = new DBUtils.StringTransformer() {
			public String transform(String str) { return str.equals("drop") ? null : str + "x"; }
		};
		DBUtils.StringTransformer upper = new DBUtils.StringTransformer() {
			public String transform(String str) { return str == null ? null : str.toUpperCase(); }
		};
		// Trace: "a" becomes "ax" then "AX"; the null item is skipped before any transformer,
		// since suffix would throw on it; "drop" turns null and stays dropped; the null
		// transformer slot is passed over; "b" gives "BX".
		assertEquals("AX,BX", DBUtils.toString(Arrays.asList("a", null, "drop", "b"), suffix, null, upper));
		assertEquals("a,b", DBUtils.toString(Arrays.asList("a", "b")));
	}

	@Test
	public void trimsTextAndPrintsStackTraces() {
		assertEquals("a b", DBUtils.TRIM("\r\n  a b \n"));
		assertNull(DBUtils.TRIM(null));
		String trace = DBUtils.toString(new IllegalStateException("broken"));
		assertTrue(trace.startsWith("java.lang.IllegalStateException: broken"));
		assertTrue(trace.contains("at com.priteto.externaldatasource.utils.DBUtilsTest"));
	}

	@Test
	public void readsStreams() throws Exception {
		char[] filler = new char[8191];
		Arrays.fill(filler, 'a');
		// The 8191 ASCII bytes put the two UTF-8 bytes of "é" at offsets 8191 and 8192, so a read
		// split at 8192 bytes would cut that character in half; the whole text must still come
		// back.
		String text = new String(filler) + "é€";
		assertEquals(text, DBUtils.toString(new ByteArrayInputStream(text.getBytes("UTF-8"))));
		// The single byte 0xE9 is "é" only in ISO-8859-1, so this checks the charset argument is
		// used.
		assertEquals("é", DBUtils.toString(new ByteArrayInputStream(new byte[] { (byte)0xE9 }), "ISO-8859-1"));

		ClosingStream closed = new ClosingStream(new byte[] { 1, 2 });
		assertArrayEquals(new byte[] { 1, 2 }, DBUtils.getBytes(closed));
		assertTrue(closed.closed);
		ClosingStream open = new ClosingStream(new byte[] { 3 });
		assertArrayEquals(new byte[] { 3 }, DBUtils.getBytes(open, false));
		// With false the stream is left open for the caller.
		assertFalse(open.closed);
	}

	@Test
	public void serializesObjects() throws Exception {
		ArrayList<String> list = new ArrayList<String>(Arrays.asList("a", "b"));
		byte[] bytes = DBUtils.toBytes(list);
		byte[] padded = new byte[bytes.length + 5];
		System.arraycopy(bytes, 0, padded, 3, bytes.length);
		// The object lies at offset 3 with padding on both sides, so only the given offset and
		// length may be read.
		assertEquals(list, DBUtils.fromBytes(getClass().getClassLoader(), ArrayList.class, padded, 3, bytes.length));
	}

	@Test
	public void writesJsonAndChecksums() throws Exception {
		String json = DBUtils.toJSON(new Item());
		assertEquals("{\"name\":\"cup\",\"size\":2}", json);
		CRC32 crc = new CRC32();
		crc.update(json.getBytes("UTF-8"));
		// The object's checksum must equal CRC32 over the UTF-8 bytes of its JSON text.
		assertEquals(crc.getValue(), DBUtils.CRC(new Item()));
		assertEquals(0xCBF43926L, DBUtils.CRC("123456789"));
		// The unknown "color" property must not make reading fail.
		assertEquals("pot", DBUtils.jsonDeserializer.readValue("{\"name\":\"pot\",\"color\":\"red\"}", Item.class).name);
	}

	@Test
	public void keepsRefererHostInSession() throws Exception {
		MockHttpSession session = new MockHttpSession();
		MockHttpServletRequest first = new MockHttpServletRequest();
		first.setSession(session);
		first.addHeader("referer", "https://shop.example.org:8443/cart?id=1");
		assertEquals("https://shop.example.org:8443/cart?id=1", DBUtils.REFERER(first));
		// Only the host is kept, without scheme, port, path or query.
		assertEquals("shop.example.org", DBUtils.REFERER_HOST(first));

		MockHttpServletRequest later = new MockHttpServletRequest();
		later.setSession(session);
		later.addHeader("referer", "https://other.example.net/");
		// The second request shares the session and gets the first host back, though its own
		// header names another.
		assertEquals("shop.example.org", DBUtils.REFERER_HOST(later));
	}

	@Test
	public void convertsUtcDates() {
		Date local = new Date(1768478400000L);
		Date utc = DBUtils.UTC(local);
		// UTC subtracts the default zone's offset at that instant; toLocalTimeZone must add it
		// back exactly.
		assertEquals(local.getTime() - TimeZone.getDefault().getOffset(local.getTime()), utc.getTime());
		assertEquals(local, DateRange.toLocalTimeZone(utc));
	}
}
