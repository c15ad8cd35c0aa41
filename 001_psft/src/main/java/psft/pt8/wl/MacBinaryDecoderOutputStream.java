package psft.pt8.wl;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes only the data fork of a MacBinary file: the 128 byte header is dropped, the data fork
 * length is read from its bytes 83 to 86 (big-endian), and what follows the data fork (the
 * resource fork) is dropped.
 */
public class MacBinaryDecoderOutputStream extends FilterOutputStream {

    private static final int HEADER_LEN = 128;

    private int bytesFiltered = 0;
    private int dataForkLength = 0;

    public MacBinaryDecoderOutputStream(OutputStream out) {
	super(out);
    }

    public void write(int b) throws IOException {
	if (bytesFiltered >= 83 && bytesFiltered <= 86) {
	    dataForkLength = (dataForkLength << 8) | (b & 0xFF);
	}
	else if (bytesFiltered >= HEADER_LEN && bytesFiltered < HEADER_LEN + dataForkLength) {
	    out.write(b);
	}
	bytesFiltered++;
    }

    public void write(byte[] b) throws IOException {
	write(b, 0, b.length);
    }

    public void write(byte[] b, int off, int len) throws IOException {
	// header bytes one at a time, data fork bytes in one piece
	while (len > 0 && bytesFiltered < HEADER_LEN) {
	    write(b[off++]);
	    len--;
	}
	int dataLeft = HEADER_LEN + dataForkLength - bytesFiltered;
	if (len > 0 && dataLeft > 0) {
	    int n = Math.min(len, dataLeft);
	    out.write(b, off, n);
	}
	bytesFiltered += len;
    }
}
