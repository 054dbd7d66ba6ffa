/*
 * Holds GUI tests shared by both editor windows. A subclass supplies the window, and setUp shows
 * it with a temporary copy of the 40-byte test data loaded. Each test drives the table, menus and
 * status bar, then checks the model's bytes, the title and the labels. Swing is touched only
 * through edt or run, which queue a job on the event thread and wait for it. Actions that open a
 * modal dialog are queued with invokeLater instead, and awaitDialog finds that dialog so it can be
 * answered.
 */
package org.dorvarix.binedit;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.WindowEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;
import java.util.concurrent.TimeUnit;
import java.util.logging.Handler;
import java.util.logging.Logger;

import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * 両ウィンドウに共通する操作のテストです。サブクラスが対象のウィンドウを生成します。
 */
public abstract class WindowJobs {

	/** "Hello, binary world!" に続く 20 バイトの試験データ (40 バイト) */
	static final byte[] DATA = new byte[40];
	static {
		// The text is plain ASCII, so it fills indices 0-19 exactly; the tail fills 20-39, e.g.
		// bytes 24-27 are 0xFF and 28-31 are 00 00 80 3F.
		byte[] text = "Hello, binary world!".getBytes();
		byte[] tail = { 1, 0, 0, 0, -1, -1, -1, -1, 0, 0, (byte) 0x80, 0x3F, 1, 2, 3, 4, 5, 6, 7, 8 };
		System.arraycopy(text, 0, DATA, 0, 20);
		System.arraycopy(tail, 0, DATA, 20, 20);
	}

	/** 16 進表記の試験データ */
	static final String HEX = hexOf(DATA);

	/** アプリケーションのロガー (設定が GC で失われないよう保持します) */
	static final Logger LOG = Logger.getLogger("org.dorvarix.binedit");

	@Rule
	public final TemporaryFolder tmp = new TemporaryFolder();

	protected JFrame window;
	protected JTable table;
	protected HexModel model;
	protected File file;
	/**
	 * The error stream as it was at test start, put back in tearDown after startAndInsert
	 * redirects it.
	 */
	private final PrintStream err = System.err;

	/** 試験対象のウィンドウを生成します。 */
	protected abstract JFrame createWindow();

	/** 例外を投げうる処理です (EDT 上の操作や main の呼び出し)。 */
	interface Step {
		/**
		 * Unlike Runnable it may throw checked exceptions, which reach the caller wrapped by
		 * FutureTask.get.
		 */
		void run() throws Exception;
	}

	@Before
	public void setUp() throws Exception {
		// The window is built on the event thread and shown before the file opens, so each test
		// starts with 40 bytes in 3 rows of 16.
		file = tmp.newFile("data.bin");
		Files.write(file.toPath(), DATA);
		adopt(edt(() -> createWindow()));
		run(() -> window.setVisible(true));
		run(() -> model.open(file));
	}

	@After
	public void tearDown() throws Exception {
		// Undoes what startAndInsert changes; a null level makes the logger inherit its parent's
		// level again.
		System.setErr(err);
		for (Handler handler : LOG.getHandlers()) {
			LOG.removeHandler(handler);
		}
		LOG.setLevel(null);
		run(() -> window.dispose());
	}

	@Test
	public void openShowsOffsetHexAndAscii() throws Exception {
		// 18 columns are the offset, 16 byte cells and the ASCII text.
		assertEquals(3, table.getRowCount());
		assertEquals(18, table.getColumnCount());
		assertEquals("00010", table.getValueAt(1, 0));
		assertEquals("48", table.getValueAt(0, 1));
		assertEquals("FF", table.getValueAt(1, 10));
		// Non-printing bytes show as a middle dot, a space splits a full row's text into halves,
		// and 0x3F at index 31 prints as '?'.
		assertEquals("Hello, b inary wo", table.getValueAt(0, 17));
		assertEquals("rld!\u00b7\u00b7\u00b7\u00b7 \u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7?", table.getValueAt(1, 17));
		assertEquals("\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7\u00b7", table.getValueAt(2, 17));
		// Byte 39 is cell (2, 8); the next cell, just past the data, reads empty and the one after
		// it reads null.
		assertEquals("", table.getValueAt(2, 9));
		assertEquals(null, table.getValueAt(2, 10));
		assertEquals("40B", label(6));
		assertEquals("Binary Editor - data.bin", window.getTitle());
	}

