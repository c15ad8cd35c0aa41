package psft.pt8.util;

import com.drarirex.pt.ppm.api.IPSPerf;

import java.io.EOFException;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Vector;

import psft.pt8.adapter.IPSReadCookieAdapter;
import psft.pt8.adapter.IPSRequestAdapter;
import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;

/**
 * A request to the application server that carries the session's global state (the
 * global status blocks PcmObjects, PcmGlobals and LangCd) and the browser's request.
 * <p>
 * Streams written, after the CTX stream:
 * <ul>
 * <li>ICOverWriteState: int state number, only when a cached state replaces that state;</li>
 * <li>PcmObjects, PcmGlobals (serializePCGlobals): the data of the current state blob of the
 * global block of the same name, empty when it has none;</li>
 * <li>RequestObject (serializeRequestObject): method, full URI, query string, path info, remote
 * address, server name (strings), server port (int); the parameters as a count, then per name
 * the name, a value count and the values; the headers as a count and name/value pairs (the
 * request's headers, then the extra headers); the cookies as a count and name/value pairs.</li>
 * </ul>
 * A reply may carry streams PcmObjects and PcmGlobals, whose remaining bytes become the data of
 * the current state blob of the global block, LangCd, a string that becomes the language of
 * state 1 of the LangCd block, and ICSwitchUser (no content) when the server switched the user.
 */
public abstract class PCGlobalRequestService extends NetReqRepSvc
{
	static final String[] PC_GLOBAL_BLOCKS = { "PcmObjects", "PcmGlobals" };
	static final String LANGCD_BLOCK = "LangCd";

	/**
	 * Shared sizing hint for the request object stream, doubled at allocation.
	 */
	static int lastReqSize = 512;

	protected ICRequestInfo jbRequest;
	protected JBStatusBlockList m_listGlobalBlocks;

	// filled from the reply by the subclasses
	protected String charSet = "UTF-8";
	protected String redirectURL = "";
	protected String contentType = "text/html";

	/**
	 * Set while the reply's global state is read: true when the server switched the user.
	 */
	protected boolean bUserSwitched = false;

	protected int overWriteStateNum = -1;

	public PCGlobalRequestService(NetSession sess, ICRequestInfo jbRequest, JBStatusBlockList listGlobalBlocks,
			String svcName, IPSPerf perf, PIAPerfEnv perfenv) throws IOException
	{
		super(sess, svcName, perf, perfenv);
		this.jbRequest = jbRequest;
		this.m_listGlobalBlocks = listGlobalBlocks;
	}

	/**
	 * The state about to be requested replaces the state of this number instead of following
	 * it; -1 means none.
	 */
	public void setOverWriteStateNum(int stateNum)
	{
		overWriteStateNum = stateNum;
	}

	protected void serializeRequest() throws IOException
	{
		super.serializeRequest();

		if (overWriteStateNum != -1)
		{
			WriteStream stream = createWriteStream("ICOverWriteState", 16);
			stream.putInt(overWriteStateNum);
			stream.commitToParent();
		}
	}

	/**
	 * Writes one stream per global block with the data of its current state blob.
	 */
	protected void serializePCGlobals() throws IOException
	{
		for (int i = 0; i < PC_GLOBAL_BLOCKS.length; i++)
		{
			JBStatusBlock block = (m_listGlobalBlocks == null) ? null : m_listGlobalBlocks.getStatusBlock(PC_GLOBAL_BLOCKS[i]);
			JBStateBlob blob = (block == null) ? null : block.getCurrStateBlob(null);
			WriteStream stream = createWriteStream(PC_GLOBAL_BLOCKS[i], (blob == null) ? 64 : blob.getLength() + 64);
			if (blob != null && !blob.isEmpty())
				stream.appendFragment(new PSByteArrayInputStream(blob.getData()), false);
			stream.commitToParent();
		}
	}

