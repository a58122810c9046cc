package org.bradelor.device.model;

import java.io.Serializable;

public class DeviceType implements Serializable{
	
	public static final String XML_TAG = "devicetype";
	
	private String id			= null;
	private String type			= null;
	private String description	= null;
	
	public String getId(){
		return id;
	}
	
	public void setId( String i ){
		id = i;
	}
	
	public String getDescription(){
		return this.description;
	}
	
	public String getType(){
		return this.type;
	}
	
	public void setDescription(String desc){
		this.description = desc;
	}
	
	public void setType( String type ){
		this.type = type;
	}
	
	/**
	 * Two DeviceTypes, including subclasses, are equal when the argument has a non-null id and it
	 * matches this id. Two separate instances both with id "X" are equal. Two separate instances
	 * with null ids are not.
	 */
	public boolean equals( Object obj ){
		if ((obj!= null ) && DeviceType.class.isAssignableFrom(obj.getClass()) ){
			DeviceType comp = (DeviceType)obj;
			
			// If the argument's id is null, the comparison falls back to identity, even when
			// this.id is set.
			if( comp.getId() != null )
				return comp.getId().equals( this.id );
		}
		
		return super.equals( obj );
	}
	
	/**
	 * Equal types share the hash of their id. A type without an id keeps the identity hash, as
	 * it is equal only to itself.
	 */
	public int hashCode(){
		return (id != null) ? id.hashCode() : super.hashCode();
	}
}
