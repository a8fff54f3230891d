/*
 * Serializable holder of a request type, two int arguments and one object.
 */
package com.quavivio.merchant.util;

import java.io.Serializable;

public class Result implements Serializable  {

	private static final long serialVersionUID = -1125533282511636055L;
	
	public int requestType;
	public int arg1;
	public int arg2;
	public Object obj;

}
