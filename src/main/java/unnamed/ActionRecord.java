package unnamed;

/**
 * One entry of an actions request (RequestBuilder.buildSyncRequest): the action sent, or the state
 * of a widget changed since the last send (Events.send).
 */
public final class ActionRecord {

    public long id;
    public short level;
    public boolean hidden;
    public EventItem[] items;

}
