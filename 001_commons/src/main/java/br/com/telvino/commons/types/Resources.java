/*
 * Enumerates named resource kinds; ALL is declared first, so its ordinal is zero.
 */
package br.com.telvino.commons.types;

public enum Resources {
	ALL
	,MEDIAID
	,MENU
	,HTTPSERVICE
	,SKW
	,PORCLI
}
