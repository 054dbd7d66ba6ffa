package org.dorvarix.binedit;

import java.awt.Color;
import java.awt.Component;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * バイナリファイルを読み込んで保持する TableModel クラスです。
 */
class HexModel extends AbstractTableModel {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;
	
	/** ファイル */
	private File file = null;
	
	/** データ */
	private byte[] binary = new byte[0];
	
	/** データサイズ */
	private int length = 0;
	
	/** 変更の有無 */
	private boolean modified = false;
	
	/** コマンド履歴 */
	private final List<Command> history = new ArrayList<Command>();
	
	/** ヒストリポインタ (redo を格納する位置) */
	private int historyPointer = 0;
	
	/** プロパティ変更検知イベント管理 */
	private final PropertyChangeSupport listener = new PropertyChangeSupport(this);
	
	/**
	 * コンストラクタ。
	 */
	public HexModel(){
	}
	
	/**
	 * ファイルを開きます。
	 * @param file 開くファイル
	 * @throws IOException ファイルの読み込みに失敗した場合
	 */
	public void open(File file) throws IOException {
		// The row count is taken before loading, so listeners get a remove-all event followed by
		// an insert-all event.
		final int row0 = getRowCount();

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		InputStream in = null;
		byte[] buf = new byte[1024];
		try {
			in = new FileInputStream(file);
			while( true ){
				final int len = in.read(buf);
				if( len < 0 ) break;
				baos.write(buf, 0, len);
			}
			// The new array is sized exactly to the file, so it has no spare capacity until
			// ensureCapacity grows it.
			this.binary = baos.toByteArray();
			setFile(file);
			setLength(this.binary.length);
			setModified(false);
			// Undo history does not carry across files.
			history.clear();
			historyPointer = 0;
		} finally {
			try {
				if( in != null ) in.close();
			} catch(IOException e){ /* NOP */ }
		}

		final int row1 = getRowCount();
		if( row0 > 0 ){
			this.fireTableRowsDeleted(0, row0 - 1);
		}
		if( row1 > 0 ){
			this.fireTableRowsInserted(0, row1 - 1);
		}
	}
	
	/**
	 * ファイルを保存します。
	 * @param file 保存ファイル
	 * @throws IOException ファイルの保存に失敗した場合
	 */
	public void save(File file) throws IOException {
		OutputStream out = null;

		try {
			out = new FileOutputStream(file);
			// Only the first length bytes are written. Bytes beyond length are slack capacity.
			out.write(this.binary, 0, this.length);
		} finally {
			try {
				if( out != null ) out.close();
			} catch(IOException e){ /* NOP */ }
		}
		setFile(file);
		setModified(false);
	}
	
	/**
	 * 画面上のテーブル行列位置からバイナリデータの位置を取得します。
	 * オフセットなど16進数に対応しないカラムの場合は -1 を返します。
	 * @param row 行番号
	 * @param column カラム (0～17)
	 * @return バイナリデータの位置
	 */
	public int getIndex(int row, int column){
		// Column 0 is the offset and column 17 is ASCII; columns 1..16 are bytes 0..15 of the row.
		// For example, row 2, column 5 gives 2*16+4 = 36.
		if( column == 0 || column == 17 ) return -1;
		final int index = row * 16 + (column - 1);
		if( index >= getLength() ) return -1;
		return index;
	}
	
	/**
	 * 指定のインデックスのバイトを削除します。
	 * @param index 削除するバイトのインデックス
	 */
	public void delete(int... index){
		if( index.length == 0 ) return;
		Command cmd = null;
		if( index.length == 1 ){
			cmd = new Command.Delete(index[0], 1);
		} else {
			// Sorting makes consecutive indices adjacent, so each run can be found by stepping
			// back. Runs are handled from the highest down, so removing a later run never shifts
			// an earlier one. For example, {3,4,5,9} gives Delete(9,1) and then Delete(3,3).
			Arrays.sort(index);
			Command.Complex complex = new Command.Complex();
			// group contiguous indices from the end and delete each run
			for( int i=index.length-1; i>=0; i-- ){
				int offs = i;
				while( offs > 0 && index[offs-1] == index[offs]-1 ){
					offs --;
				}
				// A run is added only when its last index lies inside the data.
				if( index[i] < this.length ){
					complex.add(new Command.Delete(index[offs], index[i]-index[offs]+1));
				}
				// Together with the loop's i--, this continues at the index just before the
				// current run.
				i = offs;
			}
			cmd = complex;
		}
		exec(cmd, false, false);
	}
	
