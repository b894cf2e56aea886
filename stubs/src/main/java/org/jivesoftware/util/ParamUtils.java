// Stand-in for the XMPP host's API (see README): only the members the plug-in calls.
package org.jivesoftware.util;

import javax.servlet.http.HttpServletRequest;

public class ParamUtils {

	/** The parameter's value, or null when it is missing or empty. */
	public static String getParameter(HttpServletRequest request, String name) {
		String value = request.getParameter(name);
		return value == null || value.isEmpty() ? null : value;
	}
}
