package psft.pt8.util;

import java.io.File;
import java.util.Vector;

/**
 * A list of path entries joined by a separator.
 */
public class Path extends Vector {
	protected String sep = File.separator;
/**
 * Default Path construction using system separator.
 */
public Path() {}
/**
 * Path construction using the given separator.
 */
public Path(String sep) { this.sep = sep; }
public Path addToPath(Object pathEntry) {
		super.add(pathEntry);
		return this;
}
public String getPathAsString() { return toString(); }
public synchronized Object clone() {
	int n = size();
	// The clone keeps the separator. The entries themselves are shared, not copied.
	Path v = new Path(sep);
	for (int i = 0; i < n; ++i)
			v.addToPath(get(i));
	return v;
}
public synchronized String toString() {
			// The result starts with the separator and each non-null entry is followed by one.
			// With "/" and entries a and b this gives "/a/b/". An empty path gives "/".
			StringBuffer buf = new StringBuffer(sep);
			for (int i = 0; i < size(); i++) {
				Object obj = get(i);
				if (obj != null) {
					buf.append(obj.toString()).append(sep);
				}
			}
			return buf.toString();
		}
}
