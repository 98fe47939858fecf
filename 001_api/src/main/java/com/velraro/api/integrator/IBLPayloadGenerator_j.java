/*
 * Encrypts a JSON string for the IBL API in two layers, and decrypts the reply with the same AES
 * key. getIBLPayload makes a fresh 256-bit AES key and keeps it in the key field. It wraps the
 * key's hex text in an RSA-OAEP-256 JWE and encrypts the payload with the key itself, returning
 * both in an IBLAPIRequest as JSON. decrypt reads the stored key, so it must run on the same
 * instance after getIBLPayload, and each new getIBLPayload call replaces the key used for earlier
 * requests.
 */
package com.velraro.api.integrator;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.ObjectWriter;
import com.velraro.api.integrator.data.IBLAPIRequest;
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

/**
 * Instance-based variant that keeps the generated AES key in this object so
 * that the response can be decrypted with the same instance.
 */
public final class IBLPayloadGenerator_j {
	/**
	 * Written by every getIBLPayload call and read by decrypt; null before the first call.
	 */
	SecretKey key = null;
	IBLAPIRequest iblRequest;
	String env;
	String encodedKey = null;

	public String getIBLPayload(String payload ,String env) throws Exception {
		String json = null;
		IBLAPIRequest iblRequest = new IBLAPIRequest();
		try {
			// 256 bits gives the 32-byte key that A256KW needs in the AESEncrypter below.
			KeyGenerator keyGen = KeyGenerator.getInstance("AES");
			keyGen.init(256);
			key = keyGen.generateKey();
			byte[] rawData = key.getEncoded();
			// The 32 bytes become 64 hex characters; this text, not the raw bytes, is what the RSA
			// layer encrypts.
			String encodedKey = hex(rawData);
			String encKey = encryptSymmKey(encodedKey , env);
			iblRequest.setKey(encKey);
			iblRequest.setBit(0);
			Payload pl = new Payload(payload);
			JWEHeader jweHeader = new JWEHeader.Builder(JWEAlgorithm.A256KW, EncryptionMethod.A256GCM).build();
			JWEObject jweObject = new JWEObject(jweHeader, pl);
			// With A256KW the AES key only wraps a random content key, and the payload is sealed
			// with A256GCM under that content key.
			jweObject.encrypt(new AESEncrypter(key));
			String encryptedPayload = jweObject.serialize();
			iblRequest.setData(encryptedPayload);
			ObjectWriter ow = new ObjectMapper().writer().withDefaultPrettyPrinter();
			json = ow.writeValueAsString(iblRequest);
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

	public String decrypt(String encryptedResponse) throws Exception {
		try {
			JWEObject decJweObject = JWEObject.parse(encryptedResponse);
			// The reply must have been encrypted with the key set by the latest getIBLPayload on
			// this instance.
			decJweObject.decrypt(new AESDecrypter(key));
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
	 * Returns a compact JWE holding the hex key text, encrypted to the RSA public key
	 * PublicKeyReader gives for env; a non-RSA key fails the cast and ends up as IBLPL0006.
	 */
	private String encryptSymmKey(String symmkey , String env) throws Exception {

		RSAPublicKey publicKey = (RSAPublicKey) PublicKeyReader.getPublicKey(env);
		Payload pl = new Payload(symmkey);
		JWEHeader jweHeader = new JWEHeader.Builder(JWEAlgorithm.RSA_OAEP_256, EncryptionMethod.A256GCM).build();
		JWEObject jweObject = new JWEObject(jweHeader, pl);
		jweObject.encrypt(new RSAEncrypter(publicKey));
		String encryptedPayload = jweObject.serialize();

		return encryptedPayload;

	}

	/**
	 * Writes two lowercase hex digits per byte, unsigned: 10 becomes "0a" and -1 becomes "ff".
	 */
	private static String hex(byte[] bytes) {
		StringBuilder result = new StringBuilder();

		for (byte aByte : bytes) {
			result.append(String.format("%02x", aByte));
		}

		return result.toString();
	}

	/**
	 * Turns each pair of hex characters into one byte, so "0aff" gives 0*16+10 = 10 and 15*16+15 =
	 * 255, stored as -1; an empty string returns null.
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
