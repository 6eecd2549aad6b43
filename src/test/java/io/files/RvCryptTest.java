/*
 * Round-trips text through the stream and string ciphers. RvCrypt encrypts a UTF-8 byte stream
 * with a key, and decryptStreamtoStream must give the same text back only with that key; bad input
 * or a null key raise RvCryptoException. The launch-file test writes the project's linked data
 * with build_PROJECT_CRYPTEDDATA and reads it back with set_XML_PROJECT_CRYPTEDDATA and then
 * decrypt_PROJECT_CRYPTEDDATA, the order the getters need. RvCryptString is used with a key and a
 * salt, and must answer an empty string rather than fail on input it can't read.
 */
package io.files;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.Test;

import main.launch.MySurvey_ProjectLaunchFile;

class RvCryptTest {

	/**
	 * The accented name puts multi-byte UTF-8 into the clear text, and twenty thousand filler
	 * characters make it long, so a lost or changed byte anywhere shows in the comparison.
	 */
	private static final String XML = "<SiteStructure name=\"été\">" + "x".repeat(20000) + "</SiteStructure>";

	private static byte[] encrypt(String key, String clear) throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		RvCrypt.encrypt(key, new ByteArrayInputStream(clear.getBytes(StandardCharsets.UTF_8)), out);
		return out.toByteArray();
	}

	@Test
	void siteStructureFileDecryptsWithItsKeyOnly() throws Exception {
		byte[] crypted = encrypt("S42", XML);
		// ISO-8859-1 maps each byte to one char, so the search looks through the raw encrypted
		// bytes for the tag name in clear.
		assertFalse(new String(crypted, StandardCharsets.ISO_8859_1).contains("SiteStructure"));
		try (InputStream in = RvCrypt.decryptStreamtoStream("S42", new ByteArrayInputStream(crypted))) {
			assertEquals(XML, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		}
		// a wrong key gives an error or other bytes (padding may pass by chance), never the text
		try (InputStream in = RvCrypt.decryptStreamtoStream("S43", new ByteArrayInputStream(crypted))) {
			assertNotEquals(XML, new String(in.readAllBytes(), StandardCharsets.UTF_8));
		} catch (IOException e) {
			// the expected refusal
		}
		// Ten zero bytes are no output of encrypt, and decryption must refuse them at once rather
		// than return a stream.
		assertThrows(RvCryptoException.class, () -> RvCrypt.decryptStreamtoStream("S42", new ByteArrayInputStream(new byte[10])));
		assertThrows(RvCryptoException.class, () -> encrypt(null, XML));
	}

	@Test
	void launchFileLinkedDataSurvivesItsEncryption() {
		MySurvey_ProjectLaunchFile written = new MySurvey_ProjectLaunchFile(new File("no-such-launch-file"), false, false);
		String crypted = written.build_PROJECT_CRYPTEDDATA(null, "P-17", "acme.org", "Export");
		assertFalse(crypted.contains("P-17"));

		MySurvey_ProjectLaunchFile read = new MySurvey_ProjectLaunchFile(new File("no-such-launch-file"), false, false);
		read.set_XML_PROJECT_CRYPTEDDATA(crypted);
		read.decrypt_PROJECT_CRYPTEDDATA();
		// No licence index was given to the build call, and it reads back as "0".
		assertEquals("0", read.get_XML_PROJECT_LINKED_LICENSEINDEX());
		assertEquals("P-17", read.get_XML_PROJECT_LINKED_PROJECTID());
		assertEquals("acme.org", read.get_XML_PROJECT_LINKED_DOMAINNAME());
		assertEquals("Export", read.get_XML_PROJECT_LINKED_LICENSEFEATURE());
	}

	@Test
	void textEncryptedWithAnotherKeyDoesNotDecrypt() throws Exception {
		String crypted = RvCryptString.encrypt("k", "salt", "secret text");
		assertEquals("secret text", RvCryptString.decrypt("k", "salt", crypted));
		assertNotEquals("secret text", RvCryptString.decrypt("k", "pepper", crypted));
		// Text that is not Base64 and a null text both give an empty string, not an exception.
		assertEquals("", RvCryptString.decrypt(null, null, "not base64 !"));
		assertEquals("", RvCryptString.decrypt(null, null, null));
	}
}