	/**
	 * 指定のインデックスにバイトを挿入します。
	 * @param index 挿入するバイトのインデックス
	 */
	public void insert(int... index){
		if( index.length == 0 ) return;
		// When capacity is short, ensureCapacity grows by 64 bytes, or more for a larger insert.
		ensureCapacity(this.binary.length + index.length);
		Command cmd = null;
		if( index.length == 1 ){
			cmd = new Command.Insert(index[0], 1);
		} else {
			Arrays.sort(index);
			Command.Complex complex = new Command.Complex();
			// group contiguous indices from the end and insert for each run
			for( int i=index.length-1; i>=0; i-- ){
				int offs = i;
				while( offs > 0 && index[offs-1] == index[offs]-1 ){
					offs --;
				}
				if( index[i] + 1 < binary.length ){
					complex.add(new Command.Insert(index[offs], index[i]-index[offs]+1));
				}
				i = offs;
			}
			cmd = complex;
		}
		exec(cmd, false, false);
	}

	/**
	 * 一つ前の変更を取り消します。前の変更が存在しない場合は -1 を返します。
	 * @return -1:変更が存在しない場合、変更が存在する場合はその位置
	 */
	public int undo(){
		// historyPointer counts the applied commands. The command to undo sits just before it.
		if( historyPointer == 0 ) return -1;
		Command prev = history.get(historyPointer - 1);
		exec(prev, true, false);
		return prev.getOffset();
	}

	/**
	 * 取り消した次の変更を再実行します。次の変更が存在しない場合は -1 を返します。
	 * @return -1:変更が存在しない場合、変更が存在する場合はその位置
	 */
	public int redo(){
		if( historyPointer == history.size() ) return -1;
		Command next = history.get(historyPointer);
		exec(next, false, true);
		return next.getOffset();
	}
	
