package org.bradelor.device.model;

import java.io.Serializable;

/**
 * A room of the home, one ROOM row (ROOMID, ROOMNAME).
 */
public class Room implements Serializable{
	
	private int		id		= 0;
	private String	name	= null;
	
	public int getId(){
		return id;
	}
	
	public void setId( int i ){
		this.id = i;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setName( String n ){
		this.name = n;
	}
}
