/*
 * Maps one incoming web-profile setting onto configuration maps. A Transformer holds the record
 * field name, the key it is saved under, a default and a Strategy, and transform hands the raw
 * value to that strategy. Strategies normalise the value with applyDefault, applyDefaultBool or
 * applyDefaultNumber, which fall back to the default for blank or unparseable input, then write it
 * with saveNewValue. The target is config, except that AltNumber and Languages write to tools.
 * Several strategies also derive further config entries from the value or from keys already in
 * config, so those keys must be set before such a strategy runs.
 */
package psft.pt8.auth;

import java.io.File;
import java.util.Map;

import psft.pt8.util.RPSSettings;

public class Transformer
{
    final static boolean DEBUG = false;
    final static String CONFIG_PATH = "configPath";
    final static String DISCOVERY_SITENAME = "ps.discovery.siteName";
    
    /**
     * Identifies the transformer in equals, hashCode and toString, while name is the key used in
     * the target map.
     */
    String recfieldName; // differs from name in some cases
    String name;
    String defValue;
    Strategy strategy;

    public Transformer (String recfieldName, String name, String defValue, Strategy strategy)
    {
        this.recfieldName = recfieldName;
        this.name = name;
        this.defValue = defValue;
        this.strategy = strategy;
    }
        
    public String getName()
    {
        return name;
    }

    /**
     * Hashing and equality use recfieldName only, so two transformers for the same record field
     * count as equal even with different names or strategies.
     */
    public int hashCode()
    {
        return recfieldName.hashCode();
    }
    
    public boolean equals(Object obj)
    {
        if (!(obj instanceof Transformer))
            return false;
        return this.recfieldName.equals(((Transformer)obj).recfieldName);
    }

    public String toString()
    {
        return recfieldName;
    }
            
    
    public void transform (String newValue, Map config, Map tools) 
    {
        strategy.apply (this,newValue, config, tools);                
    }

    /**
     * "  abc " gives "abc", while null, "" or "   " give defValue unchanged.
     */
    public String applyDefault (String newValue)
    {
        if (newValue!=null)
        {
            newValue = newValue.trim();
            if (newValue.length()>0)
                return newValue;
        }
        return defValue;
    }
        
    /**
     * The trimmed input, or the default when blank, must parse as an int. " 42 " gives "42", while
     * "4x" or "99999999999" (beyond int range) print a warning and give defValue, which is not
     * checked again.
     */
    public String applyDefaultNumber (String newValue)
    {
        String val = defValue;
        if (newValue!=null)
        {
            newValue = newValue.trim();
            if (newValue.length()>0)
                val = newValue;
        }
        if (val!=null && val.length()>0)
        {
            try {
                int i = Integer.parseInt(val);
            }
            catch (NumberFormatException ne)
            {
                System.err.println("WebProfile using default value because of numeric parse error, setting was: "+name+"="+val);
                val = defValue;
            }
        }
        else
            val = defValue;
        return val;
    }
        
    /**
     * Accepts only "true" or "false" in any case and returns them lowercased, so " TRUE " gives
     * "true". "yes" prints a warning and falls back to defValue as stored.
     */
    public String applyDefaultBool (String newValue)
    {
        String val = defValue;
        if (newValue!=null)
        {
            newValue = newValue.trim();
            if (newValue.length()>0)
                val = newValue;
        }
        if (val!=null && val.length()>0)
        {
            val = val.toLowerCase();
            if (!val.equals("true") && !val.equals("false"))
            {
                System.err.println("WebProfile using default value because of boolean parse error, setting was: "+name+"="+val);
                val = defValue;
            }
        }
        else
            val = defValue;
        return val;
    }

    /**
     * With retain set, a null or empty value leaves any existing entry untouched; without it the
     * value is always put, replacing the old one.
     */
    public void saveNewValue(String value, Map storage, boolean retain)
    {
        Object oldValue = null;
        if (retain)
        {
            if (value!=null && value.length()>0)
                oldValue = storage.put(name,value);            
        }
        else
            oldValue = storage.put(name,value);            
    }
        
    public static class Std implements Strategy
    {
        boolean retain;
        
