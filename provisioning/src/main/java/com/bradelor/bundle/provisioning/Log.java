/*
 * Writes log messages to standard output, each prefixed with the owning class name and a colon;
 * every level uses the same format, so the level never appears in the output.
 */
package com.bradelor.bundle.provisioning;

public class Log {
	
	private Class m_clazz = null;
	
	public Log(Class clazz) {
		m_clazz = clazz;
	}
	
	public void fatal(String msg) {
		System.out.println(m_clazz.getName() + ": " + msg);
	}
	
	public void fatal(String msg, Throwable t) {
		System.out.println(m_clazz.getName() + ": " + msg);
		// The stack trace goes to standard error, apart from the message line on standard output;
		// a null throwable throws NullPointerException here.
		t.printStackTrace();
	}
	
	public void info(String msg) {
		System.out.println(m_clazz.getName() + ": " + msg);
	}

	public void debug(String msg) {
		System.out.println(m_clazz.getName() + ": " + msg);
	}
	
	public void debug(String msg, Throwable t) {
		System.out.println(m_clazz.getName() + ": " + msg);
		t.printStackTrace();
	}
	
	public void warn(String msg) {
		System.out.println(m_clazz.getName() + ": " + msg);
	}
	
	public void warn(String msg, Throwable t) {
		System.out.println(m_clazz.getName() + ": " + msg);
		t.printStackTrace();
	}

}
