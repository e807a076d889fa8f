package com.sydatro.log;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.junit.Test;

public class StdoutLoggingContextTest {

	@Test
	public void printsCallWithNineValues() {
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		LoggingContext.Severity oldSeverity = StdoutLoggingContext.minimumSeverity;
		StdoutLoggingContext.out = new PrintStream(bytes, true);
		StdoutLoggingContext.minimumSeverity = LoggingContext.DEBUG;
		try {
			new StdoutLoggingContext("test", null).debugCall("open", "a", 2, 3, 4, 5, 6, 7, 8, "i");
		} finally {
			StdoutLoggingContext.out = null;
			StdoutLoggingContext.minimumSeverity = oldSeverity;
		}
		assertTrue(bytes.toString(), bytes.toString().contains("open(a, 2, 3, 4, 5, 6, 7, 8, i)"));
	}
}
