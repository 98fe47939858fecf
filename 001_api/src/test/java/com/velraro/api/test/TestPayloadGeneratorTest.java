/*
 * Runs TestPayloadGenerator.main with standard output captured and expects the decrypted test
 * payload on the last printed line.
 */
package com.velraro.api.test;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestPayloadGeneratorTest {

	@Test
	void mainPrintsTheDecryptedPayloadLast() {
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Autoflush sends each println to the buffer, and the finally block restores the console
		// even if main throws.
		System.setOut(new PrintStream(printed, true));
		try {
			TestPayloadGenerator.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String[] lines = printed.toString().split("\\R");
		assertEquals("{\"testP\":\"test\"}", lines[lines.length - 1]);
	}

}
