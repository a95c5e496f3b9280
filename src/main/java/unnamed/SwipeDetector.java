package unnamed;

/**
 * Simple four-way swipe gesture detector, for use with pointer events.
 *
 */
public final class SwipeDetector {

    public Point startPoint;
    private byte gestureState;
    private boolean enabled;

    public SwipeDetector() {
        startPoint = new Point();
        gestureState = 0;
        enabled = true;
    }

    /**
     * Any change to the enabled state drops a gesture in progress, so a press made before the
     * toggle cannot finish a swipe after it.
     */
    public final void setEnabled(boolean enabled) {
        if (enabled != this.enabled) {
            this.enabled = enabled;
            gestureState = 0;
        }
    }

    /** @return direction code (1 to 4) of a swipe longer than 15 pixels, or 0. */
    public final byte detectSwipe(byte pressedStatus, int x, int y) {
        byte keyCode = 0;

        if (!enabled) return keyCode;

        // Status 0 records the press. Any other status is compared against that start point.
        if (pressedStatus == 0) {
            // gesture starts here
            startPoint.x = x;
            startPoint.y = y;
            gestureState = 1;//started
        } else if (gestureState == 1) {
            // dx is start minus current, so dragging right gives a negative dx: start 100, now
            // 120, dx -20, code 3.
            int dx = startPoint.x - x;
            int dy = startPoint.y - y;
            if (AlphaRenderer.abs(dx) > AlphaRenderer.abs(dy)) {
                keyCode = (dx < -15) ? (byte)3 : (dx >  15) ? (byte)4 : 0;
            } else {
                keyCode = (dy < -15) ? (byte)1 : (dy >  15) ? (byte)2 : 0;
            }
        }

        // One code per press; a new press is needed before another swipe.
        if (keyCode != 0) gestureState = 0;

        return keyCode;
    }

}
