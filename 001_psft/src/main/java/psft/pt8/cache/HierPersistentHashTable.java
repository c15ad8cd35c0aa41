/*
 * Keeps cache values in the inherited map under their canonical ids, and mirrors each hierarchical
 * key as a DOM tree with one element per escaped path segment and one leaf element per id. Puts
 * walk the key's path with findElement, creating missing folders. They then tag the leaf with
 * canId, constraints, status and state, index the key by id in idToPathMap, and hand persistent
 * values to memMgr. Removals walk the same tree, mark elements deleted, drop every canonical id
 * listed on them and can recurse into children. Elements are only marked, never detached, so
 * deleted entries stay in the debug output.
 */
package psft.pt8.cache;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.io.Writer;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.StringTokenizer;

import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.apache.xml.serialize.OutputFormat;
import org.apache.xml.serialize.XMLSerializer;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import psft.pt8.cache.id.CacheId;
import psft.pt8.cache.id.CacheKeyConstraint;
import psft.pt8.cache.id.HierCacheKey;
import psft.pt8.cache.id.StringCacheId;
import psft.pt8.cache.memory.MemoryManager;
import psft.pt8.cache.memory.MemoryMappedFileManager;
import psft.pt8.util.NameSpace;
import psft.pt8.util.Path;

/*
Data Structure:
------------------
Uses already available infrastructure from PersistentHashMap.
It creates an additional data structure viz. XML tree in memory. 


XML DOM:-

We create a DOM structure that records the hierarchical relationship of the
cache entries, while the entries themselves are stored by canonical id.

RootElement
	
	FolderElement1 (HierCacheKey),id="FOLDER1"
		FolderElement2 "FOLDER2"
			FolderElement3 "FOLDER3"
			Element3 "ENTRY3"
		Element2 "ENTRY2"
	Element1 "ENTRY1"


Cache key definition:
----------------------
Path  is the hierarchical representation of a certain piece of information.
Id	is the unique value that is added as the leaf

e.g. 
"ROOT->FLDR1->FLDR2->ITEM1"

Cascading delete:

Removing a HierCacheKey removes the matching elements under its path
together with everything below them.
*/


public class HierPersistentHashTable extends PersistentHashMap
{
    /**
     * Holds only the hierarchy; the cached values themselves live in the superclass map.
     */
    Document doc;
    /**
     * Document element named HierPersistentHashTable; every path lookup and creation starts from
     * here.
     */
    Element root;
    /**
     * Maps the StringCacheId of an id to each HierCacheKey stored under that id and to each folder
     * Element created for that segment name; getAll and removeAllCache read it.
     */
    KeyToMultipleValuesHashMap idToPathMap ;
    /**
     * Passed to memMgr on every init, store, get and delete, so persisted data is addressed within
     * this namespace.
     */
    NameSpace ns = new NameSpace(); // defaults to this
    MemoryManager memMgr;
    /**
     * When true, getHierCache copies the cache's hit count onto the leaf as a hits attribute.
     */
    boolean gatherViewableStatistics=true;
    /**
     * In the code here it is only returned by isPessimisticDelete and copied onto nested stores
     * made by getCacheStore.
     */
    boolean pessimisticDelete = true;
    /**
     * Set by the first persistent put so memMgr.init runs once per namespace; setNameSpace clears
     * it again.
     */
    boolean inited = false;
    
    
   
    /**
     * Builds the empty DOM with its root element and a fresh memory manager. The shorter
     * constructors all funnel here with defaults of capacity 10, load factor 0.75, ceiling 300, no
     * disk writes, an empty directory and scheme 4.
     */
    public HierPersistentHashTable(int initialCapacity, float loadFactor, int ceiling, boolean writeToDisk, String dirPath, short scheme) throws ParserConfigurationException 
    {
        super(initialCapacity, loadFactor, ceiling, writeToDisk, dirPath, scheme);
        doc = DocumentBuilderFactory.newInstance().newDocumentBuilder().newDocument();
        Element elem = doc.createElement("HierPersistentHashTable");
        doc.appendChild(elem);
        root = doc.getDocumentElement();
        idToPathMap = new KeyToMultipleValuesHashMap();
        memMgr = new MemoryMappedFileManager();
    }
    
