/*
 * Declares two named instance selectors, ALL and TESTESERVICE, with no behavior.
 */
package br.com.telvino.commons.types;

public enum Instances {
	ALL,
	TESTESERVICE
}
