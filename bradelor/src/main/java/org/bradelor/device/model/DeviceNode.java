package org.bradelor.device.model;

import java.io.Serializable;

/**
 * One input or output of an IO device.
 */
public class DeviceNode implements Serializable{
	
	private int		nodeId	= 0;
	private String	name	= null;
	
	public int getNodeId(){
		return nodeId;
	}
	
	public void setNodeId( int i ){
		this.nodeId = i;
	}
	
	public String getName(){
		return this.name;
	}
	
	public void setName( String n ){
		this.name = n;
	}
}