    public HierPersistentHashTable(int initialCapacity,  int ceiling, boolean writeToDisk, String dirPath, short scheme) throws ParserConfigurationException
    {
        this(initialCapacity, .75f, ceiling, writeToDisk, dirPath, scheme);    
    }
    
    public HierPersistentHashTable(int ceiling, boolean writeToDisk, String dirPath, short scheme) throws ParserConfigurationException 
    {
    	this(10, ceiling, writeToDisk, dirPath, scheme);
    }
    
    public HierPersistentHashTable(int ceiling, boolean writeToDisk, String dirPath) throws ParserConfigurationException 
    {
    	this(ceiling, writeToDisk, dirPath, (short)4);
    }
    
    public HierPersistentHashTable(int ceiling, boolean writeToDisk) throws ParserConfigurationException 
    {
    	this(ceiling, writeToDisk, "");
    }

    public HierPersistentHashTable(int ceiling) throws ParserConfigurationException 
    {
    	this(ceiling, false);
    }

    public HierPersistentHashTable() throws ParserConfigurationException 
    {
    	this(300);
    }

    
    
    
    public void setPessimisticDelete(boolean value)
    {
    	pessimisticDelete = value;
    }

    public boolean isPessimisticDelete()
    {
    	return pessimisticDelete;
    }
    
    
    /**
     * A null namespace is replaced by a fresh one. A new memory manager is made and inited
     * cleared, so the next persistent put initialises it for this namespace.
     */
    public void setNameSpace(NameSpace ns)
    {
    	this.ns = ns;
    	if (ns==null) this.ns = new NameSpace();
    	memMgr = new MemoryMappedFileManager();
    	inited = false;
    }
    
    
    /**
     * Only a HierCacheKey goes through the tree; any other key is stored directly in the
     * superclass map.
     */
    public  synchronized Object putCache(Object key, Cache cache)
    {
        if (key instanceof HierCacheKey) return putHierCache((HierCacheKey) key, cache); 
        else return super.putCache(key, cache);
    }
    
    /**
     * Appends canId to the comma-separated canId attribute unless that text already contains it;
     * removeHierCache later splits this list on commas.
     */
    private void setCanonicalId(Element elem, String canId)
    {
        String canIds = elem.getAttribute("canId");
        if (canIds==null) canIds="";
        if (canIds !=null && (canIds.indexOf(canId)==-1)) //append
        {
            canIds= new StringBuffer(canIds).append(",").append(canId).toString();
        }
        else if (canIds==null) canIds=canId;
        elem.setAttribute("canId",canIds);
    }

    protected Object putHierCache(HierCacheKey key, Cache value)
    {
        Path path = key.getPath();
        Iterator it = path.iterator();
        // With create set, findElement appends each missing folder element and records it in
        // idToPathMap.
        Element parent = findElement(it, root, true);
            
        if (parent==null)
            throw new IllegalStateException("Couldn't create the given path="+ path.toString());
        else
        {
            String id  = key.getId();
            // An existing leaf with the same escaped tag is reused only if it matches the key's
            // constraints; otherwise a new sibling with the same tag is appended.
            Element elem = findElement(parent, id, key.getConstraints());
            if (elem == null) 
            {
            	elem = doc.createElement(Escaper.escape(id));
            	parent.appendChild(elem);
            }
            String canId = key.getCanonicalId();
            // Overwrites any earlier canId list on a reused leaf, so removing this leaf later
            // drops only this key's canonical id.
            elem.setAttribute("canId", canId);
            setConstraints(elem,key.getConstraints());
            initElement(elem, id);
            // With the third argument true, an equal key already listed under the id is not added
            // again on repeated puts.
            idToPathMap.put(new StringCacheId(id), key, true);
            
            if (value.isPersistent()) 
            {
            	// The memory manager is initialised lazily, on the first persistent value after
            	// construction or a namespace change.
            	if (!inited)
            	{
            		this.memMgr.init(this.ns);
            		inited = true;
            	}
            	
            	// On success the in-memory object is cleared and the data lives only in memMgr,
            	// which getCache reads back. If the store fails, the value stays in memory and
            	// this call writes no state attribute.
            	boolean success = memMgr.store(key, ns, value);
            	if (success)
            	{
                	value.putObject(null);
                	elem.setAttribute("state", "persisted");
            	}
            }
            else elem.setAttribute("state", "in-memory");
                
            // The superclass map is keyed by canonical id, so two keys with the same canonical id
            // share one slot.
            return super.putCache(new StringCacheId(canId), value);
        }
    }

