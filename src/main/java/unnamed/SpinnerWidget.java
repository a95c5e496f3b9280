/*
 * Draws a busy indicator of eight dot positions in a size by size square at a screen origin,
 * animated by the screen manager's timer. start captures what the current page shows under the
 * square and schedules handleTick every 100 ms; each tick paints that background and then four
 * dots in fading greys trailing the current frame, and moves the frame one position on. stop
 * cancels the timer task and paints the background once more to clear the dots. The painting
 * methods are synchronized with start and stop, so a tick never draws while the state is being
 * changed.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SpinnerWidget implements TickHandler {
    public int size;
    
    private int frame;
    private int dotSize;
    private int[] colors;
    private Point[] dots;
    private Image snapshot;
    private ItemBase animationTask;
    private boolean running;
    private int originX;
    private int originY;
    
    public SpinnerWidget(int size) {
        this.size = size;
        
        // Each dot is a quarter of the square; with size 40 the dot is 10 pixels and the top
        // position is (15, 0).
        dotSize = this.size / 4;
        // eight dot positions around the circle, clockwise from the top
        dots = new Point[] {
            new Point((size / 2) - (dotSize / 2), 0),
            new Point(size - (dotSize / 2) - dotSize, dotSize / 2),
            new Point(size - dotSize, (size / 2) - (dotSize / 2)),
            new Point(size - (dotSize / 2) - dotSize, size - (dotSize / 2) - dotSize),
            new Point((size / 2) - (dotSize / 2), size - dotSize),
            new Point(dotSize / 2, size - (dotSize / 2) - dotSize),
            new Point(0, (size / 2) - (dotSize / 2)),
            new Point(dotSize / 2, dotSize /2)
        };
        // Darkest first: the head of the trail is black and the three after it lighten.
        colors = new int[] {
            0xFF000000,
            0xFF424242,
            0xFF929292,
            0xFFC2C2C2
        };
    }
    
    public synchronized final void start(int x, int y) {
        originX = x;
        originY = y;
        snapshot = null;
        try {
            Navigator navi = ScreenManager.getInstance().getCurrentPage(true);
            if (navi != null) {
                // The page is painted shifted by -x and -y, so the area under the spinner lands at
                // the image's top-left corner; running out of memory leaves snapshot null and the
                // background falls back to white.
                snapshot = Image.createImage(size, size);
                Graphics g = snapshot.getGraphics();
                navi.paint(g, -x, -y, size + x, size + y, true);
            }
        } catch (OutOfMemoryError e) {
        }
        long interval = 100;
        animationTask = ScreenManager.getInstance().timer.schedule(this, interval);
        // running stays false if the timer returned no task, so ticks paint nothing.
        running = (animationTask != null);
    }
    
    public synchronized final void stop() {
        running = false;
        if (animationTask != null) {
            ScreenManager.getInstance().timer.cancel(animationTask);               
            animationTask = null;
            
            // Painting the background alone over the square erases the last frame of dots.
            Graphics g = ScreenManager.getInstance().canvas.beginClip(originX, originY, size, size);
            drawBackground(g);
            ScreenManager.getInstance().canvas.endDraw();
            ScreenManager.getInstance().canvas.flushGraphics(originX, originY, size, size);
            
            snapshot = null;
        }
    }
    
    /**
     * Depends on the scheduled task, not on the running flag.
     */
    public final boolean isRunning() {
        if (animationTask != null)
            return true;
        else
            return false;
    }
    
    /**
     * Clears the square, draws the dots in the spinner's own coordinates by translating to the
     * origin and back, and advances the frame through 0 to 7; returns true on every call.
     */
    public synchronized final boolean handleTick(int ticks) {
        if (running) {
            Graphics g = ScreenManager.getInstance().canvas.beginClip(originX, originY, size, size);
            drawBackground(g);
            g.translate(originX, originY);
            drawDots(g);
            g.translate(-originX, -originY);
            if (++frame == dots.length)
                 frame = 0;
            ScreenManager.getInstance().canvas.endDraw();
            ScreenManager.getInstance().canvas.flushGraphics(originX, originY, size, size);
        }
        return true;
    }
    
    private void drawBackground(Graphics g) {
        if (snapshot != null) {
            g.drawImage(snapshot, originX, originY, Graphics.LEFT | Graphics.TOP);
        } else {
            // Saves and restores the current colour so the white fill leaves the Graphics colour
            // as it was.
            int c = g.getColor();
            g.setColor(0xFFFFFFFF);
            g.fillRect(originX, originY, size, size);
            g.setColor(c);
        }        
    }
    
    /**
     * Draws the head at frame and the three positions before it, wrapping below 0 to 7; at frame 1
     * the dots are 1, 0, 7 and 6 in colours from darkest to lightest.
     */
    private void drawDots(Graphics g) {
        int index = frame;
        for (int i = 0; i < 4; i++) {
            if (index == -1)
                index = dots.length - 1;
            drawDot(g, dots[index], colors[i]);
            --index;
        }
    }
    
    private void drawDot(Graphics g, Point position, int color) {
        int c = g.getColor();
        g.setColor(color);
        g.fillArc(position.x, position.y, dotSize, dotSize, 0, 360);
        g.setColor(c);
    }
}