	@Test
	public void typedHexReplacesByteAndOtherInputChangesNothing() throws Exception {
		// 'zz' is not hex and 100 does not fit a byte, so neither changes the data or the title.
		type(0, 2, "zz");
		type(0, 2, "100");
		assertEquals(HEX, hex());
		assertEquals("Binary Editor - data.bin", window.getTitle());
		// Lowercase input is stored as 0x4A at index 1, and the title gains '*' for unsaved data.
		type(0, 2, "4a");
		assertEquals("48" + "4A" + HEX.substring(4), hex());
		assertEquals("Binary Editor - data.bin*", window.getTitle());
	}

	@Test
	public void insertPutsZeroByteAtCursor() throws Exception {
		// Cell (0, 4) is index 3, so the zero byte goes in before the old byte 3.
		select(0, 4);
		click("挿入");
		assertEquals(HEX.substring(0, 6) + "00" + HEX.substring(6), hex());
		assertEquals("41B", label(6));
	}

	@Test
	public void deleteRemovesEverySelectedByteAndUndoesInOneStep() throws Exception {
		select(0, 4);
		// Extending from (0, 4) to (1, 5) selects a rectangle, indices 3-4 and 19-20, while bytes
		// 5 to 18 stay.
		run(() -> table.changeSelection(1, 5, false, true));
		click("削除");
		assertEquals(HEX.substring(0, 6) + HEX.substring(10, 38) + HEX.substring(42), hex());
		click("やり直し");
		assertEquals(HEX, hex());
	}

	@Test
	public void backSpaceDeletesByteBeforeCursorAndMovesLeft() throws Exception {
		select(0, 3);
		// From index 2, byte 1 is removed and the cursor moves to its cell (0, 2).
		key(KeyEvent.VK_BACK_SPACE, 0);
		assertEquals(HEX.substring(0, 2) + HEX.substring(4), hex());
		assertEquals("0,2", selected());
		select(1, 1);
		// Index 16 now holds original byte 17, so original byte 16 goes and the cursor wraps to
		// (0, 16).
		key(KeyEvent.VK_BACK_SPACE, 0);
		assertEquals(HEX.substring(0, 2) + HEX.substring(4, 32) + HEX.substring(34), hex());
		assertEquals("0,16", selected());
	}

	@Test
	public void undoAndRedoRestoreDataAndCursor() throws Exception {
		type(1, 5, "aa");
		select(0, 1);
		click("やり直し");
		assertEquals(HEX, hex());
		assertEquals("1,5", selected());
		select(0, 1);
		click("やり直しのやり直し");
		// The first 40 characters of HEX are bytes 0-19, so AA lands at index 20, cell (1, 5).
		assertEquals(HEX.substring(0, 40) + "AA" + HEX.substring(42), hex());
		assertEquals("1,5", selected());
	}

	@Test
	public void saveAndSaveAsWriteExactlyTheData() throws Exception {
		type(0, 1, "00");
		click("保存");
		byte[] expected = DATA.clone();
		expected[0] = 0;
		assertArrayEquals(expected, Files.readAllBytes(file.toPath()));
		assertEquals("Binary Editor - data.bin", window.getTitle());

		final File other = new File(tmp.getRoot(), "other.bin");
		select(2, 8);
		click("削除");
		// The file chooser is modal, so clicking through run would block the event thread until it
		// closed and edt would time out.
		SwingUtilities.invokeLater(() -> item("名前を付けて保存").doClick(0));
		final JFileChooser chooser = awaitDialog(JFileChooser.class);
		run(() -> {
			chooser.setSelectedFile(other);
			chooser.approveSelection();
		});
		await(() -> !model.isModified());
		assertArrayEquals(Arrays.copyOf(expected, 39), Files.readAllBytes(other.toPath()));
		assertEquals("Binary Editor - other.bin", window.getTitle());
	}

