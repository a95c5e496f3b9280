package unnamed;

/**
 * An action of a node's event, read by Events from the action bytes the node keeps for the event.
 */
public final class Action {

    public long id;
    public short level;
    public boolean oneWay;
    public boolean quiet;
    public String title;
    public EventItem[] items;
    public ActionRecord[] records;

}
