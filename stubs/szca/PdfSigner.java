// Stand-in for the PDF signing control SZCAPDFSignCom.SZCAPdfSigner.1: the seal picture
// stored in the key is the file stubs/seal.png.
package szca;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import org.bouncycastle.util.encoders.Base64;

public class PdfSigner {
	public String GetSealDataFromKey() throws IOException {
		return Base64.toBase64String(Files.readAllBytes(Path.of("stubs/seal.png")));
	}
}
