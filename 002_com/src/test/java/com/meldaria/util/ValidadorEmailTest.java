package com.meldaria.util;

import org.junit.Assert;
import org.junit.Test;

/**
 * <p>Classe para teste de {@link ValidadorEmail}.</p>
 */
public class ValidadorEmailTest {

	/**
	 * Teste se a classe de {@link ValidadorEmail} retorna verdadeiro para
	 * e-mails válidos e falso para e-mails inválidos.
	 */
	@Test
	public void testIsValid() {

		String email;
		email = "desenvolvimento@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));

		email = "desenvolvimento2009@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));

		// Text around an address makes it invalid, so the whole string must match.
		email = "-------- desenvolvimento@empresa.example ----------";
		Assert.assertFalse(ValidadorEmail.isValid(email));

		email = "umaStringQualquer";
		Assert.assertFalse(ValidadorEmail.isValid(email));

		email = "";
		Assert.assertFalse(ValidadorEmail.isValid(email));

		email = "fulano.silva@empresa.example";
		Assert.assertTrue(ValidadorEmail.isValid(email));

		// Leading spaces invalidate the address; input is not trimmed before checking.
		email = "     fulano.silva@empresa.example";
		Assert.assertFalse(ValidadorEmail.isValid(email));

	}

	/**
	 * Teste se a classe lança {@link NullPointerException}.
	 */
	@Test(expected = NullPointerException.class)
	public void testEmailNaoPodeSerNulo() {
		// Null is not reported as invalid; it must throw NullPointerException.
		ValidadorEmail.isValid(null);
	}
}
