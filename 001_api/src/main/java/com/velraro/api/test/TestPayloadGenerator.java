package com.velraro.api.test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velraro.api.integrator.IBLPayloadGenerator_nj;
import com.velraro.api.integrator.data.IBLAPIRequest;

public class TestPayloadGenerator {

	public static void main(String[] args) {
		
		String iblpayload;
		try {
			// Builds a request for the UAT environment from a small JSON body and prints the
			// resulting envelope before a decrypt attempt.
			iblpayload = IBLPayloadGenerator_nj.getIBLPayload("{\"testP\":\"test\"}" , "UAT");
			System.out.println("encrypted payload is "+iblpayload);
			ObjectMapper mapper = new ObjectMapper();
			IBLAPIRequest respPl = mapper.readValue(iblpayload, IBLAPIRequest.class);
			System.out.println(IBLPayloadGenerator_nj.decrypt(respPl.getData(), "sdf"));
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
}
