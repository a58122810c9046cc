/*
 * Serializable holder for one device's descriptive data: its name, description, icon URL, helper
 * and driver names, and the device types it belongs to. Every field starts null except manual,
 * which defaults to true.
 */
package org.bradelor.device.model;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class DeviceInfo implements Serializable{
	
	public static final String XML_TAG = "device";
	
	private String		id			= null;
	private String		name		= null;
	private String		description	= null;
	private	String		helper		= null;
	private	String		driver		= null;
	/**
	 * The set stays null until setTypes or addType is called, so getTypes may return null. Because
	 * DeviceType equality rests on the id, adding two types that share an id keeps only one of
	 * them.
	 */
	private Set 		types		= null;
	private String		iconURL		= null;
	private boolean		manual		= true;
	
	public DeviceInfo(){}
	
	public String getId(){
		return id;
	}
	
	public void setId( String i ){
		this.id = i;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setDescription(String desc){
		this.description = desc;
	}
	
	public void setName( String n ){
		this.name = n;
	}
	
	public void setHelperName( String iname ){
		this.helper = iname;
	}
	
	public String getHelperName(){
		return this.helper;
	}
	
	public void setDriverName( String iname ){
		this.driver = iname;
	}
	
	public String getDriverName(){
		return this.driver;
	}
	
	public Set getTypes(){
		return this.types;
	}
	
	public void setTypes( Set i ){
		this.types = i;
	}
	
	public void setIconURL( String i){
		this.iconURL = i;
	}
	
	public String getIconURL(){
		return this.iconURL;
	}

	public boolean isManual() {
		return manual;
	}

	public void setManual(boolean manual) {
		this.manual = manual;
	}
	
	public void addType( DeviceType type ){
		
		// The set is created on the first add and is not replaced afterwards.
		if( types == null )
			types = new HashSet();
		
		types.add( type );
	}
}
