package z.playw.DragonGuardian;

/**
 * The keys Game receives, in the order they came: each entry is a key char and its state
 * (0 pressed, 1 released). Game's loop and ScrollDialog's modal loop take them out.
 */
public final class KeyQueue {
	public boolean hasKey;
	/** State of the key last returned by nextKey: 0 pressed, 1 released. */
	public int state;
	private char[] keys = new char[32];
	private int[] states = new int[32];
	private int head;
	private int count;

	/** Queues a key; a key that finds the queue full is dropped. */
	public synchronized void push(char key, int keyState) {
		// The queue holds at most 32 keys; a key pushed while it is full is lost, releases
		// included.
		if (count == keys.length) {
			return;
		}
		// Ring buffer: with head 30 and count 5, the tail is (30 + 5) % 32 = 3.
		int tail = (head + count) % keys.length;
		keys[tail] = key;
		states[tail] = keyState;
		count++;
		hasKey = true;
	}

	/**
	 * Call only while hasKey is true.
	 */
	public synchronized char nextKey() {
		char key = keys[head];
		state = states[head];
		head = (head + 1) % keys.length;
		count--;
		hasKey = count > 0;
		return key;
	}

	public synchronized void clear() {
		head = 0;
		count = 0;
		hasKey = false;
	}
}
