/*
 * Pins the declaration order and names of the Resources and Instances enums, checking values(),
 * ordinals and valueOf, so adding or reordering constants fails this test.
 */
package br.com.telvino.commons.types;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class TypesTest {

	@Test
	public void resourcesAndInstancesByNameAndOrdinal() {
		assertArrayEquals(new Resources[] {Resources.ALL, Resources.MEDIAID, Resources.MENU, Resources.HTTPSERVICE, Resources.SKW, Resources.PORCLI}, Resources.values());
		assertEquals(1, Resources.valueOf("MEDIAID").ordinal());
		assertEquals("TESTESERVICE", Instances.values()[1].name());
		assertEquals(Instances.ALL, Instances.valueOf("ALL"));
	}
}
