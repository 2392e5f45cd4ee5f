/*
 * Provides one stateless static helper that strips accents and compatibility signs from text
 * before it is sent. It changes only marks and compatibility characters and leaves plain ASCII
 * text unchanged.
 */
package br.com.draroren.ziptaxi;

import java.text.Normalizer;

/**
 * Plain text for address parts sent to the server.
 */
public class CharFilter {

	/**
	 * Replaces accented and other special characters by their plain forms ("São João" gives
	 * "Sao Joao", "Praça" gives "Praca", "1º" gives "1o"). A null part, one not known yet, gives
	 * null back.
	 */
	public static String replaceSpecial(String texto) {
		if (texto == null)
			return null;
		// The compatibility decomposition splits letters from their accents and turns signs such
		// as º, ª and the no-break space into plain characters; the accents are then dropped.
		return Normalizer.normalize(texto, Normalizer.Form.NFKD).replaceAll("\\p{M}", "");
	}
}
