/*
 * Sends a "GetWebProfile" request for a list of site configuration Properties, then turns the
 * reply streams into Properties stored in a shared PSCacheHashTable. serializeRequest writes each
 * site's name and config entries with booleans mapped to Y/N, masking items via
 * PSCacheHashTable.applyMasking and restoring them afterwards. deserializeReply reads named
 * streams for the first site in the list: ".xml" streams go to a StreamDeserializer chosen by
 * name, and "_prop" streams are read as counted groups of name/value pairs. The config stream is
 * merged from the site's input properties, default transformers and database values, using a
 * static table of Transformers keyed by their toString. cleanup ends the session once the reply is
 * processed.
 */
package psft.pt8.auth;

import java.io.EOFException;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.servlet.ServletContext;

import psft.pt8.net.LoginInfo;
import psft.pt8.net.NetReqRepSvc;
import psft.pt8.net.NetSession;
import psft.pt8.net.ReadStream;
import psft.pt8.net.WriteStream;
import psft.pt8.util.PSProperties;

/**
 * Get people tools portal site info.
 */

public class GetWebProfileSvc extends NetReqRepSvc implements WebProfileConstants {

    final static boolean DEBUG = false;
    final static boolean DEBUG_ERROR = true;
    /**
     * Filled once by initTransformers; the constructor and applyDefaultTransformers call that
     * before the table is read.
     */
    static HashMap dbToCfg;

    public final static String PT_FALSE = "N";
    public final static String PT_TRUE = "Y";

    /**
     * true to "Y", false to "N", else ret val
     */
    public static String valueToPT(String val) {
        // Trimmed and case-insensitive: " TRUE " gives "Y", "false" gives "N", "maybe" is returned
        // trimmed, and null gives "".
        if (val == null)
            return "";
        val = val.trim();
        if (val.equalsIgnoreCase("true"))
            return "Y";
        else if (val.equalsIgnoreCase("false"))
            return "N";
        else
            return val;
    }

    /**
     * "Y" to true, "N" to false, else ret val
     */
    public static String valueFromPT(String val) {
        // Inverse of valueToPT: "y" gives "true", "N" gives "false", anything else is returned
        // trimmed, null gives "".
        if (val == null)
            return "";
        val = val.trim();
        if (val.equalsIgnoreCase("Y"))
            return "true";
        else if (val.equalsIgnoreCase("N"))
            return "false";
        else
            return val;
    }

    /**
     * Assemble lookup table of transformers
     */
    public static synchronized HashMap initTransformers() {
        // Synchronized with a null check so the table is built once. Custom transformers are put
        // after defaults, so a custom one with the same toString key replaces the default.
        if (dbToCfg == null) {
            Transformer[] def = WebProfileDefaults.defaultTransformers;
            Transformer[] cus = WebProfileConstants.customTransformers;
            int len = def.length + cus.length;
            HashMap map = new HashMap(len);
            for (int i = 0; i < def.length; i++)
                map.put(def[i].toString(), def[i]);
            for (int i = 0; i < cus.length; i++)
                map.put(cus[i].toString(), cus[i]);
            dbToCfg = map;
        }
        return dbToCfg;
    }

    /**
     * Add default settings to properties
     */
    public static void applyDefaultTransformers(Properties config, Properties tools) {
        // Calls every transformer in the table once with a null value; deserializeReply runs this
        // before it applies database values.
        initTransformers();
        Iterator it = dbToCfg.entrySet().iterator();
        while (it.hasNext()) {
            Map.Entry e = (Map.Entry) it.next();
            Transformer trans = (Transformer) e.getValue();
            trans.transform(null, config, tools);
        }
    }

    /**
     * Each list element is one site's configuration Properties; serializeRequest sends all of
     * them, deserializeReply reads back only the first.
     */
    List siteList = null;
    ServletContext sctx = null;
    PSCacheHashTable psCache = null;

    /**
     * Initialize WebProfile request for the sites in the list.
     */
    public GetWebProfileSvc(List siteList, LoginInfo loginInfo, String clientName, ServletContext sctx,
            PSCacheHashTable psCache) throws IOException {
        // The superclass gets a new NetSession built from the login info and client name, plus the
        // service name "GetWebProfile".
        super(new NetSession(loginInfo, null, clientName, null, null), "GetWebProfile");
        this.siteList = siteList;
        this.sctx = sctx;
        this.psCache = psCache;
        initTransformers();
    }

