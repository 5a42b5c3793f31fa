/*
 * Declares a helper class that has only a no-argument constructor and no other members.
 */
package br.com.telvino.commons.utils;

public class SPServiceHelper {

	public SPServiceHelper() {
		super();
	}
	
	
}
