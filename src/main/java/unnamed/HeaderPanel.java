/*
 * Lays out a full-width header that sits directly above the softkey bar, with valueBar placed
 * right of the spinner; setTitle puts the text into that bar and shows it.
 */
package unnamed;

public final class HeaderPanel extends RollingPanel
{
	public void setTitle(String value) 
	{
		valueBar.setText(value); // set text label
		valueBar.show(true);
	}
	
	public void onLayout() 
	{
		super.onLayout();

		int margin = 3;
		int fullWidth = ScreenManager.getInstance().canvas.getViewWidth();
		
		valueBar.bounds.position.x = margin + this.spinner.size + margin;
		valueBar.bounds.position.y = 6;
		// Example: with a 240-pixel view and a spinner size of 16, x is 3 + 16 + 3 = 22 and the
		// width is 240 - 22 - 10 = 208.
		valueBar.bounds.size.x = (fullWidth - valueBar.bounds.position.x) - 10;
		valueBar.bounds.size.y = FontManager.getInstance().getLineHeight(titleBar.cursor.target);
		
		valueBar.borderWidth = 1;
		valueBar.padding = 6;
		
		valueBar.backdropEndColor = valueBar.backdropColor;
		
		bounds.size.x = fullWidth;
		// The panel is six pixels taller than the bar above and below it.
		bounds.size.y = valueBar.bounds.size.y + 6 + 6;
		
		bounds.position.x = 0;
		bounds.position.y = softkeys.bounds.position.y - bounds.size.y;
		
		backdropEndColor = gradientColor;
		this.backdropColor = highlightColor;
	}
	
	public HeaderPanel(DialogListener listener) 
	{
		super(listener);
		
		addChild(this.valueBar);
	}
}
