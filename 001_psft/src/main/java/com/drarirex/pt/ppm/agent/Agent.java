package com.drarirex.pt.ppm.agent;

import com.drarirex.pt.ppm.api.IAgent;
import com.drarirex.pt.ppm.api.IPSAgentStateNotifier;
import com.drarirex.pt.ppm.api.IPSPerfEvent;
import com.drarirex.pt.ppm.api.IPSPerfLogger;
import com.drarirex.pt.ppm.api.IPSPerfParams;
import com.drarirex.pt.ppm.api.IPSPerfSampler;
import com.drarirex.pt.ppm.api.IPSPerfSummaryTrans;
import com.drarirex.pt.ppm.api.IPSPerfTrans;
import com.drarirex.pt.ppm.common.Buffer;
import com.drarirex.pt.ppm.common.BufferHeaderData;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.IData;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;

import java.io.FileWriter;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

import psft.pt8.pshttp.PSKeyStore;

// Agent is the main class and is used to communicate with the monitor server.
//
public class Agent implements IAgent, Runnable
{
    // these 2 are for parsing the QueryString
    private static final String FILTER_MASK_STRING = "FilterMask";
    private static final String AGENT_ID_STRING = "AgentID";
    /**
     * Passed to Network as its transmission timeout.
     */
    private static final int TRANSMISSION_TIMEOUT = 30000;  // 30 seconds

    public static final int MODE_NORMAL = 0;
    public static final int MODE_BLOCKWHENFULL = 1;
    public static final int MODE_CONTROLLED = 2;
    public static final int MODE_WRITETHROUGH = 3;

    private int m_nMode = MODE_NORMAL;
    protected static final int STATE_REGISTERED = 0;
    protected static final int STATE_DISCONNECTED = 1;
    protected static final int STATE_DISABLED = 2;
    private static int NUM_LOG_REG_ATTEMPTS = 10;

    private int m_nState = STATE_DISCONNECTED;

    // registered object ID
    private long m_nID = -1;

    // SystemID used for correlators belonging to transactions started by
    // this agent.
    private String m_sMonitorSystemID = "";

    private Thread m_thread = null;
    private RegistrationInfo m_reg = null;
    private ConfigState m_config = null;
    private BufferHeaderData m_bufHead = null;
    private Buffer m_buffer = null;
    private IPSPerfLogger m_logger = null;
    private IPSPerfSampler m_sampler = null;
    private Thread m_samplerThread = null;
    private IPSAgentStateNotifier m_stateNotifier = null;
    private PSKeyStore m_keystore = null;
    private String m_nodeAlias = null;
    private String m_nodePass = null;
    private String m_proxyHost = null;
    private int m_proxyPort = 0;
    private int m_nTimeout = 0;
    private int m_nPrefix = 0;
    private int m_nCounter = 1;
    private FileWriter m_debugFile = null;
    private Network m_network = null;
    private long m_lastCommunicationTime = 0;
    private long m_lastActivityTime = 0;
    private long m_nContactAttempts = 0;
    private boolean m_bNew = true;

    private String m_monitorURL = null;

    // constructor used for regular agents
    public Agent(String sURL, String SystemID, String dbName, String toolsRelease,
            int domainType, String agentType, boolean domainAgent,
            String pid, String hostport, String instance, String serverDir,
            int timeout, IPSPerfLogger logger, IPSPerfSampler sampler,
            PSKeyStore keystore, String nodeAlias, String nodePass)
    {
        ConstructAgent(sURL, SystemID, dbName, toolsRelease,
            domainType, agentType, domainAgent, pid,
            hostport, instance, serverDir,
            null, -1, timeout, logger, sampler, keystore, nodeAlias, nodePass);
    }

    // constructor for agents supporting forward proxies
    public Agent(String sURL, String SystemID, String dbName, String toolsRelease,
            int domainType, String agentType, boolean domainAgent,
            String pid, String hostport, String instance, String serverDir,
            String proxyHost, int proxyPort, int timeout, IPSPerfLogger logger,
            IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass)
    {
        ConstructAgent(sURL, SystemID, dbName, toolsRelease,
            domainType, agentType, domainAgent, pid,
            hostport, instance, serverDir,
            proxyHost, proxyPort, timeout, logger, sampler, keystore, nodeAlias, nodePass);
    }

