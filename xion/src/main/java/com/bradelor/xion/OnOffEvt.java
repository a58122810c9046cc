/*
 * Pairs a HomeEventListener with a text string through plain getters and setters; both fields
 * start null.
 */
package com.bradelor.xion;

import com.bradelor.bundle.event.HomeEventListener;

public class OnOffEvt {
	
	private String m_text=null;	
	
	private HomeEventListener m_evt=null;

	public HomeEventListener getEvt() {
		return m_evt;
	}

	public void setEvt(HomeEventListener evt) {
		m_evt = evt;
	}

	public String getText() {
		return m_text;
	}

	public void setText(String text) {
		m_text = text;
	}

}
