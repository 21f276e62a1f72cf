package com.sohu.daylily.http.util;

import com.sohu.daylily.interfaces.EvictionListener;

import java.util.AbstractQueue;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 栈容量限制队列<br>
 * 
 * 
 * @param <E>
 *            泛型
 */
public class BoundedEvictingQueue<E> extends AbstractQueue<E> {
	/** 数组的容量大小 allocated queue的大小 */
	public final int capacity;

	/** 监听器 */
	private EvictionListener<E> evictionListener;

	/**
	 * Instantiates a new bounded queue.
	 * 
	 * @param capacity
	 *            栈最大容量
	 */
	public BoundedEvictingQueue(int capacity) {
		this(capacity, null);
	}

	/**
	 * Instantiates a new bounded queue.
	 * 
	 * @param capacity
	 *            栈最大容量
	 * @param l
	 *            添加新元素后被驱除的老元素回调
	 */
	public BoundedEvictingQueue(int capacity, EvictionListener<E> l) {
		this.capacity = capacity;
		this.evictionListener = l;
		this.lock = new ReentrantLock();
	}

	/** 队列中的所有元素, 最新的在最前面 */
	public List<E> items = Collections.synchronizedList(new ArrayList<E>());

	/** 线程锁 */
	final ReentrantLock lock;

	@Override
	public synchronized int size() {
		return items.size();
	}

	@Override
	public synchronized boolean contains(Object object) {
		boolean result = false;
		if (!items.isEmpty() && items.contains(object)) {
			result = true;
		}
		return result;
	}

	@Override
	public boolean offer(E e) {
		ReentrantLock lock = this.lock;
		E evictedItem = null;
		lock.lock();
		int previousSize;
		try {
			// 判断是否超过最大容量
			previousSize = items.size();
			// When full, the last (oldest) element is removed and reported before the new one is
			// inserted, so size never exceeds capacity.
			if (previousSize >= capacity) {
				int size = items.size() - 1;
				evictedItem = items.remove(size);
				if (null != evictionListener) {
					// The listener runs while the lock is held.
					evictionListener.onEvicted(evictedItem);
				}
			}
			items.add(0, e);
			// The new element is inserted either way, so the offer always succeeds.
			return true;
		} finally {
			lock.unlock();
		}
	}

	@Override
	public E poll() {
		final ReentrantLock lock = this.lock;
		lock.lock();
		try {
			// Takes from the front, so the newest element comes out first, last in, first out.
			return (items.isEmpty()) ? null : items.remove(0);
		} finally {
			lock.unlock();
		}
	}

	@Override
	public Iterator<E> iterator() {
		// Because iterator and peek throw, inherited methods built on them, such as element,
		// remove(Object) and toString, throw as well.
		throw new UnsupportedOperationException();
	}

	@Override
	public E peek() {
		throw new UnsupportedOperationException();
	}
}
