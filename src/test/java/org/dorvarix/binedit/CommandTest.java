/*
 * Applies each Command kind to an eight-byte buffer that holds five data bytes plus spare room.
 * Each test checks the length that exec and undo return and the bytes left behind. A Complex must
 * run its parts in order and undo them in reverse.
 */
package org.dorvarix.binedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Arrays;

import org.junit.Test;

/**
 * Command の各変更をバイト配列に適用し、取り消すテストです。
 */
public class CommandTest {

	/**
	 * JUnit builds a fresh instance per test, so every test starts from this buffer.
	 */
	private final byte[] target = { 1, 2, 3, 4, 5, 0, 0, 0 };

	@Test
	public void insertShiftsTailAndUndoRemovesZeros() {
		Command cmd = new Command.Insert(1, 2);
		// Two zero bytes open at index 1 and bytes 2 to 5 shift right, so length 5 becomes 7.
		assertEquals(7, cmd.exec(target, 5));
		assertArrayEquals(new byte[] { 1, 0, 0, 2, 3, 4, 5, 0 }, target);
		assertEquals(5, cmd.undo(target, 7));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, -1, -1, 0 }, target);
	}

	@Test
	public void deleteClosesGapAndUndoRestoresBytes() {
		Command cmd = new Command.Delete(1, 2);
		assertEquals(3, cmd.exec(target, 5));
		assertArrayEquals(new byte[] { 1, 4, 5, -1, -1, 0, 0, 0 }, target);
		assertEquals(5, cmd.undo(target, 3));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5, 0, 0, 0 }, target);
	}

	@Test
	public void changeOverwritesAndUndoRestoresOldByte() {
		Command cmd = new Command.Change(2, (byte) 0x9A);
		assertEquals(5, cmd.exec(target, 5));
		assertEquals((byte) 0x9A, target[2]);
		assertEquals(5, cmd.undo(target, 5));
		assertEquals(3, target[2]);
	}

	@Test
	public void complexRunsInOrderAndUndoesInReverse() {
		Command.Complex cmd = new Command.Complex();
		cmd.add(new Command.Delete(4, 1));
		cmd.add(new Command.Delete(0, 2));
		// Deleting index 4 first, then indices 0 and 1, leaves the bytes 3 and 4.
		assertEquals(2, cmd.exec(target, 5));
		assertArrayEquals(new byte[] { 3, 4 }, Arrays.copyOf(target, 2));
		assertEquals(0, cmd.getOffset());
		assertEquals(5, cmd.getLength());
		assertEquals(5, cmd.undo(target, 2));
		assertArrayEquals(new byte[] { 1, 2, 3, 4, 5 }, Arrays.copyOf(target, 5));
	}
}
