/*
 * Base for Initializtion classes: the setters store the connection, request, encoding and path in
 * protected fields for subclasses, and the lifecycle methods do nothing unless overridden.
 */
package jt.classic.system.init;

import java.sql.Connection;

import jt.classic.system.ISystemException;

public abstract class AbstractInitializtion implements Initializtion{	
	protected String path;
	protected String encoding;
	
	protected Connection conn;
	
	protected Object request;

	/**
	 * @param conn the conn to set
	 */
	public void setConnection(Connection conn) {
		this.conn = conn;
	}
	/**
	 * Subclasses override only the lifecycle steps they need.
	 */
	public void load() throws ISystemException {
	}
	public void reload() throws ISystemException {	
	};
	public void reset() throws ISystemException {
	};
	public void release() throws ISystemException{
		
	}
	/**
	 * @param request
	 */
	public void setRequest(Object request) {
		this.request=request;
	}
	/**
	 * @param encoding the encoding to set
	 */
	public void setEncoding(String encoding) {
		this.encoding = encoding;
	}
	public void setPath(String path) {
		this.path = path;
	};
	
}
