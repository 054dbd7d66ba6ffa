/*
 * Shows a file's bytes in a Swing table, 16 bytes per row, backed by a HexModel, and lets the user
 * edit them. Menu actions and key handlers turn the selected (row, column) into a byte index with
 * model.getIndex and then call the model's insert, delete, undo or redo. Each property change from
 * the model calls update(), which refreshes the size label and the title. Every selection change
 * runs onSelectedCellChanged, which enables the edit actions, shows the offset and decodes the
 * bytes under the cursor in the status bar. Closing always goes through exit(), which may ask the
 * user to save.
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
import java.io.PrintWriter;
import java.io.StringWriter;
import java.math.BigInteger;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.EventObject;
import java.util.List;
import java.util.logging.ConsoleHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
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
import javax.swing.SwingConstants;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TableColumnModelEvent;
import javax.swing.event.TableColumnModelListener;
import javax.swing.text.JTextComponent;

/**
 * バイナリエディタの GUI 画面を管理するクラスです。
 */
public class BinaryEditor extends JFrame {

	private static final long serialVersionUID = 1L;
	
	/** このクラスのロガー */
	private static final Logger logger = Logger.getLogger(BinaryEditor.class.getName());
	
	/** バイナリを表示するテーブルウディジェット */
	private final JTable hexTable = new JTable(){
		private static final long serialVersionUID = 1L;
		@Override
		public boolean editCellAt(int row, int column, EventObject e) {
			// Delete and Backspace with no modifier return false so they never open a cell editor.
			// Delete is then handled by the delete action's accelerator, and Backspace by the key
			// listener that calls backspace().
			if(e instanceof KeyEvent) {
				KeyEvent ke = (KeyEvent) e;
				if(ke.getKeyCode() == KeyEvent.VK_DELETE && ke.getModifiers() == 0) {
					return false;
				}
				if(ke.getKeyCode() == KeyEvent.VK_BACK_SPACE && ke.getModifiers() == 0) {
					return false;
				}
				// Events holding the menu shortcut modifier do not start editing, so menu shortcuts
				// are not typed into a cell.
				if(ke.getKeyCode() == KeyEvent.VK_META 
						|| (ke.getModifiers() & META) != 0) {
					return false;
				}
			}
			// Once editing has started, the editor's text is selected so the first typed character
			// replaces the old value instead of being appended to it.
			boolean editing = super.editCellAt(row, column, e);
			if(editing) {
				Component c = super.getEditorComponent();
				if(c instanceof JTextComponent) {
					((JTextComponent)c).selectAll();
				}
			}
			return editing;
		}
	};
	
	/** ヘキサビューア用のテーブルモデル */
	private final HexModel model = new HexModel();
	
	/** データサイズ表示用ラベル */
	private final JLabel dataSize = new JLabel();
	
	
	/** 選択しているインデクス */
	private final JLabel selectedIndex = new JLabel();
	
	/** バイトオーダ制御用のコンボボックス */
	private final JComboBox byteOrder = new JComboBox();
	
	/** 有符号/無符号用のチェックボックス */
	private final JCheckBox fieldSign = new JCheckBox();
	
	/** 変換方式用のコンボボックス */
	private final JComboBox fieldType = new JComboBox();
	
	/** 数値フィールド用のテキストフィールド */
	private final JTextField fieldValue = new JTextField(6);
	
	/** ユーザ設定オブジェクト */
	private final Preferences pref = Preferences.userNodeForPackage(BinaryEditor.class);
	
	/** メニューショートカット用の修飾キー */
	private static final int META = Toolkit.getDefaultToolkit().getMenuShortcutKeyMask();
	
