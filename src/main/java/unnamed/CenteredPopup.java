/*
 * Shows a RollingPanel with no title bar, sized to its 48-pixel spinner and centred in the canvas
 * view; setTitle, handleKey and setMinValue do nothing here.
 */
package unnamed;

/**
 * A rolling panel centered on the screen, sized to its spinner.
 */
public final class CenteredPopup
  extends RollingPanel {

  public CenteredPopup(DialogListener listener) {
    super(listener);
    titleBar.visible = false;
    spinner = new SpinnerWidget(48);
  }

  public final void onLayout() {
    int width = ScreenManager.getInstance().canvas.getViewWidth();
    int height = ScreenManager.getInstance().canvas.getViewHeight();
    bounds.size.x = spinner.size;
    bounds.size.y = spinner.size;
    // Example: a 240x320 view with spinner size 48 gives position (96, 136).
    bounds.position.x = width / 2 - bounds.size.x / 2;
    bounds.position.y = height / 2 - bounds.size.y / 2;
    super.onLayout();
  }

  public final void setTitle(String text) {
  }

  public final void handleKey(int code) {
  }

  public final void setMinValue(int value) {
  }

}
