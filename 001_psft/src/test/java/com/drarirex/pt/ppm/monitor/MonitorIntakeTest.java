package com.drarirex.pt.ppm.monitor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.drarirex.pt.ppm.common.BufferHeaderData;
import com.drarirex.pt.ppm.common.ConfigState;
import com.drarirex.pt.ppm.common.EventData;
import com.drarirex.pt.ppm.common.RegistrationInfo;
import com.drarirex.pt.ppm.common.RegistrationResponse;
import com.drarirex.pt.ppm.common.SerialBuffer;
import com.drarirex.pt.ppm.common.SystemInfo;
import com.drarirex.pt.ppm.common.TransData;
import com.drarirex.pt.ppm.monitor.jb.PPMDBInterface;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InvalidClassException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.junit.Test;

/**
 * What the monitor servlet takes from an agent: only the classes it accepts, a registration
 * and buffers of registered agents.
 */
public class MonitorIntakeTest {

	private static boolean accepted(String name) throws Exception {
		Method m = monitor.class.getDeclaredMethod("isAcceptedClass", String.class);
		m.setAccessible(true);
		return ((Boolean) m.invoke(null, name)).booleanValue();
	}

	/** Reads obj back the way the monitor servlet does. */
	private static Object wire(Object obj) throws Exception {
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		ObjectOutputStream os = new ObjectOutputStream(bos);
		os.writeObject(obj);
		os.flush();
		ObjectInputStream is = new ObjectInputStream(new ByteArrayInputStream(bos.toByteArray())) {
			protected Class<?> resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException {
				try {
					if (!accepted(desc.getName()))
						throw new InvalidClassException(desc.getName(), "class not accepted");
				} catch (IOException x) {
					throw x;
				} catch (Exception x) {
					throw new IOException(x);
				}
				return super.resolveClass(desc);
			}
		};
		return is.readObject();
	}

	private static RegistrationInfo reg() {
		return new RegistrationInfo("http://127.0.0.1:1/monitor/ps", "SYS1", "DB", "8.5", 1,
				"WEBSERVER", false, "123", "h:80:443", "-1", "/tmp");
	}

	@Test
	public void acceptsAgentObjectsAndRefusesOtherClasses() throws Exception {
		BufferHeaderData head = new BufferHeaderData("123", "SYS1", "WEBSERVER", 7);
		List data = new ArrayList();
		Object[] metrics = new Object[7];
		metrics[0] = new Long(1);
		metrics[1] = new Double(2.5);
		metrics[6] = "s";
		data.add(new TransData(1, 113, 0, 3, 1, 2, 60, "OPR", "t", new int[] { 3, 2, 0 },
				new String[] { "sess", "ip", null }, metrics, "x", 1, 5, 0, 5));
		data.add(new EventData(1, 601, 1, 4, metrics, null, 6));
		SerialBuffer back = (SerialBuffer) wire(new SerialBuffer(head, data));
		assertEquals(7L, back.m_bufHead.m_nID);
		assertEquals(2, back.m_data.size());
		assertTrue(wire(reg()) instanceof RegistrationInfo);

		assertTrue(accepted("[I"));
		assertTrue(accepted("[[Ljava.lang.String;"));
		assertFalse(accepted("java.io.File"));
		assertFalse(accepted("[Ljava.io.File;"));
		assertFalse(accepted("com.drarirex.pt.ppmx.A"));
		assertFalse(accepted("NoPackage"));
		try {
			wire(new java.io.File("/tmp"));
			fail("java.io.File accepted");
		} catch (InvalidClassException x) {
		}
	}

	@Test
	public void registrationRoundTrip() throws Exception {
		SystemInfo sys = new SystemInfo();
		sys.m_sGUID = "GUID1";
		AgentManager am = new AgentManager(new PPMDBInterface(), sys);
		RegistrationResponse r1 = (RegistrationResponse) wire(am.getRegistrationData((RegistrationInfo) wire(reg())));
		RegistrationResponse r2 = am.getRegistrationData(reg());
		assertEquals("GUID1", r1.m_sMonitorSystemID);
		assertTrue(r1.m_nPrefix != r2.m_nPrefix);
		assertTrue(r1.m_nID != r2.m_nID);
		assertEquals(r1.m_config, am.getConfigState(r1.m_nID, "SYS1"));

		Iterator i = am.getAgentIterator("SYS1");
		Map.Entry e = (Map.Entry) i.next();
		assertEquals(new Long(r1.m_nID), e.getKey());
		assertTrue(((AgentManager.CacheInfo) e.getValue()).configState instanceof ConfigState);
		assertEquals("SYS1", am.getSystemIterator().next());

		// an agent the monitor does not know must register again
		try {
			am.getConfigState(r1.m_nID, "SYS2");
			fail("unknown agent accepted");
		} catch (RecoverableMonitorException x) {
		}
	}
}
