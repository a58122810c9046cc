package com.bradelor.xion;

import java.util.Map;

/**
 * One row of the timers page: a device instance with its on and off timers, each map keyed by
 * hour (Integer) to an OnOffEvt.
 */
public class ControlTimer {
	
	private String m_name=null;
	
	private String m_id=null;
	
	private Map m_ontimes=null;
	
	private Map m_offtimes=null;

	public String getName() {
		return m_name;
	}

	public void setName(String name) {
		m_name = name;
	}

	public String getId() {
		return m_id;
	}

	public void setId(String id) {
		m_id = id;
	}

	public Map getOntimes() {
		return m_ontimes;
	}

	public void setOntimes(Map ontimes) {
		m_ontimes = ontimes;
	}

	public Map getOfftimes() {
		return m_offtimes;
	}

	public void setOfftimes(Map offtimes) {
		m_offtimes = offtimes;
	}

}
