package unnamed;

/**
 * The frame scheduler: runs each task's handleTick(ticks) until it returns false.
 */
public interface RenderListener {
    ItemBase schedule(TickHandler handler, long periodMs);

    void cancel(ItemBase task);

    /** Queues a pre-built item; when its handleTick returns false, item.activate() is called. */
    void onRendered(ClickableItem item);
}
