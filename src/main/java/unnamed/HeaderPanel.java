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
		int fullWidth = ScreenManager.getInstance().canvas.getViewWidth();
		
		((AnimatedTextBar) valueBar).bounds.position.x = margin + this.scroller.size + margin;
		((AnimatedTextBar) valueBar).bounds.position.y = 6;
		((AnimatedTextBar) valueBar).bounds.size.x = (fullWidth - ((AnimatedTextBar) valueBar).bounds.position.x) - 10;
		((AnimatedTextBar) valueBar).bounds.size.y = FontManager.getInstance().getLineHeight(titleBar.cursor.target);
		
		((AnimatedTextBar) valueBar).borderWidth = 1;
		((AnimatedTextBar) valueBar).padding = 6;
		
		((AnimatedTextBar) valueBar).backdropEndColor = ((AnimatedTextBar) valueBar).backdropColor;
		
		bounds.size.x = fullWidth;
		// Line height plus 6 above and 6 below, matching the bar's y offset of 6.
		bounds.size.y = ((AnimatedTextBar) valueBar).bounds.size.y + 6 + 6;
		
		bounds.position.x = 0;
		// Relies on the softkey screen's position already being laid out.
		bounds.position.y = layout.bounds.position.y - bounds.size.y;
		
		backdropEndColor = noneIndex;
		this.backdropColor = highlightColor;
	}
	
	public HeaderPanel(RollListener listener) 
	{
		super(listener);
		
		addChild(this.valueBar);
	}
}
