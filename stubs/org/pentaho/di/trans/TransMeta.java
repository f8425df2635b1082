// Stand-in for the Kettle engine's transformation definition: the connections and steps of a .ktr file.
package org.pentaho.di.trans;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilderFactory;

import org.pentaho.di.core.database.DatabaseMeta;
import org.pentaho.di.core.exception.KettleException;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class TransMeta {

	static final class Step {
		final String name;
		final String type;
		final String connection;
		final String sql;

		private Step(Element e) {
			name = text(e, "name");
			type = text(e, "type");
			connection = text(e, "connection");
			sql = text(e, "sql");
		}
	}

	private final List<DatabaseMeta> databases = new ArrayList<>();
	private final List<Step> steps = new ArrayList<>();

	public TransMeta(String ktrFile) throws KettleException {
		Element root;
		try {
			root = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new File(ktrFile)).getDocumentElement();
		} catch (Exception e) {
			throw new KettleException("Cannot read transformation " + ktrFile, e);
		}
		// Only connection and step elements are read, and hops are ignored. Passwords are kept as
		// written, whereas Kettle decodes passwords stored with its Encrypted prefix.
		for (Node n = root.getFirstChild(); n != null; n = n.getNextSibling()) {
			if ("connection".equals(n.getNodeName())) {
				Element e = (Element) n;
				databases.add(new DatabaseMeta(text(e, "name"), text(e, "type"), text(e, "access"), text(e, "server"),
						text(e, "database"), text(e, "port"), text(e, "username"), text(e, "password")));
			} else if ("step".equals(n.getNodeName())) {
				steps.add(new Step((Element) n));
			}
		}
	}

	public List<DatabaseMeta> getDatabases() {
		return databases;
	}

	public void addOrReplaceDatabase(DatabaseMeta databaseMeta) {
		DatabaseMeta old = findDatabase(databaseMeta.getName());
		if (old == null) {
			databases.add(databaseMeta);
		} else {
			databases.set(databases.indexOf(old), databaseMeta);
		}
	}

	DatabaseMeta findDatabase(String name) {
		for (DatabaseMeta db : databases) {
			if (db.getName().equals(name)) {
				return db;
			}
		}
		return null;
	}

	List<Step> getSteps() {
		return steps;
	}

	/** Text of the first child element with the tag, or null. */
	private static String text(Element parent, String tag) {
		for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (tag.equals(n.getNodeName())) {
				return n.getTextContent();
			}
		}
		return null;
	}
}