	@Test
	public void closeWithUnsavedDataPromptsAndCancelKeepsWindow() throws Exception {
		type(0, 1, "00");
		SwingUtilities.invokeLater(() -> window.dispatchEvent(new WindowEvent(window, WindowEvent.WINDOW_CLOSING)));
		final JOptionPane prompt = awaitDialog(JOptionPane.class);
		run(() -> prompt.setValue(JOptionPane.CANCEL_OPTION));
		await(() -> !prompt.isShowing());
		assertTrue(edt(() -> window.isShowing()));
		assertEquals(JFrame.DO_NOTHING_ON_CLOSE, window.getDefaultCloseOperation());
	}

	@Test
	public void quitKeepsWindowWhenPromptIsClosedOrSavingFails() throws Exception {
		type(0, 1, "00");
		SwingUtilities.invokeLater(() -> item("終了").doClick(0));
		final JOptionPane prompt = awaitDialog(JOptionPane.class);
		final Window dialog = SwingUtilities.getWindowAncestor(prompt);
		// Closing the prompt's own dialog, instead of picking a button, must also keep the window.
		run(() -> dialog.dispatchEvent(new WindowEvent(dialog, WindowEvent.WINDOW_CLOSING)));
		await(() -> !prompt.isShowing());
		assertTrue(edt(() -> window.isShowing()));

		// A directory in place of data.bin makes the save after YES fail, which should bring an
		// error message and leave the data unsaved.
		Files.delete(file.toPath());
		Files.createDirectory(file.toPath());
		SwingUtilities.invokeLater(() -> item("終了").doClick(0));
		final JOptionPane ask = awaitDialog(JOptionPane.class);
		run(() -> ask.setValue(JOptionPane.YES_OPTION));
		await(() -> !ask.isShowing());
		final JOptionPane error = awaitDialog(JOptionPane.class);
		run(() -> error.setValue(JOptionPane.OK_OPTION));
		await(() -> !error.isShowing());
		assertTrue(edt(() -> window.isShowing()));
		assertTrue(model.isModified());
	}