    protected void serializeRequest() throws IOException {
        super.serializeRequest();
        // Buffer estimate of 4096 bytes per site plus one; two sites give 12288.
        WriteStream strm = createWriteStream("GetWebProfileReq", 4096 * (siteList.size() + 1));
        // send one or more sites
        if (siteList.size() == 0)
            System.err.println("ASSUMPTION VIOLATED: GetWebProfile serializing, but no sites in list!");
        // Wire format: site count, then per site its name, its entry count and that many key/value
        // string pairs.
        strm.putInt(siteList.size());
        for (int i = 0; i < siteList.size(); i++) {
            Properties cfgProps = (Properties) siteList.get(i);
            Map unmaskedItems = null;
            try {
                // Masking changes cfgProps in place; the returned originals are put back in the
                // finally block so the caller's properties are restored even if writing throws.
                unmaskedItems = PSCacheHashTable.applyMasking(cfgProps);
                String siteName = cfgProps.getProperty("ps.discovery.siteName");
                // strip a leading slash from the site name
                if (siteName.charAt(0) == '/')
                    siteName = siteName.substring(1);

                strm.putString(siteName);
                // Counted after masking, so it matches the number of pairs the loop writes.
                strm.putInt(cfgProps.size());
                Iterator it = cfgProps.entrySet().iterator();
                while (it.hasNext()) {
                    Map.Entry e = (Map.Entry) it.next();
                    strm.putString(e.getKey().toString());
                    strm.putString(valueToPT(e.getValue().toString()));
                }
            } finally {
                if (unmaskedItems != null) {
                    // put back the items that were masked for sending
                    cfgProps.putAll(unmaskedItems);
                }
            }
        }
        strm.commitToParent();
    }

