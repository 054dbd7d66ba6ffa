/*
 * Runs every shared window test against a HexEdit and checks that main, given no arguments, still
 * logs an insert to the console.
 */
package org.dorvarix.binedit;

import static org.junit.Assert.assertTrue;

import javax.swing.JFrame;

import org.junit.Test;

/**
 * HexEdit ウィンドウのテストです。
 */
public class HexEditTest extends WindowJobs {

	@Override
	protected JFrame createWindow() {
		return new HexEdit();
	}

	@Test
	public void mainShowsEmptyWindowAndLogsEditsToConsole() throws Exception {
		String log = startAndInsert(() -> HexEdit.main(new String[0]), HexEdit.class);
		assertTrue(log, log.contains("insert execute: [3]+1 bytes"));
	}
}
