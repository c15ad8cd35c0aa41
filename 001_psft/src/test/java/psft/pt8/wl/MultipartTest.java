package psft.pt8.wl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Properties;

import javax.servlet.ServletInputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import psft.pt8.adapter.FakeHttp;
import psft.pt8.adapter.PSHttpServletRequest;

public class MultipartTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	@Test
	public void uploadSavesTheFileAndReadsTheFields() throws Exception {
		String body = "--AB12\r\n"
				+ "Content-Disposition: form-data; name=\"checknum\"\r\n\r\n42\r\n"
				+ "--AB12\r\n"
				+ "Content-Disposition: form-data; name=\"file\"; filename=\"C:\\docs\\r\u00e9sum\u00e9.txt\"\r\n"
				+ "Content-Type: text/plain\r\n\r\n"
				+ "line one\r\nline two\r\n"
				+ "--AB12\r\n"
				+ "Content-Disposition: form-data; name=\"file2\"; filename=\"unknown\"\r\n\r\n"
				+ "abc\r\n"
				+ "--AB12--\r\n";
		FakeHttp.Request fake = new FakeHttp.Request();
		fake.body = body.getBytes("UTF-8");
		fake.values.put("getMethod", "POST");
		fake.values.put("getPathInfo", "/ps/PORTAL/NODE/c/X.GBL");
		fake.values.put("getPathTranslated", new File(tmp.getRoot(), "ps").getPath());
		fake.values.put("getContentLength", fake.body.length);
		fake.headers.put("Content-Type", "multipart/form-data; boundary=AB12");
		fake.values.put("getSession", java.lang.reflect.Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class[] { javax.servlet.http.HttpSession.class }, (p, m, a) -> "s1"));	// traced where site ps has an agent
		Properties sessionProp = new Properties();
		sessionProp.put("psHome", "/ps");

		FileAttach fa = new FileAttach(new PSHttpServletRequest(fake.proxy()), null, sessionProp);
		assertEquals("42", fa.getCheckNum());
		assertEquals(2, fa.getFileCount());
		assertEquals("r\u00e9sum\u00e9.txt", fa.getFileorigName("file"));
		File saved = fa.getFile("file");
		assertEquals("r00e9sum00e9.txt", saved.getName());
		assertEquals("line one\r\nline two", new String(Files.readAllBytes(saved.toPath()), "UTF-8"));
		assertEquals("a file named unknown is kept", "abc", new String(Files.readAllBytes(fa.getFile("file2").toPath()), "UTF-8"));
	}

	private static ServletInputStream stream(byte[] bytes) {
		final ByteArrayInputStream in = new ByteArrayInputStream(bytes);
		return new ServletInputStream() {
			public int read() {
				return in.read();
			}
		};
	}

	@Test
	public void linesEndAtTheContentLength() throws Exception {
		String body = "--XYZ\r\nfield v\u00e4lue\r\nlast";
		byte[] bytes = (body + "NEXT REQUEST").getBytes("UTF-8");
		MultipartInputStreamHandler in = new MultipartInputStreamHandler(stream(bytes), body.getBytes("UTF-8").length);

		assertEquals("--XYZ", in.readLine());
		assertEquals("field v\u00e4lue", in.readLine());
		byte[] buf = new byte[100];
		assertEquals(4, in.readFile(buf, 0, buf.length));
		assertEquals(-1, in.readFile(buf, 0, buf.length));
		assertNull(in.readLine());
	}

	@Test
	public void macBinaryKeepsOnlyTheDataFork() throws Exception {
		byte[] file = new byte[128 + 5 + 7];
		file[86] = 5; // data fork length, bytes 83..86
		for (int i = 0; i < 5; i++)
			file[128 + i] = (byte) ('a' + i);
		for (int i = 0; i < 7; i++)
			file[133 + i] = 'R'; // resource fork

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		MacBinaryDecoderOutputStream mac = new MacBinaryDecoderOutputStream(out);
		mac.write(file, 0, 100);
		mac.write(file[100]);
		mac.write(file, 101, file.length - 101);
		mac.close();
		assertArrayEquals("abcde".getBytes(), out.toByteArray());
	}
}
