package org.bradelor.bundle.html;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * A row of the MODULES table: which module is shown in which group and order,
 * with its parameters. The parameters are stored as text, name=value pairs
 * joined by '&', each URL encoded so the text holds no '|'.
 */
public class ModuleEntry {

	private int m_id = -1;
	private String m_moduleName = null;
	private String m_group = null;
	private int m_order = 0;
	private Map m_params = new HashMap();

	public int getId() {
		return m_id;
	}

	public void setId(int id) {
		m_id = id;
	}

	public String getModuleName() {
		return m_moduleName;
	}

	public void setModuleName(String moduleName) {
		m_moduleName = moduleName;
	}

	public String getGroup() {
		return m_group;
	}

	public void setGroup(String group) {
		m_group = group;
	}

	public int getOrder() {
		return m_order;
	}

	public void setOrder(int order) {
		m_order = order;
	}

	public Map getParams() {
		return m_params;
	}

	public void setParams(Map params) {
		m_params = (params == null) ? new HashMap() : params;
	}

	/**
	 * The parameters as the text stored in MODPARAMS.
	 */
	public String getParamStr() {
		StringBuffer buf = new StringBuffer();
		try {
			Iterator iter = m_params.entrySet().iterator();
			while (iter.hasNext()) {
				Map.Entry e = (Map.Entry) iter.next();
				if (buf.length() > 0) {
					buf.append('&');
				}
				buf.append(URLEncoder.encode(String.valueOf(e.getKey()), "UTF-8"));
				buf.append('=');
				buf.append(URLEncoder.encode(String.valueOf(e.getValue()), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
		return buf.toString();
	}

	/**
	 * Sets the parameters from the text stored in MODPARAMS.
	 */
	public void setParamStr(String paramStr) {
		m_params = new HashMap();
		if (paramStr == null || paramStr.length() == 0) {
			return;
		}
		try {
			String[] pairs = paramStr.split("&");
			for (int i = 0; i < pairs.length; i++) {
				int eq = pairs[i].indexOf('=');
				m_params.put(URLDecoder.decode(pairs[i].substring(0, eq), "UTF-8"),
						URLDecoder.decode(pairs[i].substring(eq + 1), "UTF-8"));
			}
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}
}
