// Stand-in for oracle.ias.sysmgmt.smiapi.SMISession, a DCM session on the configuration of one
// Oracle home. The tree is read from the repository file when the session opens and written back
// by saveChanges. The file is XML: each element is an entity of the type named by its tag, its
// XML attributes are single-valued attributes, and a child <values name="..."> holding <value>
// elements is a multi-valued attribute, e.g.
//   <dcm><ApacheMainServer ThreadsPerChild="100"><IfModuleOC4J ServerRoot="&quot;/oh/Apache&quot;" ...>
//     <ApacheVirtualHost VHPort="8000" ServerName="localhost"><values name="Oc4jMount">
//       <value>/ps/* psft</value></values></ApacheVirtualHost> ...
package oracle.ias.sysmgmt.smiapi;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import oracle.ias.sysmgmt.exception.SysMgmtException;
import oracle.ias.sysmgmt.status.Status;

public class SMISession {

	private static final String VALUES = "values";
	private static final String VALUE = "value";

	private final File repository;
	private final SMIEntity root;

	public SMISession(File repository) throws SysMgmtException {
		this.repository = repository;
		if (!repository.isFile()) {
			throw new SysMgmtException("No DCM repository at " + repository);
		}
		try {
			synchronized (SMISession.class) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(repository);
				root = read(doc.getDocumentElement(), null);
			}
		} catch (Exception x) {
			throw new SysMgmtException("Cannot read DCM repository " + repository, x);
		}
	}

	public SMIEntity getRootEntity() throws SysMgmtException {
		return root;
	}

	/** Writes the tree of this session back to the repository. */
	public Status saveChanges() throws SysMgmtException {
		try {
			synchronized (SMISession.class) {
				Document doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
				doc.appendChild(write(doc, root));
				Transformer t = TransformerFactory.newInstance().newTransformer();
				t.setOutputProperty(OutputKeys.INDENT, "yes");
				t.transform(new DOMSource(doc), new StreamResult(repository));
			}
		} catch (Exception x) {
			throw new SysMgmtException("Cannot save DCM repository " + repository, x);
		}
		return new Status(true);
	}

	private static SMIEntity read(Element el, SMIEntity parent) {
		SMIEntity e = new SMIEntity(el.getTagName(), parent);
		NamedNodeMap attrs = el.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			Node a = attrs.item(i);
			e.attributes.put(a.getNodeName(), a.getNodeValue());
		}
		NodeList kids = el.getChildNodes();
		for (int i = 0; i < kids.getLength(); i++) {
			if (!(kids.item(i) instanceof Element)) {
				continue;
			}
			Element k = (Element) kids.item(i);
			if (k.getTagName().equals(VALUES)) {
				NodeList vs = k.getElementsByTagName(VALUE);
				String[] values = new String[vs.getLength()];
				for (int j = 0; j < values.length; j++) {
					values[j] = vs.item(j).getTextContent();
				}
				e.attributes.put(k.getAttribute("name"), values);
			} else {
				e.children.add(read(k, e));
			}
		}
		return e;
	}

	private static Element write(Document doc, SMIEntity e) {
		Element el = doc.createElement(e.type);
		for (Iterator it = e.attributes.entrySet().iterator(); it.hasNext();) {
			Map.Entry a = (Map.Entry) it.next();
			if (a.getValue() instanceof String[]) {
				Element vs = doc.createElement(VALUES);
				vs.setAttribute("name", (String) a.getKey());
				String[] values = (String[]) a.getValue();
				for (int i = 0; i < values.length; i++) {
					Element v = doc.createElement(VALUE);
					v.setTextContent(values[i]);
					vs.appendChild(v);
				}
				el.appendChild(vs);
			} else {
				el.setAttribute((String) a.getKey(), (String) a.getValue());
			}
		}
		for (Iterator it = e.children.iterator(); it.hasNext();) {
			el.appendChild(write(doc, (SMIEntity) it.next()));
		}
		return el;
	}
}
