/*
 * Holds up to 30 moves in arrival order and hands them one at a time to a GameView. push appends a
 * move, or replaces the last queued one when a mergeable move matches it, and on the very first
 * push registers the queue with the screen manager's timer. flush takes the oldest move out under
 * the lock and then calls the listener outside it.
 */
package unnamed;

public final class MoveQueue {
    private static byte DEFAULT_CAPACITY = 30;
    
    private MoveRecord[] moves;
    private int size;
    private boolean empty;
    private GameView listener;
        
    public MoveQueue(GameView notifier) {
        listener = notifier;
        moves = new MoveRecord[DEFAULT_CAPACITY];
        size = 0;
        empty = true;
    }
    
    public final synchronized void push(MoveRecord move) {
        // A null move, or any move once all 30 slots are used, is dropped without notice.
        if (size < moves.length && move != null) {
            // a mergeable move of the same kind replaces the last queued one
            if (move.mergeable && size > 0 && move.isSameKind(moves[size - 1]))
                moves[size - 1] = move;
            else
                moves[size++] = move;
            // register with the scheduler on the first push only
            if (empty) {
                // empty is never set back to true, so the timer registration happens once per
                // queue.
                empty = false;
                ScreenManager.getInstance().timer.add(this);
            }
        }
    }
    
    /**
     * Returns whether a move was removed; an exception from dispatchEvent is printed and still
     * counts as a delivered move.
     */
    public final boolean flush() {
        MoveRecord move = removeAt(0);
        if (move != null) {
            try {
                listener.dispatchEvent(move);
            } catch (Throwable e) {
                e.printStackTrace();
            }
        }
        if (move != null)
            return true;
        else
            return false;
    }
    
    /**
     * Shifts later entries down one slot and clears the freed last slot; an index out of range
     * returns null.
     */
    private synchronized MoveRecord removeAt(int index) {
        MoveRecord move = null;
        if (index > -1 && index < size) {
            move = moves[index];
            --size;
            for (int  i = index; i < size; i++)
                moves[i] = moves[i + 1];
            moves[size] = null;
        }
        return move;
    }
    
    /**
     * Dispatches at most one move per call and returns true whatever the queue holds.
     */
    public final boolean flushPending() {
        if (size > 0)
            flush();        
        return true;
    }
}