	/** 「挿入」アクション */
	private final Action insert = new AbstractAction("挿入") {
		private static final long serialVersionUID = 1L;
		{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_I, META)); }
		public void actionPerformed(ActionEvent e) {
			insert();
		}
	};
	
	/** 「削除」アクション */
	private final Action delete = new AbstractAction("削除") {
		private static final long serialVersionUID = 1L;
		{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, 0)); }
		public void actionPerformed(ActionEvent e) {
			delete();
		}
	};
	
	/** 「やり直し」アクション */
	private final Action undo = new AbstractAction("やり直し") {
		private static final long serialVersionUID = 1L;
		{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, META)); }
		public void actionPerformed(ActionEvent e) {
			// undo() returns the index of the affected byte, or a negative value when nothing was
			// undone. Byte columns start at 1, so index 35 selects row 35/16 = 2, column 35%16+1 =
			// 4.
			int index = model.undo();
			if(index >= 0) {
				hexTable.changeSelection(index / 16, index % 16 + 1, false, false);
			}
		}
	};
	
	/** 「やり直しのやり直し」アクション */
	private final Action redo = new AbstractAction("やり直しのやり直し") {
		private static final long serialVersionUID = 1L;
		{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Z, META
				| ActionEvent.SHIFT_MASK)); }
		public void actionPerformed(ActionEvent e) {
			// Same index-to-cell mapping as undo: for example, index 16 selects row 1, column 1.
			int index = model.redo();
			if(index >= 0) {
				hexTable.changeSelection(index / 16, index % 16 + 1, false, false);
			}
		}
	};
	
	/**
	 * インスタンスを生成します。
	 */
	public BinaryEditor() {
	    setTitle("バイナリエディタ");
		setJMenuBar(createMenuBar());
		getContentPane().setLayout(new BorderLayout());
		
		// 表の生成
		this.hexTable.setModel(model);
		// One renderer is registered for Object.class, so it draws every column of the model.
		this.hexTable.setDefaultRenderer(Object.class, new HexModel.Renderer());
		this.hexTable.setFont(new Font("monospaced", Font.PLAIN, 14));
		this.hexTable.setCellSelectionEnabled(true);
		this.hexTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		// Column 0 and column 17 sit on either side of byte columns 1 to 16, and each gets its own
		// width. The loop below sizes only the byte columns.
		this.hexTable.getColumnModel().getColumn(0).setPreferredWidth(50);
		this.hexTable.setShowVerticalLines(false);
		this.hexTable.setShowHorizontalLines(false);
		this.hexTable.setShowGrid(false);
		for(int index = 0; index < 16; index++) {
		    this.hexTable.getColumnModel().getColumn(index + 1).setPreferredWidth(30);
		}
		this.hexTable.getColumnModel().getColumn(17).setPreferredWidth(150);
		// Zero spacing together with the hidden grid lines lets adjacent byte cells sit flush
		// against each other.
		this.hexTable.setIntercellSpacing(new Dimension(0, 0));
		getContentPane().add("Center", new JScrollPane(hexTable));
		
		// 行端で左右キーが押された場合は前後の行へカーソルを移動する
		this.hexTable.addKeyListener(new KeyAdapter() {
			@Override
			public void keyPressed(KeyEvent e) {
				if(e.getKeyCode() == KeyEvent.VK_BACK_SPACE && e.getModifiers() == 0) {
					backspace();
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_LEFT && e.getModifiers() == 0) {
					int row = hexTable.getSelectedRow();
					int col = hexTable.getSelectedColumn();
					if(row >= 0 && col == 1) {
						if(row > 0) {
							hexTable.changeSelection(row - 1, 17, false, false);
						} else {
							hexTable.changeSelection(hexTable.getRowCount() - 1, 17, false, false);
						}
					}
					return;
				}
				if(e.getKeyCode() == KeyEvent.VK_RIGHT && e.getModifiers() == 0) {
					int row = hexTable.getSelectedRow();
					int col = hexTable.getSelectedColumn();
					if(row >= 0 && col == 16) {
						if(row < hexTable.getRowCount() - 1) {
							hexTable.changeSelection(row + 1, 0, false, false);
						} else {
							hexTable.changeSelection(0, 0, false, false);
						}
					}
					return;
				}
			}
		});
		// Both listeners are needed. Moving within one row changes only the column selection, and
		// moving between rows changes only the row selection.
		this.hexTable.getSelectionModel().addListSelectionListener(new ListSelectionListener() {
			public void valueChanged(ListSelectionEvent e) {
				onSelectedCellChanged();
			}
		});
		this.hexTable.getColumnModel().addColumnModelListener(new TableColumnModelListener() {
			public void columnAdded(TableColumnModelEvent e) {}
			public void columnMarginChanged(ChangeEvent e) {}
			public void columnMoved(TableColumnModelEvent e) {}
			public void columnRemoved(TableColumnModelEvent e) {}
			public void columnSelectionChanged(ListSelectionEvent e) {
				onSelectedCellChanged();
			}
		});
		
		// ステータスバー
		getContentPane().add("South", createStatusBar());
		setSize(new Dimension(800, 480));
		setLocation(40, 40);
		
		// イベントリスナを追加する
		this.model.addPropertyChangeListener(new PropertyChangeListener() {
			public void propertyChange(PropertyChangeEvent e) {
				update();
			}
		});
		// Called once here so the size label and title are correct before the model fires its
		// first event.
		update();
		
		// The window's close button goes through exit(). Its return value is not needed here
		// because exit() switches the close operation to EXIT_ON_CLOSE only on success, and JFrame
		// reads that operation after the listeners have run.
		addWindowListener(new WindowAdapter(){
			public void windowClosing(WindowEvent e) {
				exit();
			}
		});
		// Without DO_NOTHING_ON_CLOSE the frame would close even when the user chose Cancel in the
		// save confirmation.
		setDefaultCloseOperation(DO_NOTHING_ON_CLOSE);
	}
	
	/* (非 Javadoc)
	 * メニューバーを生成します。
	 */
	private JMenuBar createMenuBar() {
		// メニューバー
		JMenuBar menubar = new JMenuBar();
		
		// ファイルメニュー
		JMenu file = new JMenu("ファイル");
		menubar.add(file);
		
		// 「ファイルを開く」メニュー
		file.add(new AbstractAction("開く") {
			private static final long serialVersionUID = 1L;
			{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_O, META)); }
			public void actionPerformed(ActionEvent e) {
				open();
			}
		});
		file.add(new AbstractAction("保存") {
			private static final long serialVersionUID = 1L;
			{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, META)); }
			public void actionPerformed(ActionEvent e) {
				save();
			}
		});
		file.add(new AbstractAction("名前を付けて保存") {
			private static final long serialVersionUID = 1L;
			{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_S, META | InputEvent.SHIFT_DOWN_MASK)); }
			public void actionPerformed(ActionEvent e) {
				saveAs();
			}
		});
		file.addSeparator();
		file.add(new AbstractAction("終了") {
			private static final long serialVersionUID = 1L;
			{ putValue(ACCELERATOR_KEY, KeyStroke.getKeyStroke(KeyEvent.VK_Q, META)); }
			public void actionPerformed(ActionEvent e) {
				// The frame is disposed only when exit() confirms that nothing unsaved is being
				// dropped.
				if(exit()) {
					dispose();
				}
			}
		});
		
		
		// 編集メニュー
		JMenu edit = new JMenu("編集");
		menubar.add(edit);
		edit.add(this.insert);
		edit.add(this.delete);
		edit.addSeparator();
		edit.add(this.undo);
		edit.add(this.redo);
		
		return menubar;
	}
	
	/* ステータスバーを生成します。 */
	private JPanel createStatusBar() {
        JPanel panel = new JPanel();
        panel.setLayout(new GridBagLayout());
        
        // バイトオーダ指定用のコンボボックス
        this.byteOrder.addItem(ByteOrder.LITTLE_ENDIAN);
        this.byteOrder.addItem(ByteOrder.BIG_ENDIAN);
        // The platform's native order is chosen at start, so multi-byte values are decoded the way
        // this machine would read them.
        this.byteOrder.setSelectedItem(ByteOrder.nativeOrder());
        this.byteOrder.setMaximumSize(new Dimension(Integer.MAX_VALUE, 200));
        layout(panel, byteOrder, 0, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
        
        // ±
        this.fieldSign.setText("±");
        layout(panel, fieldSign, 1, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
        
        // 値表示方式の指定用コンボボックス
        this.fieldType.addItem(FieldType.BYTE);
        this.fieldType.addItem(FieldType.SHORT);
        this.fieldType.addItem(FieldType.INT);
        this.fieldType.addItem(FieldType.LONG);
        this.fieldType.addItem(FieldType.LLONG);
        this.fieldType.addItem(FieldType.FLOAT);
        this.fieldType.addItem(FieldType.DOUBLE);
        layout(panel, fieldType, 2, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
        
        // 値表示用のフィールド
        this.fieldValue.setHorizontalAlignment(JTextField.RIGHT);
        // Wide enough for the 19 digits of Long.MAX_VALUE.
        this.fieldValue.setColumns(String.valueOf(Long.MAX_VALUE).length());
        layout(panel, fieldValue, 3, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
        
        // セパレータ
        layout(panel, new JSeparator(SwingConstants.VERTICAL), 4, 0, 1, 1, GridBagConstraints.EAST, GridBagConstraints.NONE, 1, 0, 0, 0, 0, 0, 0, 0);
        
        // カーソル位置表示用ラベル
        layout(panel, selectedIndex, 5, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 0);
        
        // データサイズ表示用ラベル
        layout(panel, dataSize, 6, 0, 1, 1, GridBagConstraints.WEST, GridBagConstraints.NONE, 0, 0, 0, 0, 0, 0, 0, 5);
        
        // 値表示用の各種コンポーネント用 ItemListener (共用のイベントハンドラ)
        ItemListener listener = new ItemListener() {
            // One shared handler for the byte order, field type and sign controls: any change
            // re-decodes the value at the current cursor.
            public void itemStateChanged(ItemEvent e) {
            	resetField(getSelectedIndex());
            }
        };
        this.byteOrder.addItemListener(listener);
        this.fieldType.addItemListener(listener);
        this.fieldSign.addItemListener(listener);
        
		return panel;
	}
	
	/* 「ファイルを開く」メニュー */
	private void open() {
		// The last used directory is kept in the user preferences under "dir.recent", with "." as
		// the default for the first run.
		String dir = this.pref.get("dir.recent", ".");
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(dir));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		if(chooser.showOpenDialog(this) != JFileChooser.APPROVE_OPTION) {
			return;
		}
		
		File file = chooser.getSelectedFile();
		// The directory is stored before loading, so it is remembered even if the open then fails.
		this.pref.put("dir.recent", file.getParent());
		try {
			this.model.open(file);
		} catch(final Exception e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
		} catch(final OutOfMemoryError e) {
			long length = file.length() / 1024 / 1024;
			StringBuffer message = new StringBuffer();
			message.append("ファイルが大きすぎて開けませんでした");
			message.append(" (").append(length).append("MB)");
			if(length < 1536) {
				message.append("\nJava VM に割り当てるヒープサイズを増やす事で開ける可能性があります");
			}
			logger.log(Level.WARNING, message.toString());
			logger.log(Level.WARNING, file.toString(), e);
			JOptionPane.showMessageDialog(this, message.toString(), "エラー", JOptionPane.ERROR_MESSAGE);
		}
	}
	
	/* 「保存」メニュー */
	private boolean save() {
		// A model with no file behind it has never been saved, so the user is asked for a name
		// instead.
		if(this.model.getFile() == null) {
			return saveAs();
		}
		try {
			this.model.save(this.model.getFile());
		} catch(final IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		// The boolean result lets exit() stop closing when saving failed.
		return true;
	}
	
	/* 「名前を付けて保存」メニュー */
	private boolean saveAs() {
		String dir = this.pref.get("dir.recent", ".");
		JFileChooser chooser = new JFileChooser();
		chooser.setCurrentDirectory(new File(dir));
		chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
		chooser.setMultiSelectionEnabled(false);
		if(chooser.showSaveDialog(this) != JFileChooser.APPROVE_OPTION) {
			return false;
		}
		
		File file = chooser.getSelectedFile();
		this.pref.put("dir.recent", file.getParent());
		try {
			this.model.save(file);
		} catch(final IOException e) {
			JOptionPane.showMessageDialog(this, e.getMessage(), "エラー", JOptionPane.ERROR_MESSAGE);
			return false;
		}
		return true;
	}
	
	/* ウィンドウを閉じようとする時に呼び出されます。変更が存在するかの確認を行い
	 * ユーザに保存を促します。この処理においてユーザが取り消しを選択した場合や確認を閉じた場合、
	 * 保存が取り消されたか失敗した場合は false を返します。*/
	private boolean exit() {
		
		// ユーザ設定の保存
		try {
			// Preferences are flushed before the question, so they are written even when the user
			// then cancels the close.
			this.pref.flush();
		} catch (BackingStoreException e) {
			e.printStackTrace();
		}
		
		// 確認
		if(this.model.isModified()) {
			String message = "データが変更されてから保存されていません\n保存しますか?";
			int ret = JOptionPane.showConfirmDialog(
					this, message, "保存の確認", JOptionPane.YES_NO_CANCEL_OPTION, JOptionPane.WARNING_MESSAGE);
			// YES closes only if the save succeeds. NO falls through and closes without saving.
			// Cancel or dismissing the dialog keeps the window open.
			if(ret == JOptionPane.YES_OPTION) {
				if(!save()) return false;
			} else if(ret == JOptionPane.CANCEL_OPTION || ret == JOptionPane.CLOSED_OPTION) {
				return false;
			}
		}
		// Switching to EXIT_ON_CLOSE here is what lets the window-closing path end the program
		// after a successful exit().
		setDefaultCloseOperation(JFrame.EXIT_ON_CLOSE);
		return true;
	}
	
	/* BackSpace キー入力の処理 */
	private void backspace() {
		// While a cell is being edited, Backspace belongs to the editor, so nothing is deleted.
		if(this.hexTable.isEditing()) {
			return;
		}
		int rowIndex = this.hexTable.getSelectedRow();
		int colIndex = this.hexTable.getSelectedColumn();
		if(rowIndex < 0 || colIndex < 0) {
			return;
		}
		// The byte before the cursor is removed, so nothing happens at index 0. For example, with
		// the cursor on row 2, column 1 (index 32), byte 31 is deleted and the cursor moves to row
		// 1, column 16.
		int index = model.getIndex(rowIndex, colIndex);
		if(index > 0) {
			model.delete(index - 1);
			
			// カーソル位置の移動
			if(colIndex == 1) {
				this.hexTable.changeSelection(rowIndex - 1, 16 , false, false);
			} else {
				this.hexTable.changeSelection(rowIndex, colIndex - 1 , false, false);
			}
		}
	}

	/* Delete キー入力の処理 */
	private void delete() {
		if(this.hexTable.isEditing()) {
			return;
		}
		// Every pairing of a selected row with a selected column is collected, which covers a
		// rectangular block. Indices that are negative or at or past getLength() are dropped.
		int[] rowIndices = this.hexTable.getSelectedRows();
		int[] colIndices = this.hexTable.getSelectedColumns();
		List<Integer> indices = new ArrayList<Integer>();
		for(int i = 0; (rowIndices != null && i < rowIndices.length); i++) {
			for(int j = 0; (colIndices != null && j < colIndices.length); j++) {
				int index = model.getIndex(rowIndices[i], colIndices[j]);
				if(index >= 0 && index < model.getLength()) {
					indices.add(index);
				}
			}
		}
		int[] d = new int[indices.size()];
		for(int i = 0; i < indices.size(); i++) {
			d[i] = indices.get(i);
		}
		// All indices are passed in one call rather than deleted one by one.
		model.delete(d);
		
	}

	/* 挿入操作の処理 */
	private void insert() {
		// The new byte goes in at the selected index. Cells that map to a negative index do
		// nothing.
		int rowIndex = this.hexTable.getSelectedRow();
		int colIndex = this.hexTable.getSelectedColumn();
		if(rowIndex < 0 || colIndex < 0) {
			return;
		}
		int index = model.getIndex(rowIndex, colIndex);
		if(index >= 0) {
			this.model.insert(index);
		}
	}
	
	/* 選択している場所のバイナリインデクスを取得します。選択されていない場合は
	 * -1 を返します。 */
	private int getSelectedIndex() {
		// Returns -1 when either the row or the column is unselected. Otherwise the model decides
		// which index the cell maps to.
		int rowIndex = this.hexTable.getSelectedRow();
		int columnIndex = this.hexTable.getSelectedColumn();
		int index = -1;
		if(rowIndex >= 0 && columnIndex >= 0) {
			index = this.model.getIndex(rowIndex, columnIndex);
		}
		return index;
	}
	
	/* 選択中のセルが変更された場合に呼び出されます。 */
	private void onSelectedCellChanged() {
		int index = getSelectedIndex();
		// Insert and Delete are enabled only while the cursor maps to a byte index.
		this.insert.setEnabled(index >= 0);
		this.delete.setEnabled(index >= 0);
		
		if(index < 0) {
			this.selectedIndex.setVisible(false);
		} else {
			NumberFormat nf = NumberFormat.getNumberInstance();
			// The offset is formatted with locale grouping and ends in "B/", so the status bar
			// reads, for example, "1,024B/" followed by the total-size label.
			this.selectedIndex.setText(nf.format(index) + "B/");
			if(!this.selectedIndex.isVisible()) {
				this.selectedIndex.setVisible(true);
			}
		}
		
		// The numeric field is refreshed on every cursor move, and is cleared when no byte is
		// selected.
		this.resetField(index);
	}
	
	/* データサイズに変化があった場合などに呼び出され、表示を更新します。*/
	private void update() {
		NumberFormat nf = NumberFormat.getNumberInstance();
		// The total size uses the same locale number format as the offset label.
		this.dataSize.setText(nf.format(model.getLength()) + "B");
		
		if(this.model.getFile() == null) {
			this.setTitle("Binary Editor");
		} else {
			// An asterisk after the file name marks unsaved changes.
			this.setTitle("Binary Editor - " + this.model.getFile().getName()
					+ (this.model.isModified() ? "*" : ""));
		}
	}
	
	/* 数値表示エリアの値を再設定します。 */
	private void resetField(int index) {
		FieldType type = (FieldType) fieldType.getSelectedItem();
		// The sign checkbox only affects integer decoding, so it is disabled for float and double.
		if(type.isReal()) {
			this.fieldSign.setEnabled(false);
		} else {
			this.fieldSign.setEnabled(true);
		}
		if(index < 0) {
			this.fieldValue.setText("");
			return;
		}
		
		ByteOrder order = (ByteOrder) this.byteOrder.getSelectedItem();
		boolean sign = this.fieldSign.isSelected();
		
		String result = null;
		// The model supplies type.length() bytes starting at the index, in the chosen order. When
		// it returns null, the field is left blank.
		ByteBuffer buf = this.model.getByteBuffer(index, type.length(), order);
		if(buf == null) {
			result = "";
		} else if(type.isReal()) {
			// Up to 24 fraction digits are shown in scientific notation, so large and tiny values
			// both fit the field.
			DecimalFormat fmt = new DecimalFormat("0.########################E0");
			if(type.length() == 4) {
				result = fmt.format(buf.getFloat());
			} else {
				result = fmt.format(buf.getDouble());
			}
		} else {
			// For unsigned decoding a leading zero byte is kept free, so BigInteger never reads
			// the top bit as a sign. For example, 0xFF gives {0x00,0xFF} = 255 unsigned, while
			// signed gives {0xFF} = -1.
			byte[] data = new byte[type.length() + (sign ? 0 : 1)];
			// A bulk get copies the bytes in stored order whatever the buffer's byte order, so
			// little-endian values must be reversed by hand below.
			buf.get(data, (sign ? 0 : 1), type.length());
			if(order.equals(ByteOrder.LITTLE_ENDIAN)) {
				// Only the value bytes are mirrored, never the reserved zero byte.
				int off = (sign ? 0 : 1);
				// Swaps length/2 pairs inside the value part only. For example, 16-bit unsigned
				// bytes 34 12 give {00,34,12}, which becomes {00,12,34} = 0x1234 = 4660.
				for(int i = 0; i < type.length() / 2; i++) {
					byte fwd = data[off + i];
					byte rev = data[data.length - i - 1];
					data[off + i] = rev;
					data[data.length - i - 1] = fwd;
				}
			}
			// The BigInteger constructor reads the array as big-endian two's complement, which is
			// why the leading zero byte and the byte reversal are both needed.
			BigInteger val = new BigInteger(data);
			NumberFormat fmt = NumberFormat.getNumberInstance();
			result = fmt.format(val);
		}
		this.fieldValue.setText(result);
	}
	
	/**
	 * Helper method to layout {@link Component}s in a {@link Container}
	 * @param container Container to be layed out
	 * @param component {@link Component} to be added
	 * @param gridx gridx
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
	protected static void layout(final Container container, final Component component,
		final int gridx, final int gridy, final int gridwidth, final int gridheight,
		final int anchor, final int fill, final double weightx, final double weighty,
		final int ipadx, final int ipady, final int top, final int left, final int bottom,
		final int right) {
		// The insets and grid fields below are only honoured by a GridBagLayout, so any other
		// layout is rejected when assertions are enabled.
		assert container.getLayout() instanceof GridBagLayout;
		final GridBagConstraints c = new GridBagConstraints();
		c.gridx = gridx;
		c.gridy = gridy;
		c.gridwidth = gridwidth;
		c.gridheight = gridheight;
		c.anchor = anchor;
		c.fill = fill;
		c.weightx = weightx;
		c.weighty = weighty;
		c.ipadx = ipadx;
		c.ipady = ipady;
		c.insets = new Insets(top, left, bottom, right);
		container.add(component, c);
	}
	
	/**
	 * このアプリケーションのエントリーポイントです。
	 * @param args コマンドライン引数
	 */
	public static void main(String args[]) {
		
		// コマンドライン引数のチェック
		for(int index = 0; index < args.length; index++) {
			// Any one of these four flags turns on debug logging. Repeated flags just run the same
			// setup again.
			if(args[index].equals("--debug") || args[index].equals("-d")
					|| args[index].equals("--verbose") || args[index].equals("-v")) {
				setDebugLogging();
			}
		}
		
		BinaryEditor window = new BinaryEditor();
		window.setVisible(true);
	}
	
	/* デバッグログ出力の設定を行います。 */
	private static void setDebugLogging() {
		// Handlers on the package logger are replaced by one console handler. The logger and the
		// handler are both set to ALL, since either one at a higher level would filter out the
		// debug records.
		Logger parent = Logger.getLogger("org.dorvarix.binedit");
		for(Handler handler : parent.getHandlers()) {
			parent.removeHandler(handler);
		}
		Handler handler = new ConsoleHandler();
		parent.addHandler(handler);
		handler.setLevel(Level.ALL);
		parent.setLevel(Level.ALL);
		handler.setFormatter(new DebugFormatter());
	}
	
	/* デバッグ出力のためのクラス */
	private static class DebugFormatter extends Formatter {
		/* (非 Javadoc)
		 * @see java.util.logging.Formatter#format(java.util.logging.LogRecord)
		 */
		public String format(LogRecord record) {
			StringBuilder buf = new StringBuilder();
			Date date = new Date(record.getMillis());
			// A new date format is built for each record.
			SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd HH:mm:ss.SSS");
			buf.append('[').append(dateFormat.format(date)).append(']').append(' ');
			buf.append(record.getLevel().getName()).append(' ');
			String sourceName = record.getLoggerName();
			// Only the last segment of the logger name is printed, cut or padded to 15 characters.
			// Example: "org.dorvarix.binedit.HexModel" becomes "HexModel" plus 7 spaces.
			int index = sourceName.lastIndexOf('.');
			if(index >= 0) {
				sourceName = sourceName.substring(index + 1);
			}
			if(sourceName.length() > 15) {
				buf.append(sourceName.substring(0, 15));
			} else {
				// The target length is the current buffer length plus 15, so padding brings just
				// the name part up to 15 characters.
				int offset = buf.length() + 15;
				buf.append(sourceName);
				while(buf.length() < offset) {
					buf.append(' ');
				}
			}
			buf.append(" - ").append(record.getMessage()).append('\n');
			
			// A stack trace, if present, is printed into a string and appended after the message
			// line.
			if(record.getThrown() != null) {
				StringWriter stringWriter = new StringWriter();
				PrintWriter writer = new PrintWriter(stringWriter);
				record.getThrown().printStackTrace(writer);
				writer.flush();
				buf.append(stringWriter.toString());
			}
			
			return buf.toString();
		}
		
	}
	
	/* ステータスバー上の値表示方式を表す列挙型 */
	private static enum FieldType {
		
		/**
		 * Each constant holds a combo-box label (returned by toString), a size in bytes passed to
		 * getByteBuffer, and whether the bytes are read as a float or double rather than as an
		 * integer.
		 */
		BYTE("8bit", 1, false),
		SHORT("16bit", 2, false),
		INT("32bit", 4, false),
		LONG("64bit", 8, false),
		LLONG("128bit", 16, false),
		FLOAT("float", 4, true),
		DOUBLE("double", 8, true);
		
		private final String name;
		private final int length;
		private final boolean real;
		
		private FieldType(final String name, final int length, final boolean real) {
			this.name = name; this.length = length; this.real = real;
		}
		
		public boolean isReal() {
			return this.real;
		}
		public int length() {
			return this.length;
		}
		public String toString() {
			return this.name;
		}
	}
}
