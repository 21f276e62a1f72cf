package com.sohu.daylily.http.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;

/**
 * 字节池<br>
 */
public class ByteArrayPool {
	/** The buffer pool, arranged both by last use and by buffer size */
	private List<byte[]> lruBuffers = new LinkedList<byte[]>();
	/**
	 * Holds the same arrays as lruBuffers, sorted by ascending length so getBuf finds the smallest
	 * one that fits.
	 */
	private List<byte[]> sizeSortedBuffers = new ArrayList<byte[]>(64);

	/** The total size of the buffers in the pool */
	private int currentSize = 0;

	/**
	 * The size of the pool in bytes.
	 */
	private final int sizeLimit;

	/**
	 * Compares buffers by size
	 */
	protected static final Comparator<byte[]> bufferComparator = new Comparator<byte[]>() {
		@Override
		public int compare(byte[] lhs, byte[] rhs) {
			// Array lengths are never negative, so this subtraction cannot overflow.
			return lhs.length - rhs.length;
		}
	};

	/**
	 * 创建一个带有最大的容量, 以字节为单位的字节数组池
	 * 
	 * @param sizeLimit
	 *            单位为字节大小分配
	 */
	public ByteArrayPool(int sizeLimit) {
		this.sizeLimit = sizeLimit;
	}

	/**
	 * 返回一个至少有undersizedLim字节数的字节数组.<br>
	 * Notes: 在使用返回的缓存之后，建议{@link #returnBuf(byte[])}<br>
	 * Parameters:
	 * 
	 * @param undersizedLim
	 *            the undersized limit
	 * @return byte[] byte[]
	 */
	public synchronized byte[] getBuf(int undersizedLim) {
		for (int i = 0; i < sizeSortedBuffers.size(); i++) {
			byte[] buf = sizeSortedBuffers.get(i);
			// The first match in ascending order is the smallest that fits. The returned array may
			// be longer than requested.
			if (buf.length >= undersizedLim) {
				currentSize -= buf.length;
				sizeSortedBuffers.remove(i);
				lruBuffers.remove(buf);
				return buf;
			}
		}
		// A fresh array is not counted in currentSize until it is returned.
		return new byte[undersizedLim];
	}

	/**
	 * 将缓存归还到池中, 超过池大小的缓存不会被保留.
	 * 
	 * @param buf
	 *            归还的缓存
	 */
	public synchronized void returnBuf(byte[] buf) {
		// An array longer than the whole limit is dropped instead of evicting everything else.
		if (buf == null || buf.length > sizeLimit) {
			return;
		}
		lruBuffers.add(buf);
		// A miss yields -(insertion point) - 1, so -3 becomes index 2.
		int pos = Collections.binarySearch(sizeSortedBuffers, buf, bufferComparator);
		if (pos < 0) {
			pos = -pos - 1;
		}
		sizeSortedBuffers.add(pos, buf);
		currentSize += buf.length;
		trimToSize();
	}

	/**
	 * Removes buffers from the pool until it is under its size limit.
	 */
	private synchronized void trimToSize() {
		// The oldest returned arrays go first. The one just added is never evicted, because its
		// length is within the limit.
		while (currentSize > sizeLimit) {
			byte[] buf = lruBuffers.remove(0);
			sizeSortedBuffers.remove(buf);
			currentSize -= buf.length;
		}
	}
}
