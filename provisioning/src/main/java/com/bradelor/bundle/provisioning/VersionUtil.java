package com.bradelor.bundle.provisioning;

/**
 * Version utility class which represent the version of the
 * hub. The version encapsulate three integer representing
 * the major, minor and subversion of the bundle. The 
 * implementation of the class allow the comparison of versions 
 * to determine whether they are the same.
 */
public class VersionUtil {
	/**
	 * These -1 defaults are always replaced by the constructor; -1 in m_sub means "no sub
	 * revision".
	 */
	private int m_major = -1;
	private int m_minor = -1;
	private int m_sub = -1;
	
	/**
	 * Protected, so outside callers build instances through parseVersion.
	 */
	protected VersionUtil(int maj, int min, int sub) {
		m_major = maj;
		m_minor = min;
		m_sub = sub;
	}
	
	/**
	 * return the major revision number
	 */
	public int getMajor(){
		return m_major;
	}
	
	/**
	 * set the major revision number
	 * @param major
	 */
	public void setMajor(int major){
		m_major = major;
	}
	
	/**
	 * return the minor revision number
	 */
	public int getMinor(){
		return m_minor;
	}
	
	/**
	 * set the minor revision number
	 * @param minor
	 */
	public void setMinor(int minor){
		m_minor = minor;
	}
	
	/**
	 * return the sub revision number
	 */
	public int getSub(){
		return m_sub;
	}
	
	/**
	 * set the sub revision number
	 * @param sub
	 */
	public void setSub(int sub){
		m_sub = sub;
	}
	
	/**
	 * Compare the two version and return true if they are the same.
	 */
	public boolean equals(Object comp){
		// null allways returns false
		if(comp != null) {
			// all object can be compared by the equals method but only 
			// objects of class VersionUtil will be compared.
			if(VersionUtil.class.isAssignableFrom(comp.getClass()) == true){
				VersionUtil other = ((VersionUtil)comp);
				if(other.getMajor() == m_major && other.getMinor() == m_minor){
					// handle when sub revision numbers are not set (-1)                    
					if(other.getSub() != -1 && m_sub != -1){
						if(other.getSub() == m_sub){
							return true;
						}
					} else {
						// when the sub revision are not availlable,		
						//  return true when major minor are the same
						return true;
					}
				}
			}
		}
		return false;
	}
	
	/**
	 * Only major and minor count, as equals lets a missing sub revision match any.
	 */
	public int hashCode(){
		return m_major * 31 + m_minor;
	}
	
	/**
	 * Factory for the VersionUtil object. Allow the 
	 * specification of revision version in string
	 * and parses them in different versions
	 * @param ver
	 */
	public static VersionUtil parseVersion(String ver){
		// "1" gives 1.0.-1, "1.2" gives 1.2.-1. Four or more parts fall through to 0.0.-1. A
		// non-numeric part or an empty string throws NumberFormatException.
		String[] verstrs = ver.split("\\.");
		int maj = 0;
		int min = 0;
		int sub = -1;
		
		if(verstrs.length == 1) {
			maj = Integer.valueOf(verstrs[0]);
		}
		else if(verstrs.length == 2) {
			maj = Integer.valueOf(verstrs[0]);
			min = Integer.valueOf(verstrs[1]);
		}
		else if(verstrs.length == 3) {
			maj = Integer.valueOf(verstrs[0]);
			min = Integer.valueOf(verstrs[1]);
			sub = Integer.valueOf(verstrs[2]);
		}
		return new VersionUtil(maj,min,sub);
	}
}