	@Test
	public void statusBarShowsIndexAndDecodesBytesAtCursor() throws Exception {
		// Byte 24 is 0xFF, so it reads -1 signed and 255 unsigned.
		assertEquals("-1", decode(24, "8bit", true, ByteOrder.LITTLE_ENDIAN));
		assertEquals("255", decode(24, "8bit", false, ByteOrder.LITTLE_ENDIAN));
		assertEquals("24B/", label(5));
		// Bytes 20-27 are 01 00 00 00 FF FF FF FF; for example, 64 bits little-endian signed give
		// 0xFFFFFFFF00000001 = -4,294,967,295.
		assertEquals("256", decode(20, "16bit", false, ByteOrder.BIG_ENDIAN));
		assertEquals("16,777,216", decode(20, "32bit", true, ByteOrder.BIG_ENDIAN));
		assertEquals("-4,294,967,295", decode(20, "64bit", true, ByteOrder.LITTLE_ENDIAN));
		assertEquals("72,057,598,332,895,231", decode(20, "64bit", false, ByteOrder.BIG_ENDIAN));
		assertEquals("84,405,977,811,570,320,425,209,341,852,491,476,082", decode(16, "128bit", true, ByteOrder.LITTLE_ENDIAN));
		// Bytes 28-31 little-endian form 0x3F800000, the float 1.0, shown as 1E0.
		assertEquals("1E0", decode(28, "float", false, ByteOrder.LITTLE_ENDIAN));
		assertEquals("2.4380732526228477E-289", decode(28, "double", false, ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void statusBarMirrorsOnlyValueBytesOfUnsignedLittleEndian() throws Exception {
		// Unsigned little-endian from 20: 01 00 and 01 00 00 00 both give 1, and 64 bits give 2^64
		// - 2^32 + 1.
		assertEquals("1", decode(20, "16bit", false, ByteOrder.LITTLE_ENDIAN));
		assertEquals("1", decode(20, "32bit", false, ByteOrder.LITTLE_ENDIAN));
		assertEquals("18,446,744,069,414,584,321", decode(20, "64bit", false, ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void statusBarReadsUpToLastByteAndNoFurther() throws Exception {
		assertEquals("8", decode(39, "8bit", false, ByteOrder.LITTLE_ENDIAN));
		// Bytes 36-39 little-endian are 0x08070605 = 134,678,021; from 37 only three bytes remain,
		// so the field is empty, while 128 bits from 24 end exactly at byte 39.
		assertEquals("134,678,021", decode(36, "32bit", false, ByteOrder.LITTLE_ENDIAN));
		assertEquals("-79,227,556,889,137,029,775,464,462,584", decode(24, "128bit", true, ByteOrder.BIG_ENDIAN));
		assertEquals("", decode(37, "32bit", false, ByteOrder.LITTLE_ENDIAN));
	}

	@Test
	public void leftAtFirstColumnAndRightAtLastMoveToNeighbourRow() throws Exception {
		select(1, 1);
		key(KeyEvent.VK_LEFT, 0);
		assertEquals("0,16", selected());
		key(KeyEvent.VK_RIGHT, 0);
		assertEquals("1,1", selected());
	}

	@Test
	public void menuShortcutModifierNeverStartsEditing() throws Exception {
		// The menu shortcut key, alone or with Shift, must not start editing a cell, while a plain
		// digit does.
		final int meta = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
		for (int modifiers : new int[] { meta, meta | InputEvent.SHIFT_MASK }) {
			KeyEvent e = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, modifiers, KeyEvent.VK_I, 'i');
			assertFalse(edt(() -> table.editCellAt(0, 4, e)));
		}
		assertFalse(table.isEditing());
		KeyEvent digit = new KeyEvent(table, KeyEvent.KEY_PRESSED, 0, 0, KeyEvent.VK_4, '4');
		assertTrue(edt(() -> table.editCellAt(0, 4, digit)));
	}

	/** ウィンドウとその表・モデルを以後の操作の対象にします。 */
	protected void adopt(JFrame frame) {
		// Takes the first JTable found depth-first in the content pane; its model must be a
		// HexModel or the cast fails.
		window = frame;
		table = find(frame.getContentPane(), JTable.class);
		model = (HexModel) table.getModel();
	}

	/** 表示中の指定クラスのウィンドウを取得します。 */
	private static JFrame shown(Class<?> type) {
		// Returns the first showing frame of the type and fails the test if none is showing.
		for (Frame frame : Frame.getFrames()) {
			if (type.isInstance(frame) && frame.isShowing()) {
				return (JFrame) frame;
			}
		}
		throw new AssertionError("no window " + type.getSimpleName());
	}

	/**
	 * main で開いた空のウィンドウを確かめ、ファイルを開いてバイトを挿入します。
	 * @return その間の標準エラー出力 (コンソールログ)
	 */
	protected String startAndInsert(Step main, Class<?> type) throws Exception {
		// The setUp window is disposed so shown cannot pick it, and the error stream is swapped
		// before main runs so the console log lands in out.
		run(() -> window.dispose());
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		System.setErr(new PrintStream(out, true, "UTF-8"));
		main.run();
		adopt(shown(type));
		assertEquals("Binary Editor", window.getTitle());
		assertEquals("0B", label(6));
		run(() -> model.open(file));
		// Cell (0, 4) is index 3, which gives the '[3]+1 bytes' log line the subclasses look for.
		select(0, 4);
		click("挿入");
		return out.toString("UTF-8");
	}

	/** ステータスバーの index 番目の JLabel の文字列を取得します。 */
	protected String label(int index) throws Exception {
		// Labels are taken by their position among the status bar's children, so reordering the
		// bar breaks these lookups.
		return edt(() -> ((JLabel) statusBar().getComponent(index)).getText());
	}

	protected void select(int row, int column) throws Exception {
		run(() -> table.changeSelection(row, column, false, false));
	}

	protected String selected() throws Exception {
		return edt(() -> table.getSelectedRow() + "," + table.getSelectedColumn());
	}

	protected void click(String text) throws Exception {
		run(() -> item(text).doClick(0));
	}

	protected void key(int code, int modifiers) throws Exception {
		// Sends a lone KEY_PRESSED with no character, which is enough for the arrow and Back Space
		// keys these tests use.
		run(() -> table.dispatchEvent(new KeyEvent(table, KeyEvent.KEY_PRESSED,
				System.currentTimeMillis(), modifiers, code, KeyEvent.CHAR_UNDEFINED)));
	}

	/** セルエディタで値を入力して確定します。 */
	protected void type(int row, int column, String text) throws Exception {
		// editCellAt must start the editor; stopCellEditing then hands the text to the model,
		// which may reject it.
		run(() -> {
			assertTrue(table.editCellAt(row, column));
			((JTextField) table.getEditorComponent()).setText(text);
			table.getCellEditor().stopCellEditing();
		});
	}

	/** モデルが表に渡すデータ全体を 16 進文字列で取得します。 */
	protected String hex() throws Exception {
		return edt(() -> hexOf(model));
	}

	/** カーソルを index に置き、ステータスバーの表示方式を設定して値を読みます。 */
	protected String decode(int index, String type, boolean signed, ByteOrder order) throws Exception {
		// Status bar children by position are 0 byte order, 1 signed box, 2 type list and 3 result
		// field. Index 24, for example, selects cell (1, 9), since column 0 is the offset.
		return edt(() -> {
			JPanel bar = statusBar();
			table.changeSelection(index / 16, index % 16 + 1, false, false);
			((JComboBox<?>) bar.getComponent(0)).setSelectedItem(order);
			((JCheckBox) bar.getComponent(1)).setSelected(signed);
			JComboBox<?> types = (JComboBox<?>) bar.getComponent(2);
			for (int i = 0; i < types.getItemCount(); i++) {
				if (types.getItemAt(i).toString().equals(type)) {
					types.setSelectedIndex(i);
				}
			}
			return ((JTextField) bar.getComponent(3)).getText();
		});
	}

	static String hexOf(byte[] data) {
		StringBuilder sb = new StringBuilder();
		for (byte b : data) {
			// For a Byte, %02X formats negative values in unsigned form, so -1 gives FF.
			sb.append(String.format("%02X", b));
		}
		return sb.toString();
	}

	static String hexOf(HexModel model) {
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < model.getLength(); i++) {
			sb.append(model.getValueAt(i / 16, i % 16 + 1));
		}
		return sb.toString();
	}

	static <T> T edt(Callable<T> job) throws Exception {
		// Waits up to 20 seconds; calling this from the event thread itself would block until that
		// timeout.
		FutureTask<T> task = new FutureTask<T>(job);
		SwingUtilities.invokeLater(task);
		return task.get(20, TimeUnit.SECONDS);
	}

	static void run(Step step) throws Exception {
		edt(() -> {
			step.run();
			return null;
		});
	}

	static void await(Callable<Boolean> condition) throws Exception {
		// Polls every 50 ms for up to 200 tries, about 10 seconds, then asserts once more so a
		// condition never met fails the test.
		for (int i = 0; i < 200 && !edt(condition); i++) {
			Thread.sleep(50);
		}
		assertTrue(edt(condition));
	}

	/** 表示中のダイアログに含まれる指定クラスの部品を待って取得します。 */
	static <T extends Component> T awaitDialog(Class<T> type) throws Exception {
		Callable<T> lookup = () -> {
			for (Window w : Window.getWindows()) {
				// Frames and hidden windows are skipped, so only a showing dialog is searched.
				T found = w instanceof Frame || !w.isShowing() ? null : find(w, type);
				if (found != null) {
					return found;
				}
			}
			return null;
		};
		await(() -> lookup.call() != null);
		return edt(lookup);
	}

	static <T extends Component> T find(Container container, Class<T> type) {
		// Depth-first in child order: a matching container is returned before anything inside it.
		for (Component c : container.getComponents()) {
			if (type.isInstance(c)) {
				return type.cast(c);
			}
			T found = c instanceof Container ? find((Container) c, type) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private JPanel statusBar() {
		return (JPanel) ((BorderLayout) window.getContentPane().getLayout()).getLayoutComponent(BorderLayout.SOUTH);
	}

	private JMenuItem item(String text) {
		for (int m = 0; m < window.getJMenuBar().getMenuCount(); m++) {
			JMenu menu = window.getJMenuBar().getMenu(m);
			for (int i = 0; i < menu.getItemCount(); i++) {
				// getItem is null for separators; only entries directly in each top-level menu are
				// searched.
				if (menu.getItem(i) != null && text.equals(menu.getItem(i).getText())) {
					return menu.getItem(i);
				}
			}
		}
		throw new AssertionError("no menu item " + text);
	}
}
