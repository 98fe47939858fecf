/*
 * Checks both payload generators against the test RSA key pair kept in the folder named by
 * ibl.cert.dir. The static generator returns an envelope holding the request and its hex key. The
 * instance generator returns only the request and keeps the key for its own decrypt. Each failure
 * is expected to surface as an exception whose message starts with an IBLPL code.
 */
package com.velraro.api.integrator;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.crypto.RSADecrypter;

import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.function.Executable;
import org.junit.jupiter.api.io.TempDir;

class IBLPayloadGeneratorTest {

	static final String PAYLOAD = "{\"testP\":\"test\"}";

	/** The AES key that the envelope's RSA-encrypted key holds, opened with the test private key. */
	static String unwrapKey(JsonNode request) throws Exception {
		String pem = Files.readString(Path.of(System.getProperty("ibl.cert.dir"), "test-private-key.pem"));
		// The regex removes the PEM BEGIN and END lines and all whitespace, so only the Base64
		// PKCS#8 body is decoded.
		byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----|\\s", ""));
		JWEObject jwe = JWEObject.parse(request.get("key").asText());
		jwe.decrypt(new RSADecrypter(KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der))));
		return jwe.getPayload().toString();
	}

	@Test
	void staticEnvelopeCarriesTheKeyThatDecryptsIt() throws Exception {
		JsonNode envelope = new ObjectMapper().readTree(IBLPayloadGenerator_nj.getIBLPayload(PAYLOAD, "UAT"));
		JsonNode request = envelope.get("request");
		String key = envelope.get("key").asText();
		// 64 hex characters encode a 32-byte AES key, and unwrapping the request's key must give
		// back this same text.
		assertEquals(64, key.length());
		assertEquals(key, unwrapKey(request));
		assertEquals(0, request.get("bit").asInt());
		assertEquals(PAYLOAD, IBLPayloadGenerator_nj.decrypt(request.get("data").asText(), key));
	}

	@Test
	void instanceDecryptsWithTheKeyItSent() throws Exception {
		IBLPayloadGenerator_j generator = new IBLPayloadGenerator_j();
		JsonNode request = new ObjectMapper().readTree(generator.getIBLPayload(PAYLOAD, "PROD"));
		String data = request.get("data").asText();
		assertEquals(0, request.get("bit").asInt());
		assertEquals(PAYLOAD, IBLPayloadGenerator_nj.decrypt(data, unwrapKey(request)));
		assertEquals(PAYLOAD, generator.decrypt(data));
	}

	@Test
	void failuresCarryTheirCodes(@TempDir Path dir) throws Exception {
		// An environment without a usable certificate, here DEV, is expected to fail with
		// IBLPL0002.
		assertCode("IBLPL0002", () -> IBLPayloadGenerator_nj.getIBLPayload(PAYLOAD, "DEV"));
		String certDir = System.getProperty("ibl.cert.dir");
		Files.writeString(dir.resolve("UAT.cer"), "no certificate");
		// The property is global to the JVM, so the finally block puts it back before the next
		// call reads the real UAT.cer again.
		System.setProperty("ibl.cert.dir", dir.toString());
		try {
			assertCode("IBLPL0003", () -> IBLPayloadGenerator_nj.getIBLPayload(PAYLOAD, "UAT"));
		} finally {
			System.setProperty("ibl.cert.dir", certDir);
		}
		JsonNode request = new ObjectMapper().readTree(IBLPayloadGenerator_nj.getIBLPayload(PAYLOAD, "UAT")).get("request");
		String data = request.get("data").asText();
		String otherKey = "0".repeat(64);
		// The expected codes are IBLPL0007 for text that is not a JWE, IBLPL0008 for a
		// 16-hex-digit key, and IBLPL0009 for a 64-hex-digit key the data was not encrypted with.
		assertCode("IBLPL0007", () -> IBLPayloadGenerator_nj.decrypt("no JWE", otherKey));
		assertCode("IBLPL0008", () -> IBLPayloadGenerator_nj.decrypt(data, "00112233445566ff"));
		assertCode("IBLPL0009", () -> IBLPayloadGenerator_nj.decrypt(data, otherKey));
	}

	static void assertCode(String code, Executable call) {
		// Only the prefix is checked, so a message may carry more detail after its code.
		String message = assertThrows(Exception.class, call).getMessage();
		assertTrue(message.startsWith(code), message);
	}

}
