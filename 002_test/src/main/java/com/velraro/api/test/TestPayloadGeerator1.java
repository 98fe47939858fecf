/*
 * Builds a sample JSON request, converts it with IBLPayloadGenerator_j for "PROD", posts the
 * result with Unirest to the URL held in the ibl.url system property, then maps the reply to
 * IBLAPIRequest and decrypts its data field with the same generator instance.
 */
package com.velraro.api.test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velraro.api.integrator.IBLPayloadGenerator_j;
import com.velraro.api.integrator.data.IBLAPIRequest;

import kong.unirest.HttpResponse;
import kong.unirest.Unirest;

public class TestPayloadGeerator1 {

	public static void main(String[] args) {

		try {
			
			String payload = "{\n" + 
					"  \"Customerid\": \"XXXXXXXXXXX\",\n" + 
					"  \"CustomerRefNumber\": \"XXXXXXXXXXXXX\",\n" + 
					"  \"DebitAccountNo\": \"XXXXXXXXXXXXXXX\",\n" + 
					"  \"CreditAccountNumber\": \"XXXXXXXXXXXXXX\",\n" + 
					"  \"BeneficiaryBankIFSCCode\": \"XXXXXXXXXXXXXX\"\n" + 
					"}";

			
			IBLPayloadGenerator_j ipg = new IBLPayloadGenerator_j();

			// The printed elapsed milliseconds cover only payload generation, not the HTTP call.
			long start = System.currentTimeMillis();
			String iblpayload = ipg.getIBLPayload(payload, "PROD");
			System.out.println("IBL Payload: " + iblpayload);
			System.out.println(System.currentTimeMillis() - start);

			// API CAll
			
			
			HttpResponse<String> response = Unirest.post(
					System.getProperty("ibl.url"))
					  .header("IBL-client-id", "XXXXXXXXXXXXXXXXXX")
					  .header("IBL-client-secret", "XXXXXXXXXXXXXXXXXXX")
					  .header("content-type", "application/json")
					  .header("cache-control", "no-cache")
					  .body(iblpayload)
					  .asString();



			String responseBody = response.getBody();
			System.out.println(responseBody);

			// Decrypt Response
			ObjectMapper mapper = new ObjectMapper();

			// The reply body must be JSON that maps onto IBLAPIRequest; otherwise readValue throws
			// and the catch block reports it.
			IBLAPIRequest respPl = mapper.readValue(response.getBody(), IBLAPIRequest.class);

			String decryptedResponse = ipg.decrypt(respPl.getData());
			System.out.println("decrpted response     " + decryptedResponse);
		} catch (Exception e) {
			// An exception from generation, the request, parsing or decryption ends the run after
			// its stack trace prints.
			e.printStackTrace();
		}
		


	}

}
