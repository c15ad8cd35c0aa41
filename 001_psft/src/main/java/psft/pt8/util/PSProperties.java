package psft.pt8.util;

import java.io.BufferedInputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.net.URL;
import java.util.Properties;

/**
 * Shared holder for the pstools.properties settings.
 */
public class PSProperties  extends Properties implements Serializable
{
	private static final boolean DEBUG = false;
	private static final boolean DEBUG_ERROR = true;

	private static final String PROPERTY_FILE_BASENAME="pstools.properties";
	private static Properties self = null;
	private static boolean isLoaded = false;

	public static class Handler implements Runnable
	{
		public void run()
		{
			if(PSProperties.self != null){
				PSProperties.self.clear();
			}
			PSProperties.self = null;
			PSProperties.isLoaded = false;
		}
	}

	private static boolean cleanupRegistered = 
		CleanupHandler.registerCleanup(new Handler());

  /**
   * getProperties()
   * @return java.util.Properties
   */
	public static Properties getProperties()
	{
	  if(self == null)
	  {
	  	System.out.println("PSProperties not yet initialized!");
	  	return (new Properties());
	  }

        return self;
	}

  /**
   * getStringParamValue()
   * @param key
   * @param defaultValue
   * @return String
   */
	public static String getStringParamValue(String key, String defaultValue)
	{
		if(key == null || self == null) return defaultValue;
		String prop = self.getProperty(key);
		return (prop != null) ? prop : defaultValue;
	}

  /**
   * getIntParamValue()
   * @param key
   * @param defaultValue
   * @return int
   */
	public static int getIntParamValue(String key, int defaultValue)
	{
		if(key == null || self == null) return defaultValue;
		String prop = self.getProperty(key);
		int ret = defaultValue;
		if(prop != null)
		{
			try{
				ret = Integer.valueOf(prop).intValue();
			}catch(NumberFormatException e){
				ret = defaultValue;
			}
		}
		return ret;
	}

	public static void loadProperties(Properties propsToUse){
		PSProperties.self = propsToUse;
		PSProperties.isLoaded = true;
	}

	public PSProperties(boolean isLoaded){
		PSProperties.self = this;
		PSProperties.isLoaded = true;
	}


	public synchronized boolean isEmpty()
	{
		if(PSProperties.self == null)    return true;
		if(PSProperties.self == this)    return super.isEmpty();
    	else                    return PSProperties.self.isEmpty();	
	}

	public synchronized int size()
	{
		if(PSProperties.self == null)    return 0;
		if(PSProperties.self == this)    return super.size();
    	else                return PSProperties.self.size();	

	}
	public PSProperties()
	{
		if( self == null || (! isLoaded)){  
			self = this;
	   		isLoaded = false;
		}
	}
	public PSProperties(Properties defaults){
		super(defaults);
		if( self == null || (! isLoaded))
		{
			self = this;
		    isLoaded = false;
		}
	}

	public static void loadPSProperties(Properties props,URL codeBase)
	{
		if(codeBase != null)
		{
		try {
			URL url = new URL(codeBase, PROPERTY_FILE_BASENAME);
			BufferedInputStream ins = new BufferedInputStream(
				url.openStream());
			try{
				props.load(ins);
				PSProperties.self = props;
				isLoaded = true;
			}finally{
				ins.close();
			}
		} catch (Exception ex) {
			if((DEBUG || DEBUG_ERROR) && ! isLoaded)
				System.out.println("PSProperties not loaded, got " + ex);
		}
		}
		if(! isLoaded)
		{
			String msg1 = "NULL", msg2 = "NULL";
			if(codeBase != null) msg1 = codeBase.toString();
			if(props != null) msg2  = props.toString();
			System.out.println("PSProperties were not loaded, codeBase=" 
				+ msg1 + ", props=" + msg2);
			loadFromClass(props);
		}
	}

	public static void loadFromClass(Properties props)
	{
		try
		{
			InputStream is =
				Class.forName("psft.pt8.util.PSProperties").getResourceAsStream(
					"../../../" + PROPERTY_FILE_BASENAME);
			if(is != null)
			{
				try{
					props.load(is);
					PSProperties.self = props;
					isLoaded = true;
				}finally{
					is.close();
				}
			}
			else
			{
				try{loadFromFileSpec(props, PROPERTY_FILE_BASENAME);
				}catch(Exception x2){
					if((DEBUG || DEBUG_ERROR) && ! isLoaded)
					  System.out.println(
						"PSProperties not loaded from file.  Couldn't find file: "
						+ PROPERTY_FILE_BASENAME);
				}
			}
		}catch(Exception x){
			try{
				loadFromFileSpec(props, PROPERTY_FILE_BASENAME);
			}catch(Exception x2){
				if((DEBUG || DEBUG_ERROR) && ! isLoaded)	System.out.println(x2.toString());
			}
		}
	}

	public static void loadFromFileSpec(Properties props, String spec) throws IOException{
        BufferedInputStream ins = new BufferedInputStream(
                        new FileInputStream(spec));
        try{
            props.load(ins);
            PSProperties.self = props;
            PSProperties.isLoaded = true;
        }finally{
            ins.close();
        }
	}


}
