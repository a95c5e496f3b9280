package unnamed;

/**
 * The frame scheduler: runs each task's handleKey(ticks) until it returns false.
 */
public interface RenderListener {
    ItemBase schedule(TickHandler handler, long periodMs);

    void cancel(ItemBase task);

    /** Queues a pre-built item; when its handleKey returns false, item.activate() is called. */
    void onRendered(ClickableItem item);
}
