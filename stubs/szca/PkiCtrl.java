// Stand-in for the PKI ActiveX control SZCAPKI.SZCAPKICtrl.1 and its USB key: a software token,
// stubs/token.p12 opened with the PIN, doing the control's work with the JDK's own crypto.
package szca;

import java.io.ByteArrayInputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.GeneralSecurityException;
import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAKey;
import java.util.Map;
import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.util.Arrays;
import org.bouncycastle.util.encoders.Base64;

public class PkiCtrl {
	// Codes 0x31 to 0x36 read the issuer, the others the subject.
	private static final Map<Integer, String> NAME_ITEMS = Map.of(0x01, "C", 0x02, "ST", 0x111, "L", 0x115, "CN",
			0x31, "C", 0x32, "O", 0x33, "OU", 0x34, "CN", 0x35, "ST", 0x36, "L");
	private KeyStore token;
	private char[] pin;

	public int AxInitAll() { return 0; }

	public int AxSetCSP(String csp) { return 0; }

	public int AxSetCertFilterStrP1(String filter) { return 0; }

	public int AxSetKeyUsbKeyP1() { return 0; }

	public int AxLoginKey(String pin) {
		token = null;
		try (InputStream in = new FileInputStream("stubs/token.p12")) {
			KeyStore store = KeyStore.getInstance("PKCS12");
			store.load(in, pin.toCharArray());
			token = store;
			this.pin = pin.toCharArray();
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	public String AxExportUserCert(int certType, String unused) throws GeneralSecurityException {
		if (token == null || certType < 1 || certType > 2) return "";
		return Base64.toBase64String(token.getCertificate(certType == 1 ? "sign" : "enc").getEncoded());
	}

	public String AxGetB64CertInfo(String certB64, int code) throws Exception {
		X509Certificate cert = cert(certB64);
		switch (code) {
		case 0x21: return cert.getNotBefore().toString();
		case 0x22: return cert.getNotAfter().toString();
		case 0x23: return cert.getSerialNumber().toString(16);
		case 0x8: return Base64.toBase64String(cert.getPublicKey().getEncoded());
		}
		X500Principal name = code < 0x30 || code > 0x100 ? cert.getSubjectX500Principal() : cert.getIssuerX500Principal();
		for (Rdn rdn : new LdapName(name.getName()).getRdns())
			if (rdn.getType().equalsIgnoreCase(NAME_ITEMS.get(code))) return rdn.getValue().toString();
		return "";
	}

	public String AxCreateSymmKey() throws GeneralSecurityException {
		return Base64.toBase64String(KeyGenerator.getInstance("AES").generateKey().getEncoded());
	}

	public String AxSymmEncryptData(String data, String key) throws GeneralSecurityException {
		return Base64.toBase64String(symm(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), aes(key)));
	}

	public String AxSymmDecryptData(String data, String key) throws GeneralSecurityException {
		return new String(symm(Cipher.DECRYPT_MODE, Base64.decode(data), aes(key)), StandardCharsets.UTF_8);
	}

	public int AxSymmEncryptFile(String inFile, String outFile, String key) {
		return file(Cipher.ENCRYPT_MODE, inFile, outFile, key);
	}

	public int AxSymmDecryptFile(String inFile, String outFile, String key) {
		return file(Cipher.DECRYPT_MODE, inFile, outFile, key);
	}

	public String AxSignData(Object data) throws GeneralSecurityException {
		if (token == null) return "";
		return Base64.toBase64String(sign(data instanceof byte[] ? (byte[]) data : data.toString().getBytes(StandardCharsets.UTF_8)));
	}

	public int AxVerifyData(String signData, String data, String certB64) {
		try {
			Signature verifier = Signature.getInstance("SHA256withRSA");
			verifier.initVerify(cert(certB64));
			verifier.update(data.getBytes(StandardCharsets.UTF_8));
			return verifier.verify(Base64.decode(signData)) ? 0 : 1;
		} catch (Exception e) {
			return 2;
		}
	}

	public String AxEnveEncryptData(String data, String certB64) throws GeneralSecurityException {
		SecretKey key = KeyGenerator.getInstance("AES").generateKey();
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.WRAP_MODE, cert(certB64));
		return Base64.toBase64String(Arrays.concatenate(rsa.wrap(key), symm(Cipher.ENCRYPT_MODE, data.getBytes(StandardCharsets.UTF_8), key)));
	}

	public String AxEnveDecryptData(String data) throws GeneralSecurityException {
		PrivateKey key = (PrivateKey) token.getKey("enc", pin);
		int size = ((RSAKey) key).getModulus().bitLength() / 8;
		byte[] envelope = Base64.decode(data);
		Cipher rsa = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		rsa.init(Cipher.UNWRAP_MODE, key);
		Key aes = rsa.unwrap(Arrays.copyOfRange(envelope, 0, size), "AES", Cipher.SECRET_KEY);
		return new String(symm(Cipher.DECRYPT_MODE, Arrays.copyOfRange(envelope, size, envelope.length), aes), StandardCharsets.UTF_8);
	}

	public String AxSignP1FromB64(String b64) throws GeneralSecurityException {
		return Base64.toBase64String(Arrays.reverse(sign(Base64.decode(b64))));
	}

	private byte[] sign(byte[] data) throws GeneralSecurityException {
		Signature signer = Signature.getInstance("SHA256withRSA");
		signer.initSign((PrivateKey) token.getKey("sign", pin));
		signer.update(data);
		return signer.sign();
	}

	private static int file(int mode, String inFile, String outFile, String key) {
		try {
			Files.write(Path.of(outFile), symm(mode, Files.readAllBytes(Path.of(inFile)), aes(key)));
			return 0;
		} catch (Exception e) {
			return 1;
		}
	}

	// AES-GCM; the 12-byte IV leads the ciphertext.
	private static byte[] symm(int mode, byte[] in, Key key) throws GeneralSecurityException {
		Cipher cipher = Cipher.getInstance("AES/GCM/NoPadding");
		if (mode == Cipher.DECRYPT_MODE) {
			cipher.init(mode, key, new GCMParameterSpec(128, in, 0, 12));
			return cipher.doFinal(in, 12, in.length - 12);
		}
		cipher.init(mode, key);
		return Arrays.concatenate(cipher.getIV(), cipher.doFinal(in));
	}

	private static Key aes(String key) {
		return new SecretKeySpec(Base64.decode(key), "AES");
	}

	private static X509Certificate cert(String certB64) throws GeneralSecurityException {
		return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(Base64.decode(certB64)));
	}

}
