/*
 * Represents one xAP message: the header as a map of name to value strings, and the message blocks
 * stored in this HashMap under their keywords. Getters parse typed parts out of the header strings
 * on first use and cache them in fields. Setters store the field and write the matching header
 * entry back. Once a getter has cached a non-null value, a later addHeaderValue for the same name
 * does not change what it returns. toString rebuilds the text form from the header map and the
 * blocks.
 */
package org.bradelor.utils.xap.parser;

import java.util.Iterator;
import java.util.Map;

public class XAPMessage extends java.util.HashMap
{
	// Header names
	public static final String XAP_HEADER = "xap-header";
	public static final String HEADER_VERSION = "v";
	public static final String HEADER_HOP = "hop";
	public static final String HEADER_UID = "uid";
	public static final String HEADER_CLASS = "class";
	public static final String HEADER_SOURCE = "source";
	public static final String HEADER_PORT = "port";
	public static final String HEADER_PID = "pid";
	
	// Format elements
	private static final String CLASS_SEP = ".";
	private static final String SUBADDRESS_SEP = ":";
	private static final String CLASS_SEP_REG = "\\.";
	private static final String KEYVAL_SEP = "=";
	private static final String NEWLINE = "\n";
	private static final String BLOCK_START = "{" + NEWLINE;
	private static final String BLOCK_END = "}" + NEWLINE;
	
	// Header values
	private java.util.Map m_headerValues = null;
	/**
	 * -1 marks version and hop as not yet parsed; they stay -1 while the header is missing or not
	 * an integer, and parsing is tried again on each call.
	 */
	private int m_version = -1;
	private String m_class = null;
	private String m_type = null;
	private String m_vendor = null;
	private String m_device = null;
	private String m_instance = null;
	private String m_subaddress = null;
	private String m_uid = null;
	private String m_port = null;
	private String m_processId = null;
	private int m_hop = -1;
	
	
	public XAPMessage()
	{
		m_headerValues = new java.util.HashMap();
	}
	
	public java.util.Map getHeaderValues()
	{
		return m_headerValues;
	}
	
	public void addHeaderValue(String name, String value)
	{
		m_headerValues.put(name, value);
	}
	
	public String getHeaderValue(String name)
	{
		return (String)m_headerValues.get(name);
	}
	
	public void addXAPMessageBlock(XAPMessageBlock message)
	{
		// A second block with the same keyword replaces the first, so at most one block per
		// keyword is kept.
		put(message.getKeyword(), message);
	}
	
	public XAPMessageBlock getXAPMessageBlock(String keyword)
	{
		return (XAPMessageBlock)get(keyword);
	}

	public int getVersion(){
		if(m_version==-1){
			String verStr = (String)m_headerValues.get(HEADER_VERSION);
			if(verStr!=null){
				try{
					m_version = Integer.parseInt(verStr);
				}catch(NumberFormatException nfe){}
			}
		}
		return m_version;
	}

	public int getHop(){
		if(m_hop==-1){
			String hopStr = (String)m_headerValues.get(HEADER_HOP);
			if(hopStr!=null){
				try{
					m_hop = Integer.parseInt(hopStr);
				}catch(NumberFormatException nfe){}
			}
		}
		return m_hop;
	}
	
	public String getUID(){
		if(m_uid==null){
			m_uid = (String)m_headerValues.get(HEADER_UID);
		}
		return m_uid;
	}


	
	public String getSource()
	{
		return (String) m_headerValues.get(HEADER_SOURCE);
	}
	
