/*
 * Exercises SzcaOCXUtil end to end through its public static methods, each test starting from a
 * fresh login with PIN. The tests cover certificate export and parsing, symmetric text and file
 * encryption, signing and verification, envelope encryption, the seal picture, releasing the
 * control and the main demo. Raw signatures are also checked with the JDK's own SHA256withRSA
 * against the certificate exported as type 1, not only through SzcaOCXUtil's verify.
 * clearReleasesTheSharedControl expects calls after clear to throw, so each test relies on the
 * @BeforeEach login to restore a usable state.
 */
package com.telmelin.ocx;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.bouncycastle.util.encoders.Base64;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class SzcaOCXUtilTest {
	private static final String PIN = "123456";

	/**
	 * Runs before every test, so init must succeed again even after a test that called clear or
	 * logged in with a wrong PIN.
	 */
	@BeforeEach
	void login() {
		assertTrue(SzcaOCXUtil.init(PIN));
	}

	/**
	 * Decodes Base64 DER text, the form getCertificate returns, into a certificate; malformed
	 * input throws and fails the test.
	 */
	private static X509Certificate x509(String certB64) throws Exception {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(certB64)));
	}

	/**
	 * Verifies independently of SzcaOCXUtil, using the public key of the type 1 certificate;
	 * returns false rather than throwing on a wrong signature.
	 */
	private static boolean verifies(byte[] signature, byte[] data) throws Exception {
		Signature verifier = Signature.getInstance("SHA256withRSA");
		verifier.initVerify(x509(SzcaOCXUtil.getCertificate(PIN, 1)));
		verifier.update(data);
		return verifier.verify(signature);
	}

	@Test
	void initFailsWithAWrongPinAndLeavesNoLogin() {
		// A wrong PIN must fail and also undo the login made in @BeforeEach, so export with the
		// right PIN is expected to give null.
		assertFalse(SzcaOCXUtil.init("654321"));
		assertNull(SzcaOCXUtil.getCertificate(PIN, 1));
	}

	@Test
	void getCertificateExportsSigningAndEncryptionCertificates() throws Exception {
		// getKeyUsage index 0 is digitalSignature and index 2 keyEncipherment, so type 1 must be
		// the signing and type 2 the encryption certificate; type 3 must give null.
		assertTrue(x509(SzcaOCXUtil.getCertificate(PIN, 1)).getKeyUsage()[0]);
		assertTrue(x509(SzcaOCXUtil.getCertificate(PIN, 2)).getKeyUsage()[2]);
		assertNull(SzcaOCXUtil.getCertificate(PIN, 3));
	}

	@Test
	void getCertDetailReadsSubjectAndIssuerItems() throws Exception {
		String cert = SzcaOCXUtil.getCertificate(PIN, 1);
		X509Certificate x509 = x509(cert);
		// Codes pair by position with expected: 5 expects the notAfter string, 6 the serial in
		// lowercase hex, 20 the Base64 public key and 8 the fixed text 暂无信息; the message names the
		// failing code.
		int[] items = {1, 2, 3, 10, 11, 12, 13, 14, 15, 19, 5, 6, 20, 8};
		String[] expected = {"CN", "广东省", "深圳市", "张三", "广东省", "深圳市", "CN", "SZCA", "Test CA", "SZCA Test CA",
				x509.getNotAfter().toString(), x509.getSerialNumber().toString(16),
				Base64.toBase64String(x509.getPublicKey().getEncoded()), "暂无信息"};
		for (int i = 0; i < items.length; i++)
			assertEquals(expected[i], SzcaOCXUtil.getCertDetail(cert, items[i]), "item " + items[i]);
	}

	@Test
	void encryptDataRoundTripsWithTheRandomKey() {
		// The generated key is passed back unchanged, with mode 1 on both sides.
		String key = SzcaOCXUtil.genRandomKey();
		String encrypted = SzcaOCXUtil.encryptData("机密 data", key, 1);
		assertNotEquals("机密 data", encrypted);
		assertEquals("机密 data", SzcaOCXUtil.decryptData(encrypted, key, 1));
	}

	@Test
	void encryptFileRoundTripsAndReportsFailures(@TempDir Path dir) throws Exception {
		String key = SzcaOCXUtil.genRandomKey();
		// Non-ASCII UTF-8 content checks that the file round trip is byte-exact.
		Path plain = Files.write(dir.resolve("plain.txt"), "文件内容".getBytes(StandardCharsets.UTF_8));
		String sealed = dir.resolve("sealed").toString(), opened = dir.resolve("opened.txt").toString();
		assertTrue(SzcaOCXUtil.encryptFile(plain.toString(), sealed, key, 1));
		assertTrue(SzcaOCXUtil.decryptFile(sealed, opened, key, 1));
		assertArrayEquals(Files.readAllBytes(plain), Files.readAllBytes(Path.of(opened)));
		// A different random key must make decryptFile report false, and a missing input must make
		// encryptFile report false, rather than throwing.
		assertFalse(SzcaOCXUtil.decryptFile(sealed, opened, SzcaOCXUtil.genRandomKey(), 1));
		assertFalse(SzcaOCXUtil.encryptFile(dir.resolve("missing").toString(), sealed, key, 1));
	}

	@Test
	void verifySignDataAcceptsOnlyTheSignedText() {
		String cert = SzcaOCXUtil.getCertificate(PIN, 1);
		// Changing one character of the text must make the same signature fail against the same
		// certificate.
		String signature = SzcaOCXUtil.signData("合同 123456", 1, 1);
		assertTrue(SzcaOCXUtil.verifySignData("合同 123456", signature, 1, cert));
		assertFalse(SzcaOCXUtil.verifySignData("合同 123457", signature, 1, cert));
	}

	@Test
	void signDataOfBytesGivesTheRawSignature() throws Exception {
		byte[] data = {0, 1, 2, (byte) 0xff};
		// The byte[] overload must return raw signature bytes rather than Base64; the 0xff byte
		// makes the data non-text.
		assertTrue(verifies(SzcaOCXUtil.signData(data), data));
	}

	@Test
	void encryptPubKeyOpensWithTheKeysPrivateKey() {
		// Encrypted to the type 2 certificate, then opened by decryptPriKey.
		String envelope = SzcaOCXUtil.encryptPubKey("信封 123456", SzcaOCXUtil.getCertificate(PIN, 2), 1);
		assertEquals("信封 123456", SzcaOCXUtil.decryptPriKey(envelope, 1));
	}

	@Test
	void signP1GivesAStandardSignature() throws Exception {
		// Input is Base64 of the data; the decoded Base64 result must verify as a SHA256withRSA
		// signature over the decoded bytes.
		String result = SzcaOCXUtil.signP1(Base64.toBase64String("123".getBytes()));
		assertTrue(verifies(Base64.decode(result), "123".getBytes()));
	}

	@Test
	void getSignPictureReturnsTheSealFromTheKey() throws Exception {
		assertArrayEquals(Files.readAllBytes(Path.of("stubs/seal.png")), Base64.decode(SzcaOCXUtil.getSignPicture()));
	}

	@Test
	void clearReleasesTheSharedControl() {
		// After clear, a call needing the control is expected to throw IllegalStateException.
		assertTrue(SzcaOCXUtil.clear());
		assertThrows(IllegalStateException.class, SzcaOCXUtil::genRandomKey);
	}

	@Test
	void mainRunsEveryJobInTurn() {
		// System.out is swapped to capture main's output and restored in finally, so later tests
		// print normally even if main throws.
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true, StandardCharsets.UTF_8));
		try {
			SzcaOCXUtil.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String text = printed.toString(StandardCharsets.UTF_8);
		// Each line is matched as a substring; the whole output becomes the failure message.
		for (String line : new String[] {"init : true", "verifySignData : true", "decryptData : 123456", "decryptPriKey : 123456"})
			assertTrue(text.contains(line), text);
	}
}
