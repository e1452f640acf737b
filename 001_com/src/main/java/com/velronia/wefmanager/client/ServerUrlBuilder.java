package com.velronia.wefmanager.client;

import com.velronia.commons.util.FileUtil2;
import com.velronia.util.OperatingSystem;

import java.io.UnsupportedEncodingException;
import java.net.URL;
import java.net.URLEncoder;

import unnamed.StringDecoder;

/**
 * Builds the server URLs from the base URL, the user name and the login token.
 */
public class ServerUrlBuilder {

    private Config config = new Config();
	private boolean remembered;

    private URL baseUrl;

	private String token;
	private String userName;

	public boolean isRemembered() {
		return remembered;
	}

	public Config getConfig() {
		return config;
	}

	/**
	 * Converts back slashes to forward slashes on Windows; on other platforms the input is returned unchanged.
	 *
	 * @param s the path to convert
	 * @return the converted path
	 */
	public String toForwardSlashes(String s){
		if (!OperatingSystem.isWindows())
			return s;

		StringBuffer ret = new StringBuffer();
		for (char c : s.toCharArray()) {
			if (c == '\\') ret.append('/');
			else ret.append(c);
		}
		return ret.toString();
	}


	/**
	 * Builds a URL for the given link name and path.
	 *
	 * @param visualName the string to be used as the link name visible to the user.
	 * @param sPath the path on the server
	 * @return the URL
	 */
	public String buildUrl(String visualName, String sPath) {

		if (sPath != null && sPath.startsWith(""))
			sPath = sPath.substring(1);

		sPath = toForwardSlashes(sPath);

		String query =""
			+ FileUtil2.urlEncode(visualName, "UTF-8")
			+ StringDecoder.k("")
			+ FileUtil2.urlEncode(sPath, "UTF-8");

		return getBaseUrlText(true) + StringDecoder.k("") + query;
	}


	/**
	 * Returns the base URL as text, or an empty string if none is set.
	 * @param includeSlash whether to append the suffix to the URL
	 * @return the base URL text
	 */
	public String getBaseUrlText(boolean includeSlash){
		String ret =  "";
		if (baseUrl != null) {
			ret = baseUrl.toString();
			if (! includeSlash)
				return ret;

			if (ret.endsWith(StringDecoder.k("")))
	 		return ret;
			else if (ret.endsWith(""))
				ret = ret+ StringDecoder.k("");
			else
				ret = ret+ StringDecoder.k("");
		}
		return ret;
	}

	public String getToken() {
		return token;
	}

	/**
	 * @param visualName
	 *            Description of this link as shown to the user
	 * @param cwd
	 *            A path on the remote server.
	 * @param fileName
	 *            The name appended after the path
	 * @return the URL
	 */
	public String buildUrlWithPath(String visualName, String cwd, String fileName)  {

		if (cwd != null && cwd.startsWith(""))
			cwd = cwd.substring(1);

		cwd = toForwardSlashes(cwd);
		fileName = toForwardSlashes(fileName);

		String query =""
				+ FileUtil2.urlEncode(visualName, "UTF-8")
				+ StringDecoder.k("")
			    + FileUtil2.urlEncode(cwd, "UTF-8")
				+ ""
			    + FileUtil2.urlEncode( fileName, "UTF-8");

		return getBaseUrlText(true) + StringDecoder.k("") + query;

	}

	public URL getBaseUrl() {
		return baseUrl;
	}

	public String buildAuthUrl(String path){
		try {
			path = URLEncoder.encode(path,"UTF-8") + StringDecoder.k("");
			String url = getBaseUrlText(true) + StringDecoder.k("") +11+ StringDecoder.k("") + getUserName() + StringDecoder.k("") + URLEncoder.encode(getToken(), "UTF-8") + StringDecoder.k("") + path;
			return url;

		} catch (UnsupportedEncodingException e) {
			path =path + StringDecoder.k("");
			String url = getBaseUrlText(true) + StringDecoder.k("") +11+ StringDecoder.k("") + getUserName() + StringDecoder.k("") + getToken() + StringDecoder.k("") + path;
			return url;
		}
	}

	public  String getUserName() {
		return userName;
	}

	/**
	 * @param remembered the remembered flag to set
	 */
	public void setRemembered(boolean remembered) {
		this.remembered = remembered;
	}

	/**
	 * @param token the token to set
	 */
	public void setToken(String token) {
		this.token = token;
	}

	/**
     * Builds a URL for the given action code.
     *
     * @param actionCode the action to perform
     * @param newName the name to act on
     * @param sCwd the current path on the server
     * @param sDestinationPath the destination path
     * @return the URL
     */
    public String buildActionUrl(int actionCode, String newName, String sCwd, String sDestinationPath) {

		if (sCwd != null && sCwd.startsWith(""))
			sCwd = sCwd.substring(1);

		sCwd = toForwardSlashes(sCwd);

		newName = FileUtil2.urlEncode(newName, "UTF-8") + StringDecoder.k("");
		sCwd = FileUtil2.urlEncode(sCwd, "UTF-8");
		sDestinationPath = FileUtil2.urlEncode(sDestinationPath, "UTF-8");

		String x =
			newName
			+ StringDecoder.k("")  + actionCode
			+ StringDecoder.k("") + sCwd
			+ StringDecoder.k("") + sDestinationPath;

		return getBaseUrlText(true) + StringDecoder.k("")+ x;
	}

	public void setBaseUrl(URL baseUrl) {
		this.baseUrl = baseUrl;
	}

	/**
	 * @param userName the userName to set
	 */
	public void setUserName(String userName) {
		this.userName = userName;
	}


}
