/*
 * Fetches a monitor URL, system information and a key store from an application server over one
 * lazily opened PPMSession, caching the URL and key store. The four-argument constructor stores
 * the server and credentials without connecting and registers this object as a repository
 * listener; the first request connects through checkConnect, sends a PPMInstrumentorSvc command
 * and reads its result field. Server calls and URL cache changes all hold m_lockURL, so they run
 * one at a time, and a failed call disconnects so the next one reconnects.
 */
package psft.pt8.jb;

import com.drarirex.pt.ppm.api.IPSPerf;
import com.drarirex.pt.ppm.common.SystemInfo;

import java.util.logging.Logger;

import psft.pt8.clearlist.IListen;
import psft.pt8.clearlist.IMgrKey;
import psft.pt8.clearlist.MgrKeyURL;
import psft.pt8.clearlist.MgrRepository;
import psft.pt8.gen.BuildConstants;
import psft.pt8.pshttp.PSKeyStore;
import psft.pt8.util.PIAPerfEnv;
import psft.pt8.util.PIAPerfUtil;
import psft.pt8.util.PSProperties;

public class PPMInstrumentorDBInterface implements BuildConstants, IListen {
	private static String className = (PPMInstrumentorDBInterface.class).getName();
	private static Logger log =
		Logger.getLogger(className);

	private IPSPerf m_perf = null;
	private PIAPerfEnv m_perfenv = null;
	private PPMSession m_session = null;

	private String m_appServ = null;
	private String m_user = null;
	private String m_pwd = null;

	private static final String MONITOR_URL_ID = "PPM_MONITOR";

	// synchronization objects to allow updates while getting the value
	private Object m_lockURL = new Object();
	private Object m_lockKeyStore = new Object();

	PSKeyStore m_keyStore = null;

	/**
	 * Cached monitor URL. This is used for a performance optimization to 1)
	 * obtain once from the app server and 2) register a listener on the repository
	 * so the cached value can be adjusted when changed.
	 */
	private String m_sMonitorURL = null;

	public PPMInstrumentorDBInterface() {
		super();
	}
	// add disposable methods for jolt sessions
	private void disconnect() {
		if (m_session.getSession() != null) {
			log.info(
				"Ppm JoltSession to "
					+ m_appServ
					+ " disconnected");
			m_session.disconnect();
		}

	}
	/**
	 * Connects only when no session exists; the exception for an unsucceeded result is thrown
	 * inside the try, so it also reaches the catch, which disconnects and rethrows with the same
	 * message.
	 */
	private void checkConnect() throws Exception {
		if (m_session.getSession() != null)
			return;
		try {
			PPMResult res = m_session.connect(m_appServ, m_user, m_pwd);
			if (!res.getSucceeded()) {
				throw new Exception(
					"Ppm JoltSession to "
						+ m_appServ
						+ " not created, reason: "
						+ res.getMessage());
			} else {
				log.info(
					"Ppm JoltSession to "
						+ m_appServ
						+ " sucessfully created");
			}
		} catch (Exception x) {
			disconnect();
			throw new Exception(x.getMessage(), x);
		}
	}

	public PPMInstrumentorDBInterface(
		String appServ,
		String user,
		String pwd, PSProperties properties)
		throws Exception {
		super();
		
		m_appServ = appServ;
		m_user = user;
		m_pwd = pwd;
		m_session = new PPMSession( null, null, properties);

		createURLListener();

	}

	public String getMonitorURL() throws Exception {
		log.entering(className, "getMonitorURL");

		// Without an app server, as after the no-argument constructor, an empty string is returned
		// before m_session is touched.
		if (m_appServ == null)
			return "";

		// This local shadows the field; copying the field while still holding the lock returns a
		// consistent value even if MgrChanged clears it just after.
		String m_sMonitorURL;
		synchronized (m_lockURL) {
			if (this.m_sMonitorURL == null) {
				try {
					checkConnect();
					PPMInstrumentorSvc svc =
						new PPMInstrumentorSvc(
							m_session.getSession(),
							PPMInstrumentorSvc.MSG_GET_MONITOR_URL,
							m_perf,
							m_perfenv);
					svc.requestService();
					this.m_sMonitorURL = svc.m_sMonitorUrl;
				} catch (Exception e) {
					disconnect();
					throw (
						new Exception(
							"Error connecting to AppServer, " + e.getMessage(),
							e));
				}
			}

			m_sMonitorURL = this.m_sMonitorURL;
		}
		return m_sMonitorURL;
	}

	public SystemInfo getSystemInfo() throws Exception {
		log.entering(className, "getSystemInfo");

		if (m_appServ == null)
			return new SystemInfo();

		SystemInfo ret = null;
		// Not cached: each call sends a request, under the URL lock so it shares the one session
		// serially.
		synchronized (m_lockURL) {
			try {
				checkConnect();
				PPMInstrumentorSvc svc =
					new PPMInstrumentorSvc(
						m_session.getSession(),
						PPMInstrumentorSvc.MSG_GET_SYSTEM_INFO,
						m_perf,
						m_perfenv);
				svc.requestService();
				ret = svc.m_systemInfo;
			} catch (Exception e) {
				disconnect();
				throw (
					new Exception(
						"Error connecting to AppServer, " + e.getMessage(),
						e));
			}
		}
		return ret;
	}

	/**
	 * Caching this as well
	 */
	public PSKeyStore getKeyStore() {
		synchronized (m_lockKeyStore) {
			if (m_keyStore == null && m_session != null) {
				// Locks nest as m_lockKeyStore then m_lockURL, and no other method here takes
				// m_lockKeyStore, so this cannot deadlock with them. A null result is not kept, so
				// the next call tries again.
				synchronized (m_lockURL) {
					m_keyStore = PIAPerfUtil.getKeyStore(m_session.getSession());
				}
			}
			return m_keyStore;
		}
	}

	/**
	 * Add a Change Listener for the PPM URLs since they are cached in this object.
	 */
	private void createURLListener() {
		MgrRepository rep = MgrRepository.getMgrRepository(m_appServ);
		// Without a repository no listener exists, and the cached URL is then never cleared.
		if (rep != null) {
			rep.addListner(new Integer(53).toString(), this);
		}
	}

	/**
	 * Change listener method
	 */
	public void MgrChanged(IMgrKey mgr) {
		// Only a URL key with id PPM_MONITOR clears the cache; other keys leave it.
		if (!(mgr instanceof MgrKeyURL))
			return;
		synchronized (m_lockURL) {
			MgrKeyURL urlkey = (MgrKeyURL) mgr;
			if (MONITOR_URL_ID.equals(urlkey.getURLID())) {
				m_sMonitorURL = null;
			}
		}
	}

	public void BulkChange() {
		synchronized (m_lockURL) {
			m_sMonitorURL = null;
		}
	}
}