    private void ConstructAgent(String sURL, String SystemID, String dbName, String toolsRelease,
            int domainType, String agentType, boolean domainAgent,
            String pid, String hostport, String instance, String serverDir,
            String proxyHost, int proxyPort, int timeout, IPSPerfLogger logger,
            IPSPerfSampler sampler, PSKeyStore keystore, String nodeAlias, String nodePass)
    {
        m_proxyHost = proxyHost;
        m_proxyPort = proxyPort;
        m_logger = logger;
        m_sampler = sampler;
        m_monitorURL = sURL;
        m_keystore = keystore;
        m_nodeAlias = nodeAlias;
        m_nodePass = nodePass;
        try
        {
            m_nTimeout = timeout;
            m_lastActivityTime = System.currentTimeMillis();
            m_reg = new RegistrationInfo(sURL, SystemID, dbName, toolsRelease,
                    domainType, agentType, domainAgent, pid, hostport, instance, serverDir);
            m_buffer = new Buffer(true);

            // An empty monitor URL disables the agent. No network and no file are set up, and
            // newTransaction/newEvent then hand out dummy objects.
            if ("".equals(sURL))
            {
                m_logger.trace ("Monitor server not found, Performance Agent not loaded");
                m_nState = STATE_DISABLED;
            }
            else
            {
                URL url = new URL(sURL);
                // This matches both http and https.
                if (url.getProtocol().startsWith("http"))
                {
                    m_network = new Network(sURL, TRANSMISSION_TIMEOUT, keystore, nodeAlias, nodePass, m_logger,
							m_proxyHost, m_proxyPort);
                }
                // file protocol: everything is written through to a local file
                else if (("file".equals(url.getProtocol())))
                {
                    // A file URL emulates registration locally: the agent registers immediately
                    // without a server, and every stored item is flushed to the file at once.
                    m_nMode = MODE_WRITETHROUGH;
                    // hook up the debugging mechanism
                    String fileName = url.getFile();
                    // remove any parameters
                    int pos = fileName.indexOf('?');
                    if (pos != -1)
                        fileName = fileName.substring(0, pos);
                    m_debugFile = new FileWriter(fileName, true);
                    m_debugFile.write(m_reg.toString());
                    m_debugFile.flush();

                    ConfigState s = new ConfigState();
                    long id = 0;
                    int prefix = 0;

                    String query =	url.getQuery();
                    if (query != null)
                    {
                        try
                        {
                            // FilterMask is applied before AgentID is parsed. A malformed AgentID
                            // is therefore logged, while an already parsed FilterMask is kept. A
                            // malformed FilterMask leaves both at their defaults.
                            Map pairs = parseQuery(query);

                            if (pairs.get(FILTER_MASK_STRING) != null)
                                s.m_nFilter = Integer.parseInt((String)(pairs.get(FILTER_MASK_STRING)));

                            if (pairs.get(AGENT_ID_STRING) != null)
                            {
                                id = Long.parseLong((String)(pairs.get(AGENT_ID_STRING)));
                            }
                        }
                        catch (Exception x)
                        {
                            m_logger.log("Invalid querystring passed");
                        }
                    }

                    // In file mode the agent id defaults to 0, the prefix is always 0 and the
                    // monitor system ID is empty.
                    register(s, id, prefix, "");
                }
                else
                {
                    throw new MalformedURLException( "Protocol "+url.getProtocol() + " not supported");
                }
            }
        }
        // if we run into something irrecoverable like a bad URL
        catch (Exception x)
        {
            // Any failure during setup disables the agent, including an unsupported protocol, a
            // malformed URL or a file that cannot be opened.
            m_logger.log(x.getMessage(), x);
            m_nState = STATE_DISABLED;
        }
    }

    private HashMap parseQuery(String query)
    {
        HashMap pairs = new HashMap();
        // Tokens without '=' are ignored, and for a repeated key the last value wins. For example,
        // "a=1&b&a=2" yields {a=2}. A value may be empty.
        StringTokenizer st = new StringTokenizer(query, "&");
        while (st.hasMoreTokens())
        {
            String param = st.nextToken();
            int pos = param.indexOf('=');
            if (pos != -1)
            {
                pairs.put(param.substring(0,pos), param.substring(pos+1));
            }
        }
        return pairs;
    }

