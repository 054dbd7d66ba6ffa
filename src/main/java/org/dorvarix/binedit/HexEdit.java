/*
 * A Swing frame that edits the bytes held by a HexModel, shown in a table with a leading column 0,
 * sixteen data columns (1 to 16) and a trailing column 17. It can open, save, insert, delete,
 * backspace over, undo and redo those bytes. Table selection events go to onSelectedCellChanged,
 * which asks the model for the data index under the selected cell and decodes the bytes from that
 * index in the status bar, using the chosen byte order, sign and field type. Model property
 * changes call update to refresh the size label and the title. Closing the window goes through
 * exit, which can ask to save and can refuse to close.
 */
package org.dorvarix.binedit;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.io.File;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.prefs.BackingStoreException;
import java.util.prefs.Preferences;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JMenu;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSeparator;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.KeyStroke;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.text.JTextComponent;

/**
 * The frame owns the table, the model and the status-bar widgets. Handlers registered in the
 * constructor run on the Swing event thread and share these fields.
 */
public class HexEdit extends JFrame {

	/** generated serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * editCellAt is overridden to keep some keys out of the cell editor and to select the editor's
	 * text once editing starts.
	 */
	private final JTable hexTable = new JTable() {
		private static final long serialVersionUID = 1L;

		public boolean editCellAt(int row, int column, EventObject e) {

			// Delete and Backspace must not open the cell editor, so the Delete action and the
			// backspace handler receive them. Meta alone or any key with the menu shortcut modifier
			// is also refused, so menu shortcuts are not typed into a cell.
			if( e instanceof KeyEvent ) {
				KeyEvent evt = (KeyEvent)e;
				if( evt.getKeyCode() == KeyEvent.VK_DELETE && evt.getModifiers() == 0 ) {
					return false;
				}
				if( evt.getKeyCode() == KeyEvent.VK_BACK_SPACE && evt.getModifiers() == 0 ) {
					return false;
				}
				if( evt.getKeyCode() == KeyEvent.VK_META || (evt.getModifiers() & META) != 0 ) {
					return false;
				}
			}

			// Selecting all of the editor's text lets typed digits replace the old value instead
			// of being added to it.
			boolean result = super.editCellAt(row, column, e);
			if( result ) {
				Component comp = super.getEditorComponent();
				if( comp instanceof JTextComponent ) {
					((JTextComponent)comp).selectAll();
				}
			}
			return result;
		}
	};
	/**
	 * Every read and write of the bytes, the file, the modified flag and the undo history goes
	 * through this one model.
	 */
	private final HexModel model = new HexModel();

	private final JLabel dataSize = new JLabel();
	private final JLabel selectedIndex = new JLabel();

	/**
	 * Holds ByteOrder objects; resetField casts the selected item back to ByteOrder.
	 */
	private final JComboBox byteOrder = new JComboBox();
	private final JCheckBox fieldSign = new JCheckBox();
	/**
	 * Holds FieldType constants, which the combo box lists by their toString names.
	 */
	private final JComboBox fieldType = new JComboBox();
	private final JTextField fieldValue = new JTextField(6);

	/**
	 * Stores the last used directory under "dir.recent". open and saveAs read and write it, and
	 * exit flushes it.
	 */
	private final Preferences pref = Preferences.userNodeForPackage(HexEdit.class);

	/**
	 * The platform's menu-shortcut modifier mask. The accelerators use it, and editCellAt uses it
	 * to refuse shortcut keystrokes.
	 */
	private static final int META = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();

	/** the logger the commands log under, held here because LogManager holds it weakly */
	private static final Logger logger = Logger.getLogger("org.dorvarix.binedit");

	/**
	 * @param args
	 */
	public static void main(String[] args) {

		// initialize logger
		// ConsoleHandler filters at INFO by default, so both the logger and the handler are opened
		// to ALL.
		logger.setLevel(Level.ALL);
		Handler handler = new ConsoleHandler();
		handler.setLevel(Level.ALL);
		logger.addHandler(handler);

		new HexEdit().setVisible(true);
	}

