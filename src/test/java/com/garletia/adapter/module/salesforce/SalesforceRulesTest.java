/*
 * Tests three rules of the Salesforce module: how SObjects.parse groups sObjects elements by type,
 * which failures SalesforcePIModule.retryOn accepts, and the HTTP transport behaviour. For the
 * transport, after TransportConfigurator runs, ConnectorConfig must create an SAPHttpTransport
 * that posts requests and reads answers. That test starts an in-process HTTP server on the
 * loopback address which echoes the method, the SOAPAction header and the body, and answers 500 on
 * /fail.
 */
package com.garletia.adapter.module.salesforce;

import static com.garletia.adapter.TestHost.channel;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.garletia.adapter.helper.XML;
import com.sforce.soap.partner.fault.ExceptionCode;
import com.sforce.soap.partner.fault.UnexpectedErrorFault;
import com.sforce.ws.ConnectorConfig;
import com.sforce.ws.transport.Transport;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;

import org.junit.Test;
import org.mule.api.MessagingException;
import org.mule.api.MuleEvent;

public class SalesforceRulesTest {

	/**
	 * Parses the XML text with the project's XML helper and passes the DOM to SObjects.parse. The
	 * result maps a type name to one field map per object.
	 */
	private static Map<String, List<Map<String, String>>> parse(String xml) throws Exception {
		return SObjects.parse(XML.parse(new ByteArrayInputStream(xml.getBytes("UTF-8"))));
	}

	@Test
	public void sObjectsTakeTheirTypeFromTheAttributeOrTheElement() throws Exception {
		// The first sObjects takes its type from xsi:type with the "sf:" prefix dropped. The
		// second, in another namespace, takes it from a child type element, and neither the type
		// element nor the whitespace between children becomes a field.
		Map<String, List<Map<String, String>>> objects = parse("<r xmlns:xsi=\"x\"><sObjects xsi:type=\"sf:Account\"><Name>A</Name></sObjects>"
				+ "<ns:sObjects xmlns:ns=\"n\">\n <type>Contact</type>\n <LastName>C</LastName>\n</ns:sObjects></r>");
		assertEquals("[{Name=A}]", objects.get("Account").toString());
		assertEquals("[{LastName=C}]", objects.get("Contact").toString());
		try {
			// With neither a type attribute nor a type element, parsing must fail with exactly
			// this message.
			parse("<r><sObjects><Name>A</Name></sObjects></r>");
			fail("no failure");
		} catch (IllegalArgumentException e) {
			assertEquals("Cannot access type attribute", e.getMessage());
		}
	}

	@Test
	public void onlyRequestLimitFailuresAreRetried() throws Exception {
		SalesforcePIModule module = new SalesforcePIModule(channel("SalesforceReceiver", "RetryReceiver"));
		UnexpectedErrorFault limit = new UnexpectedErrorFault();
		limit.setExceptionCode(ExceptionCode.REQUEST_LIMIT_EXCEEDED);
		UnexpectedErrorFault other = new UnexpectedErrorFault();
		other.setExceptionCode(ExceptionCode.UNKNOWN_EXCEPTION);
		// These two are retried: a REQUEST_LIMIT_EXCEEDED fault, and a NoSuchElementException
		// whose message mentions the TotalRequests limit, each wrapped in a Mule
		// MessagingException.
		assertTrue(module.retryOn(new MessagingException((MuleEvent) null, limit)));
		assertTrue(module.retryOn(new MessagingException((MuleEvent) null, new NoSuchElementException("TotalRequests Limit exceeded"))));
		assertFalse(module.retryOn(new MessagingException((MuleEvent) null, other)));
		assertFalse(module.retryOn(new MessagingException((MuleEvent) null, new NoSuchElementException("no element"))));
		// The same limit fault is not retried when passed unwrapped, so here the
		// MessagingException wrapper decides the result.
		assertFalse(module.retryOn(limit));
		module.dispose();
	}

	@Test
	public void theConfiguredTransportPostsAndReadsTheAnswer() throws Exception {
		// Port 0 lets the system choose a free port, which the test reads back through getAddress.
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream request = new ByteArrayOutputStream();
			InputStream in = exchange.getRequestBody();
			for (int b = in.read(); b >= 0; b = in.read()) {
				request.write(b);
			}
			byte[] answer = (exchange.getRequestMethod() + " " + exchange.getRequestHeaders().getFirst("SOAPAction") + " " + request).getBytes("UTF-8");
			// The answer echoes the request, so the test can check what the transport sent, and
			// the /fail path forces a non-200 status.
			exchange.sendResponseHeaders(exchange.getRequestURI().getPath().equals("/fail") ? 500 : 200, answer.length);
			exchange.getResponseBody().write(answer);
			exchange.close();
		});
		server.start();
		try {
			// This must run before post calls ConnectorConfig.createTransport, because post
			// asserts that the transport it gets is an SAPHttpTransport.
			new TransportConfigurator().configureNetweaverHttpTransport();
			String url = "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort();
			assertEquals("POST login <login/>", post(url + "/soap", true));
			// The 500 answer is read from the error stream, so the body is the same echo while
			// isSuccessful reports false.
			assertEquals("POST login <login/>", post(url + "/fail", false));
		} finally {
			server.stop(0);
		}
	}

	private static String post(String url, boolean successful) throws Exception {
		Transport transport = new ConnectorConfig().createTransport();
		assertTrue(transport instanceof SAPHttpTransport);
		OutputStream out = transport.connect(url, "login");
		out.write("<login/>".getBytes("UTF-8"));
		// Closing the stream completes the request body before getContent asks for the response
		// code.
		out.close();
		InputStream in = transport.getContent();
		assertEquals(successful, transport.isSuccessful());
		ByteArrayOutputStream answer = new ByteArrayOutputStream();
		for (int b = in.read(); b >= 0; b = in.read()) {
			answer.write(b);
		}
		return answer.toString("UTF-8");
	}
}