	private void setConstraints(Element elem, psft.pt8.cache.id.CacheKeyConstraint[] cons) 
	{
		if (cons==null) return;
		for (int i=0; i< cons.length; ++i)
		{
			if (cons[i]==null) continue;
			elem.setAttribute(cons[i].getName(), cons[i].getValue());
		}	
	}
    
    
    
    /**
     * Turns an id or path segment into an XML tag name: a leading digit gets an underscore prefix,
     * and each listed punctuation character becomes an underscore. For example, 1.1.1ENTRY becomes
     * _1.1.1ENTRY and a b/c becomes a_b_c. Distinct ids can therefore map to the same tag.
     */
    private static class Escaper
    {
    	final static char[] chars = new String(" ;/?:@&=+$,<>\"#%{}|\\^~[]`").toCharArray();
    	public final static String escape(String str)
    	{
    		if (str==null) return null;
    		
    		String escaped = str;
    		try
    		{
    			//do not allow tagnames to begin with numeric
    			Integer.parseInt(str.substring(0,1));
    			escaped = new StringBuffer().append("_").append(str).toString();
    		}
    		catch (NumberFormatException ne)
    		{}
    		
    		char[] bytes = escaped.toCharArray();
       		
    		for (int i=0; i<chars.length; ++i)
    		{
    		    for (int j=0; j< bytes.length; ++j)
    		    {
    		        if (chars[i]==bytes[j])
    		        	bytes[j]='_';
    		    }
    		}

    		return new String(bytes);
    	}

    	
    }
        
    /**
     * Returns the child with the escaped tag name. With null constraints this is the first such
     * child; otherwise it is the last one whose attributes equal every non-null constraint value.
     * DOM getAttribute gives an empty string for a missing attribute, so a constraint with a
     * non-empty value matches only elements that carry it.
     */
    protected Element findElement(Element parent, String rawTagName, psft.pt8.cache.id.CacheKeyConstraint[] cons)
    {
    	if( !parent.hasChildNodes() ) return null;
    	
    	String tagName = Escaper.escape(rawTagName);
    	
        NodeList children = parent.getChildNodes();
        int n = children.getLength();
        Element elem = null;
        for (int i=0; i<n; ++i)
        {
            // The cast holds because this class only ever appends elements created with
            // createElement.
            Element child = (Element) children.item(i);
            if (tagName.equals(child.getTagName()) )
            {
            	//without constraints the first child with the tag name wins,
            	//otherwise the last one whose attributes match all constraints
            	if (cons==null) 
            	{
            		elem = child;
            		break;
            	}
            	boolean match = true;
            	for (int j=0;j<cons.length; ++j)
            	{
            		if (cons[j]==null) continue;
            		if (! cons[j].getValue().equals(child.getAttribute(cons[j].getName())))
            		{
            			match = false;
            			break;
            		}
            	}
            	if (match) elem=child;
            }
        }
        
        return elem;
    	
    }


