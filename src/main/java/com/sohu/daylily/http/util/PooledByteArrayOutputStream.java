/*
 * ByteArrayOutputStream whose backing array is borrowed from a ByteArrayPool: the constructor
 * takes at least 256 bytes, writes grow it by swapping in a larger pooled array, and close hands
 * the array back and nulls it.
 */
package com.sohu.daylily.http.util;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

/**
 * 扩展字节数组里的一些帮助器方法为了简单的控制输出流，类似返回字节数组缓存.<br>
 * 
 */
public class PooledByteArrayOutputStream extends ByteArrayOutputStream {
	/**
	 * 栈里面的默认缓存大小
	 */
	private static final int DEFAULT_BUFFER_SIZE = 256;

	/**
	 * 缓存池 相对与 {@link #buf}
	 */
	private final ByteArrayPool pool;

	public PooledByteArrayOutputStream(ByteArrayPool pool) {
		this(pool, DEFAULT_BUFFER_SIZE);
	}

	public PooledByteArrayOutputStream(ByteArrayPool pool, int size) {
		this.pool = pool;

		// 初始化分配空间大小
		buf = this.pool.getBuf(Math.max(size, DEFAULT_BUFFER_SIZE));
	}

	@Override
	public void close() throws IOException {
		pool.returnBuf(buf);
		buf = null;
		super.close();
	}

	@Override
	public void finalize() {
		pool.returnBuf(buf);
	}

	private void ensureCapacity(int i) {
		if (count + i <= buf.length) {
			return;
		}
		// Asks for double the needed size to limit regrowth; with count 200 and 100 new bytes it
		// requests 600.
		byte newbuf[] = pool.getBuf((count + i) * 2);
		System.arraycopy(buf, 0, newbuf, 0, count);
		pool.returnBuf(buf);
		buf = newbuf;
	}

	@Override
	public synchronized void write(byte[] buffer, int offset, int len) {
		ensureCapacity(len);
		super.write(buffer, offset, len);
	}

	@Override
	public synchronized void write(int oneByte) {
		ensureCapacity(1);
		super.write(oneByte);
	}
}
