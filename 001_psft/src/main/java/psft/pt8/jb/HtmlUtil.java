package psft.pt8.jb;

import java.io.Serializable;
import java.util.Vector;

/**
 * Text helpers for pages and header/configuration values.
 */
public class HtmlUtil implements Serializable {

	/**
	 * Splits a comma list (Accept-Language, psftLanCodes, file lists) into its entries, each
	 * trimmed; empty entries are left out. Example: "en-us, fr,,de" gives {"en-us","fr","de"}.
	 * A null list gives an empty array.
	 */
	public String[] ToArray(String list)
	{
		Vector items = new Vector();
		if (list != null)
		{
			int pos = 0;
			while (pos <= list.length())
			{
				int comma = list.indexOf(',', pos);
				if (comma == -1)
					comma = list.length();
				String item = list.substring(pos, comma).trim();
				if (item.length() > 0)
					items.addElement(item);
				pos = comma + 1;
			}
		}
		String[] result = new String[items.size()];
		items.copyInto(result);
		return result;
	}

	/**
	 * Replaces every named bind <%=name%> in target with value (null counts as ""), the same
	 * tag form the page filter of PSHttpUtil fills. Example: ("a<%=X%>b", "X", "1") gives "a1b".
	 * Other tags are left as they are; a null target or name returns target.
	 */
	public String replaceNamedBindString(String target, String name, String value)
	{
		if (target == null || name == null)
			return target;
		String tag = "<%=" + name + "%>";
		if (value == null)
			value = "";
		int find = target.indexOf(tag);
		if (find == -1)
			return target;
		StringBuffer result = new StringBuffer(target.length() + value.length());
		int pos = 0;
		while (find != -1)
		{
			result.append(target.substring(pos, find));
			result.append(value);
			pos = find + tag.length();
			find = target.indexOf(tag, pos);
		}
		result.append(target.substring(pos));
		return result.toString();
	}
}