	/**
	 * Create instance.
	 */
	public HexEdit() {

		// User interface
		this.setTitle("バイナリエディタ");
		this.setJMenuBar( this.createMenuBar() );
		this.getContentPane().setLayout( new BorderLayout() );

		{
			hexTable.setModel( model );
			// JTable falls back to the renderer registered for Object.class for any column without
			// a more specific renderer.
			hexTable.setDefaultRenderer( Object.class, new HexModel.Renderer() );
			hexTable.setFont(new Font("monospaced", Font.PLAIN, 14));
			hexTable.setCellSelectionEnabled(true);
			// With auto-resize off, the preferred widths below are kept and the scroll pane
			// scrolls sideways instead of squeezing columns.
			hexTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
			// These width calls address columns 0 to 17, so the model must report at least 18
			// columns or getColumn throws.
			hexTable.getColumnModel().getColumn(0).setPreferredWidth(50);
			for( int i=0; i<16; i++ ) {
				hexTable.getColumnModel().getColumn(i+1).setPreferredWidth(30);
			}
			hexTable.getColumnModel().getColumn(17).setPreferredWidth(150);
			hexTable.setIntercellSpacing(new Dimension(0, 0));
			this.getContentPane().add("Center", new JScrollPane(hexTable));
			// Makes Left and Right wrap across rows. Left on column 1 goes to column 17 of the
			// previous row. Right on column 16 goes to column 0 of the next row.
			hexTable.addKeyListener( new KeyAdapter() {
				@Override
				public void keyPressed(KeyEvent evt) {
					if( evt.getKeyCode() == KeyEvent.VK_BACK_SPACE && evt.getModifiers() == 0 ) {
						backspace();
					} else
					if( evt.getKeyCode() == KeyEvent.VK_LEFT && evt.getModifiers() == 0 ) {
						int row = hexTable.getSelectedRow();
						int col = hexTable.getSelectedColumn();
						// Example: Left at row 3, column 1 selects row 2, column 17. At row 0 it
						// wraps to column 17 of the last row.
						if( row >= 0 && col == 1 ) {
							if( row > 0 ) {
								hexTable.changeSelection(row-1, 17, false, false);
							} else {
								hexTable.changeSelection(hexTable.getRowCount()-1, 17, false, false);
							}
						}
					} else
					if( evt.getKeyCode() == KeyEvent.VK_RIGHT && evt.getModifiers() == 0 ) {
						int row = hexTable.getSelectedRow();
						int col = hexTable.getSelectedColumn();
						if( row >= 0 && col== 16 ) {
							// Example: Right at row 3, column 16 selects row 4, column 0. On the
							// last row it wraps to row 0.
							if( row < hexTable.getRowCount() - 1 ) {
								hexTable.changeSelection(row+1, 0, false, false);
							} else {
								hexTable.changeSelection(0, 0, false, false);
							}
						}
					}
				}
			});
			// Row and column selection are reported separately. Moving within one row changes only
			// the column selection, so both listeners call onSelectedCellChanged.
			hexTable.getSelectionModel().addListSelectionListener( new ListSelectionListener() {
				public void valueChanged(ListSelectionEvent evt) {
					onSelectedCellChanged();
				}
			});
			hexTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
				public void columnAdded(TableColumnModelEvent e) { }
				public void columnMarginChanged(ChangeEvent e) { }
				public void columnMoved(TableColumnModelEvent e) { }
				public void columnRemoved(TableColumnModelEvent e) { }
				public void columnSelectionChanged(ListSelectionEvent e) {
					onSelectedCellChanged();
				}
			});
			this.getContentPane().add("South", this.createStatusBar());
		}

		this.setSize(new Dimension(800, 480));

		// Any model property change refreshes the size label and the title. The direct call to
		// update that follows sets them for the empty starting state.
		model.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent evt) {
				update();
			}
		});
		this.update();
		this.addWindowListener(new WindowAdapter() {
			@Override
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		// The close button does nothing by itself; only exit decides. JFrame applies its default
		// close operation after the window listeners run, so when exit switches it to
		// EXIT_ON_CLOSE, that same closing event ends the application.
		this.setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
	}

	/**
	 * Creates menu bar.
	 * @return the menu bar
	 */
	private JMenuBar createMenuBar() {

		// Builds the menu bar, binding its actions to the platform shortcut key.
		JMenuBar bar = new JMenuBar();

		JMenu file = new JMenu("ファイル");
		bar.add(file);
		{
			file.add( new AbstractAction("開く") {
				private static final long serialVersionUID = 1L;
				{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, META)); }

				public void actionPerformed(ActionEvent e) {
					HexEdit.this.open();
				}
			});
			file.add( new AbstractAction("保存") {
				private static final long serialVersionUID = 1L;
				{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, META)); }
				public void actionPerformed(ActionEvent e) {
					HexEdit.this.save();
				}
			});
			file.add( new AbstractAction("名前を付けて保存") {
				private static final long serialVersionUID = 1L;
				{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, META | InputEvent.SHIFT_DOWN_MASK)); }
				public void actionPerformed(ActionEvent e) {
					HexEdit.this.saveAs();
				}
			});
			file.addSeparator();
			file.add( new AbstractAction("終了") {
				private static final long serialVersionUID = 1L;
				{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, META)); }
				public void actionPerformed(ActionEvent e) {
					// dispose runs only when exit allowed it, that is, when the data was saved or
					// the user chose not to save.
					if( HexEdit.this.exit() ) {
						HexEdit.this.dispose();
					}
				}
			});
		}

		JMenu edit = new JMenu("編集");
		bar.add(edit);
		{
			// insert, delete, undo and redo are instance fields declared further down. Field
			// initializers run before the constructor body, so these fields are already set when
			// the constructor calls createMenuBar.
			edit.add(insert);
			edit.add(delete);
			edit.addSeparator();
			edit.add(undo);
			edit.add(redo);
		}

		return bar;
	}

	/**
	 * Bound to a bare Delete key. editCellAt refuses that key, so it reaches this accelerator
	 * instead of opening a cell editor.
	 */
	private final Action delete = new AbstractAction("削除") {
		private static final long serialVersionUID = 1L;
		{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)); }
		public void actionPerformed(ActionEvent e) {
			HexEdit.this.delete();
		}
	};

	private final Action insert = new AbstractAction("挿入") {
		private static final long serialVersionUID = 1L;
		{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, META)); }
		public void actionPerformed(ActionEvent e) {
			HexEdit.this.insert();
		}
	};

	private final Action undo = new AbstractAction("やり直し") {
		private static final long serialVersionUID = 1L;
		{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, META)); }
		public void actionPerformed(ActionEvent e) {
			// model.undo returns the index of the affected byte, or a negative value when nothing
			// was done. The selection moves to row index/16, column index%16+1. For example, index
			// 37 selects row 2, column 6.
			int index = model.undo();
			if( index >= 0 ) {
				hexTable.changeSelection(index / 16, (index % 16) + 1, false, false);
			}
		}
	};

	private final Action redo = new AbstractAction("やり直しのやり直し") {
		private static final long serialVersionUID = 1L;
		{ this.putValue(Action.ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, META | InputEvent.SHIFT_MASK)); }
		public void actionPerformed(ActionEvent e) {
			// Mirrors undo, using the result of model.redo and the same index-to-cell mapping.
			int index = model.redo();
			if( index >= 0 ) {
				hexTable.changeSelection(index / 16, (index % 16) + 1, false, false);
			}
		}
	};

	/**
	 * Creates status bar.
	 * @return the status bar panel
	 */
	private JPanel createStatusBar() {
		// Lays out the byte order, sign, field type and value widgets on the left, then the index
		// and size labels pushed to the right.
		JPanel st = new JPanel();
		st.setLayout(new GridBagLayout());
		this.byteOrder.addItem(ByteOrder.LITTLE_ENDIAN);
		this.byteOrder.addItem(ByteOrder.BIG_ENDIAN);
		// The byte order starts as the platform's native order.
		this.byteOrder.setSelectedItem(ByteOrder.nativeOrder());
		this.byteOrder.setMaximumSize( new Dimension(Integer.MAX_VALUE, 200) );
		HexEdit.layout(st, this.byteOrder, 0, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,0);
		this.fieldSign.setText("±");
		HexEdit.layout(st, this.fieldSign, 1, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,0);
		this.fieldType.addItem(FieldType.BYTE);
		this.fieldType.addItem(FieldType.SHORT);
		this.fieldType.addItem(FieldType.INT);
		this.fieldType.addItem(FieldType.LONG);
		this.fieldType.addItem(FieldType.LLONG);
		this.fieldType.addItem(FieldType.FLOAT);
		this.fieldType.addItem(FieldType.DOUBLE);
		this.fieldValue.setHorizontalAlignment(JTextField.RIGHT);
		HexEdit.layout(st, this.fieldType, 2, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,0);
		// Sized to the 19 characters of Long.MAX_VALUE.
		this.fieldValue.setColumns(String.valueOf(Long.MAX_VALUE).length() );
		HexEdit.layout(st, this.fieldValue, 3, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,0);
		// Only this separator has a horizontal weight (1.0), so it takes all spare width and
		// pushes the two labels after it to the right edge.
		HexEdit.layout(st, new JSeparator(JSeparator.VERTICAL), 4, 0, 1, 1,
				GridBagConstraints.EAST, GridBagConstraints.NONE,
				1.0, 0.0,
				0,0,0,0,0,0);
		HexEdit.layout(st, this.selectedIndex, 5, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,0);
		HexEdit.layout(st, this.dataSize, 6, 0, 1, 1,
				GridBagConstraints.WEST, GridBagConstraints.NONE,
				0.0, 0.0,
				0,0,0,0,0,5);
		// A change to the byte order, the field type or the sign box decodes the value at the
		// current selection again.
		ItemListener listener = new ItemListener() {
			public void itemStateChanged(ItemEvent e) {
				HexEdit.this.resetField( HexEdit.this.getSelectedIndex() );
			}
		};
		this.byteOrder.addItemListener(listener);
		this.fieldType.addItemListener(listener);
		this.fieldSign.addItemListener(listener);
		return st;
	}

	/**
	 * Open file.
	 */
	private void open() {

		// Falls back to the working directory "." until a directory has been stored.
		String dir = pref.get("dir.recent", ".");
		JFileChooser dlg = new JFileChooser();
		dlg.setCurrentDirectory( new File(dir));
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dlg.setMultiSelectionEnabled(false);
		if( dlg.showOpenDialog(this) != JFileChooser.APPROVE_OPTION ) {
			return;
		}
		File file = dlg.getSelectedFile();
		pref.put("dir.recent", file.getParent());

		try {
			// Read errors are reported in a dialog with the exception message, and the current
			// data stays as it was.
			model.open(file);
		} catch( IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}

	/**
	 * Saves to the current file, or asks for one if none is set.
	 * @return false if the user cancelled or writing failed
	 */
	private boolean save() {

		// If the data has no file yet, saving goes through saveAs, which asks for a location.
		if( model.getFile() == null ) {
			return saveAs();
		}
		try {
			model.save(model.getFile());
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}

	/**
	 * Saves to a file chosen by the user.
	 * @return false if the user cancelled or writing failed
	 */
	private boolean saveAs() {


		// Same directory handling as open; a cancelled dialog returns false so exit can abort.
		String dir = pref.get("dir.recent", ".");
		JFileChooser dlg = new JFileChooser();
		dlg.setCurrentDirectory( new File(dir));
		dlg.setFileSelectionMode(JFileChooser.FILES_ONLY);
		dlg.setMultiSelectionEnabled(false);
		if( dlg.showSaveDialog(this) != JFileChooser.APPROVE_OPTION ) {
			return false;
		}
		File file = dlg.getSelectedFile();
		pref.put("dir.recent", file.getParent());
		try {
			model.save(file);
		} catch (IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			return false;
		}

		return true;
	}

	/**
	 * @return true if the application may exit
	 */
	private boolean exit() {

		try {
			// A failed preference flush is only printed and does not stop the exit.
			pref.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}

		if( model.isModified() ) {
			// Yes saves first and aborts the exit if the save fails or is cancelled. No exits
			// without saving. Cancel, or closing the dialog, keeps the window open.
			int result = JOptionPane.showConfirmDialog(this, "データが変更されてから保存されていません\n保存しますか?", "保存の確認", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			if( result == JOptionPane.YES_OPTION ) {
				// A cancelled file dialog or a failed write during save aborts the exit.
				if( !this.save() ) {
					return false;
				}
			} else if( result == JOptionPane.CANCEL_OPTION || result == JOptionPane.CLOSED_OPTION ) {
				return false;
			}
		}
		this.setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return true;
	}

	/**
	 * Deletes the byte just before the selected cell and moves the selection back one cell. The
	 * editor handles Backspace itself while it is open, so this does nothing then. Index 0 has
	 * nothing before it and is left alone. With the same layout undo uses, row 2, column 1 is
	 * index 32: byte 31 is deleted and row 1, column 16 is selected.
	 */
	private void backspace() {

		if( hexTable.isEditing() ) {
			return;
		}
		int row = hexTable.getSelectedRow();
		int col = hexTable.getSelectedColumn();
		if( row < 0 || col < 0 ) { return; }
		int index = model.getIndex(row, col);
		if( index > 0 ) {
			model.delete(index-1);
			if( col == 1 ) {
				hexTable.changeSelection(row-1, 16, false, false);
			} else {
				hexTable.changeSelection(row,   col-1, false, false);
			}
		}
	}

	/**
	 * Deletes every selected byte in a single model.delete call. Indexes are gathered from the
	 * cross product of the selected rows and columns, and those outside 0 to length-1 are skipped,
	 * so non-data cells drop out. An empty selection passes an empty array.
	 */
	private void delete() {

		if( hexTable.isEditing() ) {
			return;
		}

		int rows[] = hexTable.getSelectedRows();
		int cols[] = hexTable.getSelectedColumns();
		List<Integer> target = new ArrayList<Integer>();
		for (int i = 0; rows != null && i < rows.length; i++) {
			for (int j = 0; cols != null && j < cols.length; j++) {
				int index = model.getIndex(rows[i], cols[j]);
				if( index >= 0 && index < model.getLength() ) {
					target.add(index);
				}
			}
		}
		int[] index = new int[target.size()];
		for( int i=0; i<target.size(); i++ ) {
			index[i] = target.get(i);
		}
		model.delete(index);
	}

	/**
	 * Inserts at the index of the selected cell. onSelectedCellChanged enables this action only
	 * when that index is not negative.
	 */
	private void insert() {

		int row = hexTable.getSelectedRow();
		int col = hexTable.getSelectedColumn();
		if( row < 0 || col < 0 ) { return; }
		int index = model.getIndex(row, col);
		if( index >= 0 ) {
			model.insert(index);
		}
	}

	/**
	 * @return the data index of the selected cell, or -1 if none
	 */
	private int getSelectedIndex() {

		// Any negative result, from this method or from model.getIndex, is treated by callers as
		// "no data byte selected".
		int row  = hexTable.getSelectedRow();
		int col = hexTable.getSelectedColumn();
		if( row < 0 || col < 0 ) {
			return -1;
		}

		return model.getIndex(row, col);
	}

	/**
	 * Invoked when selected cell changed.
	 */
	private void onSelectedCellChanged() {
		int index = getSelectedIndex();
		// Insert and delete are enabled only while a cell maps to a data index.
		insert.setEnabled(index >= 0);
		delete.setEnabled(index >= 0);
		if( index < 0 ) {
			selectedIndex.setVisible(false);
		} else {
			NumberFormat format = NumberFormat.getNumberInstance();
			// Read together with dataSize's text "<size>B", this label makes the status bar show
			// position/size, for example "1,024B/4,096B".
			selectedIndex.setText(format.format(index) + "B/");
			if( !selectedIndex.isVisible() ) {
				selectedIndex.setVisible(true);
			}
		}
		this.resetField(index);
	}

	private void update() {
		// size
		NumberFormat format = NumberFormat.getNumberInstance();
		// The size is formatted with the default locale's grouping separators.
		dataSize.setText(format.format(model.getLength()) + "B");

		// title
		if( model.getFile() == null ) {
			setTitle("Binary Editor");
		} else {
			// A trailing "*" marks data changed since the last open or save.
			setTitle("Binary Editor - "+ model.getFile().getName() + (model.isModified() ? "*" : ""));
		}
	}

	/**
	 * Shows the value at the given index in the selected field type.
	 * @param index
	 */
	private void resetField(int index) {

		// The sign box is disabled for float and double, because IEEE values carry their own sign
		// and the box is ignored for them below.
		FieldType type = (FieldType)fieldType.getSelectedItem();
		if( type.isReal() ) {
			fieldSign.setEnabled(false);
		} else {
			fieldSign.setEnabled(true);
		}

		if( index < 0 ) {
			fieldValue.setText("");
			return;
		}
		ByteOrder order = (ByteOrder)byteOrder.getSelectedItem();
		boolean sign = fieldSign.isSelected();
		// Asks the model for type.length() bytes starting at index. A null buffer is shown as an
		// empty field.
		ByteBuffer bb = model.getByteBuffer(index, type.length(), order);
		String str = null;
		if( bb == null ) {
			str = "";
		} else if( type.isReal() ) {
			// Scientific notation with up to 24 fraction digits, so that large and tiny values
			// alike fit the field.
			NumberFormat format = new DecimalFormat("0.########################E0");
			// Float.SIZE / Byte.SIZE is 4, so FLOAT takes this branch and DOUBLE, with 8 bytes,
			// takes the other.
			if( type.length() == Float.SIZE / Byte.SIZE ) {
				str = format.format(bb.getFloat());
			} else {
				str = format.format(bb.getDouble());
			}
		} else {
			// unsigned values get a leading zero byte so BigInteger reads them as positive
			byte[] buf = new byte[type.length() + (sign ? 0 : 1)];
			// For an unsigned value, the raw bytes go after the extra leading zero. Reading a byte
			// array from a ByteBuffer ignores the buffer's order, so they arrive in file order.
			bb.get(buf, (sign ? 0 : 1), type.length() );
			// For little-endian data, only the value's own bytes are reversed; the zero pad at
			// position 0 stays put. Example: unsigned SHORT bytes FE FF give buf [00, FE, FF];
			// swapping positions 1 and 2 gives [00, FF, FE], which reads as 65534.
			if(order.equals(ByteOrder.LITTLE_ENDIAN)) {
				int off = (sign ? 0 : 1);
				for(int i=0; i<type.length()/2; i++) {
					byte tmp = buf[off + i];
					buf[off + i] = buf[buf.length - i - 1];
					buf[buf.length - i - 1] = tmp;
				}
			}
			// BigInteger reads big-endian two's complement. Signed bytes FF FE therefore give -2,
			// while the padded [00, FF, FE] gives 65534. It also holds the 16-byte LLONG, which
			// does not fit in a long.
			BigInteger val = new BigInteger(buf);
			str = NumberFormat.getNumberInstance().format(val);
		}
		fieldValue.setText(str);
	}

	/**
	 * Layout component
	 * @param container
	 * @param component
	 * @param gridx
	 * @param gridy
	 * @param gridwidth
	 * @param gridheight
	 * @param anchor
	 * @param fill
	 * @param weightx
	 * @param weighty
	 * @param ipadx
	 * @param ipady
	 * @param top
	 * @param left
	 * @param bottom
	 * @param right
	 */
	protected static void layout(Container container, Component component,
			int gridx, int gridy, int gridwidth, int gridheight, int anchor,
			int fill, double weightx, double weighty, int ipadx, int ipady,
			int top, int left, int bottom, int right) {
		// The assert is checked only when assertions are enabled. Otherwise a non-GridBag
		// container would reject or ignore the constraints.
		assert(container.getLayout() instanceof GridBagLayout);
		GridBagConstraints gc = new GridBagConstraints();
		gc.gridx = gridx;
		gc.gridy = gridy;
		gc.gridwidth = gridwidth;
		gc.gridheight = gridheight;
		gc.anchor = anchor;
		gc.fill = fill;
		gc.weightx = weightx;
		gc.weighty = weighty;
		gc.ipadx = ipadx;
		gc.ipady = ipady;
		gc.insets = new Insets(top, left, bottom, right);
		container.add(component, gc);
	}

	/**
	 * Represents data.
	 */
	private static enum FieldType {

		/**
		 * Each constant pairs a combo-box label with the number of bytes resetField reads, and
		 * with whether those bytes are decoded as a float or double instead of a signed or
		 * unsigned integer.
		 */
		BYTE("8bit",   1, false),
		SHORT("16bit", 2, false),
		INT("32bit",   4, false),
		LONG("64bit",  8, false),
		/**
		 * 128-bit integers are decoded through BigInteger like the other integer types.
		 */
		LLONG("128bit",  16, false),
		/**
		 * FLOAT and DOUBLE share the same byte lengths as INT and LONG. The real flag alone picks
		 * floating-point decoding.
		 */
		FLOAT("float",  4, true),
		DOUBLE("double",  8, true),

		;
		private final String name;
		private final int    length;
		private final boolean real;

		/**
		 * @param name
		 * @param length
		 * @param realNumber
		 */
		FieldType(String name, int length, boolean realNumber) {
			this.name = name;
			this.length = length;
			this.real = realNumber;
		}

		/**
		 * @return true for floating point types
		 */
		public boolean isReal() {
			return this.real;
		}

		/**
		 * @return the size in bytes
		 */
		public int length() {
			return this.length;
		}

		@Override
		public String toString() {
			// The label is what the field-type combo box displays.
			return this.name;
		}
	}
}