	/**
	 * Stores the global state the reply carries in the global blocks. Streams not in the reply
	 * leave their block as it is.
	 */
	protected void deserializePCGlobals() throws IOException
	{
		// the server answers a request that asked for a user switch (ICSwitchUser) with an
		// ICSwitchUser stream once it has switched the user
		try
		{
			getFirstStream("ICSwitchUser");
			bUserSwitched = true;
		}
		catch (EOFException e)
		{
			bUserSwitched = false;
		}

		if (m_listGlobalBlocks == null)
			return;

		for (int i = 0; i < PC_GLOBAL_BLOCKS.length; i++)
		{
			JBStatusBlock block = m_listGlobalBlocks.getStatusBlock(PC_GLOBAL_BLOCKS[i]);
			if (block == null)
				continue;
			ReadStream stream;
			try
			{
				stream = getFirstStream(PC_GLOBAL_BLOCKS[i]);
			}
			catch (EOFException e)
			{
				continue;
			}
			JBStateBlob blob = block.getCurrStateBlob(null);
			if (blob != null)
				blob.setData(stream.getStream());
		}

		JBStatusBlock langBlock = m_listGlobalBlocks.getStatusBlock(LANGCD_BLOCK);
		if (langBlock != null)
		{
			try
			{
				ReadStream stream = getFirstStream(LANGCD_BLOCK);
				JBStateBlob blob = langBlock.getStateBlob(1);
				if (blob != null)
					blob.setLangData(ConvertNull(stream.getString()));
			}
			catch (EOFException e)
			{
			}
		}
	}

	/**
	 * Writes the browser's request (see the class comment). Nothing is written without a request.
	 */
	protected void serializeRequestObject() throws IOException
	{
		IPSRequestAdapter req = (jbRequest == null) ? null : jbRequest.getRequestObj();
		if (req == null)
			return;

		WriteStream stream = createWriteStream("RequestObject", lastReqSize * 2);
		stream.putString(ConvertNull(req.getMethod()));
		stream.putString(ConvertNull(req.getFullURI()));
		stream.putString(ConvertNull(req.getQueryString()));
		stream.putString(ConvertNull(req.getPathInfo()));
		stream.putString(ConvertNull(req.getRemoteAddr()));
		stream.putString(ConvertNull(req.getServerName()));
		stream.putInt(req.getServerPort());

		// parameters
		Vector names = list(req.getParameterNames());
		stream.putInt(names.size());
		for (int i = 0; i < names.size(); i++)
		{
			String name = (String) names.get(i);
			String[] values = req.getParameterValues(name);
			stream.putString(name);
			if (values == null)
				values = new String[0];
			stream.putInt(values.length);
			for (int j = 0; j < values.length; j++)
				stream.putString(ConvertNull(values[j]));
		}

		// headers, then the headers added on the web server
		Vector headerNames = list(req.getHeaderNames());
		int nExtra = req.extraHeaderCount();
		stream.putInt(headerNames.size() + nExtra);
		for (int i = 0; i < headerNames.size(); i++)
		{
			String name = (String) headerNames.get(i);
			stream.putString(name);
			stream.putString(ConvertNull(req.getHeader(name)));
		}
		for (int i = 0; i < nExtra; i++)
		{
			stream.putString(ConvertNull(req.getExtraHeaderName(i)));
			stream.putString(ConvertNull(req.getExtraHeader(i)));
		}

		// cookies
		Vector cookies = list(req.getCookies());
		stream.putInt(cookies.size());
		for (int i = 0; i < cookies.size(); i++)
		{
			IPSReadCookieAdapter cookie = (IPSReadCookieAdapter) cookies.get(i);
			stream.putString(ConvertNull(cookie.getName()));
			stream.putString(ConvertNull(cookie.getValue()));
		}

		lastReqSize = stream.getSize();
		if (lastReqSize < 256)
			lastReqSize = 256;
		stream.commitToParent();
	}

	private static Vector list(Enumeration e)
	{
		Vector v = new Vector();
		while (e != null && e.hasMoreElements())
			v.add(e.nextElement());
		return v;
	}

	protected String ConvertNull(String s)
	{
		return (s == null) ? "" : s;
	}
}
