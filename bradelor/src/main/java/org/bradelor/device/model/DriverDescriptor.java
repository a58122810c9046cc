/*
 * Describes a driver object by recording its runtime class name and one signature string for each
 * method that class itself declares.
 */
package org.bradelor.device.model;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

import org.bradelor.bundle.device.BradeLorDriver;
import org.bradelor.bundle.device.DeviceManager;

public class DriverDescriptor {
	
	public static final String XML_TAG = "driver";
	
	private transient BradeLorDriver m_driver = null;	
	
	public String classname = null; 
	public List methods 		= new ArrayList();
	
	public DriverDescriptor(BradeLorDriver driver){
		this.m_driver = driver;
		Class clazz = m_driver.getClass();		
		this.classname = clazz.getName();

		// The calling thread's context class loader stays set to DeviceManager's loader after the
		// constructor returns.
		Thread.currentThread().setContextClassLoader( DeviceManager.class.getClassLoader());
		
		// methods
		Method[] methods = clazz.getDeclaredMethods();
		
		// getDeclaredMethods skips inherited methods, includes private ones and has no fixed
		// order, and a method with no parameters yields "name()".
		for( int i=0; i<methods.length; i++ ){
			Method method = methods[i];
			Class params[] = method.getParameterTypes();
			StringBuffer buff = new StringBuffer(method.getName());
			buff.append("(");
			if( params != null && params.length > 0 ){
				for( int j=0; j<params.length; j++ ){
					buff.append(
							params[j].getName());
					
					// The separator goes only between parameters, so two parameters give "m(int,
					// java.lang.String)".
					if( j < (params.length-1) )
						buff.append(", ");
				}
			}
			
			buff.append(")");
			
			this.methods.add(buff.toString());
		}
	}
}