    private boolean isBuffering()
    {
        return (m_nState == STATE_REGISTERED);
    }

    private boolean threadShouldRun()
    {
        // The numeric order of the MODE_* values matters here: only MODE_NORMAL and
        // MODE_BLOCKWHENFULL (values below MODE_CONTROLLED) get a background flush thread.
        // Write-through flushes from store() instead, and controlled mode has no thread.
        // Renumbering the modes changes this.
        return (m_nMode < MODE_CONTROLLED && m_nState != STATE_DISABLED);
    }

    private boolean samplerShouldRun()
    {
        // Unlike the flush thread, the sampler also runs in write-through mode. Only controlled
        // mode or a disabled agent keeps it from running.
        return (m_nMode != MODE_CONTROLLED && m_nState != STATE_DISABLED);
    }

    // Check to see whether correlator is masked.
    public boolean isMasked(int nFilter)
    {
        // Until registration succeeds everything counts as masked. The config is only read after
        // this check, once the agent is registered.
        if (m_nState != STATE_REGISTERED)
        {
            return true;
        }

        Correlator last = CorrelatorStack.get().peek();
        // The low 4 bits hold the filter level, and bit 0x10 marks the item as one that may be
        // skipped when the trace is not sampled. For example, nFilter 0x13 gives level 3 with the
        // sampling flag set.
        int nFilterLevel = nFilter & 0x000F;
        boolean bFilterAllowSample = ((nFilter & 0x0010) != 0);
        boolean sampling = (last != null) ? last.isSampled() : true;
        int filterMask;

        // A nonzero mask on the current correlator overrides the agent-wide mask from the config.
        // With no correlator on the stack, the item counts as sampled.
        if (last != null && last.getFilterMask() != 0)
        {
            filterMask = last.getFilterMask();
        }
        else
        {
            filterMask = m_config.m_nFilter;
        }

        // short-circuit
        if (m_config.m_nSamplingRate != 0 && !sampling && bFilterAllowSample)
            return true;

        // An item is masked when its level is above the active mask. For example, level 3 against
        // mask 2 is masked, and level 2 against mask 2 is not.
        return (nFilterLevel > filterMask);
    }

    // get registration information
    public RegistrationInfo getRegistrationInfo()
    {
        return m_reg;
    }

    // gets the logger associated with this agent
    public IPSPerfLogger getLogger()
    {
        return m_logger;
    }

    // gets the sampler associated with this agent
    public IPSPerfSampler getSampler()
    {
        return m_sampler;
    }

    // gets the keystore associated with this agent
    public PSKeyStore getKeyStore()
    {
        return m_keystore;
    }

    // gets the nodename alias associated with this agent
    public String getNodeAlias()
    {
        return m_nodeAlias;
    }

    // gets the nodename password associated with this agent
    public String getNodePass()
    {
        return m_nodePass;
    }

    // gets the HTTP proxy host name
    public String getProxyHost()
    {
        return m_proxyHost;
    }

    // gets the HTTP proxy port
    public int getProxyPort()
    {
        return m_proxyPort;
    }

    // start the Agent to run the buffer in background
    public void start()
    {
        if (threadShouldRun())
        {
            m_thread = new Thread (this);
            m_thread.setDaemon (true);
            m_thread.start ();
        }
    }

    // stop the agent
    public void stop()
    {
        // The mode is set first because setMode interrupts a sleeping flush thread, which then
        // sees threadShouldRun() return false and exits. The sampler thread is not interrupted and
        // leaves only after its current sleep.
        setMode (Agent.MODE_CONTROLLED);
        m_nState = STATE_DISABLED;
    }

    // set mode to one of MODE_*
    protected void setMode (int mode)
    {
        m_nMode = mode;
        if (m_thread != null)
            m_thread.interrupt ();
    }

    // get the mode
    protected int getMode ()
    {
        return m_nMode;
    }

    // set transaction state listener
    public void setStateNotifier (IPSAgentStateNotifier n)
    {
        m_stateNotifier = n;
    }