    /**
     * Descends one path segment per call. An exhausted iterator or a null segment returns the
     * current node, and a matching child continues the descent. A missing child is created and
     * indexed only when create is true. An empty path therefore resolves to the node passed in,
     * normally root.
     */
    protected Element findElement(Iterator it, Element node, boolean create)
    {
        if ( !it.hasNext() ) return node;
        String rawEntry  = (String)(it.next());
        if (rawEntry==null) return node;
        String pathEntry = Escaper.escape(rawEntry);
        // Without create, a childless node can't continue the path, so the lookup stops here.
        if (!create && !node.hasChildNodes()) return null;
        
        NodeList children = node.getChildNodes();
        int n = children.getLength();
        for (int i=0; i<n; ++i)
        {
            Element child = (Element) children.item(i);
            // The first child with the tag wins; constraints are not checked for folder segments.
            if (child!=null && pathEntry.equals( child.getTagName()) ) //found
	            return findElement(it, child, create);
        
        }

        //if we come here, it means hit a roadblock and need to create the path
        //if create is false, just give up

        if (!create) return null;

        //if create is true, recurse creating the elements
        Element newElem = doc.createElement(pathEntry);
        // Folders are indexed under their raw segment name, which lets removeAllCache remove a
        // folder by its id.
        initAndRecordElement(newElem, rawEntry);
        node.appendChild(newElem);
        return findElement(it, newElem, create);

    }

    
    /**
     * status drives the visibility check in getHierCache; id keeps the unescaped name so cascading
     * removal can rebuild child keys.
     */
    private void initElement(Element elem, String id)
    {
        elem.setAttribute("status", "active");
        elem.setAttribute("id", id);
    }

    private void initAndRecordElement(Element elem, String id)
    {
        initElement(elem, id);

        //fill the id-2-element map index
  	   	idToPathMap.put(new StringCacheId(id), elem, true);
    }

    /**
     * A non-creating lookup that honours deletion marks: a leaf whose status is not active gives
     * null even if the superclass map still holds the value.
     */
    protected  Cache getHierCache(HierCacheKey key)
    {
        Path path = key.getPath();
        Iterator it = path.iterator();
        Element parent = findElement(it, root, false);
        if (parent==null) return null;

        Element elem = findElement(parent, key.getId(), key.getConstraints() );
        if (elem==null) return null;

        String status = elem.getAttribute("status");

        if(!"active".equals(status)) return null;
        
        Cache cache = super.getCache(new StringCacheId(key.getCanonicalId()));
        if (cache!=null) 
        {
	        if (gatherViewableStatistics)
	            elem.setAttribute("hits", String.valueOf(cache.hitCount));
        }
        else return null;
        return cache;
    }

    /**
     * A HierCacheKey is resolved directly by canonical id, without the tree or its status
     * attribute. Only a non-stale persistent entry under a hierarchical key goes to memMgr. Its
     * data is put into a clone, so the stored master keeps its cleared object.
     */
    public  synchronized Cache getCache(Object key)
    {
    	Cache cache=null;
    	if (key instanceof HierCacheKey)
    		cache= super.getCache(new StringCacheId(((HierCacheKey)key).getCanonicalId()));
    	else cache = super.getCache(key);
    	
    	if (cache==null || !cache.isPersistent() || cache.isStale() || !(key instanceof HierCacheKey)) 
    		return cache;
    	
        Object obj = memMgr.get((HierCacheKey)key, ns);
        cache.incrementHitCount(1); //always incr master counter, not the clone. 
        
        if (obj!=null)
        {
        	//return the clone only, not the master cache itself
        	Cache c = (Cache)cache.clone();
        	c.putObject(obj);
        	return c;
        }
    	else 
    		return cache;
    }
    
