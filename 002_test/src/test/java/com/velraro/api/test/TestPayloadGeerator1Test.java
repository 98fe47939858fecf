/*
 * Starts IBLApiStub on a free port, points ibl.url at it, and checks that
 * TestPayloadGeerator1.main prints the stub's decrypted reply.
 */
package com.velraro.api.test;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.sun.net.httpserver.HttpServer;
import com.velraro.api.stub.IBLApiStub;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.jupiter.api.Test;

class TestPayloadGeerator1Test {

	@Test
	void mainPrintsTheDecryptedReplyOfTheStandIn() throws Exception {
		// Port 0 makes the system pick a free port, and the URL is set before main runs.
		HttpServer server = IBLApiStub.start(0);
		System.setProperty("ibl.url", "http://localhost:" + server.getAddress().getPort() + "/");
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		System.setOut(new PrintStream(printed, true));
		try {
			TestPayloadGeerator1.main(new String[0]);
		} finally {
			System.setOut(out);
			// Stopping in finally frees the port even when main fails.
			server.stop(0);
		}
		assertTrue(printed.toString().contains("decrpted response     {\"Customerid\":\"XXXXXXXXXXX\",\"CustomerRefNumber\":\"XXXXXXXXXXXXX\""),
				printed.toString());
	}

}
