package com.sohu.daylily.interfaces;

/**
 * 队列已满时被驱除的老元素回调接口
 *
 * @param <E> 元素类型
 */
public interface EvictionListener<E> {
    void onEvicted(E evicted);
}