    /** Looks up the memory caches of all keys recorded for the given id.
     * @param key
     * @return ArrayList of cache objects, or null if the id is unknown
     */
    public synchronized ArrayList getAll(CacheId key)
    {
    	// The list can also hold folder Elements; only HierCacheKey entries are looked up. Entries
    	// without a memory cache are skipped, so the result may be empty.
    	ArrayList list=(ArrayList)idToPathMap.get(key);
    	if (list==null) return null;
    	int n = list.size();
    	ArrayList out = new ArrayList(n);
    	for (int i=0; i<n; ++i)
    	{
    		Object obj = list.get(i);
    		if (obj instanceof HierCacheKey)
    		{
    			Object o = getMemoryCache((HierCacheKey)obj);
    			if (o!=null)
    			{
    				out.add(o);
    			}
    		}
    	}
		return out;
    }
    
    
    /** Delete recursively */
    protected Cache removeHierCache(HierCacheKey key)
    {
    	return removeHierCache(key, true);
    }
        
    
    /**
     * Tree-aware removal runs first for hierarchical keys and for plain ids; the key itself is
     * then removed from the superclass map, and that result is returned.
     */
    public synchronized Cache removeCache(Object key)
    {
        if (key instanceof HierCacheKey) removeHierCache((HierCacheKey)key);
        else if (key instanceof CacheId) removeAllCache((CacheId)key);
        return super.removeCache(key);
    }

    
    /**
     * Removes every key and folder recorded under the id, each with cascading, and returns the
     * Cache from the last entry processed. The index entry itself is left in place.
     */
    protected Cache removeAllCache(CacheId key)
    {
        ArrayList list = (ArrayList) idToPathMap.get(key);
        if (list==null) return null;
        int size = list.size();
        Cache o = null;
        for (int i=0; i< size; ++i)
        {
	        Object obj = list.get(i);
            if (obj instanceof HierCacheKey)
            {
            	o = removeHierCache((HierCacheKey)obj, true);
            }
            else if (obj instanceof Element)
            	o = removeHierCache((Element)obj, true);

        }
        return o;
    }
    
    
    protected Cache removeHierCache(Element elem, boolean cascadeDown)
    {
    	if (elem==null) return null;
    	else return removeHierCache(elem, null, cascadeDown);
    }
        

    /**
     * Without cascading, only the single leaf matching the constraints is handled. With cascading,
     * every child bearing the escaped id tag is handled regardless of constraints, each with a key
     * rebuilt on a cloned path. The last result is returned.
     */
    protected Cache removeHierCache(HierCacheKey key, boolean cascadeDown)
    {
        Path path = key.getPath();
        Iterator it = path.iterator();
        Element parent = findElement(it, root, false);
        if (parent==null) return null;

        
       	
        
        if (!cascadeDown)
        {
	        Element elem = findElement(parent, key.getId(), key.getConstraints());
        	if (elem==null) return null;
        	return removeHierCache(elem, key, cascadeDown);
        }
        else
        {
            ArrayList al = getChildrenByTagName(Escaper.escape(key.getId()), parent);
            if (al==null) return null;
            int size = al.size();
	        Cache c = null;
	        
            for (int i=0; i< size; ++i)
            {
	        	Element elem = (Element)(al.get(i));
	        	if (elem!=null) c =removeHierCache(elem, new HierCacheKey((Path)path.clone(), key.getId()), cascadeDown);
            }
            return c;
        }
    }

    /**
     * Returns null when the parent has no children and an empty list when none of them match.
     */
    private ArrayList getChildrenByTagName(String tagName, Element parent)
    {
    	if (!parent.hasChildNodes()) return null;
        NodeList children = parent.getChildNodes();
        int n = children.getLength();
        ArrayList al = new ArrayList();
        for (int i=0; i<n; ++i)
        {
            Element child = (Element) children.item(i);
            if (tagName.equals(child.getTagName()) )
            {
               	al.add(child);
            }
        }
        
        return al;
    	
    }        
    
    
    
