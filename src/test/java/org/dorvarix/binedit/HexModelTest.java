/*
 * Exercises HexModel without a window; each test starts from a temporary copy of the shared
 * 40-byte data. The tests cover cell-to-index mapping, deleting several indices with one undo, a
 * no-op value change and a large insert.
 */
package org.dorvarix.binedit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.io.File;
import java.nio.file.Files;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * HexModel の位置計算、複数範囲の削除、挿入と値の変更のテストです。
 */
public class HexModelTest {

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	private final HexModel model = new HexModel();

	@Before
	public void setUp() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), WindowJobs.DATA);
		model.open(file);
	}

	@Test
	public void getIndexMapsOnlyByteColumnsInsideTheData() {
		assertEquals(-1, model.getIndex(0, 0));
		assertEquals(-1, model.getIndex(0, 17));
		// Column 0 is the offset, so row 1 column 4 is byte 16 + 3 = 19; column 17 and cells past
		// byte 39 give -1.
		assertEquals(19, model.getIndex(1, 4));
		assertEquals(39, model.getIndex(2, 8));
		assertEquals(-1, model.getIndex(2, 9));
	}

	@Test
	public void deleteRemovesSeveralRunsAtOnceUpToTheLastByte() {
		// The unsorted indices 39, 1, 10, 2 and 38 remove bytes 1-2, 10 and 38-39, leaving 35; one
		// undo restores all 40.
		model.delete(39, 1, 10, 2, 38);
		String hex = WindowJobs.HEX;
		assertEquals(35, model.getLength());
		assertEquals(hex.substring(0, 2) + hex.substring(6, 20) + hex.substring(22, 76), WindowJobs.hexOf(model));
		assertEquals(1, model.undo());
		assertEquals(40, model.getLength());
	}

	@Test
	public void retypingAHighByteWithItsOwnValueChangesNothing() {
		// Cell (1, 9) is byte 24, already 0xFF, so no edit is expected and undo returns -1.
		model.setValueAt("FF", 1, 9);
		assertFalse(model.isModified());
		assertEquals(-1, model.undo());
	}

	@Test
	public void insertingMoreThan64BytesRightAfterOpeningGrowsTheData() throws Exception {
		File file = tmp.newFile();
		Files.write(file.toPath(), new byte[100]);
		model.open(file);
		int[] index = new int[65];
		for (int i = 0; i < index.length; i++) {
			index[i] = i;
		}
		model.insert(index);
		assertEquals(165, model.getLength());
	}
}
