package org.dorvarix.binedit;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.Logger;

/**
 * 変更の最小単位を保持する Command クラスです。
 */
abstract class Command implements Serializable {

	/** serialVersionUID */
	private static final long serialVersionUID = 1L;

	/**
	 * ロガー
	 */
	private static final Logger logger = Logger.getLogger(Command.class.getName());

	/** 変更位置 */
	protected final int offset;

	/** 変更サイズ */
	protected final int length;
	
	/**
	 * コンストラクタ。
	 * @param offset 変更位置
	 * @param length 変更サイズ (バイト単位)
	 */
	public Command(int offset, int length){
		this.offset = offset;
		this.length = length;
	}
	
	/**
	 * 変更位置を取得します。
	 * @return 変更位置
	 */
	public int getOffset(){
		return offset;
	}
	
	/**
	 * 変更サイズを取得します。
	 * @return 変更サイズ (バイト単位)
	 */
	public int getLength(){
		return length;
	}
	
	/**
	 * この変更を対象の配列に適用します。
	 * @param target 対象の配列
	 * @param size 対象のサイズ
	 * @return 変更後のサイズ
	 */
	public abstract int exec(byte[] target, int size);

	/**
	 * この変更を対象の配列から取り消します。
	 * @param target 対象の配列
	 * @param size 対象のサイズ
	 * @return 変更後のサイズ
	 */
	public abstract int undo(byte[] target, int size);

	/**
	 * 指定の位置に指定バイト数だけ 0 を挿入します。
	 * @param target 対象のバイト配列
	 * @param size 現在のサイズ
	 * @param offset 挿入開始位置
	 * @param length 挿入サイズ
	 */
	protected static final void insert(byte[] target, int size, int offset, int length){
		// Shifts bytes offset..size-1 right by length, then zero-fills the gap. The array's
		// capacity must be at least size + length. System.arraycopy copies overlapping ranges
		// correctly.
		System.arraycopy(target, offset, target, offset + length, size - offset);
		Arrays.fill(target, offset, offset + length, (byte) 0x00);
	}

	/**
	 * 指定の位置から指定バイト数だけ削除して後ろを詰めます。
	 * @param target 対象の配列
	 * @param size 対象のサイズ
	 * @param offset 削除開始位置
	 * @param length 削除サイズ
	 */
	protected static final void delete(byte[] target, int size, int offset, int length){
		// Moves the tail left over the removed range, then fills the last length bytes of the old
		// size with 0xFF. For example, with size 10, offset 2 and length 3, bytes 5..9 move to
		// 2..6 and bytes 7..9 become 0xFF.
		System.arraycopy(target, offset + length, target, offset, size - offset - length);
		Arrays.fill(target, size - length, size, (byte) 0xFF);
	}
	
	/**
	 * 複数のコマンドをまとめ、まとめ全体を実行するコマンドです。
	 */
	public static class Complex extends Command {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** コマンド */
		private final List<Command> command = new ArrayList<Command>();
		
		/**
		 * コンストラクタ。
		 */
		public Complex(){
			// These base fields are never read, because getOffset and getLength are overridden.
			// Both overrides call get(0), so the list must hold at least one command before either
			// is called.
			super(0, 1); // offset and length are computed from the contained commands.
		}
		
		/**
		 * このまとめに指定の処理を追加します。
		 * @param command 追加するコマンド
		 */
		public void add(Command command){
			this.command.add(command);
		}
		
		@Override
		public int getOffset(){
			int offs = command.get(0).getOffset();
			for( Command cmd : command ){
				offs = Math.min(offs, cmd.getOffset());
			}
			return offs;
		}
		
