/*
 * Static helpers that encrypt a JSON request for the IBL API and decrypt its response, keeping no
 * state between calls. getIBLPayload builds a fresh AES-256 key and seals the key's hex text to
 * env's RSA public key. It also encrypts the payload under that key and returns JSON of an
 * IBLPayload holding the request and the hex key. The caller must keep that hex key and pass it
 * with the response to decrypt, which rebuilds the AES key from it; every call makes a new key.
 */
package com.velraro.api.integrator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.velraro.api.integrator.data.IBLAPIRequest;
import com.velraro.api.integrator.data.IBLPayload;
import com.nimbusds.jose.EncryptionMethod;
import com.nimbusds.jose.JOSEException;
import com.nimbusds.jose.JWEAlgorithm;
import com.nimbusds.jose.JWEHeader;
import com.nimbusds.jose.JWEObject;
import com.nimbusds.jose.KeyLengthException;
import com.nimbusds.jose.Payload;
import com.nimbusds.jose.crypto.AESDecrypter;
import com.nimbusds.jose.crypto.AESEncrypter;
import com.nimbusds.jose.crypto.RSAEncrypter;

import java.io.FileNotFoundException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.CertificateException;
import java.security.interfaces.RSAPublicKey;
import java.text.ParseException;

import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public final class IBLPayloadGenerator_nj {
	SecretKey key = null;
	IBLAPIRequest iblRequest;
	String env;
	String encodedKey = null;

	/**
	 * This function should be used for generating Request payload for accessing IBL
	 * APIs.
	 * 
	 * @param payload
	 * @param env
	 * @return IBLPayload serialized as JSON
	 * @throws Exception
	 */

	public static String getIBLPayload(String payload, String env) throws Exception {
		String json = null;
		IBLAPIRequest iblRequest = new IBLAPIRequest();
		try {
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);
		    // The key is local to this call, so the hex key in the returned JSON is the only way
		    // to decrypt the reply.
		    SecretKey key = keyGen.generateKey();
			byte[] rawData = key.getEncoded();
			// The 32 bytes become 64 hex characters; the same string is RSA-encrypted into the
			// request and also returned as IBLPayload's key.
			String encodedKey = hex(rawData);
			String encKey = encryptSymmKey(encodedKey, env);
			iblRequest.setKey(encKey);
	        iblRequest.setBit(0);
			Payload pl = new Payload(payload);
			JWEHeader jweHeader = new JWEHeader.Builder(JWEAlgorithm.A256KW, EncryptionMethod.A256GCM).build();
			JWEObject jweObject = new JWEObject(jweHeader, pl);
			// The AES key wraps a random content key (A256KW), and the payload is encrypted with
			// A256GCM under that content key.
			jweObject.encrypt(new AESEncrypter(key));
			String encryptedPayload = jweObject.serialize();
			iblRequest.setData(encryptedPayload);
			// The outer envelope pairs the request to send with the key the caller keeps for
			// decrypt.
			IBLPayload iblPayload = new IBLPayload();
			iblPayload.setRequest(iblRequest);
			iblPayload.setKey(encodedKey);
			ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			json = ow.writeValueAsString(iblPayload);
			return json;
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0001: Unable to generate payload " + e);
		} catch (FileNotFoundException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0002: Unable to generate payload " + e);
		} catch (CertificateException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0003: Unable to generate payload " + e);
		} catch (JOSEException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0004: Unable to generate payload " + e);
		} catch (JsonProcessingException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0005: Unable to generate payload " + e);
		} catch (Exception e) {
			e.printStackTrace();
			throw new Exception("IBLPL0006: Unable to generate payload " + e);
		}
	}

	/**
	 * This function should be used for decrypting the encrypted response. Please
	 * store the encodedKey generated while using <code> getIBLPayload </code>
	 * function and use it in decrypt function
	 * 
	 * @param encryptedResponse
	 * @param encodedKey
	 * @return
	 * @throws Exception
	 */
	public static String decrypt(String encryptedResponse, String encodedKey) throws Exception {
		try {
			// 64 hex characters give back the 32-byte key from getIBLPayload; for example, "0aff"
			// starts with the bytes 10 and -1.
			byte[] decodedKey = parseHexStr2Byte(encodedKey);
			SecretKey originalKey = new SecretKeySpec(decodedKey, 0, decodedKey.length, "AES");
			JWEObject decJweObject = JWEObject.parse(encryptedResponse);
			// A key of the wrong length makes AESDecrypter throw KeyLengthException, which is
			// caught before JOSEException because it is a subclass.
			decJweObject.decrypt(new AESDecrypter(originalKey));
			Payload pl = decJweObject.getPayload();
			return pl.toString();
		} catch (ParseException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0007: Unable to generate payload " + e);
		} catch (KeyLengthException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0008: Unable to generate payload " + e);
		} catch (JOSEException e) {
			e.printStackTrace();
			throw new Exception("IBLPL0009: Unable to generate payload " + e);
		}

	}

	/**
	 * The JWE payload is the hex key text, so only the holder of the matching RSA private key can
	 * read it; a non-RSA key from PublicKeyReader fails the cast.
	 */
	private static String encryptSymmKey(String symmkey, String env) throws Exception {
		RSAPublicKey publicKey = (RSAPublicKey) PublicKeyReader.getPublicKey(env);
		Payload pl = new Payload(symmkey);
		JWEHeader jweHeader = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).build();
		JWEObject jweObject = new JWEObject(jweHeader, pl);
		jweObject.encrypt(new RSAEncrypter(publicKey));
		String encryptedPayload = jweObject.serialize();

		return encryptedPayload;

	}

	/**
	 * %02x writes each byte unsigned as two lowercase digits: 10 gives "0a" and -1 gives "ff".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();
		for (byte aByte : bytes) {
			result.append(String.format("%02x", aByte));
		}
		return result.toString();
	}

	/**
	 * The inverse of hex: character pairs become bytes, and "ff" gives 15*16+15 = 255, stored as
	 * -1; an empty string returns null.
	 */
	private static byte[] parseHexStr2Byte(String hexStr) {
		if (hexStr.length() < 1)
			return null;
		byte[] result = new byte[hexStr.length() / 2];
		for (int i = 0; i < hexStr.length() / 2; i++) {
			int high = Integer.parseInt(hexStr.substring(i * 2, i * 2 + 1), 16);
			int low = Integer.parseInt(hexStr.substring(i * 2 + 1, i * 2 + 2), 16);
			result[i] = (byte) (high * 16 + low);
		}
		return result;
	}

}