    // get transaction state listener
    public IPSAgentStateNotifier getStateNotifier ()
    {
        return m_stateNotifier;
    }

    /**
     *
     * Thread entrypoint
     */
    public void run()
    {
        while (true)
        {
            try
            {
                // exit loop if buffering became disabled
                if (!threadShouldRun())
                    break;

                // if we don't have a registered agent, then run the register method which
                // connects to the monitor server

                if (m_nState != STATE_REGISTERED)
                {
                    register();
                }
                else
                {
                    // if we got a new config passed back, then set up our agent accordingly
                    if (updateConfig(flushBuffer()))
                    {
                        addConfigEvent();
                    }
                }
            }
            catch (Exception surprise)
            {
                m_logger.log("Unexpected Exception", surprise);
            }

            try
            {
                // sleep for the specified time interval, either the reconnect interval if unregistered
                // or the buffer flush interval if registered.
                Thread.sleep(m_nState == STATE_DISCONNECTED? RECONNECT_WAIT : m_config.m_nBufferSendInterval);
            }
            // interrupted while sleeping, continue with the next iteration
            catch (InterruptedException e)
            {
            }
            // no config available - stop the thread
            catch (NullPointerException x)
            {
                break;
            }
        }
        m_thread = null;
    }

    /**
     * add a system event describing changed config parameters
     */
    private void addConfigEvent()
    {
        IPSPerfEvent ev = newEvent(1, 902, 4);
        IPSPerfParams p = ev.newParams();

        if (m_config != null)
        {
            p.setGauge(0, m_config.m_nMaxBufferSize);
            p.setGauge(1, m_config.m_nBufferSendInterval);
            p.setGauge(2, m_config.m_nHeartbeatInterval);
            p.setNumeric(3, m_config.m_nFilter);
        }
        // This slot holds whole seconds since data was last sent or registration last succeeded.
        // For example, 125400 ms of idle time gives 125.
        p.setCounter(4, (System.currentTimeMillis()- m_lastActivityTime) / 1000);

        ev.send(p, null);
    }

    /**
     * add a system event for buffer overflow
     */
    private void addDroppedAlarm(int nDropped, long nBufSize)
    {
        IPSPerfEvent ev = newEvent(1, 900, 3);
        IPSPerfParams p = ev.newParams();

        p.setCounter(0, nDropped);
        p.setCounter(1, nBufSize);
        p.setString(6, m_reg.m_sURL);
        ev.send(p, null);
    }

    /**
     * add a system event after successful registration
     */
    private void addContactEvent()
    {
        IPSPerfEvent ev = newEvent(1, 903, 4);
        IPSPerfParams p = ev.newParams();
        // Counts this successful attempt plus the failures before it. For example, two failed
        // attempts then success reports 3.
        p.setCounter(0, m_nContactAttempts + 1);
        ev.send(p, null);
    }

    /**
     * add a system event when registration is first established
     */
    private void addInitEvent()
    {
        IPSPerfEvent ev = newEvent(1, 901, 4);
        IPSPerfParams p = ev.newParams();
        p.setCounter(0, m_nContactAttempts + 1);
        ev.send(p, null);
    }

