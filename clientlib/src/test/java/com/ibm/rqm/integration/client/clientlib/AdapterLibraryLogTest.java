/*
 * Checks that a warning sent through AdapterLibraryLog.Log reaches the java.util.logging logger
 * named com.ibm.rqm.adapter.library, by collecting the raw messages of its records with a
 * temporary handler.
 */
package com.ibm.rqm.integration.client.clientlib;

import static org.junit.Assert.assertEquals;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.junit.Test;

public class AdapterLibraryLogTest {

	@Test
	public void messagesReachTheAdapterLibraryLog() {
		List<String> messages = new ArrayList<>();
		java.util.logging.Logger log = java.util.logging.Logger.getLogger("com.ibm.rqm.adapter.library");
		Handler handler = new Handler() {
			public void publish(LogRecord record) { messages.add(record.getMessage()); }
			public void flush() {}
			public void close() {}
		};
		log.addHandler(handler);
		try {
			AdapterLibraryLog.Log.warn("adapter started");
		} finally {
			// Removing the handler in finally stops it from collecting messages in later tests,
			// because getLogger hands back the same named logger across the JVM.
			log.removeHandler(handler);
		}
		assertEquals(List.of("adapter started"), messages);
	}
}
