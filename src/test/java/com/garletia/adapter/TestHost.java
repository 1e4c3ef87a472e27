package com.garletia.adapter;

import com.garletia.adapter.ra.SalesforceAdapter;
import com.garletia.adapter.ra.XIMessageRecordImpl;
import com.sap.aii.af.AdapterFramework;
import com.sap.aii.af.service.cpa.Channel;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.InputStream;
import java.io.PrintStream;
import java.util.Properties;

import javax.resource.cci.Record;

/**
 * Runs the adapter as the SAP stand-in's AdapterFramework does, with the example's channels.
 */
public final class TestHost {
	public interface Job {
		void run() throws Exception;
	}

	private TestHost() {
	}

	/**
	 * The example channel exampleId under the id, with the given keys set (key, value, ...).
	 */
	public static Channel channel(String exampleId, String id, String... keyValues) throws Exception {
		Properties example = new Properties();
		InputStream in = new FileInputStream("stubs/example/channels.properties");
		example.load(in);
		in.close();
		Properties properties = new Properties();
		for (String key : example.stringPropertyNames()) {
			if (key.startsWith(exampleId + ".")) {
				properties.setProperty(id + key.substring(exampleId.length()), example.getProperty(key));
			}
		}
		for (int i = 0; i < keyValues.length; i += 2) {
			properties.setProperty(id + "." + keyValues[i], keyValues[i + 1]);
		}
		AdapterFramework.bindLocking();
		return AdapterFramework.loadChannels(properties).get(id);
	}

	/**
	 * What the job printed (monitoring, audit, Integration Server); it is printed on too.
	 */
	public static String printed(Job job) throws Exception {
		PrintStream original = System.out;
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setOut(new PrintStream(out, true, "UTF-8"));
		try {
			job.run();
		} finally {
			System.setOut(original);
			original.print(out.toString("UTF-8"));
		}
		return out.toString("UTF-8");
	}

	/**
	 * Sends the payload to the receiver channel; the response payload of a Call, or null.
	 */
	public static String send(SalesforceAdapter adapter, Channel channel, String function, String action, String payload) throws Exception {
		Record response = AdapterFramework.send(adapter, channel, function, action, payload.getBytes("UTF-8"));
		return response == null ? null : new String(((XIMessageRecordImpl) response).getXIMessage().getMainPayload().getContent(), "UTF-8");
	}

	/**
	 * Accounts named and numbered prefix-1 ... prefix-count, with more fields in each, under the root.
	 */
	public static String accounts(String root, String prefix, int count, String moreFields) {
		StringBuilder builder = new StringBuilder("<ns0:" + root + " xmlns:ns0=\"urn:test\">\n");
		for (int i = 1; i <= count; i++) {
			builder.append("  <sObjects type=\"Account\">\n    <Name>").append(prefix).append(' ').append(i).append("</Name>\n    <AccountNumber>")
					.append(prefix).append('-').append(i).append("</AccountNumber>").append(moreFields).append("\n  </sObjects>\n");
		}
		return builder.append("</ns0:").append(root).append('>').toString();
	}
}