    /**
     * communicate with the monitor server
     * @return new ConfigState received in the response, if any
     */
    protected ConfigState flushBuffer()
    {
        // method return value
        ConfigState ret = null;
        if (m_stateNotifier !=null)
        {
            m_stateNotifier.onBufferFlush();
        }

        long size = m_buffer.size();
        long count = m_buffer.count();
        List l = m_buffer.flip();
        int nDropped ;
        // The dropped count is logged together with the buffer count and size taken before flip(),
        // and is also reported as an alarm event.
        if ((nDropped = m_buffer.getDropped()) > 0)
        {
            m_logger.log("" + m_nID + " Dropped: " + nDropped  + ", Current Buffer Count/Size: "
                + count + "/" + size);
            addDroppedAlarm(nDropped, size);
        }
        // network communication is enabled if heartbeat interval expired, or if buffer non-empty
        if (m_network != null && (l.size() > 0 || System.currentTimeMillis() - m_lastCommunicationTime > m_config.m_nHeartbeatInterval))
        {
            try
            {
                long start = System.currentTimeMillis();
                if (m_logger.isTracing())
                    m_logger.trace ("" + m_nID + ": Sending " + l.size() + " objects (~" + size + " bytes)");
                ret = (ConfigState) m_network.sendObject (new SerialBuffer (m_bufHead, l));
                m_lastCommunicationTime = System.currentTimeMillis ();
                // Only a non-empty batch counts as activity. A heartbeat updates the communication
                // time but not the activity time.
                if (l.size() > 0)
                    m_lastActivityTime = m_lastCommunicationTime;
                if (m_logger.isTracing())
                    m_logger.trace ("" + m_nID + ": "+ l.size() + " objects transmited, time:"
                        + (m_lastCommunicationTime - start));
            }
            catch (IOException x)
            {
                m_logger.log("Communication to Monitor Servlet failed. Either the " +
                        "Performance Monitor URL is invalid or the Performance " +
                        "Monitor Webserver is unavailable.", x);
                if (m_logger.isTracing())
                    m_logger.trace ("" + m_nID + ": Communication to Monitor Servlet failed. Exception: " + x);
                // After a send failure the flush loop goes back to registering on its next pass.
                m_nState = STATE_DISCONNECTED;
                m_buffer.flip();
            }
        }
        // write to the file if we have one
        if (null != m_debugFile)
        {
            try
            {
                Iterator i = l.iterator();
                while (i.hasNext())
                {
                    m_debugFile.write(i.next().toString());
                }
                m_debugFile.flush();
                // With a debug file, null is always returned, so flushes in file mode never change
                // the config.
                return null;
            }
            catch (java.io.IOException x)
            {
                m_logger.log("Writing debugFile failed: " + x.getMessage(), x);
            }
            return null;
        }
        return ret;
    }

    /**
     * communicate to the agent a new ConfigState. The method updates
     * internal state to reflect the change
     *
     * @param config New config for the agent
     * @return true if the config changed
     */
    private boolean updateConfig(ConfigState config)
    {
        // short-circuit further processing
        if (config != null && (!config.equals(m_config)))
        {
            // change buffer size if different
            if (m_config == null || m_config.m_nMaxBufferSize != config.m_nMaxBufferSize)
            {
                m_buffer.setMaxSize(config.m_nMaxBufferSize);
            }

            // notify onFilterChange interface
            if (m_stateNotifier != null)
            {
                // A failing notifier is logged but does not stop the new config from being
                // applied.
                try
                {
                    m_stateNotifier.onFilterChange(config.m_nFilter, config.m_nSamplingRate);
                }
                catch (Exception x)
                {
                    m_logger.log("error in onFilterChange", x);
                }
            }
            // The config is replaced only after the buffer and the notifier have seen the new
            // values.
            m_config = config;
            return true;
        }
        return false;
    }

    /**
     * Set internal state of the agent to emulate successful registration.
     * The method is called directly by the constructor if Agent is running in the
     * write-through mode
     *
     *
     * @param config ConfigState for the agent
     * @param id instance ID assigned to the agent
     * @param prefix prefix assigned to the agent. The prefix is used in generation
     *				correlator and instance IDs to prevent clashes between multiple
     *				processes/language runtimes on the same host
     * @param sMonitorSystemID SystemID used for correlators belonging to transactions started by
     *				this agent.
     */
    protected void register (ConfigState config, long id, int prefix, String sMonitorSystemID)
    {
        updateConfig(config);
        if (m_network != null)
            m_network.setUrl (new StringBuffer().append(m_monitorURL).append('/').append(id).toString());
        m_nID = id;
        m_nPrefix = prefix;
        m_sMonitorSystemID = sMonitorSystemID;
        m_bufHead = new BufferHeaderData(m_reg.m_pid, m_reg.m_SystemID,
                m_reg.m_agentType, id);
        // The state is set to registered before addConfigEvent because store() discards everything
        // while the agent is not registered.
        m_nState = STATE_REGISTERED;
        addConfigEvent();
        // Spawn off sampler thread
        if (m_sampler != null && (m_samplerThread == null || !m_samplerThread.isAlive()))
        {
            Thread x = new Thread(new SamplerHelper());
            x.setDaemon(true);
            x.start();
            m_samplerThread = x;
        }
    }

