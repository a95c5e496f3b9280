package unnamed;

import java.io.IOException;

/**
 * Drives a MediaController and reports its states through the text label whose id is statusLabelId.
 */
public final class MediaStatusScreen
  extends WidgetContainer {

  public MediaController controller;
  public long statusLabelId;
  public boolean active;

  public MediaStatusScreen(UiNode parent) {
    super(parent, false);
    controller = new MediaController();
    // Registers this screen as the controller's listener.
    controller.listener = this;
    controller.autoPlay = false;
  }

  public final short getType() {
    return 14;
  }

  public final void onRemove() {
    super.onRemove();
    // Releases the controller when the screen leaves the tree, so the player is not held after
    // removal.
    controller.release();
  }

  /**
   * Type 0, key 5 toggles play and stop, but only while active. Every other key, and this one
   * while inactive, goes to the container.
   */
  public final boolean handleKey(byte type, byte key) {
    boolean handled;
    if (!(handled = false))
      if (active)
        if (type == 0)
          if (key == 5) {
            handled = true;
            if (controller.isPlaying())
              controller.stop();
            else
              controller.start();
          }
    if (!handled)
      handled = super.handleKey(type, key);
    return handled;
  }

  public final boolean readChild(DataStreamReader in)
    throws IOException {
    boolean result = super.readChild(in);
    // Media status data follows the container's own children, so the stream must keep that order.
    EventDispatcher.getInstance().readMediaStatus(this, in);
    return result;
  }

  public final void showConnecting() {
    System.out.println("Connecting media...");
    // Status keys are looked up exactly as spelled.
    showStatus(Localizer.getString("MEDIAL_STATUS_CONNECTING"));
  }

  public final void showRealizing() {
    System.out.println("Realizing media...");
    showStatus(Localizer.getString("MEDIAL_STATUS_REALIZING"));
  }

  public final void showPrefetching() {
    System.out.println("Prefetching media...");
    showStatus(Localizer.getString("MEDIAL_STATUS_PREFETCHING"));
  }

  public final void showPlaying() {
    System.out.println("Playing media...");
    showStatus(Localizer.getString("MEDIAL_STATUS_PLAYING"));
  }

  public final void showStopped() {
    System.out.println("Media stoped.");
    showStatus(Localizer.getString("MEDIAL_STATUS_STOPED"));
  }

  public final void showFinished() {
    System.out.println("Media finised.");
    showStatus(Localizer.getString("MEDIAL_STATUS_FINISHED"));
  }

  /**
   * raiseError1 to raiseError6 differ only in the code shown to the user.
   */
  public final void raiseError1() {
    showError(1);
  }

  public final void raiseError2() {
    showError(2);
  }

  public final void raiseError3() {
    showError(3);
  }

  public final void raiseError4() {
    showError(4);
  }

  public final void raiseError5() {
    showError(5);
  }

  public final void raiseError6() {
    showError(6);
  }

  /**
   * Does nothing while statusLabelId is 0. A missing component, or one that is not a CaptionItem, is
   * only logged and never thrown.
   */
  private void showStatus(String message) {
    if (statusLabelId != 0)
      try {
        CaptionItem label;
        if ((label = (CaptionItem) ScreenManager.getInstance()
                  .findWidget(statusLabelId)) != null) {
          label.caption = message;
          // Layout runs before repaint so the repaint uses the new text's size. The label has no
          // backdrop: its area of the page is painted again.
          label.onLayout();
          label.findPage().repaintNode(true, label);
        }
        else
          System.out.println(new StringBuffer("Medai status component id ")
                             .append(statusLabelId)
                             .append(" wasn't founs!").toString());
      }
      catch (ClassCastException ex1) {
        System.out.println(new StringBuffer("Media status component id ")
                           .append(statusLabelId)
                           .append(" is not a text component!").toString());
      }
      catch (Throwable ex) {
        ex.printStackTrace();
      }
  }

  private void showError(int code) {
    // Clears the status label before the modal opens.
    showStatus("");
    System.out.println(new StringBuffer("Media player error: ")
                       .append(code).toString());
    String title = Localizer.getString("MEDIA_ERROR");
    // The code is appended straight to the localized text, e.g. code 3 gives the text followed by
    // "3".
    String unableToPlay = new StringBuffer(Localizer.getString("UNABLE_TO_PLAY_THE_MEDIA"))
                          .append(code)
                          .toString();
    Tooltip.showModal(this, (byte)2, unableToPlay, title,
                      (byte)3, Localizer.getString("OK"), null);
  }

}