		@Override
		public int getLength(){
			// The span runs from the smallest start to the largest end. For example, Delete(4,2)
			// plus Delete(10,3) gives offset 4, end 13 and length 9. The offsets are the ones
			// given at construction.
			int end = command.get(0).getOffset();
			for( Command cmd : command ){
				end = Math.max(end, cmd.getOffset() + cmd.getLength());
			}
			return end - getOffset();
		}
		
		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#exec(byte[], int)
		 */
		@Override
		public int exec(byte[] target, int size) {
			// Runs in insertion order. Each command receives the size returned by the previous
			// one.
			for( int i=0; i<command.size(); i++ ){
				size = command.get(i).exec(target, size);
			}
			return size;
		}

		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#undo(byte[], int)
		 */
		@Override
		public int undo(byte[] target, int size) {
			// undo in the reverse order of execution
			for( int i=command.size()-1; i>=0; i-- ){
				// Each undo expects the array exactly as the later commands left it.
				size = command.get(i).undo(target, size);
			}
			return size;
		}
		
	}
	
	/**
	 * 指定範囲の有効データを削除し、後ろのデータを詰めるコマンドです。
	 */
	public static class Delete extends Command {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;
		
		/** 実行前のデータ */
		private final byte[] old;
		
		/**
		 * コンストラクタ。
		 * @param offset 削除開始位置のオフセット値
		 * @param length 削除するバイト数 (使用バイト数が減算されます)
		 */
		public Delete(int offset, int length){
			super(offset, length);
			this.old = new byte[length];
		}
		
		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#exec(byte[], int)
		 */
		@Override
		public int exec(byte[] target, int size) {
			logger.finer("delete execute: [" + offset + "]+" + length + " bytes");
			// The removed bytes are saved before the shift so undo can restore them. This requires
			// offset + length <= size.
			System.arraycopy(target, super.offset, old, 0, length);
			delete(target, size, super.offset, length);
			return size - length;
		}

		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#undo(byte[], int)
		 */
		@Override
		public int undo(byte[] target, int size) {
			logger.finer("delete undo: [" + offset + "]+" + length + " bytes");
			// Reopens a zero-filled gap, then copies the saved bytes back into it. Capacity must
			// be at least size + length.
			insert(target, size, super.offset, length);
			System.arraycopy(old, 0, target, super.offset, length);
			return size + length;
		}

	}
	
	/**
	 * 指定範囲の有効データに挿入するコマンドです。
	 */
	public static class Insert extends Command {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;
		
		/**
		 * コンストラクタ。
		 * @param offset 挿入開始位置のオフセット値
		 * @param length 挿入するバイト数
		 */
		public Insert(int offset, int length){
			super(offset, length);
		}
		
		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#exec(byte[], int)
		 */
		@Override
		public int exec(byte[] target, int size) {
			logger.finer("insert execute: [" + offset + "]+" + length + " bytes");
			// The inserted bytes are always zero.
			insert(target, size, super.offset, length);
			return size + length;
		}

		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#undo(byte[], int)
		 */
		@Override
		public int undo(byte[] target, int size) {
			logger.finer("insert undo: [" + offset + "]+" + length + " bytes");
			delete(target, size, super.offset, length);
			return size - length;
		}

	}
	
	/**
	 * 指定範囲の有効データを別の値に上書きするコマンドです。
	 */
	public static class Change extends Command {

		/** serialVersionUID */
		private static final long serialVersionUID = 1L;

		/** 変更後のデータ */
		private final byte value;
		
		/** 実行前のデータ */
		private byte old = (byte) 0xFF;
		
		/**
		 * コンストラクタ。
		 * @param offset 上書き位置のオフセット値
		 * @param value 上書きするデータ
		 */
		public Change(int offset, byte value){
			super(offset, 1);
			this.value = value;
		}
		
		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#exec(byte[], int)
		 */
		@Override
		public int exec(byte[] target, int size) {
			logger.finer("change execute: [" + offset + "] = 0x" + String.format("%02X", value));
			// The previous byte is captured on every exec, so a redo records it again. Until the
			// first exec it holds 0xFF.
			this.old = target[super.offset];
			target[super.offset] = value;
			return size;
		}

		/* (non-Javadoc)
		 * @see org.dorvarix.binedit.Command#undo(byte[], int)
		 */
		@Override
		public int undo(byte[] target, int size) {
			logger.finer("change undo: [" + offset + "] = 0x" + String.format("%02X", old));
			target[super.offset] = old;
			return size;
		}

	}
	
}