    /**
     * register the agent
     */
    protected void register()
    {
        try
        {
            RegistrationResponse resp = (RegistrationResponse)m_network.sendObject(m_reg);
            // Registration is applied before the timestamps are set, and the failure counter is
            // reset only after the init and contact events have reported it.
            register(resp.m_config, resp.m_nID, resp.m_nPrefix, resp.m_sMonitorSystemID);
            m_lastActivityTime = m_lastCommunicationTime = System.currentTimeMillis();
            m_logger.log("Registered successfully ID:" + resp.m_nID);
            if (m_bNew)
            {
                // The init event is sent only once per Agent instance, on its first successful
                // registration. Later re-registrations send only the contact event.
                m_bNew = false;
                // if this is your first time through, there
                // should be an agent restart event
                // Note that this event is not inserted into the
                // correlator stack, so it won't be nested in the
                // current transaction
                addInitEvent();
            }
            addContactEvent();
            m_nContactAttempts = 0;
        }
        // Note: this doesn't happen unless the client cannot connect to the server,
        // this is not application dependent.
        catch (IOException x)
        {
            m_nContactAttempts++;
            if (m_logger.isTracing())
            {
                m_logger.trace("Registration failed: " + x.getMessage());
            }
            else if (m_nContactAttempts > (NUM_LOG_REG_ATTEMPTS / 2) && m_nContactAttempts <= NUM_LOG_REG_ATTEMPTS)
            {
                m_logger.log("Registration failed: " + x.getMessage());
                if (m_nContactAttempts == NUM_LOG_REG_ATTEMPTS)
                    m_logger.log("Registration failed " + NUM_LOG_REG_ATTEMPTS + " times, further attempts are not logged.");
            }
        }
    }

    /**
     * stops the agent, empties the correlator stack and flushes the buffer
     * one last time if a config is available.
     * this method must be called by agent's owner at the end of its run
     */
    public void shutdown()
    {
        stop();
        // empty correlator stack
        clearCorrelators();
        // communicate buffer contents if possible
        if (m_config != null)
            flushBuffer();
        if (m_debugFile != null)
        {
            try
            {
                m_debugFile.close();
            }
            catch (IOException x)
            {
                m_logger.log("Closing debugFile failed: " + x.getMessage(), x);
            }
            m_debugFile = null;
        }
    }

    /**
     * the agent takes over an object, sets the buffer header on it, and
     * returns the indication how many objects were discarded due to the
     * buffer becoming full.
     *
     * @param data object to be added to the buffer
     * @return number of objects discarded due to memory constraints
     */
    public int store (IData data)
    {
        // nothing is buffered unless registered
        if (!isBuffering())
            return 0;
        data.setHeader(m_bufHead);
        int ret = m_buffer.add (data);
        // Write-through mode sends each item as soon as it is stored instead of waiting for the
        // flush thread.
        if (m_nMode == MODE_WRITETHROUGH)
            flushBuffer();
        return ret;
    }

    /**
     * called to generate a transaction
     *
     * @param nTransSetID ID of a transaction set
     * @param nTransID ID of a transaction within the set
     * @param nfilterMask Mask for the transaction
     * @return trans object which must be closed at the end of transaction code.
     */
    public IPSPerfTrans newTransaction (int nTransSetID, int nTransID,
            int nfilterMask)
    {
        // A dummy is returned only when the agent is disabled. While disconnected, real objects
        // are created, but store() drops their data.
        if (m_nState == STATE_DISABLED)
            return new DummyTrans (this);
        return new Trans (nTransSetID, nTransID, this, nfilterMask);
    }

    /**
     * called to generate an Event
     *
     * @param nEventSetID ID of an Event set
     * @param nEventID ID of an Event within the set
     * @param nfilterMask Mask for the transaction
     * @return Event object
     */
    public IPSPerfEvent newEvent (int nEventSetID, int nEventID,
            int nfilterMask)
    {
        if (m_nState == STATE_DISABLED)
            return new DummyEvent (this);
        return new Event (nEventSetID, nEventID, this, nfilterMask);
    }

