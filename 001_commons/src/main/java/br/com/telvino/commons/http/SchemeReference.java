/*
 * Constants for two HTTP targets: a local core base path and a remote server with its login
 * values.
 */
package br.com.telvino.commons.http;

public class SchemeReference {
	
	public static final String SKP_URL = "http://localhost/Telvino-Core/";
	public static final String SKP_RELATIVEURL = "/Telvino-Core/";
	
	/**
	 * Read once when the class loads, so later property changes are ignored; SKW_URL appends "mge"
	 * directly, so overrides need a trailing slash.
	 */
	public static final String SKW_SIMPLE_URL = System.getProperty("skw.url", "http://appserver.example:8080/");
	public static final String SKW_URL = SKW_SIMPLE_URL + "mge";
	public static final String SKW_USERNAME = "SUP";
	public static final String SKW_RAWPASSWORD = "";
}
