package br.com.telvino.commons.types;

/**
 * ordinal() follows declaration order, so add new constants only at the end.
 */
public enum Resources {
	ALL,
	MENU,
	HTTPSERVICE,
	SKW,
	PORCLI,
}