    /**
     * Called to generate a summary transaction
     *
     * @param nTransSetID ID of a transaction set
     * @param nTransID ID of a transaction within the set
     * @param nfilterMask Mask for the transaction
     * @return trans object which must be closed at the end of transaction code.
     */
    public IPSPerfSummaryTrans newSummaryTransaction (int nTransSetID,
            int nTransID, int nfilterMask)
    {
        if (m_nState == STATE_DISABLED)
            return new DummySummaryTrans (this);
        return new SummaryTransInst (nTransSetID, nTransID, nfilterMask, this);
    }

    /**
     * used to generate correlator and instance IDs
     * When register method is called, it initializes prefix field to unique
     * value which when left-shifted 32 bits make sure all generated values are
     * unique
     * This function is synchronized to avoid clashes between different threads.
     */
    public synchronized long newInstanceId ()
    {
        // The prefix fills the high 32 bits and the counter the low bits. For example, prefix 3
        // and counter 7 give 3 * 2^32 + 7 = 12884901895. The counter starts at 1 and is shared by
        // every thread, hence the synchronization.
        return  (((long)m_nPrefix) << 32) + m_nCounter++;
    }

    public void clearCorrelators()
    {
        CorrelatorStack.get().clear();
    }

    boolean removeCorrelator (Correlator c)
    {
        // short-circuit
        if (!c.isOnStack())
            return true;
        else
        {
            CorrelatorStack stack = CorrelatorStack.get();
            // Only the top entry can be removed. A correlator deeper in the stack is logged with a
            // stack trace and left in place, and false is returned.
            if (stack.peek() == c)
            {
                stack.pop();
                return true;
            }
            else
            {
                m_logger.log("Invalid transaction nesting. On stack: "+stack.peek()
                            + " current: " + c, new Exception());
                return false;
            }
        }
    }

    public void setCorrelator(String sCorr, int filter, String operId, String traceName)
    {
        setCorrelator(sCorr,filter,operId,traceName,getLogger(),getMonitorSystemID());
    }

    public static void setCorrelator(String sCorr, int filter, String operId, String traceName,
											IPSPerfLogger logger, String sMonitorSystemID)
    {
        try
        {
            // Same encoding as isMasked: filter 0x15 gives sample = true and filterMask = 5. A
            // mask of 0 leaves the correlator's own mask unchanged.
            boolean sample = ((filter & 0x0010) != 0);
            int filterMask = (filter & 0x000F);

            Correlator old = CorrelatorStack.get().peek();
            // A correlator is only set on an empty stack. Otherwise the call is logged and
            // ignored, and the existing top stays in place.
            if (old != null)
            {
                logger.log("setCorrelator called on non-empty stack: " + old
                    + ". New: " + sCorr + " , " + filterMask + " , "
                    + sample + " , " + operId + " , " + traceName + " , "
										+ sMonitorSystemID);
                if (logger.isTracing())
                {
                    new Exception("setCorrelator Stack:").printStackTrace();
                }
                return;
            }

            Correlator x = new Correlator(sCorr, sMonitorSystemID);
            // The incoming correlator is kept only when either system ID is empty or both match.
            // Otherwise a fresh correlator with trace id 0 is created under this agent's system
            // ID.
            if (!x.getMonitorSystemID().equals("") && !sMonitorSystemID.equals("") &&
								!x.getMonitorSystemID().equals(sMonitorSystemID))
            {
							// the correlator belongs to another monitor system,
							// so create a new trace id for this system
							x = new Correlator(0L, sMonitorSystemID);
            }

            if (filterMask != 0)
                x.setFilterMask(filterMask);
            // Sampling can only be switched on here, never off. An already sampled correlator
            // stays sampled.
            x.setSampled(x.isSampled() || sample);
            if (operId !=null && operId.length()>0)
                x.setOperId(operId);
            if (traceName !=null && traceName.length()>0)
                x.setTraceName(traceName);
            CorrelatorStack.get().push(x);
        }
        catch (Exception x)
        {
            // This is just a very defensive measure
            try
            {
                // logger may be null
                logger.log(x.getMessage(), x);
            }
            catch (Exception doh)
            {
                System.err.println(x.getMessage());
                x.printStackTrace();
            }
        }
    }

    public void unsetCorrelator()
    {
        unsetCorrelator(getLogger());
    }

