package unnamed;

import java.io.IOException;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;

/**
 * Represents a link to another page or to a URL.
 * <ul>
 * <li>Link type 1 loads a page when the select key is pressed.</li>
 * <li>Link type 2 opens the URL when the select key is pressed.</li>
 * <li>Link type 0 leaves the key press pending.</li>
 * </ul>
 */
public class LinkNode extends CaptionItem implements ByteListener
{
  /** Transition of the page a type 1 link loads: kind 1/4/5 slide, 2 flip, 3 still; level direction. */
  public SnapshotState status;
  public long pageMajorId;
  public long pageComponentId;

  /**
   * Value used in place of the caption color while the link is focused.
   */
  public int focusTextColor;

  /**
   * Target URL of the link.
   */
  public String url;

  /**
   * Type of the link: 0 none, 1 page, 2 URL.
   */
  public byte linkType;

  /**
   * Calculates the type of link from the provided url.
   * @return 0 for null, 1 for a "page:" link, 2 otherwise
   */
  public static byte parseType(String urlText) {
    byte t=0;
    if (urlText!=null) {
      // The check trims and ignores case, so " PAGE:a" is type 1; any other non-null text is type
      // 2.
      if (urlText.trim().toLowerCase().startsWith("page:")) {
        t=1;
      } else {
        t=2;
      }
    }
    return t;
  }
  /**
   * Returns the comma-separated list following the colon of a page link,
   * or null if the url is not a page link or has nothing after the colon.
   * @param urlText url of this link component.
   */
  public static String[] parsePageList(String urlText) {
    String[] rv=null;
    if (parseType(urlText)==1) {
      int x=urlText.indexOf(':')+1;
      // Nothing after the colon gives null, e.g. "page:a,b" passes "a,b" to split.
      if (x >0&&(x<urlText.length())){
        rv=StringUtils.split(urlText.substring(x),',',false);
      }
    }
    return rv;
  }

  /** Creates a link from the parent. */
  public LinkNode(UiNode node)
  {
    super(node);
    this.status = new SnapshotState();
  }

  // UiNode
  public short getType() {
    return 3;
  }
  public boolean onFocusChange() {
    boolean rv=super.onFocusChange();
    // Returns true while the caption color differs from focusTextColor.
    if (cursor.target.textColor!=focusTextColor) {
      rv=true;
    }
    return rv;
  }

  public void paintForeground(Graphics g, int width, int height) {
    // A focused link with a non-zero focusTextColor paints with it, then restores the caption color.
    if (focused&&(focusTextColor!=0)&&(cursor.target.textColor!=focusTextColor)) {
      int captionColor=cursor.target.textColor;
      cursor.target.textColor=focusTextColor;
      super.paintForeground(g,width, height);
      cursor.target.textColor=captionColor;
    } else {
      super.paintForeground(g,width, height);
    }
  }
  public final void onSelect() {
    if (linkType!=0) {
      // URLs starting with "tel" get a different command label.
      if ((linkType==2)&&(url!=null)&&url.startsWith("tel")) {
        command=resolveCommand(command,(byte)2,(byte)14,null);
      } else {
        command=resolveCommand(command,(byte)2,(byte)13,null);
      }
    }
  }

  /**
   * Follows the link on a select key press.
   * @return true if the key was handled
   */
  public final boolean handleKey(byte type, byte key) {
    boolean handled=false;
    if ((type==0)&&(key==5)) {
      switch (linkType) {
        case 0:
          // Type 0 leaves the press pending and unhandled, so UiNode.forwardCommand activates the
          // node afterwards.
          awaitingKey=true;
          break;
        case 1:
          ScreenManager.getInstance().loadPage(pageMajorId, pageComponentId, status, false, null);
          // Cleared so UiNode.forwardCommand does not activate the node after the page load.
          awaitingKey=false;
          handled=true;
          break;
        case 2:
          try {
            // The engine is tried first, then the platform request; only when both return false
            // does the pause dialog run and activate the node.
            if (!ScreenManager.getInstance().openUrl(url,this)
               && !ScreenManager.platformRequest(url))
            {
              showPausing();
            }
          } catch (ConnectionNotFoundException cnfe) {
            // A ConnectionNotFoundException shows an error dialog; the press is still consumed.
            Dialog.showAndGetResult(
                    Localizer.getString("URL_ERROR"),
                    Localizer.getString("UNABLE_TO_HANDLE_URL"),
                    (byte)3
                    );
          }
          awaitingKey=false;
          handled=true;
          break;
        default:
          break;
      }
    }
    if (!handled) {
      handled=super.handleKey(type, key);
    }
    return handled;
  }
  /**
   * Activates this node when 0 is received.
   */
  public final void accept(byte id) {
    if (id==0) {
      onActivate();
    }
  }

  private void showPausing(){
    Dialog.showAndGetResult(
      Localizer.getString("PAUSING"),
      Localizer.getString("PRESS_OK_TO_CONTINUE"),
      (byte)1
    );
    // Activation follows the dialog.
    onActivate();
  }

 /**
  * Reads the state of this object, followed by its events.
  */
  public final void readState(DataStreamReader dis, byte dCacheValue) throws IOException {
    // Events follow the state in the stream, so this order must match the writer.
    super.readState(dis);
    EventDispatcher.getInstance();
    EventDispatcher.readEvents(this,dis);
  }

  /**
   * After the caption record: byte linkType; long pageMajorId; long pageComponentId; String url; and for
   * linkType 1 the transition: byte kind; byte level; flag enabled. A type of 0 with a url takes
   * the type of the url.
   */
  public boolean readChild(DataStreamReader dis) throws IOException {
    boolean rv=super.readChild(dis);
    linkType=dis.readByte();
    pageMajorId=dis.readLong();
    pageComponentId=dis.readLong();
    url=dis.readString();
    if (linkType==1) {
      status.kind=dis.readByte();
      status.level=dis.readByte();
      status.enabled=dis.readFlag();
    }
    if (linkType==0) {
      linkType=parseType(url);
    }
    return rv;
  }
}
