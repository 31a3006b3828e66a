/*
 * Fixed-capacity circular byte buffer: push copies a chunk in at rear and pop copies up to the
 * requested count out from front, both wrapping around the backing array. The two synchronized
 * methods share front, rear and size, and a push that would fill the buffer first calls reset,
 * discarding unread data.
 */
package com.calvotec.android.record;

public class RealAudioQueue {


	public RealAudioQueue(int size) {
		if (size > 0) {
			this.size = size;
			if (!alloc(size)) {
				alloc(size/2);
			}
		}
	}

	boolean alloc(int size) {
		boolean ret = true;
		try {
			this.data = new byte[size];
		} catch (java.lang.OutOfMemoryError e) {
			System.gc();
			this.data = null;
			ret = false;
		} catch (java.lang.Exception e) {
			this.data = null;
			ret = false;
		}
		return ret;
	}


	boolean full(int len) {
		if (size == 0 || data == null) {
			return true;
		} else {
			// Uses >= so the buffer holds at most size-1 bytes, which keeps front == rear meaning
			// empty.
			return (length() + len) >= size;
		}
	}

	boolean empty() {
		return data == null || front == rear;
	}

	void reset() {
		front = 0;
		rear = 0;
	}

	int length() {
		return (rear - front + size) % size;
	}


	synchronized int push(byte[] data) {
		int ret = 0;
		if (size == 0 || this.data == null) {
			return 0;
		}
		int len = data.length;
		ret = len;
		if (full(len)) {
			reset();
		}
		// Wraps when the chunk runs past the end: with size 8, rear 6 and 4 bytes, limit is 2, so
		// bytes go to 6..7 and then 0..1, and rear becomes 2.
		if (rear + len - size > 0) {
			int limit = size - rear;
			System.arraycopy(data, 0, this.data, rear, limit);
			System.arraycopy(data, limit, this.data, 0, len - limit);
		} else {
			System.arraycopy(data, 0, this.data, rear, len);
		}
		rear = (rear + len) % size;
		return ret;
	}

	synchronized byte[] pop(int len) {
		byte[] ret = null;
		if (empty()) {
			return ret;
		}
		if (len > length()) {
			len = length();
		}
		ret = new byte[len];
		if (front + len - size > 0) {
			int limit = size - front;
			System.arraycopy(this.data, front, ret, 0, limit);
			System.arraycopy(this.data, 0, ret, limit, len - limit);
		} else {
			System.arraycopy(this.data, front, ret, 0, len);
		}
		front = (front + len) % size;
		return ret;
    }


	private int front = 0;
	private int rear  = 0;
	private int size  = 0;
	byte[] data = null;
}
