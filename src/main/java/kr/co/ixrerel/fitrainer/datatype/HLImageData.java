/*
 * Serializable holder for one image entry: an index plus a thumbnail URL and a full-size URL, all
 * kept as Strings.
 */
package kr.co.ixrerel.fitrainer.datatype;

import java.io.Serializable;

public class HLImageData implements Serializable
{
	/**
	 * A fixed serialVersionUID keeps serialized instances readable after compatible class changes.
	 */
	private static final long serialVersionUID = 1L;
	
	public String index;
	public String thumbUrl;
	public String imgUrl;
	
	public HLImageData()
	{
		index = null;
		thumbUrl = null;
		imgUrl = null;
	}
	
	public HLImageData(String index, String thumbUrl, String imgUrl)
	{
		this.index = index;
		this.thumbUrl = thumbUrl;
		this.imgUrl = imgUrl;
	}
}