    /**
     * Reads the reply streams of the first site in the list (site name without
     * leading slash) and stores the resulting properties in the cache.
     */
    protected void deserializeReply() throws IOException {
        // Only the first site's reply is read; its name, without a leading slash, prefixes every
        // cache key written here.
        Properties inProps = (Properties) siteList.get(0);
        // Get prefix for site cache entry names
        String siteName = inProps.getProperty("ps.discovery.siteName");
        if (siteName.charAt(0) == '/') {
            siteName = siteName.substring(1);
        }

        // Each processed stream's result is recorded in this cached table under its stream id.
        Properties wpStreamNames = (Properties) psCache.get(siteName + "_webprofStreamNames");
        ReadStream strm = null;
        Properties props = null;
        Properties config = null;
        PSProperties tools = null;
        String atd = "";
        int pairCount = 0;

        // collect the cache entries of this site, unless the tools props are
        // already among them
        psCache.setCollector(siteName);
        // Entries put into the cache for this site are collected into the returned list; if that
        // list already names this site's pstools__prop entry, collecting is switched off for this
        // reply. The finally block switches it off at the end in all cases.
        List collector = psCache.setCollector(siteName);
        if (collector.contains(siteName + "_" + "pstools__prop")) {
            psCache.setCollector((List) null);
        }
        try {
            // Streams are read until getNextStream returns null; an EOFException also ends reading
            // without error.
            for (strm = getFirstStream(); strm != null; strm = getNextStream()) {
                String strmId = strm.getId();
                if (strmId.endsWith(".xml")) {
                    // props sent as xml
                    // invoke the deserializer for this stream
                    Object objRet = invokeDeserializer(strm, strmId.substring(0, strmId.length() - 4), siteName);
                    if (objRet != null)
                        wpStreamNames.put(strmId, objRet);
                } else if (strmId.endsWith("_prop")) {
                    // The stream kind is chosen by suffix: "config_prop" is merged into the cached
                    // config, "tools_prop" is merged into config without its own cache entry,
                    // "langs_prop" builds language tables, and other "_prop" streams are stored as
                    // plain name/value properties.
                    boolean cfgProps = strmId.endsWith("config_prop");
                    boolean freestyleProps = strmId.endsWith("tools_prop");
                    boolean langsProps = strmId.endsWith("langs_prop");
                    Properties instProps = null;
                    Properties langDirProps = null;
                    Properties langRevProps = null;
                    if (!cfgProps) {
                        // create a properties and fill it with name/value pairs
                        props = new Properties();
                        if (!freestyleProps) {
                            psCache.put(siteName + "_" + strmId, props);
                        }
                        // Each group starts with its pair count and a string; a count of 0 ends
                        // the stream.
                        pairCount = strm.getInt();
                        while (pairCount != 0) {
                            atd = strm.getString();
                            // Each group describes one language. With LANGUAGE_CD=FRA,
                            // ISO_LOCALE=fr-CA, INSTALLED=Y and no DIRECTIONALITY, the results are
                            // FRA→fr_CA here, fr_CA→FRA in langsrev, FRA→Y in langsinst and FRA→L
                            // (the default) in langsdir.
                            if (langsProps) {
                                // ensure datasets for tables
                                if (instProps == null) {
                                    instProps = new Properties();
                                    psCache.put(siteName + "_langsinst_prop", instProps);
                                    wpStreamNames.put("langsinst_prop", instProps);
                                }
                                // ISO locale to language code
                                if (langRevProps == null) {
                                    langRevProps = new Properties();
                                    psCache.put(siteName + "_langsrev_prop", langRevProps);
                                    wpStreamNames.put("langsrev_prop", langRevProps);
                                }
                                if (langDirProps == null) {
                                    langDirProps = new Properties();
                                    psCache.put(siteName + "_langsdir_prop", langDirProps);
                                    wpStreamNames.put("langsdir_prop", langDirProps);
                                }
                                String langCD = "";
                                java.util.Locale isoLocale = null;
                                String installed = "";
                                String directionality = "L";
                                for (int i = 0; i < pairCount; i++) {
                                    String nam = strm.getString();
                                    String val = strm.getString();
                                    if ("LANGUAGE_CD".equals(nam)) {
                                        langCD = val;
                                    } else if ("INSTALLED".equals(nam)) {
                                        installed = val;
                                    } else if ("DIRECTIONALITY".equals(nam)) {
                                        directionality = val;
                                    } else if ("ISO_LOCALE".equals(nam)) {
                                        // Split at the first dash: "fr-CA" becomes language "fr"
                                        // and country "CA" (toString "fr_CA"), while "en" becomes
                                        // language only.
                                        int sign = val.indexOf('-');
                                        if (sign != -1)
                                            isoLocale = new java.util.Locale(val.substring(0, sign), val.substring(
                                                    sign + 1, val.length()));
                                        else
                                            isoLocale = new java.util.Locale(val);
                                    }
                                }
                                // the order of LANGUAGE_CD, ISO_LOCALE is
                                // arbitrary
                                props.put(langCD, isoLocale.toString());
                                // invert it
                                langRevProps.put(isoLocale.toString(), langCD);
                                // put 'installed' in separate dataset
                                instProps.put(langCD, installed);
                                // put 'directionality' in separate dataset
                                langDirProps.put(langCD, directionality);
                            } else {
                                for (int i = 0; i < pairCount; i++) {
                                    String nam = strm.getString();
                                    // Values come back as Y/N and are stored as "true"/"false".
                                    String val = valueFromPT(strm.getString());
                                    props.put(nam, val);
                                }
                            }
                            pairCount = strm.getInt();
                        }
                        // add freestyle props to the general configs
                        if (freestyleProps) {
                            // config is set only by a config_prop stream, so this merge needs that
                            // stream earlier in the same reply.
                            config.putAll(props);
                        }
                    } else {
                        // The config object is taken from the cache and filled in place, so it
                        // must already be cached for this site.
                        config = (Properties) psCache.get(siteName + "_" + "config_prop");
                        props = config;
                        // start with the site's input properties
                        config.putAll(inProps);
                        tools = (PSProperties) psCache.get(siteName + "_" + "pstools__prop");
                        applyDefaultTransformers(config, tools);

                        // add settings from the db
                        pairCount = strm.getInt();
                        // If the first group count is positive, all groups are applied and the
                        // bootup error property is removed; a count of zero stores the error
                        // message instead.
                        if (pairCount > 0) {
                            while (pairCount > 0) {
                                atd = strm.getString();
                                for (int i = 0; i < pairCount; i++) {
                                    String nam = strm.getString();
                                    String val = valueFromPT(strm.getString());
                                    // A database name with a registered transformer is passed to
                                    // it rather than copied into config directly.
                                    Object o = dbToCfg.get(nam);
                                    if (o != null) {
                                        Transformer trans = (Transformer) o;
                                        trans.transform(val, config, tools);
                                    } else {
                                        config.put(nam, val);
                                    }
                                }
                                pairCount = strm.getInt();
                            }
                            // we got something from the db, clear bootup error
                            // prop
                            config.remove("ps.discovery.error");
                        } else {
                            // no db values, add bootup error to config
                            String debugMsg = "THE SITE BOOTED WITH INTERNAL DEFAULT SETTINGS BECAUSE, THE WEBPROFILE WAS NOT FOUND IN THE DATABASE";
                            config.put("ps.discovery.error", debugMsg);
                        }
                    }
                    // Every "_prop" stream is recorded under its id; for the config stream this is
                    // the cached config object itself.
                    wpStreamNames.put(strmId, props);
                } else {
                    // A stream with any other suffix is only logged and its contents are not read.
                    System.out.println("ASSUMPTION VIOLATED in " + "WebProfileSvc.deserializeReply, strmId="
                            + strmId);
                }
            }
        } catch (EOFException e) {
            // end of the reply streams, return cleanly
        } finally {
            psCache.setCollector((List) null);
        }
    }

    /**
     * Instantiates the StreamDeserializer class named after the item and
     * reads the stream with it; returns null if that fails.
     */
    Object invokeDeserializer(ReadStream strm, String itemName, String siteName) {
        // The class name is the fixed prefix plus the item name, and the class must have a
        // no-argument constructor.
        String className = "psft.pt8.auth.StreamDeserializer" + itemName;
        try {
            Class clazz = Class.forName(className);
            StreamDeserializer deser = (StreamDeserializer) clazz.newInstance();
            return deser.deserialize(strm, psCache, siteName);
        } catch (Exception x) {
            System.err.println("Skipping " + className + " because of exception:\n  " + x);
            return null;
        }
    }

    /**
     * Cleanup request when the reply deserialization has completed.
     */
    public void cleanup() {
        // ssnView comes from the superclass; a failure to end the session is only printed, and
        // nulling the field makes a second cleanup call do nothing.
        if (ssnView != null) {
            try {
                ssnView.endSession();
            } catch (Throwable t) {
                System.err.println("WARNING: GetWebProfileSvc.cleanup caught: " + t);
            }
            ssnView = null;
        }
    }
}
