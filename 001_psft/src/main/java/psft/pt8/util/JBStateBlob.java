package psft.pt8.util;

import java.io.IOException;
import java.io.Serializable;

import psft.pt8.cache.Cache;
import psft.pt8.cache.CacheInfo;
import psft.pt8.cache.CacheManager;
import psft.pt8.cache.CacheSettings;
import psft.pt8.gen.BuildConstants;
import psft.pt8.io.PSByteArrayInputStream;
import psft.pt8.net.ReadFrame;
import psft.pt8.net.WriteFrame;

/**
 * 
 * Holds the serialized data of a single state, kept in a doubly linked
 * list of states.
 *
 */
public class JBStateBlob implements Serializable,
		java.lang.Cloneable, BuildConstants {

	/**
	 * Defaults to 1, but every constructor call overwrites it.
	 */
	public int stateNum = 1;

	private PSByteArrayInputStream data = null;

	private int dataLen = 0;

	private String langData = "";

	public JBStateBlob next = null;

	public JBStateBlob prev = null;

	/* HTMLResponseBin is used to store the Binary Contents */
	private byte[] HTMLResponseBin = null;

	/* HTMLResponse is used to store the HTML content */
	private String HTMLResponse = "";

	private String redirectURL = null;

	public boolean isCloned = false;

	private String contentTypeValue = "";

	public JBStateBlob(int stateNum) {
		this.stateNum = stateNum;
	}

	/**
	 * 
	 * Reads the state number
	 * 
	 * @return the number of the state being kept by this object
	 * 
	 */
	public int getstateNum() {
		return stateNum;
	}

	/**
	 * Only the state data and language data are reset, so isEmpty() becomes true. The HTML
	 * responses, redirect URL and list links stay as they are.
	 */
	public void clearStateData() {
		data = null;
		dataLen = 0;
		langData = "";
	}

	/**
	 * 
	 * Set the states language information, clearing the state data
	 * 
	 * @param langData
	 *            The string containing the language information
	 */
	public void setLangData(String langData) {
		// Data and language text are kept exclusive. Setting either one clears the other, so after
		// either setter at most one of them is non-empty.
		this.langData = langData;
		this.dataLen = 0;
		this.data = null;
	}

	/**
	 * Sets the state data; this clears any language information set before.
	 * 
	 * @param data
	 *            - The contents of the state
	 */
	public void setData(PSByteArrayInputStream data) {
		this.data = data;
		// A null stream leaves the blob empty: the length is 0 and the language data is cleared
		// below.
		if (data != null)
			dataLen = data.copyToSize();
		else
			dataLen = 0;
		langData = "";
		if (data != null) {
			byte[] arrBytes = new byte[dataLen];
			data.copyTo(arrBytes, 0);
		}
	}

	/**
	 * Convience method for obtaining the data.
	 * 
	 */
	public PSByteArrayInputStream getData() {
		// Never returns null. Callers get an empty stream when no data is set.
		if (data == null)
			return new PSByteArrayInputStream(new byte[0]);
		else
			return data;
	}

	/**
	 * Convience routing for getting the string for the langInfo that may be set
	 * 
	 * @return The String for language info for the state
	 */
	public String getLangData() {
		return langData;
	}

	public int getLangLength() {
		return langData.length();
	}

	/**
	 * Returns if this blob has any data
	 * 
	 */
	public boolean isEmpty() {
		return dataLen == 0 && langData.length() == 0;
	}

	/**
	 * Writes the Blob to the WriteFrame as one fragment, the length
	 * caveat...not buffered
	 * 
	 * @param frame
	 *            The frame the blob is being written to
	 */
	public void serialize(WriteFrame frame) throws IOException {
		// The fragment length is dataLen, taken when the data was set or deserialized. It is not
		// re-read from the stream here.
		frame.appendFragment(new PSByteArrayInputStream(data), dataLen, false);
	}

	/**
	 * Reads the Blob from the ReadFrame, the length caveat...not buffered
	 * 
	 * @param frame
	 *            The ReadFrame the blob will be deserialized from
	 */
	public void deserialize(ReadFrame frame) throws IOException {
		// The length is what the stream reports as available right after reading. Language data is
		// not touched here.
		data = frame.toByteStream();
		dataLen = data.available();
	}

	public void setHTMLResponseBin(byte[] HTMLResponseBin, String contentTypeValue) {
		this.HTMLResponseBin = HTMLResponseBin;
		this.contentTypeValue = contentTypeValue;
	}

	public void setHTMLResponse(String HTMLResponse, String contentTypeValue) {
		this.HTMLResponse = HTMLResponse;
		this.contentTypeValue = contentTypeValue;

	}

	public byte[] getHTMLResponseBin() {
		return HTMLResponseBin;
	}

	public String getHTMLResponse() {
		return HTMLResponse;
	}

	public void setRedirectURL(String redirectURL) {
		this.redirectURL = redirectURL;
	}

	public String getRedirectURL() {
		return redirectURL;
	}

	/**
	 * Gets the content Type Value set in the page
	 * 
	 * @return contentTypeValue A string representing the contentType value set
	 *         in the page
	 */
	public String getContentType() {
		return contentTypeValue;
	}

	public JBStateBlob cloneToSpecialStateBlob()
			throws CloneNotSupportedException {
		// Uses the same fixed state number that getFromCache falls back to when the request
		// carries no cache id, so the two numbers must stay equal.
		return this.cloneToState(9000000);
	}

	/**
	 * Makes a copy of this JBStateBlob at the given state number, with a
	 * cloned copy of the data and without the HTML responses or list links.
	 * 
	 * @return JBStateBlob The cloned JBStateBlob
	 */
	public JBStateBlob cloneToState(int stateNum)
			throws CloneNotSupportedException {
		// Object.clone gives a shallow copy, so the copy starts out sharing the data stream and
		// the list links. Both are replaced below.
		Object obj = null;
		try {
			obj = this.clone();
		} catch (CloneNotSupportedException exp) {
			// The exception is printed and null is returned instead of thrown, so callers must
			// check for null.
			exp.printStackTrace(System.out);
			return null;
		}
		if (obj instanceof JBStateBlob) {
			JBStateBlob jbsb = (JBStateBlob) obj;
			jbsb.stateNum = stateNum;
			jbsb.next = null;
			jbsb.prev = null;
			// Passing null here also sets the content type to null, not to "".
			jbsb.setHTMLResponseBin(null, null);
			jbsb.setHTMLResponse(null, null);

			if (data != null) {
				// setData on the copy clears its language data. A clone therefore keeps langData
				// only when there was no data stream.
				jbsb.setData((PSByteArrayInputStream) data.clone());
			}
			return jbsb;
		}
		return null;
	}

	/**
	 * Gets the string to use to cache the current Statublob instance.
	 * 
	 * @param statusBlock
	 *            The status block that contains the element number, pagelet
	 *            and portal names.
	 * @param stateNum
	 *            The State Number to cache.
	 * 
	 */
	public static String getIdForStateBlob(JBStatusBlock statusBlock,
			int stateNum) {
		return getIdForStateBlob(stateNum, statusBlock.getElementNum(),
				statusBlock.getPgltName(), statusBlock.getPortalName());
	}

	/**
	 * Gets the string to use to cache the current Statublob instance.
	 * 
	 * @param stateNum
	 *            The State Number to cache.
	 * @param ICElementNum
	 *            The element number.
	 * @param crefName
	 *            The pagelet name, may be null.
	 * @param portalName
	 *            The portal name, may be null.
	 * 
	 */
	public static String getIdForStateBlob(int stateNum, int ICElementNum,
			String crefName, String portalName) {
		String strPglt = "";
		String strPortal = "";

		if (crefName != null) {
			strPglt = crefName;
		}

		if (portalName != null) {
			strPortal = portalName;
		}

		// The parts are joined without separators, and null names add nothing. For example,
		// stateNum 5, element 12, pagelet "P" and no portal give "512P".
		return new StringBuffer(new Integer(stateNum).toString()).append(
				new Integer(ICElementNum).toString()).append(strPglt).append(
				strPortal).toString();
	}

	/**
	 * Always returns null.
	 * 
	 * @param id
	 *            The id of the cached object.
	 * @param info
	 *            The CacheInfo the cache uses to determine personalization,
	 *            language, scope, etc.
	 * @return null
	 */
	public static JBStateBlob getFromCache(String id, CacheInfo info) {
		return null;
	}

	/**
	 * 
	 * Gets the JBStateBlob from the cache given the JBRequest and JBStatusBlock
	 * 
	 * @param jbRequest
	 *            The jbRequest for the request
	 * @param statusBlock
	 *            The latest statusBlock
	 * @return The JBStateBlob if there is one cached in correlation with
	 *         information given in the request and statusBlock
	 */
	public static JBStateBlob getFromCache(JBStatusBlock statusBlock,
			ICRequestInfo jbRequest) {

		Cache cachedBlob;
		// An explicit cache id on the request wins. Otherwise the id is built for the fixed
		// special state number.
		String id = jbRequest.getParameter("ICStateBlobCacheID");
		if (id == null)
			id = getIdForStateBlob(statusBlock, 9000000);

		if (id == null)
			return null;
		int scope = CacheManager.getCacheScopeForId(id, jbRequest
				.getCacheInfo());
		// A scope of -1 means the id has no cache scope, and it is treated as a miss.
		if (scope == -1)
			cachedBlob = null;
		else
			cachedBlob = CacheManager.get(id, scope, jbRequest
					.getCacheInfo(), CacheManager.getStateBlobCacheKey());

		if (cachedBlob == null)
			return null;
		return (JBStateBlob) cachedBlob.getObject();
	}

	/**
	 * Stores this blob in the cache if the request has cache settings. The
	 * cache settings are stored on the JBStatusblock, and the blob is
	 * personalized if the request is personalized.
	 * 
	 */
	public boolean storeInCache(JBStatusBlock statusBlock,
			ICRequestInfo jbRequest) {

		CacheInfo cInfo = jbRequest.getCacheInfo();
		String id = JBStateBlob.getIdForStateBlob(statusBlock, this
				.getstateNum());
		CacheSettings cSettings = jbRequest.getCacheSettings();

		// Don't cache if there are no cache settings.
		if (cSettings == null) {
			return false;
		}

		// Set the cache settings on the statusBlock.
		statusBlock.storeCacheSettings(cSettings, "c");

		boolean isPersonalized = false;

		if (jbRequest != null)
			isPersonalized = jbRequest.isPersonalized();

		if (isPersonalized) {
			CacheManager.personalize(id, cInfo,
					CacheManager.getStateBlobCacheKey(), null);
			// Personalized requests force scope 1 on the request's own settings object. This
			// happens after those settings were stored on the status block.
			cSettings.m_nScope = 1;
		}

		storeInCache(id, cInfo, cSettings);
		return true;
	}

	public boolean storeInCache(String id, CacheInfo info, CacheSettings cSet) {

		if (id == null)
			return false;
		if ((cSet == null) || (info == null))
			return false;

		// This overwrites the interval on the caller's settings object, so the caller still sees
		// the change after the call.
		cSet.m_nInterval = -1000L;
		Cache cache = CacheManager.getCacheFromSettings(this, cSet);
		CacheManager.store(id, cSet.getCacheScope(), cache, info, CacheManager
				.getStateBlobCacheKey());

		return true;
	}

	private String nullToEmpty(Object obj) {
		if (obj == null)
			return "";
		else
			return obj.toString();
	}

	/**
	 * Returns a string representation of the JBStateBlob: the language data,
	 * the state number and the data's string form.
	 * 
	 * @return String The string describing the object
	 */
	public String describe() {
		StringBuffer buf = new StringBuffer();
		buf.append("LANG=").append(langData).append("\n").append("STATENUM=")
				.append(stateNum).append("\n").append("PSBYTEINPUTSTREAM=")
				.append(nullToEmpty(data));
		return buf.toString();
	}

	public int getLength() {
		return dataLen;
	}

	public static void main(String argv[]) throws IOException,
			CloneNotSupportedException {
		JBStateBlob b = new JBStateBlob(10);
		b.setLangData("Test Lang");
		PSByteArrayInputStream psb = new PSByteArrayInputStream(
				new String("HEllo this is a test").getBytes());
		b.setData(psb);

		System.out.println("FIRST =" + b.describe());
		JBStateBlob c = b.cloneToState(20);

		System.out.println("AFTERCLONE=" + c.describe());
		// Reads from the original stream after cloning, so the two descriptions that follow show
		// the original and the copy side by side.
		psb.read(new String("TEST2").getBytes());
		System.out.println("FIRST2 =" + b.describe());
		System.out.println("AFTERCLONE2=" + c.describe());
	}

}