    /**
     * Marks the element deleted according to its state, then removes each canonical id listed in
     * canId from the superclass map and clears each removed object. With cascading it repeats this
     * for each child. An element without a state attribute, such as a folder created along a path,
     * keeps its status.
     */
    private Cache removeHierCache(Element elem, HierCacheKey key, boolean cascadeDown)
    {

        String state = elem.getAttribute("state");

        if ("in-memory".equals(state)) elem.setAttribute("status", "deleted");
        else if ("persisted".equals(state))
        {
        	// Persisted data is deleted from memMgr only when a key is available to address it.
        	if (key!=null) this.memMgr.delete(key, ns);
            elem.setAttribute("status", "deleted");
        }


        String strCanIds = elem.getAttribute("canId");
        Cache cache=null;
        if (strCanIds !=null)
        {
            // Each comma-separated canonical id is removed in turn; cache ends up holding the
            // result for the last token.
            StringTokenizer st = new StringTokenizer(strCanIds,",");
            while(st.hasMoreTokens())
            {
            	cache = super.removeCache(new StringCacheId(st.nextToken()));
                if (cache!=null) cache.putObject(null);
            }
        }
        else if (key!=null)
        {
            cache =  super.removeCache(new StringCacheId(key.getCanonicalId()));
            if (cache!=null) cache.putObject(null);
        }
        
        if (!cascadeDown || !elem.hasChildNodes()) return cache;
        
        	// The unescaped id of this element becomes the extra path segment of each child's
        	// rebuilt key.
        	String parentId = elem.getAttribute("id");
        	if (parentId==null) return null;
        
	        NodeList children = elem.getChildNodes();
	        int size = children.getLength();
	        String id;
	        Element child;
	        for (int i=0; i< size; ++i)
	        {
		        child = (Element)(children.item(i));
	        	id = child.getAttribute("id");
	        	if (id!=null) 
	        	{
	        		if (key!=null) 
	        		{
		        		// Example: for key path ROOT with id FLDR1, a child with id FLDR1.1 is
		        		// removed under path ROOT->FLDR1 with id FLDR1.1.
		        		Path p = (Path)key.getPath().clone();
		        		p.addToPath(parentId);
		        		this.removeHierCache(child, new HierCacheKey(p, id) , cascadeDown);
	        		}
	        		else this.removeHierCache(child, null, cascadeDown);
	        	}
	        	
	        }
	        return cache;        
    
    }

    /**
     * Stores the nested map through the superclass put with true as third argument. It returns the
     * previous store, unwrapping a Cache to its object first; any other previous value gives null.
     */
    public synchronized PersistentHashMap putCacheStore(CacheId id, PersistentHashMap obj) 
    {
        Object previous = this.put(id, obj, true);
        if ( previous instanceof Cache) previous = ((Cache) previous).getObject(false, false, false);
        if ( previous instanceof PersistentHashMap) return (PersistentHashMap) previous;
        else return null;
    }

    /**
     * Returns the nested store kept under id. With create set, a missing or empty entry is
     * replaced by a new HierPersistentHashTable whose namespace has id as its one segment and
     * which inherits pessimisticDelete. A cached object that is not a map gives null and is not
     * replaced.
     */
    public synchronized PersistentHashMap getCacheStore(CacheId id, boolean create)  
    {
    	Cache cache = this.getCache(id);
        if (cache!=null && cache.getObject()!=null) 
        {
        	Object obj = cache.getObject();
            if (obj instanceof PersistentHashMap) return (PersistentHashMap) obj ;
            else return null;
        }
        else if (!create) return null;
        else 
        {
        	try
        	{
				HierPersistentHashTable m = new HierPersistentHashTable();
				NameSpace ns = new NameSpace();
				ns.addToPath(id);
				m.setNameSpace(ns);
				m.setPessimisticDelete(this.pessimisticDelete);
				this.putCacheStore(id, m);
				return m;
			} catch (ParserConfigurationException e) {
				throw new RuntimeException("Error occured while creating HierPersistentHashTable", e);
			}
        	
        }
    }

    /**
     * Calls getCacheStore with create false, so checking never creates a store.
     */
    public boolean containsCacheStore(CacheId id)
    {
    	PersistentHashMap store = this.getCacheStore(id, false);
    	if (store==null) return false;
    	else return true;
    }

    
    
    public synchronized void debug(Writer w) throws IOException
    {
    	debug(w,null);
    }
    