	public String getVendor()
	{
		if (m_vendor == null)
		{
			String source = (String)m_headerValues.get(HEADER_SOURCE);
			if (source != null)
			{
				// The whole source is split on dots, e.g. "v1.d1.i1" gives vendor v1 here, and
				// getDevice takes the second part, d1.
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=1)
				{
					m_vendor = classbrk[0];
				}
			}
		}
		return m_vendor;
	}
	
	public String getDevice()
	{
		if (m_device == null)
		{
			String source = (String)m_headerValues.get(HEADER_SOURCE);
			if (source != null)
			{
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=2)
				{
					m_device = classbrk[1];
				}
			}
		}
		return m_device;
	}

	public String getInstance()
	{
		if (m_instance== null)
		{
			String source = (String)m_headerValues.get(HEADER_SOURCE);
			if (source != null)
			{
				// The subaddress after the first colon is taken off before splitting:
				// "v1.d1.i1:s1" gives subaddress s1 and instance i1. This also fills m_subaddress,
				// and getSubAddress fills m_instance the same way.
				int subsep = source.indexOf(SUBADDRESS_SEP);
				if(subsep>-1){
					// A source ending in a colon, such as "v1.d1.i1:", leaves the subaddress null.
					if(source.length()>(subsep+1))
						m_subaddress = source.substring(subsep+1);
					source = source.substring(0,subsep);
				}
				
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=3)
				{
					m_instance = classbrk[2];
				}
			}
		}
		return m_instance;
	}

	public String getSubAddress(){
		if(m_subaddress==null){
			String source = (String)m_headerValues.get(HEADER_SOURCE);
			if (source != null){
				int subsep = source.indexOf(SUBADDRESS_SEP);
				if(subsep>-1){
					if(source.length()>(subsep+1))
						m_subaddress = source.substring(subsep+1);
					source = source.substring(0,subsep);
				}
				
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=3)
				{
					m_instance = classbrk[2];
				}
			}
		}
		return m_subaddress;
	}

	public String getFullMessageClass(){
		return (String) m_headerValues.get(HEADER_CLASS);
	}

	public String getMessageClass()
	{
		if (m_class == null)
		{
			String source = (String)m_headerValues.get(HEADER_CLASS);
			if (source != null)
			{
				// The class header holds message class and type separated by a dot: "alarm.event"
				// gives class alarm here and type event in getMessageType.
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=1)
				{
					m_class = classbrk[0];
				}
			}
		}
		return m_class;
	}
	
	public String getMessageType()
	{
		if (m_type == null)
		{
			String source = (String)m_headerValues.get(HEADER_CLASS);
			if (source != null)
			{
				String[] classbrk = source.split(CLASS_SEP_REG);
				if (classbrk != null && classbrk.length>=2)
				{
					m_type = classbrk[1];
				}
			}
		}
		return m_type;
	}

	public String getPort(){
		if(m_port==null){
			m_port = (String)m_headerValues.get(HEADER_PORT);
		}
		return m_port;
	}
	
	public String getProcessId(){
		if(m_processId==null){
			m_processId = (String)m_headerValues.get(HEADER_PID);
		}
		return m_processId;
	}

	public void setProcessId(String processId){
		m_processId = processId;
		m_headerValues.put(HEADER_PID,m_processId);
	}
	
	public void setHop(int hop){
		m_hop = hop;
		m_headerValues.put(HEADER_HOP,String.valueOf(m_hop));
	}
	
	public void setPort(String port){
		m_port = port;
		m_headerValues.put(HEADER_PORT,String.valueOf(m_port));
	}
	
	public void setMessageClass(String clazz){
		m_class = clazz;
		setMClass();
	}
	
	public void setMessageType(String type){
		m_type = type;
		setMClass();
	}
	/**
	 * The class header is written only once both parts are set, so setMessageClass alone leaves it
	 * unchanged.
	 */
	private void setMClass(){
		if(m_class!=null && m_type!=null){
			m_headerValues.put(HEADER_CLASS,new StringBuffer(m_class).append(CLASS_SEP).append(m_type).toString());
		}
	}
	
	public void setUid(String uid){
		m_uid = uid;
		m_headerValues.put(HEADER_UID,m_uid);
	}

	public void setVendor(String vendor){
		m_vendor = vendor;
		setSource();
	}
	
	public void setDevice(String device){
		m_device = device;
		setSource();
	}
	
	public void setInstance(String instance){
		m_instance = instance;
		setSource();
	}
	
	public void setSubAddress(String subaddress){
		m_subaddress = subaddress;
		setSource();
	}
	
	/**
	 * The source header is written only when vendor, device and instance are all set: v1, d1, i1
	 * and subaddress s1 give "v1.d1.i1:s1", and without a subaddress the colon is left out.
	 */
	private void setSource(){
		if(m_vendor!=null && m_device!=null && m_instance!=null){
			String loc = new StringBuffer(m_vendor).append(CLASS_SEP).append(m_device).append(CLASS_SEP).append(m_instance).toString();
			if(m_subaddress!=null){
				loc = new StringBuffer(loc).append(SUBADDRESS_SEP).append(m_subaddress).toString();
			}
			m_headerValues.put(HEADER_SOURCE,loc);
		}
	}

	public void setVersion(int version){
		m_version = version;
		m_headerValues.put(HEADER_VERSION,String.valueOf(m_version));
	}
	
	public String toString()
	{
		StringBuffer buff = new StringBuffer();

		buff.append(XAP_HEADER).append(NEWLINE);
		buff.append(BLOCK_START);
		// The five fixed headers always come first in this order; one absent from the map is
		// written as the text null by StringBuffer.append.
		buff.append(HEADER_VERSION).append(KEYVAL_SEP).append(m_headerValues.get(HEADER_VERSION)).append(NEWLINE);
		buff.append(HEADER_HOP).append(KEYVAL_SEP).append(m_headerValues.get(HEADER_HOP)).append(NEWLINE);
		buff.append(HEADER_UID).append(KEYVAL_SEP).append(m_headerValues.get(HEADER_UID)).append(NEWLINE);
		buff.append(HEADER_CLASS).append(KEYVAL_SEP).append(m_headerValues.get(HEADER_CLASS)).append(NEWLINE);
		buff.append(HEADER_SOURCE).append(KEYVAL_SEP).append(m_headerValues.get(HEADER_SOURCE)).append(NEWLINE);
		if (m_headerValues != null && m_headerValues.size()>0)
		{
			Iterator iter = m_headerValues.entrySet().iterator();
			while (iter.hasNext())
			{
				Map.Entry hVal = (Map.Entry)iter.next();
				String name = (String)hVal.getKey();
				// The remaining headers follow in HashMap order, and names equal to a fixed header
				// ignoring case are skipped here, since the fixed ones were written above.
				if(!(name.equalsIgnoreCase(HEADER_VERSION) || 
					 name.equalsIgnoreCase(HEADER_HOP) || 
					 name.equalsIgnoreCase(HEADER_UID) || 
					 name.equalsIgnoreCase(HEADER_CLASS) || 
					 name.equalsIgnoreCase(HEADER_SOURCE))){
					String val = (String)hVal.getValue();
					buff.append(name).append(KEYVAL_SEP).append(val).append(NEWLINE);
				}
			}
		}
		buff.append(BLOCK_END);
		
		// Blocks are appended in HashMap iteration order, not the order they were added.
		if (size()>0)
		{
			for (Iterator iter = values().iterator(); iter.hasNext();)
			{
				XAPMessageBlock msg = (XAPMessageBlock)iter.next();
				buff.append(msg.toString());
			}
		}
		return buff.toString();
	}
}
