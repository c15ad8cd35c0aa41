package psft.pt8.wl;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.servlet.ServletInputStream;

/**
 * Reads a multipart/form-data body line by line, never past the content length of the request.
 */
public class MultipartInputStreamHandler {

    private ServletInputStream in;
    private int totalExpected;
    private int totalRead = 0;
    private byte[] buf = new byte[8 * 1024];

    public MultipartInputStreamHandler(ServletInputStream in, int totalExpected) {
	this.in = in;
	this.totalExpected = totalExpected;
    }

    /**
     * Reads the next line, decoded as UTF-8 and without its CR LF.
     * @return the line, or null at the end of the body
     */
    public String readLine() throws IOException {
	ByteArrayOutputStream line = new ByteArrayOutputStream();
	int len;
	do {
	    len = readFile(buf, 0, buf.length);
	    if (len > 0) {
		line.write(buf, 0, len);
	    }
	} while (len == buf.length && buf[len - 1] != '\n');

	if (line.size() == 0 && len == -1) {
	    return null;
	}
	byte[] bytes = line.toByteArray();
	int end = bytes.length;
	if (end > 0 && bytes[end - 1] == '\n') {
	    end--;
	    if (end > 0 && bytes[end - 1] == '\r') {
		end--;
	    }
	}
	return new String(bytes, 0, end, "UTF-8");
    }

    /**
     * Reads up to len bytes, stopping after a '\n'.
     * @return the number of bytes read, or -1 at the end of the body
     */
    public int readFile(byte[] b, int off, int len) throws IOException {
	if (totalRead >= totalExpected) {
	    return -1;
	}
	if (len > totalExpected - totalRead) {
	    len = totalExpected - totalRead;
	}
	int result = in.readLine(b, off, len);
	if (result > 0) {
	    totalRead += result;
	}
	return result;
    }
}