    /**
     * Serialises the whole DOM tree, deleted elements included, using the given format as passed.
     */
    public synchronized void debug(Writer w, OutputFormat format) throws IOException
    {
        XMLSerializer out = new XMLSerializer(w, format);
        out.serialize(doc);
    }
    
    
    /**
     * Builds an XML description with the namespace path and identity hash, the superclass entries
     * in CACHEENTRIES, the indented tree in CACHETREE and memMgr's own XML. A failure while
     * serialising the tree becomes an ERROR element instead of an exception.
     */
    public synchronized StringBuffer describe(int n)
    {
        StringBuffer sb = new StringBuffer();
        sb.append("<HierPersistentHashTable NameSpace=\"")
        .append(ns.getPathAsString()).append("\" ObjectId=\"")
        .append(this.hashCode()).append("\" >\n");
        StringBuffer cacheEntries = super.describe(n);
        sb.append("<CACHEENTRIES>").append(cacheEntries).append("</CACHEENTRIES>")
        .append("<CACHETREE>");
        try
        {
            StringWriter sw = new StringWriter();
            OutputFormat format=new OutputFormat();
    		format.setIndenting(true);
            format.setOmitDocumentType(true);
            format.setOmitXMLDeclaration(true);
            this.debug(sw, format);    
            sb.append(sw.getBuffer());
        }
        catch(Exception e)
        { sb.append("<ERROR description=\"Error occurred while describing.\" />\n ");
        }
        sb.append("</CACHETREE>");
        sb.append(this.memMgr.debugXML());
        sb.append("</HierPersistentHashTable>\n");
        return sb;
    }

    /**
     * Demonstration: fills a tree under ROOT, reads one entry back, removes ROOT->FLDR1 with
     * cascading and prints the resulting description.
     */
    public static void main (String[] argv) throws ParserConfigurationException, IOException
    {
        HierPersistentHashTable map = new HierPersistentHashTable();

        map.putCache(new HierCacheKey(new Path(), "ROOT"), new Cache("FIRST"));
        
        map.debug(new PrintWriter(System.out));
        
        Path p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1");
        map.putCache(new HierCacheKey(p, "1.1.1ENTRY"), new Cache("hello"));
        
        map.putCache(new HierCacheKey(p.addToPath("1.1.1.1"), "1.1.1.1ENTRY"), new Cache("hello"));

        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.2");
        HierCacheKey k1 = new HierCacheKey(p, "1.1.2ENTRY");
        map.putCache(k1,new Cache("1.1.2ENTRYKM"));

        System.out.println("TESTING:: 1->1.1->1.1.2->1.1.2ENTRY");
        Cache c =  map.getCache(k1);
        if (c==null) System.out.println("Get "+ k1.getCanonicalId()+" FAILED!!!");
        else System.out.println("Got: "+ c.getObject().toString() +"----PASSED");
        
        System.out.println ("TESTING CASCADING DELETE:");
        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1");
        k1 = new HierCacheKey(p, "FAKER");        
        System.out.println("AFTER REMOVING NON_EXISTANT ID UNDER PATH="+ p.toString());
        
        map.putCache(k1, new Cache (k1.getPath()+k1.getId()));
        
        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").addToPath("FLDR1.1.1.1").addToPath("FLDR1.1.1.1.1");
        k1 = new HierCacheKey(p, "ENTRY");        
        map.putCache(k1, new Cache (k1.getPath()+k1.getId()));
        
        
        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").addToPath("FLDR1.1.1.2").addToPath("FLDR1.1.1.2.1");
        k1 = new HierCacheKey(p, "ENTRY");        
        map.putCache(k1, new Cache (k1.getPath()+k1.getId()));
        
        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1").addToPath("FLDR1.1.1").addToPath("FLDR1.1.1.2").addToPath("FLDR1.1.1.2.2");
        k1 = new HierCacheKey(p, "ENTRY");        
        map.putCache(k1, new Cache (k1.getPath()+k1.getId()));
        
        
        p = new Path().addToPath("ROOT").addToPath("FLDR1").addToPath("FLDR1.1");
        k1 = new HierCacheKey(p, "FLDR1.1.1");        
        
        
        p = new Path().addToPath("ROOT");
        k1 = new HierCacheKey(p, "FLDR1");        
        // The cascade marks every leaf below FLDR1 deleted and drops its canonical id from the
        // superclass map.
        map.removeHierCache(k1, true);
        
        System.out.println("AFTER REMOVING ACTUAL ID=FAKER UNDER PATH="+ p.toString());
        System.out.println(map.describe(1));
    }
    
}
