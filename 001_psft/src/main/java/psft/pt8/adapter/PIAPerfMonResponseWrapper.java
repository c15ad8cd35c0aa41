package psft.pt8.adapter;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;

import javax.servlet.ServletOutputStream;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpServletResponseWrapper;

import psft.pt8.util.PerfDomainMonitor;

/**
 * Wraps the container's response for performance monitoring: each write of body bytes adds its
 * size to the domain monitor's HTML byte count.
 */
public class PIAPerfMonResponseWrapper extends HttpServletResponseWrapper {
    private ServletOutputStream m_out = null;
    private PrintWriter m_writer = null;

    public PIAPerfMonResponseWrapper(HttpServletResponse response) {
        super(response);
    }

    private void count(int n) {
        PerfDomainMonitor.updateHTMLByteCount(n);
    }

    public ServletOutputStream getOutputStream() throws IOException {
        if (m_out == null) {
            final ServletOutputStream out = super.getOutputStream();
            m_out = new ServletOutputStream() {
                public void write(int b) throws IOException {
                    out.write(b);
                    count(1);
                }

                public void write(byte[] b, int off, int len) throws IOException {
                    out.write(b, off, len);
                    count(len);
                }

                public void flush() throws IOException {
                    out.flush();
                }

                public void close() throws IOException {
                    out.close();
                }
            };
        }
        return m_out;
    }

    /**
     * The writer encodes in the response's character encoding onto the counting stream.
     */
    public PrintWriter getWriter() throws IOException {
        if (m_writer == null) {
            String enc = getCharacterEncoding();
            m_writer = new PrintWriter(new OutputStreamWriter(getOutputStream(), (enc == null) ? "ISO-8859-1" : enc));
        }
        return m_writer;
    }

    public void flushBuffer() throws IOException {
        if (m_writer != null)
            m_writer.flush();
        super.flushBuffer();
    }
}
