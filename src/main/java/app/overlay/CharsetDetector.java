/*
 * Finds the character set of an HTML page from its raw bytes, and separately reduces a page URL to
 * its directory URL. detectCharset reads the bytes as US-ASCII and tries a meta http-equiv
 * Content-Type declaration before a meta charset tag. The first match goes to getEncoding, and
 * only without either tag does the UTF-8 validity check decide.
 */
package app.overlay;

import java.net.URI;
import java.net.URL;
import java.nio.charset.Charset;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class CharsetDetector {
	@SuppressWarnings("javadoc")
	public static final Pattern	HTTP_EQUIV_PATTERN	=
									Pattern.compile(
											"(?i)(<meta\\s+http-equiv\\s*=\\s*[\"']Content-Type[\"']\\s+content\\s*=\\s*[\"']text/html;" +	
											"\\s*charset\\s*=\\s*)([^ />]+)([\"']\\s*/*>)");									
	@SuppressWarnings("WeakerAccess")
	public static final Pattern	META_CHARSET_PATTERN	=
										Pattern.compile(
												"(?i)(<meta\\s+charset\\s*=\\s*[\"'])([^ />]+)([\"']\\s*/*>)");
	@SuppressWarnings("javadoc")
	public static String	getBaseURL(String strURL) {
		String									ret	=
				strURL;

		try {
			URI	uri	=
				new URI(strURL);

			URL	url	=
				uri.toURL();

			ret	=
				url.getProtocol() + "://" + url.getAuthority();

			// Drop the last path segment, keep the trailing slash
			ret	=
				ret + uri.getPath().replaceAll("/[^/]*$", "") + "/";
		} catch (Exception e) {
			CrashLogger.logException(e, "vs", "getBaseURL", null);
		}
		return ret;
	}
	
	/**
	 * Resolves group 2 through Charset.forName, so an alias such as "utf8" comes back as the
	 * canonical "UTF-8". An unknown or illegal name is logged and yields "UTF-8".
	 */
	public static String	getEncoding(Matcher m) {
		String	ret	=
			"UTF-8";
		
		try {
			ret	=
				Charset.forName(m.group(2)).toString();
		} catch (Exception e) {
	      	CrashLogger.logException(e, "vs", "getEncoding", null);
		}
		
		return ret;
	}
	
	public static String	detectCharset(byte[] buf) {
		// US-ASCII decoding keeps the ASCII markup matchable whatever the page's real encoding,
		// since other bytes become replacement characters.
		String													page	=
				new String(buf, Charset.forName("US-ASCII"));
		


		// Checked first, so this tag wins when a page has both.
		Matcher	m	=
			HTTP_EQUIV_PATTERN.matcher(page);

		if (m.find() && m.groupCount() > 2) {
			return getEncoding(m);
		}

		m	=
			META_CHARSET_PATTERN.matcher(page);

		if (m.find() && m.groupCount() > 2) {
			return getEncoding(m);
		}

		// Bytes that are not valid UTF-8 fall back to ISO-8859-1 when no charset is declared.
		if (AppUtils.hasInvalidUtf8(buf)) {
			return "ISO-8859-1";
		}

		return "UTF-8";
	}
}
