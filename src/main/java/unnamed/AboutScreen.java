/*
 * Shows a splash layer with the logo as its background image, a title label near the bottom and a
 * version subtitle above it. Title texts are kept as a stack in titleHistory, and the last entry
 * is the one shown. showMessage pushes a text and adds the layer through ScreenManager, and hide
 * pops it and removes the layer, so nested show and hide calls bring back the earlier title.
 * popText never removes the empty base entry that the constructor pushes. layoutLabels places both
 * labels from this screen's bounds and runs again after every resetBackground.
 */
package unnamed;

import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Image;

public final class AboutScreen
  extends Navigator {

  public CaptionItem titleLabel;
  public CaptionItem subtitleLabel;
  /**
   * Stack of title texts: pushText appends, popText removes the last, and the new last element
   * becomes the caption.
   */
  public Vector titleHistory;

  /**
   * titleLabel and subtitleLabel must exist before layoutLabels and pushText, which both use it. pushText("") seeds
   * the base history entry.
   */
  public AboutScreen() {
    loadLogo();
    // The logo is this page's image: paintImage draws it centred.
    background.image = ImageCache.logo;
    titleHistory = new Vector(4);
    titleLabel = new CaptionItem(this);
    titleLabel.cursor.col = 2;
    titleLabel.cursor.target.fontId = -1;
    titleLabel.cursor.target.fontStyle = 1;
    titleLabel.cursor.target.textColor = Theme.titleColor;
    titleLabel.focusable = false;
    titleLabel.viewY = 0;
    subtitleLabel = new CaptionItem(this);
    subtitleLabel.cursor.col = 2;
    subtitleLabel.focusable = false;
    layoutLabels();
    pushText("", false);
    addChild(titleLabel);
    addChild(subtitleLabel);
    setSubtitle(Localizer.getString("VERSION_LABEL"), false);
  }

  /**
   * The caption is laid out again at once; a repaint is requested only when scrollAnim is set and
   * canNavigateBack() is false.
   */
  public final void pushText(String title, boolean scrollAnim) {
    titleHistory.addElement(title);
    titleLabel.caption = title;
    titleLabel.onLayout();
    if (scrollAnim && !canNavigateBack())
      titleLabel.repaint(true);
  }

  /** The loading screen: shows this splash over the screen with the text as its title. */
  public final void showMessage(String text, boolean flush) {
    pushText(text, flush);
    ScreenManager.getInstance().addLayer(this);
  }

  /** Takes the splash off the screen; the text shown before comes back for its next show. */
  public final void hide(boolean flush) {
    popText(flush);
    ScreenManager.removeLayer(this);
  }

  public final void popText(boolean scrollAnim) {
    // The size check keeps the base entry: with ["", "Loading"] a pop shows "", and a further pop
    // changes nothing.
    if (titleHistory.size() > 1) {
      titleHistory.removeElementAt(titleHistory.size() - 1);
      String currentText = (String)titleHistory.lastElement();
      titleLabel.caption = currentText;
      titleLabel.onLayout();
      if (scrollAnim && !canNavigateBack())
        titleLabel.repaint(true);
    }
  }

  public final void resetBackground() {
    super.resetBackground();
    layoutLabels();
  }

  /**
   * Loads into the shared ImageCache.logo only once. On an IOException or OutOfMemoryError the
   * trace is printed and logo stays null, so the constructor then sets a null background image.
   */
  public final void loadLogo() {
    if (ImageCache.logo == null)
      try {
        ImageCache.logo = Image.createImage("/velteto_logo.gif");
      }
      catch (IOException ex) {
        ex.printStackTrace();
      }
      catch (OutOfMemoryError ex) {
        ex.printStackTrace();
      }
  }

  public final void releaseLogo() {
    ImageCache.logo = null;
  }

  /**
   * The null checks let this run before either label exists. Example: height 320 and line height
   * 12 give the title y = 320 - 12 - 20 = 288, and the subtitle goes to y 231 at x 9, with width =
   * screen width - 18.
   */
  private void layoutLabels() {
    if (titleLabel != null) {
      titleLabel.bounds.size.x = bounds.size.x - 4;
      titleLabel.bounds.size.y = FontManager.getInstance().getLineHeight(titleLabel.cursor.target);
      titleLabel.bounds.position.x = 2;
      titleLabel.bounds.position.y = bounds.size.y - titleLabel.bounds.size.y - 20;
    }
    if (subtitleLabel != null) {
      // The height is taken from titleLabel's style, so the subtitle's line height follows the
      // title font.
      subtitleLabel.bounds.size.y = FontManager.getInstance().getLineHeight(titleLabel.cursor.target);
      subtitleLabel.bounds.position.x = 9;
      subtitleLabel.bounds.position.y = bounds.size.y - 89;
      subtitleLabel.bounds.size.x = bounds.size.x - 2 * subtitleLabel.bounds.position.x;
    }
  }

  private void setSubtitle(String text, boolean scrollAnim) {
    if (subtitleLabel != null) {
      subtitleLabel.caption = text;
      subtitleLabel.onLayout();
      if (scrollAnim && !canNavigateBack())
        subtitleLabel.repaint(true);
    }
  }

}
