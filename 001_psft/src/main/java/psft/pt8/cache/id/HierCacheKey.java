package psft.pt8.cache.id;

import java.util.StringTokenizer;

import psft.pt8.util.Path;

/**
 * Key of a hierarchical cache entry: the folder path it sits under, its own id (the leaf) and
 * optional constraints that tell apart entries sharing path and id. The canonical id joins all
 * three and is what the entry is stored under.
 */
public class HierCacheKey implements CacheId
{
	private final Path path;
	private final String id;
	private final CacheKeyConstraint[] constraints;

	public HierCacheKey(Path path, String id)
	{
		this(path, id, null);
	}

	public HierCacheKey(Path path, String id, CacheKeyConstraint[] constraints)
	{
		this.path = (path == null) ? new Path() : path;
		this.id = (id == null) ? "" : id;
		this.constraints = constraints;
	}

	public Path getPath()
	{
		return path;
	}

	public String getId()
	{
		return id;
	}

	public CacheKeyConstraint[] getConstraints()
	{
		return constraints;
	}

	/**
	 * Path, id and constraints, e.g. "/ROOT/FLDR1/ENTRY[url=a;b]". Commas are written as %2C
	 * because the hierarchical table keeps lists of canonical ids separated by commas.
	 */
	public String getCanonicalId()
	{
		StringBuffer buf = new StringBuffer(path.toString()).append(id);
		if (constraints != null)
		{
			for (int i = 0; i < constraints.length; i++)
			{
				if (constraints[i] == null)
					continue;
				buf.append("[").append(constraints[i].getName()).append("=")
					.append(constraints[i].getValue()).append("]");
			}
		}
		String canId = buf.toString();
		if (canId.indexOf(',') == -1)
			return canId;
		StringBuffer out = new StringBuffer(canId.length() + 8);
		for (int i = 0; i < canId.length(); i++)
		{
			char c = canId.charAt(i);
			if (c == ',')
				out.append("%2C");
			else
				out.append(c);
		}
		return out.toString();
	}

	/**
	 * Builds the key of a folder path such as "ROOT.FLDR1.ENTRY" with delimiter ".": the last
	 * element is the id and the ones before it the path. The path always starts with root; a
	 * folder path that does not name it gets it put in front. Returns null for a null or empty
	 * folder path.
	 */
	public static HierCacheKey getHierCacheKey(String folderPath, String delim, String root, CacheKeyConstraint[] constraints)
	{
		if (folderPath == null)
			return null;

		StringTokenizer st = new StringTokenizer(folderPath, delim);
		int count = st.countTokens();
		if (count == 0)
			return null;

		String[] elems = new String[count];
		for (int i = 0; i < count; i++)
			elems[i] = st.nextToken().trim();

		Path p = new Path();
		int first = 0;
		if (root != null)
		{
			if (root.equals(elems[0]))
			{
				first = 1;
				if (count > 1)
					p.addToPath(root);
			}
			else
				p.addToPath(root);
		}
		for (int i = first; i < count - 1; i++)
			p.addToPath(elems[i]);

		return new HierCacheKey(p, elems[count - 1], constraints);
	}

	public boolean equals(Object obj)
	{
		if (obj == this)
			return true;
		if (!(obj instanceof HierCacheKey))
			return false;
		return getCanonicalId().equals(((HierCacheKey)obj).getCanonicalId());
	}

	public int hashCode()
	{
		return getCanonicalId().hashCode();
	}

	public String toString()
	{
		return getCanonicalId();
	}
}