        public Std ()
        {
            retain = false; 
        }
        public Std (boolean retain)
        {
            this.retain = retain; 
        }
    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefault(newValue);
            xform.saveNewValue(val, config, retain);                             
        }
    };

    /**
     * Like Std but lowercases the result, so the value reaching toLowerCase must be non-null,
     * which needs a non-null defValue when the input is blank.
     */
    public static class StdLC implements Strategy
    {
        boolean retain;        
        public StdLC ()
        {
            retain = false; 
        }
        public StdLC (boolean retain)
        {
            this.retain = retain; 
        }
    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefault(newValue);
            val = val.toLowerCase();
            xform.saveNewValue(val, config, retain);                             
        }
    };
    
    public static class StdUC implements Strategy
    {
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefault(newValue);
            val = val.toUpperCase();
            xform.saveNewValue(val, config, false);                             
        }
    };
    
    public static class StdBool implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultBool(newValue);
            xform.saveNewValue(val, config, false);                             
        }
    };
           
    public static class StdNumber implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultNumber(newValue);
            xform.saveNewValue(val, config, false);                             
        }
    };

    /**
     * Stores the boolean first and then runs optionStrategy with a null transformer and value. The
     * inner strategy may therefore use only the maps, as StdOptionNumber does.
     */
    public static class StdBoolOption implements Strategy
    {    
        Strategy optionStrategy;
        
        public StdBoolOption(Strategy optionStrategy)
        {
            this.optionStrategy = optionStrategy;
        }
        
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            // set the original attribute
            String val = xform.applyDefaultBool(newValue);
            xform.saveNewValue(val, config, false);                             
            // then apply whatever strategy
            optionStrategy.apply( null, null, config, tools);
         }
    };
        
    public static class StdOptionNumber implements Strategy
    {    
        final static int PIA_LOGHTMLERR        = 0x0001;
        final static int PIA_SHOWTABLELAYOUT   = 0x0002;
        final static int PIA_ANNOTATEOVERLAP   = 0x0004;
        final static int PIA_TRACETABLEGEN     = 0x0008;
        final static int PIA_INLINESTYLESHEET  = 0x0010;
        final static int PIA_INLINEJAVASCRIPT  = 0x0020;
        final static int PIA_QATESTING         = 0x0040;
        final static int PIA_FORMATSRC         = 0x0080;
        final static int PIA_SAVEFILE          = 0x0100;
        
        
        /**
         * Starts from config's debug_flags as an int (0 if absent or not a number) and ORs in one
         * bit per flag set to "true", never clearing bits. debug_flags "1" with debug_showlayout
         * and testing true gives 1|2|64 = 67, stored as "67".
         */
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            int options = 0;
            Object tmp = config.get("debug_flags");
            if (tmp != null)
            {
                try
                {
                    options = Integer.parseInt(tmp.toString());
                }
                catch (NumberFormatException ne)
                {
                    options = 0;
                }
            }
            
            if (getBool(config,"debug_showlayout"))
            {            
                options |= PIA_SHOWTABLELAYOUT;
            }
            if (getBool(config,"debug_inlinestylesheet"))
            {            
                options |= PIA_INLINESTYLESHEET;
            }
            if (getBool(config,"debug_inlinejavascript"))
            {
                options |= PIA_INLINEJAVASCRIPT;
            }
                            
            if (getBool(config,"testing"))
            {
                options |= PIA_QATESTING;
            }
            

            if (getBool(config,"debug_overlap"))
            {            
                options |= PIA_ANNOTATEOVERLAP;
            }
            if (getBool(config,"debug_savefile"))
            {
                options |= PIA_SAVEFILE;
            }
            // set the field "options"
            config.put("options", String.valueOf(options).trim());

            // Normalises connectionInformation: a missing key or any text other than "true",
            // ignoring case, becomes "false".
            if (getBool(config,"connectionInformation"))
                config.put("connectionInformation","true"); 
            else
                config.put("connectionInformation","false"); 
            
        }

        private final boolean getBool(Map config,String key)
        {
          Object tmp = config.get(key);
          if (tmp!= null)
            return "true".equalsIgnoreCase(tmp.toString());
          return false;
        }
    };

    public static class StdNumberZeroOut implements Strategy
    {    
        /**
         * Only the exact string "0" is blanked after trimming, while "00" passes the number check
         * and is stored as is.
         */
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultNumber(newValue);
            // special case: if the value is 0, always set it to blank instead
            if ("0".equals(val))
                val = "";
            xform.saveNewValue(val, config, false);                             
        }
    };
    
    // saves to the tools map instead of config
    public static class AltNumber implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultNumber(newValue);
            xform.saveNewValue(val, tools, false);                             
        }
    };
    
    
    public static class Languages implements Strategy 
    {

        /**
         * Each line must be key=value and is copied into tools. The whole text is then stored
         * under this transformer's name, and the site properties are reloaded using configPath and
         * the discovery site name with its first character dropped.
         */
        public void apply(Transformer xform, String newValue, Map config, Map tools)
        {
            String val = xform.applyDefault(newValue);
            boolean retried = false;
            while (true)
            {
                try
                {
                    // one name=value pair per line
                    SimpleTokenizer lines = new SimpleTokenizer(val, '\n');
                    while (lines.hasMoreTokens())
                    {
                        String nvp = lines.nextToken();
                        int eq = nvp.indexOf('=');
                        // A line without '=' makes indexOf return -1 and substring throw, which
                        // lands in the catch below like any reload failure.
                        tools.put(nvp.substring(0,eq), nvp.substring(eq+1));
                    }
                    tools.put(xform.getName(), val);

                    // reload the site properties
                    PSCacheHashTable psCache = PSAuthenticator.getPSCacheHashTable();
                    psCache.loadProps(config.get(CONFIG_PATH).toString(), 
                                        config.get(DISCOVERY_SITENAME).toString().substring(1),
                                        config);
                    break;
                }
                catch (Throwable t)
                {
                    System.err.println("WebProfile language support failed, setting was: \n"+val);
                    t.printStackTrace(System.err);
                    // One retry with the default text is made, and only when a value was supplied.
                    // Entries already put into tools before a failure stay there.
                    if (!retried && newValue!=null)
                    {
                        retried = true;
                        val = xform.applyDefault(null);
                        continue;
                    }
                }
                break;
            }
        }
    }

    public static class ProcessingWait  implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultBool (newValue);
            xform.saveNewValue(val, config, false);                                                
            // noExitHelp is the opposite of the stored setting: "false" gives "true", and any
            // other result gives "false".
            if (val.equals("false"))
            {
                config.put("noExitHelp", "true");
            }
            else
            {
                config.put("noExitHelp", "false");
            }

        }
    };
    
    public static class RPS  implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefault(newValue);
            val = val.toLowerCase();
            // Values of seven characters or fewer, the length of "://:0:0", are not saved and are
            // replaced by the unsaved default. Any non-empty result is parsed into RPSSettings
            // under that config key, and an empty or null result removes the key.
            if (val.length()> "://:0:0".length())
			{
                xform.saveNewValue(val, config, false);                                                
			}
			else
            {
				val = xform.applyDefault(null);
            }
            
            if (val!=null && val.length()>0)
            {
                RPSSettings settings = new RPSSettings (val);
                config.put("RPSSettings", settings);
            }
            else
                config.remove("RPSSettings");
        }
    };

        public static class StdFileSep implements Strategy
    {
            public void apply (Transformer xform, String newValue, Map config, Map tools)
            {
                String val = xform.applyDefault(newValue);
                // "a/b" stays as is where the separator is '/' and becomes "a\b" where it is '\'.
                val = val.replace('/', File.separatorChar);
                xform.saveNewValue(val, config, false);
            }
    };
    
    public static class StdCompress implements Strategy
    {    
        public void apply (Transformer xform, String newValue, Map config, Map tools) 
        {
            String val = xform.applyDefaultBool(newValue);
            xform.saveNewValue(val, config, false);   
            // Both compression keys are overwritten with the same boolean, so they always follow
            // this one setting.
            config.put("portalCompressResponse", val);
            config.put("portalAcceptCompressedEncodings", val);
        }
    };
    
    public interface Strategy
    {    
        void apply (Transformer xform, String newValue, Map config, Map tools);
    };
    
}
