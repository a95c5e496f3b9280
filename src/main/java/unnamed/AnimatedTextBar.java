package unnamed;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

/**
 * A bar filled in proportion to a value, with centred text. The text is drawn twice, once clipped
 * to the filled part and once to the rest.
 */
public final class AnimatedTextBar extends UiNode implements TickHandler
{
	public int maxValue;
	public int fillColor;
	/** Nonzero fills from the right (right-to-left titles). */
	public byte inverted;
	
	public FontManager font = FontManager.getInstance();
	public TextStyle textStyle;
	
	private char[] textChars;
	private int textWidth;
	private int textHeight;
	
	private int barColor;
	private int currentValue;
	private ItemBase timer;
	
	public void setText(String text) {
		try 
		{
			// The style is created only on the first call. Later changes to textStyle are kept.
			if(textStyle == null) 
			{
				textStyle = new TextStyle();
				textStyle.fontStyle = 0;
				textStyle.styleFlags = 0;
				textStyle.fontId = -1;
			}
			
			if (text != null) 
			{
				textChars = text.toCharArray();
				textWidth = font.measureText(textChars, textStyle);
				textHeight = font.getLineHeight(textStyle);
			} 
			else 
			{ 
				textChars = null; 
			}
		}
		catch (OutOfMemoryError e) { 
			// Without text, paint skips the text, but textWidth and textHeight keep their previous
			// values.
			textChars = null; 
		}
	}
	
	public void onLayout() {
		super.onLayout();
		
		// using color blending calculate weaker color.
		barColor = Painter.blend(null, this.backdropColor, this.fillColor, 0x7F); 
	}
	
	/** Called with the inner size; g is translated to the inner origin. */
	public void paintForeground(Graphics g, int innerWidth, int innerHeight) 
	{
		int originX = 0;
		int originY = 0;
		// Without a timer the bar shows maxValue. The value is a percentage: a width of 200 at
		// value 50 fills 100 pixels.
		int value = (timer != null) ? currentValue : maxValue;
		int width = (int)((float)innerWidth * (value / 100f));
		
		if (width > 0) 
		{
			// The backdrop colours are swapped for the filled part and restored before the
			// remainder is painted.
			int oldBackdropColor = this.backdropColor;
			int oldBackdropEndColor = this.backdropEndColor;
			
			Rect clip = Painter.getClipRect(g);
			
			/**
			 * first paint the filled part with the blended bar color
			 */
			// Inverted bars fill from the right edge of the clip.
			int fillX = (inverted != 0) ? clip.position.x + clip.size.x - width : clip.position.x;
			int restX = (inverted != 0) ? clip.position.x : clip.position.x + width;
			g.setClip(fillX, clip.position.y, width, clip.size.y);
			this.backdropColor = barColor; this.backdropEndColor = fillColor;
			paintBackdrop(g, originX, originY);

			/**
			 * paint text with the original backdrop color.
			 */
			char[] text = textChars;
			
			int textLeft = innerWidth / 2 - textWidth / 2;
			int textTop = innerHeight / 2 - textHeight / 2;
			
			/**
			 * determine text color for rendering
			 */
			if (text != null) {
				// When the backdrop colour is 0, its end colour is used for the text instead.
				textStyle.textColor = (oldBackdropColor != 0) ? oldBackdropColor : oldBackdropEndColor;
				font.drawText(g, text, 0, text.length, originX + textLeft, originY + textTop, 
						textWidth, textStyle, font.defaultDirection);
			}
			
			/**
			 * paint remaining rectangle with the original colors.
			 */
			g.setClip(restX, clip.position.y, clip.size.x - width, clip.size.y);
			this.backdropColor = oldBackdropColor; this.backdropEndColor = oldBackdropEndColor;
			paintBackdrop(g, originX, originY);
			
			/**
			 * paint text with fill color.
			 */
			if(text != null) {
				textStyle.textColor = fillColor;
				font.drawText(g, text, 0, text.length, originX + textLeft, originY + textTop, 
						textWidth, textStyle, font.defaultDirection);
			}
			
			/**
			 * restore graphics state.
			 */
			g.setClip(clip.position.x, clip.position.y, clip.size.x, clip.size.y);
		} 
		else { 
			paintBackdrop(g, originX, originY);
		}
	}
	
	public void startTimer() {
		if(timer == null) {
			timer = ScreenManager.getInstance().timer.schedule(this, 200L);
		}
	}
	
	public void stopTimer() {
		if(timer != null) {
			ScreenManager.getInstance().timer.cancel(timer);
			timer = null;
		}
	}
	
	public boolean handleTick(int ticks) 
	{
		boolean stopSchedule = false;
		
		// nextInt(1) always returns 0, so each tick adds exactly 1.
		currentValue += new Random(System.currentTimeMillis()).nextInt(1) + 1;
		
		// At the maximum the value is clamped and false is returned. The timer is dropped without
		// cancel, so startTimer can schedule again.
		if (currentValue > maxValue) {
			currentValue = maxValue;
			stopSchedule = true;
			
			timer = null;
		}
		
		repaint(true);
		
		return !stopSchedule;
	}
	
	public AnimatedTextBar(UiNode parent) {
		super(parent);
	}
}
