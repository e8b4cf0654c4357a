package fr.dravitor.findafriend.utils;

import java.util.Random;

/**
 * Classe de cryptage simple de chaines de caractères.
 * 
 */
public class SimpleCrypto {

	/**
	 * Cette méthode prend une chaine de caractère et la retourne cryptée.
	 * 
	 * @param cleartext
	 *            Chaine à crypter.
	 * @return {@link String} chaine cryptée.
	 */
	public static String encrypt(String cleartext) {

		String crypted = "";

		for (int i = 0; i < cleartext.length(); i++) {
			Random r = new Random();
			char caractere;
			char caractere1 = (char) (r.nextInt(10) + 48);
			char caractere2 = (char) (r.nextInt(26) + 65);
			char caractere3 = (char) (r.nextInt(26) + 97);

			switch (r.nextInt(2)) {
			case 0:
				caractere = caractere1;
				break;
			case 1:
				caractere = caractere2;
				break;
			case 2:
				caractere = caractere3;
				break;
			default:
				caractere = caractere1;
				break;
			}

			// Chaque caractère est suivi d'un caractère aléatoire de bourrage.
			caractere1 = (cleartext.charAt(i) != ' ') ? cleartext.charAt(i)
					: '_';
			crypted += caractere1;
			crypted += caractere;
		}

		return crypted;
	}

	/**
	 * Cette méthode prend une chaine cryptée et la retourne décryptée.
	 * 
	 * @param encrypted
	 *            Chaine à décrypter.
	 * @return {@link String} chaine décryptée.
	 */
	public static String decrypt(String encrypted) {

		String decrypted = "";

		for (int i = 0; i < encrypted.length(); i++) {
			if (i % 2 == 0) {
				char caractere = (encrypted.charAt(i) != '_') ? encrypted
						.charAt(i) : ' ';
				decrypted += caractere;
			}
		}
		return decrypted;
	}

}
