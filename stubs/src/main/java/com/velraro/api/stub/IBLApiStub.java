package com.velraro.api.stub;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.RSADecrypter;
import com.sun.net.httpserver.HttpServer;
import com.velraro.api.integrator.data.IBLAPIRequest;

import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;
import java.util.HexFormat;
import java.util.Map;

/**
 * Stands in for the bank's IBL API, which cannot be had here. On POST it reads the body as an
 * IBLAPIRequest, recovers the AES key from its key with the test private key (test-private-key.pem
 * in the folder of the system property ibl.cert.dir, default stubs), decrypts its data with that
 * key, and answers {"data": JWE} holding the request's fields and a status, encrypted with the same
 * key. The port is the system property ibl.port (default 8080).
 */
public class IBLApiStub {

	public static void main(String[] args) throws Exception {
		HttpServer server = start(Integer.getInteger("ibl.port", 8080));
		System.out.println("IBL API stand-in listening on port " + server.getAddress().getPort());
	}

	public static HttpServer start(int port) throws Exception {
		String pem = Files.readString(Path.of(System.getProperty("ibl.cert.dir", "stubs"), "test-private-key.pem"));
		byte[] der = Base64.getDecoder().decode(pem.replaceAll("-----[^-]+-----|\\s", ""));
		PrivateKey privateKey = KeyFactory.getInstance("RSA").generatePrivate(new PKCS8EncodedKeySpec(der));
		ObjectMapper mapper = new ObjectMapper();
		HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
		server.createContext("/", exchange -> {
			int status = 200;
			String body;
			try {
				IBLAPIRequest request = mapper.readValue(exchange.getRequestBody(), IBLAPIRequest.class);
				JWEObject key = JWEObject.parse(request.getKey());
				key.decrypt(new RSADecrypter(privateKey));
				byte[] aesKey = HexFormat.of().parseHex(key.getPayload().toString());
				JWEObject data = JWEObject.parse(request.getData());
				data.decrypt(new AESDecrypter(aesKey));
				ObjectNode reply = (ObjectNode) mapper.readTree(data.getPayload().toString());
				reply.put("status", "SUCCESS");
				JWEObject response = new JWEObject(new JWEHeader(JWEAlgorithm.A256KW, EncryptionMethod.A256GCM),
						new Payload(reply.toString()));
				response.encrypt(new AESEncrypter(aesKey));
				body = mapper.writeValueAsString(Map.of("data", response.serialize()));
			} catch (Exception e) {
				status = 400;
				body = mapper.writeValueAsString(Map.of("error", e.toString()));
			}
			byte[] bytes = body.getBytes();
			exchange.getResponseHeaders().set("content-type", "application/json");
			exchange.sendResponseHeaders(status, bytes.length);
			exchange.getResponseBody().write(bytes);
			exchange.close();
		});
		server.start();
		return server;
	}

}
