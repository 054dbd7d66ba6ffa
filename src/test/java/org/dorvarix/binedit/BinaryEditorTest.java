/*
 * Runs every shared window test against a BinaryEditor and checks that each of the four debug
 * flags makes main log exactly one timestamped FINER line for a single insert.
 */
package org.dorvarix.binedit;

import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * BinaryEditor ウィンドウのテストです。
 */
public class BinaryEditorTest extends WindowJobs {

	@Override
	protected JFrame createWindow() {
		return new BinaryEditor();
	}

	@Test
	public void mainShowsEmptyWindowAndDebugFlagsLogEditsToConsole() throws Exception {
		for (String flag : new String[] { "--debug", "-d", "--verbose", "-v" }) {
			String log = startAndInsert(() -> BinaryEditor.main(new String[] { flag }), BinaryEditor.class);
			// matches must cover the whole log, so a second line or a missing trailing newline
			// fails that flag.
			assertTrue(flag + ": " + log, log.matches("\\[\\d{4}/\\d\\d/\\d\\d \\d\\d:\\d\\d:\\d\\d\\.\\d{3}\\] "
					+ "FINER Command         - insert execute: \\[3\\]\\+1 bytes\n"));
		}
	}
}
