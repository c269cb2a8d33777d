package com.beldenex.db;

/**
* Un objeto accesible por rótulo idiomático<br> 
*/
public interface TextKeyed {
	public String getTextKey();
}
