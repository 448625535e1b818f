package com.bokesoft.dee.mule.util;

/**
 * A hash map whose String keys match whatever their case: get("C") finds what put("c",..) stored.
 * Mule's own map does the work.
 */
public class CaseInsensitiveHashMap extends org.mule.util.CaseInsensitiveHashMap {

	private static final long serialVersionUID = 1L;
}
