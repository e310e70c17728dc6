/*
 * Static helpers that log exceptions with SLF4J under the caller's class. Some of them also put an
 * error text into the request attribute "error" for the page to show.
 */
package jt.classic.system;

import javax.servlet.http.HttpServletRequest;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class ISystem {

	public static void catchException(HttpServletRequest request, Object obj, Exception ex) {
		request.setAttribute("error", ex.getMessage());
		Logger logger = LoggerFactory.getLogger(obj.getClass());
		logger.error("System Exception", ex);
	}

	public static void catchException(Object obj, Exception ex) {
		Logger logger = LoggerFactory.getLogger(obj.getClass());
		logger.error("System Exception", ex);
	}

	public static void catchException(Exception ex) {
		Logger logger = LoggerFactory.getLogger(ISystem.class);
		logger.error("System Exception", ex);
	}

	/**
	 * Only sets the attribute; nothing is logged.
	 */
	public static void catchErrorMessage(HttpServletRequest request, String msg) {
		request.setAttribute("error", msg);
	}
}
