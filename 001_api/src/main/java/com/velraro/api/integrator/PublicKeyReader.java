package com.velraro.api.integrator;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.PublicKey;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;

/**
 * Reads the public key of an environment (UAT, PROD) from its X.509 certificate, the file
 * &lt;env&gt;.cer in the folder named by the system property ibl.cert.dir (default: the working
 * directory).
 */
public final class PublicKeyReader {

	public static PublicKey getPublicKey(String env) throws IOException, CertificateException {
		File file = new File(System.getProperty("ibl.cert.dir", "."), env + ".cer");
		try (InputStream in = new FileInputStream(file)) {
			return CertificateFactory.getInstance("X.509").generateCertificate(in).getPublicKey();
		}
	}

}
