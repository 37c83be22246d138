/*
 * Keeps a fixed number of slots, and each put overwrites the oldest one. peek returns the newest
 * value, or null before any put. Iteration visits every slot from oldest to newest and yields null
 * for slots never filled.
 */
package com.jallelor.sdk.utils;

import java.util.Iterator;

/*
    Fixed sized ring buffer, where the oldest values are overwritten.
 */
class CircularQueue<T> implements Iterable<T> {
    private T[] values;
    private int cursor;

    CircularQueue(int size){
        this.values = (T[])new Object[size];
        // Starting at the last index makes the first put wrap to index 0.
        cursor = values.length-1;
    }

    public void put(T value){
        advance();
        values[cursor] = value;
    }

    public T peek(){
        return(values[cursor]);
    }

    public int size(){
        return(values.length);
    }

    private void advance(){
        cursor = (cursor + 1) % values.length;
    }

    public String toString(){
        String s = "{";
        for (T value : this) {
            s += value + ",";
        }
        return s + "}";
    }

    public Iterator<T> iterator() {
        return new Iterator<T>() {
            // Walks from cursor+1 through cursor+length, taken modulo length. With three slots,
            // after puts a, b, c, d the array is [d, b, c] with cursor 0, and iteration yields b,
            // c, d.
            int cur = cursor + 1;
            public boolean hasNext() {
                return cur <= cursor + values.length;
            }

            public T next() {
                return values[cur++ % values.length];
            }

            public void remove() {
                throw new UnsupportedOperationException();
            }
        };
    }
}
