/*
 * Serializable pair of an id and a display name, both Strings, which stay null when the
 * no-argument constructor is used.
 */
package kr.co.ixrerel.fitrainer.datatype;

import java.io.Serializable;

public class IdNameData implements Serializable
{
	public String	id;
	public String	name;
	
	public IdNameData()
	{
	}
	
	public IdNameData(String id, String name)
	{
		this.id = id;
		this.name = name;
	}
}
