/*
 * Drives a receiver channel of the Salesforce adapter end to end through the test host: each test
 * sends payloads with the "Send" (asynchronous) or "Call" (synchronous) function and checks the
 * response, the printed log or the query results. All tests share one adapter and one receiver
 * channel, added once before the class and removed after it, so records created by one test stay
 * visible to later ones. Each test therefore marks its records with its own Industry, name or
 * AccountNumber prefix, and its queries filter on that mark so the counts cover only its own
 * records.
 */
package com.garletia.adapter.ra;

import static com.garletia.adapter.TestHost.accounts;
import static com.garletia.adapter.TestHost.channel;
import static com.garletia.adapter.TestHost.printed;
import static com.garletia.adapter.TestHost.send;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.sap.aii.af.service.cpa.Channel;

import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.List;

import javax.resource.ResourceException;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class ReceiverChannelTest {
	/**
	 * Shared by every test, so the channel registered in start() is the one each send goes
	 * through.
	 */
	private static final SalesforceAdapter ADAPTER = new SalesforceAdapter();
	private static Channel receiver;

	@BeforeClass
	public static void start() throws Exception {
		// Must run before any test sends, because send resolves the interaction from a channel the
		// adapter has been told about.
		receiver = channel("SalesforceReceiver", "Receiver");
		ADAPTER.channelAdded(receiver);
	}

	@AfterClass
	public static void stop() {
		ADAPTER.channelRemoved(receiver);
	}

	/**
	 * Wraps a SOQL WHERE clause in a QueryAccounts request and returns the synchronous response
	 * text; the selected fields are the ones the assertions look for.
	 */
	private static String query(String where) throws Exception {
		return send(ADAPTER, receiver, "Call", "QueryAccounts",
				"<ns0:QueryAccounts xmlns:ns0=\"urn:test\"><query>SELECT Id, Name, AccountNumber, Industry FROM Account WHERE " + where + "</query></ns0:QueryAccounts>");
	}

	/**
	 * Inserts the externalIDFieldName element at the first line break, just after the root start
	 * tag, so the same generated accounts payload becomes an upsert keyed on AccountNumber.
	 */
	private static String upsert(String accounts) {
		return accounts.replaceFirst("\n", "<externalIDFieldName>AccountNumber</externalIDFieldName>\n");
	}

	/**
	 * The AssertionError from fail() is not a ResourceException, so it escapes the catch and a
	 * call that succeeds still fails the test; on failure, every given part must occur in the
	 * message.
	 */
	private static void assertFails(String function, String action, String payload, String... parts) throws Exception {
		try {
			send(ADAPTER, receiver, function, action, payload);
			fail("no failure");
		} catch (ResourceException e) {
			for (String part : parts) {
				assertTrue(e.getMessage(), e.getMessage().contains(part));
			}
		}
	}

	@Test
	public void queryAnswersTheRecordsUnderTheChannelsRootElement() throws Exception {
		send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Query", 2, "<Industry>Query</Industry>"));
		String response = query("Industry = 'Query'");
		assertTrue(response, response.contains("<n1:QueryAccountsResponse xmlns=\"urn:enterprise.soap.sforce.com\""));
		assertTrue(response, response.contains("xmlns:n1=\"urn:garletia:salesforce:accounts\""));
		assertTrue(response, response.contains("<records xsi:type=\"sf:Account\""));
		// Name and AccountNumber are adjacent, which pins both the field order of the select and
		// the "Query 1"/"Query-1" numbering of the generated records.
		assertTrue(response, response.contains("<sf:Name>Query 1</sf:Name><sf:AccountNumber>Query-1</sf:AccountNumber>"));
		assertTrue(response, response.contains("<sf:AccountNumber>Query-2</sf:AccountNumber>"));
		assertTrue(response, response.contains("<size>2</size>"));
	}

	@Test
	public void createWithSendAnswersNothingAndLandsTheRecords() throws Exception {
		// A Send answers null; the odd values check type conversion on the way back, e.g. 012 is
		// read as the number 12 and 1500000.00 comes back as 1500000.0.
		assertNull(send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Create", 3,
				"<Industry>Create</Industry><AnnualRevenue>1500000.00</AnnualRevenue><NumberOfEmployees>012</NumberOfEmployees>")));
		assertTrue(query("Industry = 'Create'").contains("<size>3</size>"));
		String typed = send(ADAPTER, receiver, "Call", "QueryAccounts", "<q><query>SELECT AnnualRevenue, NumberOfEmployees FROM Account WHERE Industry = 'Create'</query></q>");
		assertTrue(typed, typed.contains("<sf:AnnualRevenue>1500000.0</sf:AnnualRevenue><sf:NumberOfEmployees>12</sf:NumberOfEmployees>"));
	}

	@Test
	public void createOfMoreThan200RecordsGoesThroughBulk() throws Exception {
		// 201 is one above 200, the smallest count that takes the bulk path; the path is seen only
		// through the printed output.
		String printed = printed(() -> send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Bulk", 201, "<Industry>Bulk</Industry>")));
		assertTrue(printed, printed.contains("invoking bulk operation"));
		assertTrue(query("Industry = 'Bulk'").contains("<size>201</size>"));
	}

	@Test
	public void upsertUpdatesTheMatchingRecordAndCreatesTheNewOne() throws Exception {
		send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Upsert", 1, "<Industry>Old</Industry>"));
		// Upsert-1 exists with Industry Old and Upsert-2 does not, so one upsert must both update
		// and create, leaving two records with Industry New.
		send(ADAPTER, receiver, "Send", "UpsertAccounts", upsert(accounts("UpsertAccounts", "Upsert", 2, "<Industry>New</Industry>")));
		assertTrue(query("AccountNumber = 'Upsert-1'").contains("<sf:Industry>New</sf:Industry>"));
		assertTrue(query("Industry = 'New'").contains("<size>2</size>"));
	}

	@Test
	public void upsertOfMoreThan200RecordsGoesThroughBulk() throws Exception {
		send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "BulkUpsert", 1, ""));
		String printed = printed(() -> send(ADAPTER, receiver, "Send", "UpsertAccounts",
				upsert(accounts("UpsertAccounts", "BulkUpsert", 201, "<Industry>BulkUpsert</Industry>"))));
		assertTrue(printed, printed.contains("invoking bulk operation"));
		assertTrue(query("Industry = 'BulkUpsert'").contains("<size>201</size>"));
		// The pre-existing BulkUpsert-1 must be updated by the bulk upsert, not duplicated.
		assertTrue(query("AccountNumber = 'BulkUpsert-1'").contains("<size>1</size>"));
	}

	@Test
	public void deleteRemovesTheRecordsNamed() throws Exception {
		send(ADAPTER, receiver, "Send", "CreateAccounts", accounts("CreateAccounts", "Delete", 3, "<Industry>Delete</Industry>"));
		String response = query("Industry = 'Delete'");
		String[] ids = new String[3];
		// Each pass skips past the next "<sf:Id>" (7 characters) and reads up to the following
		// '<', so the three ids are taken in response order.
		for (int i = 0; i < 3; i++) {
			response = response.substring(response.indexOf("<sf:Id>") + 7);
			ids[i] = response.substring(0, response.indexOf('<'));
		}
		// The padded third id checks that surrounding whitespace in an Id is tolerated; only
		// ids[1] should remain.
		assertNull(send(ADAPTER, receiver, "Send", "DeleteAccounts", "<d>\n  <Id>" + ids[0] + "</Id>\n  <Id> " + ids[2] + " </Id>\n</d>"));
		response = query("Industry = 'Delete'");
		assertTrue(response, response.contains("<size>1</size>") && response.contains(ids[1]));
	}

	@Test
	public void actionsAreRoutedByExactNameThenByPrefix() throws Exception {
		String query = "<q><query>SELECT Id FROM Account WHERE Name = 'Nobody'</query></q>";
		// "query" matches an operation exactly and "QUERYAccounts" by its prefix regardless of
		// case; both must answer an empty result.
		assertTrue(send(ADAPTER, receiver, "Call", "query", query).contains("<size>0</size>"));
		assertTrue(send(ADAPTER, receiver, "Call", "QUERYAccounts", query).contains("<size>0</size>"));
		assertFails("Call", "ReadAccounts", query, "Unsupported operation ReadAccounts");
		// The Delete prefix wins over the query payload, so the call reaches Salesforce and fails
		// there rather than as unsupported.
		assertFails("Call", "DeleteAccounts", query, "INVALID_CROSS_REFERENCE_KEY");
	}

	@Test
	public void sendWithOutputAndCallWithoutOutputAreReportedAsErrors() throws Exception {
		String printed = printed(() -> assertNull(send(ADAPTER, receiver, "Send", "QueryAccounts", "<q><query>SELECT Id FROM Account</query></q>")));
		assertTrue(printed, printed.contains("RECEIVER ERROR: The operation is called asynchronous but has generated a response"));
		// One-element array so the lambda can hand back the response.
		String[] response = new String[1];
		printed = printed(() -> response[0] = send(ADAPTER, receiver, "Call", "CreateAccounts", accounts("CreateAccounts", "Call", 1, "")));
		assertTrue(printed, printed.contains("RECEIVER ERROR: The operation is called synchronous but has not generated a response"));
		// A Call that produced nothing still answers, with a payload ending in an empty element,
		// besides the printed error.
		assertTrue(response[0], response[0].endsWith("<empty/>"));
		assertFails("Receive", "QueryAccounts", "<q><query>SELECT Id FROM Account</query></q>", "Unsupported function name <Receive>");
	}

	@Test
	public void failedRecordsComeBackWithTheirCodesAndMessages() throws Exception {
		String twoGood = accounts("CreateAccounts", "Failing", 2, "");
		String oneMissingName = twoGood.replaceFirst("<Name>Failing 2</Name>", "");
		// Records are numbered from 1, and the parenthesised id is null for records not yet
		// created.
		assertFails("Send", "CreateAccounts", oneMissingName, "record 2 (null): REQUIRED_FIELD_MISSING: Required fields are missing: [Name]");
		assertFails("Send", "UpsertAccounts", upsert(oneMissingName), "record 2 (null): REQUIRED_FIELD_MISSING");
		assertFails("Send", "DeleteAccounts", "<d><Id>001999999999999</Id></d>", "record 1 (001999999999999): INVALID_CROSS_REFERENCE_KEY: invalid cross reference id");
		assertFails("Send", "CreateAccounts", accounts("CreateAccounts", "Unknown", 1, "<Website>w</Website>"), "record 1 (null): INVALID_FIELD: No such column 'Website'");
		// The bulk path reports failures in its own format, unlike the per-record format above.
		assertFails("Send", "CreateAccounts", accounts("CreateAccounts", "FailingBulk", 201, "").replaceFirst("<Name>FailingBulk 7</Name>", ""),
				"null {\nREQUIRED_FIELD_MISSING:Required fields are missing: [Name] }");
		assertFails("Send", "CreateAccounts", accounts("CreateAccounts", "FailedBulk", 201, "<Website>w</Website>"), "failed: InvalidBatch : Field name not found : Website");
		// The good record of the failed create survives, and the later upsert of it updates rather
		// than duplicates it.
		assertTrue(query("AccountNumber = 'Failing-1'").contains("<size>1</size>"));
	}

	@Test
	public void requestLimitFailuresAreRetriedThenReportedAsFatal() throws Exception {
		// A limit of 0 makes every request fail; clearing it in finally keeps later tests
		// unaffected.
		System.setProperty("salesforce.requestLimit", "0");
		try {
			String printed = printed(() -> assertFails("Call", "QueryAccounts", "<q><query>SELECT Id FROM Account</query></q>", "REQUEST_LIMIT_EXCEEDED"));
			assertTrue(printed, printed.contains("RECEIVER OK: Retry 3 of 3 after:"));
			assertTrue(printed, printed.contains("RECEIVER FATAL: Retry failure notification: [UnexpectedErrorFault"));
		} finally {
			System.clearProperty("salesforce.requestLimit");
		}
	}

	@Test
	public void aProxyChannelPassesItsProxyOnAndRoutesItThroughTheJvmsProxySelector() throws Exception {
		Channel proxied = channel("SalesforceReceiver", "ProxiedReceiver", "proxyHost", "localhost", "proxyPort", "3128");
		// Saved because the proxy channel replaces the JVM-wide default selector, which the
		// asserts below inspect.
		ProxySelector jvmDefault = ProxySelector.getDefault();
		try {
			String printed = printed(() -> {
				ADAPTER.channelAdded(proxied);
				send(ADAPTER, proxied, "Call", "QueryAccounts", "<q><query>SELECT Id FROM Account WHERE Name = 'Nobody'</query></q>");
				ADAPTER.channelRemoved(proxied);
			});
			assertTrue(printed, printed.contains("logged in through proxy localhost:3128"));
			List<Proxy> proxies = ProxySelector.getDefault().select(new URI("https://login.salesforce.com/services/Soap/u/58.0"));
			assertEquals(Proxy.Type.HTTP, proxies.get(0).type());
			assertEquals("localhost:3128", proxies.get(0).address().toString().replaceFirst("/.*:", ":"));
		} finally {
			ProxySelector.setDefault(jvmDefault);
		}
	}
}
