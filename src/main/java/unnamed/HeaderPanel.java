package unnamed;

/**
 * A full-width header placed directly above the softkey screen, holding an AnimatedTextBar.
 */
public final class HeaderPanel extends RollingPanel
{
	public void setTitle(String value) 
	{
		// valueBar must be an AnimatedTextBar, or this cast throws ClassCastException.
		AnimatedTextBar bar = ((AnimatedTextBar) valueBar);
		
		bar.setText(value); // set text label
		bar.show(true);
	}
	
	public void onLayout() 
	{
		super.onLayout();

		int margin = 3;
		int fullWidth = ScreenManager.getInstance().displayLock.getWidth();
		
		((AnimatedTextBar) valueBar).bounds.position.x = margin + this.scroller.margin + margin;
		((AnimatedTextBar) valueBar).bounds.position.y = 6;
		((AnimatedTextBar) valueBar).bounds.size.width = (fullWidth - ((AnimatedTextBar) valueBar).bounds.position.x) - 10;
		((AnimatedTextBar) valueBar).bounds.size.height = FontManager.getInstance().getLineHeight(titleBar.appearance.textStyle);
		
		((AnimatedTextBar) valueBar).level = 1;
		((AnimatedTextBar) valueBar).padding = 6;
		
		((AnimatedTextBar) valueBar).anchorX = ((AnimatedTextBar) valueBar).x;
		
		bounds.size.width = fullWidth;
		// Line height plus 6 above and 6 below, matching the bar's y offset of 6.
		bounds.size.height = ((AnimatedTextBar) valueBar).bounds.size.height + 6 + 6;
		
		bounds.position.x = 0;
		// Relies on the softkey screen's position already being laid out.
		bounds.position.y = softkeyScreen.bounds.position.y - bounds.size.height;
		
		y = yellowLine2;
		this.x = highlightColor;
	}
	
	public HeaderPanel(RollListener listener) 
	{
		super(listener);
		
		attach(this.valueBar);
	}
}
