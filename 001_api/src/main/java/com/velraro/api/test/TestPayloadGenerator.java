package com.velraro.api.test;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.velraro.api.integrator.IBLPayloadGenerator_nj;
import com.velraro.api.integrator.data.IBLPayload;

public class TestPayloadGenerator {

	public static void main(String[] args) {
		
		String iblpayload;
		try {
			// Builds a request for the UAT environment from a small JSON body and prints the
			// resulting envelope, then decrypts its request's data back with the key it carries.
			iblpayload = IBLPayloadGenerator_nj.getIBLPayload("{\"testP\":\"test\"}" , "UAT");
			System.out.println("encrypted payload is "+iblpayload);
			ObjectMapper mapper = new ObjectMapper();
			IBLPayload respPl = mapper.readValue(iblpayload, IBLPayload.class);
			System.out.println(IBLPayloadGenerator_nj.decrypt(respPl.getRequest().getData(), respPl.getKey()));
		}  catch (Exception e) {
			e.printStackTrace();
		}
		
	}

	
}