    public static void unsetCorrelator(IPSPerfLogger logger)
    {
        CorrelatorStack stack = CorrelatorStack.get();
        // Exactly one entry is popped. Anything left below it is reported and discarded, so the
        // stack is always empty afterwards.
        stack.pop();

        if (stack.peek() != null)
        {
            // the stack should be empty at this point
            logger.log("unsetCorrelator: Stack out of sync, on stack: "+ stack.peek());
            stack.clear();
        }
    }

    Correlator createCorrelator()
    {
        // The new correlator becomes a child of the current top, or a root when the stack is
        // empty, and is pushed onto this thread's stack.
        CorrelatorStack stack = CorrelatorStack.get();
        Correlator parent = stack.peek();
        Correlator self = createCorrelatorFromParent(parent);
        stack.push(self);
        return self;
    }

    Correlator createCorrelatorFromParent(Correlator parent)
    {
        Correlator self = new Correlator (newInstanceId(), m_sMonitorSystemID);
        if (parent != null)
            self.setParent (parent);
        return self;
    }

    /**
     * @return correlator on top of the current thread's correlator stack
     */
    public static Correlator getCurrentCorrelator()
    {
        return (CorrelatorStack.get().peek());
    }

    /**
     * @return current sample interval
     */
    public int getSampleInterval()
    {
        // -1 means no config has been received yet.
        if (m_config != null)
            return m_config.m_nSampleInterval;
        return -1;
    }

    /**
     * @return current filter mask
     */
    public int getFilterMask()
    {
        if (m_config != null)
            return m_config.m_nFilter;
        return -1;
    }

    /**
     * @return current UserTrace flag
     */
    public boolean getTraceEnabled()
    {
        return (m_config != null && m_config.m_bUserTrace);
    }

    /**
     * @return current timeout default
     */
    public int getTimeoutDefault()
    {
        return m_nTimeout;
    }

    /**
     * @return Monitor SystemID of the agent
     */
    public String getMonitorSystemID()
    {
        return m_sMonitorSystemID;
    }

    // get current sampling rate
    public int getSamplingRate()
    {
        // 0 is returned until a config has been received.
        if (m_config != null)
            return m_config.m_nSamplingRate;
        return 0;
    }

    // get current sampling filter mask
    public int getSamplingFilter()
    {
        if (m_config != null)
            return m_config.m_nSamplingFilter;
        return 0;
    }

    protected int _currentBufferCount()
    {
        return m_buffer.count();
    }

    protected int _currentBufferSize()
    {
        return m_buffer.size();
    }

    protected ConfigState _getConfig()
    {
        return m_config;
    }

    protected int _getPrefix()
    {
        return m_nPrefix;
    }

    protected long _getID()
    {
        return m_nID;
    }

    protected int _getState()
    {
        return m_nState;
    }

    protected void _sample()
    {
        if (m_sampler != null)
            m_sampler.sample(this);
    }

    protected void _setMonitorSystemID(String id)
    {
        m_sMonitorSystemID = id;
    }

    /**
     * Sampler helper class.
     */
    private class SamplerHelper implements Runnable
    {
        public void run()
        {
            // Forever
            while (samplerShouldRun())
            {
                m_logger.trace ("Running sampler...");
                try
                {
                    // sample ?
                    int filterMask = getFilterMask();
                    // Sampling happens only when the filter mask is at least 4 and a positive
                    // sample interval is configured.
                    if ((filterMask >= 0) && (filterMask >= 4) && (m_config.m_nSampleInterval > 0))
                        m_sampler.sample(Agent.this);
                    int nSleepTime = m_config.m_nSampleInterval;
                    // With sampling turned off, the thread checks again every WAIT_FOR_NO_SAMPLING
                    // (5 minutes).
                    if (nSleepTime <= 0)
                        nSleepTime = WAIT_FOR_NO_SAMPLING;
                    try
                    {
                        Thread.sleep(nSleepTime);
                    }
                    catch(Exception x )
                    {}
                }
                catch (Exception x)
                {
                    m_logger.log("Error in sample method", x);
                }
            }
        }
    }

    // wait between registration attempts
    private static final int RECONNECT_WAIT = 60000;
    private static final int WAIT_FOR_NO_SAMPLING = 300000; // 5 minutes
}
