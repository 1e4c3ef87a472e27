package com.garletia.adapter.module.salesforce;

import com.sforce.ws.ConnectorConfig;

/**
 * Configures SAPHttpTransport as the default transport type of ConnectorConfig, for running on NetWeaver.
 *
 */
public class TransportConfigurator {

	public void configureNetweaverHttpTransport(){
		// This default is static, so it applies to every ConnectorConfig created afterwards in the
		// process.
		ConnectorConfig.setDefaultTransport(SAPHttpTransport.class);
	}
	
}
