package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IPSPerfLogger;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.net.MalformedURLException;

import psft.pt8.pshttp.PSHttp;
import psft.pt8.pshttp.PSHttpFactory;
import psft.pt8.pshttp.PSKeyStore;

public class Network {  
	
	private PSHttpFactory		m_fac;
	private String				m_url;
	private int				m_timeout;
	
    Network ( String         url		
				, int			timeout
				, PSKeyStore	keyStore
				, String		node
				, String		pass
				, IPSPerfLogger logger
				, String        proxyHost
				, int		   	proxyPort)
		throws IOException, MalformedURLException {

			m_timeout = timeout;
			m_url = url;
			m_fac = new PSHttpFactory(); //initialize the Https Factory API
			PSHttpFactory.setDebugStream(System.out);
			if (proxyHost != null && proxyPort != -1)
				m_fac.setProxy (proxyHost, proxyPort);
			try {
				if (keyStore != null) {
					m_fac.setKeyStore (keyStore);
					m_fac.setCertificateKey ("NODE", node, pass);
				}
			} catch (Exception x) {
				if (logger != null)
					logger.log("Failed to setup SSL keystore.", x);
			}
		
	}
	
	public void setUrl(String url) {
		m_url = url;	    
	}
	
	public String getUrl() {
		return m_url;
	}
    
    //send & receive serialized objects using Https API
    public Object sendObject( Object o )
    throws IOException
    {
	    PSHttp http = m_fac.create( m_url ); //get a handle for PSHttp Https API
	    http.setRequestMethod("POST"); //define http headers
	    http.setRequestProperty("PSTimeout", "" + m_timeout);
	    
	    //wrap the object inside a stream (Object Stream)
	    //and submit the object request using Https API
	    ByteArrayOutputStream baos = new ByteArrayOutputStream();
	    ObjectOutputStream os = new ObjectOutputStream(baos);
	    os.writeObject( o );
	    os.flush();
	    os.reset();
	    http.send( baos.toByteArray() );
	    
	    int nResp  = http.getResponseCode(); //the Https server side should send 
	    									 //http response code at the beginning
	    
	    //if all goes well, the response object will be a serialiazed object
	    //and if not, you will receive an exception
	    Object response = null; 
	    if (nResp == 200) {
	    	while (true) {
	    	    ObjectInputStream in = null;
	    	    try {
	    	    		in = new ObjectInputStream(http.getCurrentInputStream() );
	    	    		response = in.readObject();
	    	    } catch (ClassNotFoundException x) {
	    	    		response = null;
	    	    } finally {
	    	    		if (in != null)
	    	    			in.close();
	    	    		http.disconnect();
	    	    }
	    	    return response;
	    	}
	    			
	    }
	    else
	    {
	    	String sExcptn =
	    		new String("Invalid response code from server: " + nResp + " " + http.getResponseMessage());
	    	http.disconnect();  
	    	throw new IOException(sExcptn);
	    }

    } 
    
}
