/*
 * Writes a small trace log to the path the analyzer is expected to read, runs
 * AdapterTraceAnalyzer.main with standard output captured, and compares the whole printed report.
 * The report lists each connection get and release with its 1-based line number and thread, and
 * warns when a thread holds more than one connection.
 */
package com.ibm.rqm.integration.client.clientlib;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;

import org.junit.Test;

public class AdapterTraceAnalyzerTest {

	@Test
	public void reportsThreadsHoldingMoreThanOneConnection() throws Exception {
		// Surefire runs in target/, where the analyzer's fixed path resolves.
		Path trace = Paths.get("c:/IBM/CLA_RQM30_RC4/RftAdapter.log");
		// The path carries a drive prefix, so outside Windows it is relative to the working
		// directory and starts with a folder named c:; creating the folders lets the write succeed
		// on a fresh checkout.
		Files.createDirectories(trace.getParent());
		Files.write(trace, List.of(
				"10:00 [worker-1] HttpConnectionManager.getConnection: host",
				"10:01 [worker-2] HttpConnectionManager.getConnection: host",
				"10:02 [worker-1] HttpConnectionManager.getConnection: host",
				"10:03 [worker-1] enter HttpConnectionManager.releaseConnection",
				"10:04 [worker-2] enter HttpConnectionManager.releaseConnection"));
		PrintStream out = System.out;
		ByteArrayOutputStream printed = new ByteArrayOutputStream();
		// Output goes to a buffer until finally restores the real stream, so a failing run does
		// not leave System.out redirected.
		System.setOut(new PrintStream(printed, true));
		try {
			AdapterTraceAnalyzer.main(new String[0]);
		} finally {
			System.setOut(out);
		}
		String n = System.lineSeparator();
		assertEquals("GetConnection on line: 1 - thread <worker-1>" + n
				+ "GetConnection on line: 2 - thread <worker-2>" + n
				+ "GetConnection on line: 3 - thread <worker-1>" + n
				+ "**** Thread named: worker-1, has more than 1 connection.  Count = 2" + n
				+ "ReleaseConnection on line: 4 - thread <worker-1>" + n
				+ "ReleaseConnection on line: 5 - thread <worker-2>" + n, printed.toString());
	}
}