	/**
	 * 変更実行処理です。
	 * @param cmd 実行するコマンド
	 * @param undo true の場合 undo を実行する場合
	 * @param redo true の場合 redo として実行し履歴を変更しない
	 */
	private void exec(Command cmd, boolean undo, boolean redo){
		final int row0 = getRowCount();
		// Commands mutate binary in place and return the new logical length.
		final int newlen = undo ? cmd.undo(this.binary, this.length) : cmd.exec(this.binary, this.length);
		if( ! undo && ! redo ){
			while( historyPointer < history.size() ) history.remove(historyPointer);
			history.add(historyPointer, cmd);
		}
		historyPointer += undo ? -1 : 1;
		setLength(newlen);
		setModified(true);

		final int row1 = getRowCount();
		// Rows from the first touched row to the end of the shorter state are marked updated.
		// Growth or shrinkage is reported separately. For example, length 31→33 keeps 2 rows as
		// updated and inserts row 2.
		final int offset = cmd.getOffset() / 16;
		if( Math.min(row1, row0) > 0 ){
			fireTableRowsUpdated(offset, Math.min(row1, row0) - 1);
		}
		if( row1 > row0 ){
			fireTableRowsInserted(row0, row1 - 1);
		} else if( row1 < row0 ){
			fireTableRowsDeleted(row1, row0 - 1);
		}
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getColumnCount()
	 */
	@Override
	public int getColumnCount() {
		return 18; // offset, data*16, ASCII
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#getColumnName(int)
	 */
	@Override
	public String getColumnName(int column) {
		if( column == 0 ) return "";
		if( column == 17 ) return "ASCII";
		return String.format("%02X", (column - 1));
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getRowCount()
	 */
	@Override
	public int getRowCount() {
		// The extra row always shows the position just after the last byte. For example, length 32
		// gives 3 rows.
		return length / 16 + 1;
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.TableModel#getValueAt(int, int)
	 */
	@Override
	public Object getValueAt(int row, int column) {
		if( column == 0 ) return String.format("%05X", row * 16);
		if( column == 17 ){
			final int off = row * 16;
			// The last row may be partial. For example, length 20 on row 1 gives 4 characters; a
			// row starting exactly at length gives an empty string.
			return getASCII(off, Math.min(16, length - off));
		}
		final int index = row * 16 + (column - 1);
		// "" marks the append position just after the data. Cells past it are null, and the
		// renderer paints null cells in the out-of-bounds colour.
		if( index == length ) return "";
		if( index >= length ) return null;
		return String.format("%02X", binary[index]);
	}

	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#setValueAt(java.lang.Object, int, int)
	 */
	@Override
	public void setValueAt(Object value, int row, int column) {
		final int newval;
		try {
			// Parsed as hex, so "FF" gives 255. Negative input such as "-1" parses but is rejected
			// by the range check.
			newval = Integer.parseInt(value.toString(), 16);
			if( newval < 0 || newval > 255 ) return;
		} catch(NumberFormatException e){
			return;
		}
		final int index = getIndex(row, column);
		if( index < 0 ) return;
		if( (byte) newval == binary[index] ) return;
		exec(new Command.Change(index, (byte) newval), false, false);
	}
	
	/* (non-Javadoc)
	 * @see javax.swing.table.AbstractTableModel#isCellEditable(int, int)
	 */
	@Override
	public boolean isCellEditable(int row, int column) {
		return column >= 1 && column <= 16;
	}
	
	/**
	 * 指定範囲のデータを読み取り専用 ByteBuffer として取得します。
	 * @param offset 取得開始位置
	 * @param length 取得サイズ (バイト単位)
	 * @param byteOrder エンディアン
	 * @return ByteBuffer 
	 */
	public ByteBuffer getByteBuffer(int offset, int length, ByteOrder byteOrder){
		// Returns null when the read would run past the end of the data.
		if( offset + length > this.length ) return null;
		// The view shares binary, so later edits show through until ensureCapacity replaces the
		// array.
		ByteBuffer buf = ByteBuffer.wrap(this.binary, offset, length).asReadOnlyBuffer();
		buf.order(byteOrder);
		return buf;
	}
	
	/**
	 * 値 file を取得します。
	 * @return 値 file
	 */
	public File getFile() {
		return file;
	}

	/**
	 * 値 file をセットします。
	 * @param file 値 file
	 */
	public void setFile(File file) {
		File old = this.file;
		this.file = file;
		listener.firePropertyChange("file", old, file);
	}
	
	/**
	 * 値 length を取得します。
	 * @return 値 length
	 */
	public int getLength() {
		return length;
	}
	
	/**
	 * 値 length をセットします。
	 * @param length 値 length
	 */
	private void setLength(int length) {
		Integer old = this.length;
		this.length = length;
		listener.firePropertyChange("length", old, Integer.valueOf(length));
	}
	
	/**
	 * 値 modified を取得します。
	 * @return 値 modified
	 */
	public boolean isModified() {
		return modified;
	}
	
	/**
	 * 値 modified をセットします。
	 * @param modified 値 modified
	 */
	private void setModified(boolean modified) {
		Boolean old = this.modified;
		this.modified = modified;
		listener.firePropertyChange("modified", old, Boolean.valueOf(modified));
	}
	
	/**
	 * 指定範囲の ASCII 文字列を取得します。
	 * @param offset 取得開始位置
	 * @param len 文字数
	 * @return 指定範囲の ASCII 文字列
	 */
	private String getASCII(int offset, int len){
		assert offset + len <= this.length;

		StringBuilder sb = new StringBuilder();
		for( int i=0; i<len; i++ ){
			// A space after the eighth character splits the row into two groups of eight.
			if( i == 8 ) sb.append(' ');
			final byte c = binary[offset + i];
			// byte is signed, so 0x80..0xFF are negative and fall under c < ' '. The c >= 127 test
			// therefore only catches 0x7F.
			if( c < ' ' || c >= 127 ){
				sb.append("\u00b7");
			} else {
				sb.append((char) c);
			}
		}
		return sb.toString();
		
	}
	
	/**
	 * binary の容量が指定サイズに満たない場合に binary を拡張します。
	 * @param capacity 必要な容量
	 */
	private void ensureCapacity(int capacity){
		if( this.binary.length >= capacity ) return;
		// Grows by 64 bytes, or to capacity when that is not enough.
		byte[] newbin = new byte[Math.max(capacity, this.binary.length + 64)];
		System.arraycopy(binary, 0, newbin, 0, this.binary.length);
		this.binary = newbin;
	}
	
	/**
	 * PropertyChangeListener を追加します。
	 * @param listener PropertyChangeListener
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener){
		this.listener.addPropertyChangeListener(listener);
	}
	
	/**
	 * テーブルレンダラーです。
	 */
	public static class Renderer extends DefaultTableCellRenderer {
		
		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** 行交互色 */
		private final Color evenColor = new Color(0xF0F0FF);
		
		/** データ範囲外の色 */
		private final Color outOfBounds = new Color(0xF0F0F0);
		
		/**
		 * コンストラクタ。
		 */
		public Renderer(){
		}
		
		/* (non-Javadoc)
		 * @see javax.swing.table.DefaultTableCellRenderer#getTableCellRendererComponent(javax.swing.JTable, java.lang.Object, boolean, boolean, int, int)
		 */
		@Override
		public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected, boolean hasFocus, int row, int column) {
			if( column == 0 ){
				setBorder(BorderFactory.createMatteBorder(0, 0, 0, 1, Color.BLACK));
			} else {
				setBorder(BorderFactory.createEmptyBorder());
			}

			// Null means the cell lies past the end of the data.
			if( value == null ){
				setBackground(this.outOfBounds);
			} else if( row % 2 == 1 ){
				setBackground(this.evenColor);
			} else {
				setBackground(table.getBackground());
			}
			return super.getTableCellRendererComponent(table, value, isSelected, hasFocus, row, column);
		}

	}

}
