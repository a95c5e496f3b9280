/*
 * A popup options menu. onLayout turns options into labels, numbered when numbered is set, and
 * records each separator by the index of the entry after it. showIn centres the menu on its
 * parent, pushes it and adds its softkey panel as a layer. Keys and softkeys go through handleKey,
 * which closes the menu and reports the chosen value to listener.onSelected.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

public final class OptionsMenu extends TextLayout implements SoftkeyHandler
{
	public ScreenManager listener;
	
	public boolean numbered;
	
	public OptionItem[] options;
	
	private Navigator owner;
	private SoftkeyScreen panel;
	private Hashtable separators;
	
	public static int textColor = 0xFF000000;
	public static int backgroundColor = 0xFF6B98D3;
	public static int gradientColor = -1;
	public static int selectionColor = 0xFF3991FF;
	
	private boolean isOpen() {
		return this.open;
	}

	/**
	 * Only type 0 is handled here: code 5 takes the highlighted entry, code 20 closes without a
	 * value, and codes 8 to 17 pick by number when numbered is set; anything else goes to the base
	 * class and leaves the menu open.
	 */
	public boolean handleKey(byte type, byte code)
	{
		boolean handled = false;
		boolean call = false;
		
		String value = null;

		if (type == 0) 
		{
			if (code == 5) 
			{
				value = selectedValue();
				
				call = true;
				handled = true;
			}
			else if(code == 20)
			{
				handled = true;
			}
			else if(numbered && (code >= 8 && code <= 17))
			{
				// code 8 selects the tenth entry, the following codes the first nine
				int index = code != 8 ? (code - 1) - 8 : 9;
				
				// A number past the entries on the current page stays unhandled and falls through
				// to the base class.
				if(pageItems == null || index >= pageItems.length) 
				{
					// do nothing
				}
				else 
				{ 
					select(pageItems[index].itemId);
					value = selectedValue();
					
					call = true;
					handled = true;
				}
			}
		}
		
		if(!handled) { /* let the base class handle it */
			handled = super.handleKey(type, code);
		}
		else 
		{
			/* close options */
			close();
			
			// Code 20 leaves call false, so it closes the menu without a callback.
			if (listener != null && call) {
				listener.onSelected(this, value); 
			}
		}
		
		return handled;
	}
	
	public void pressSelect() 
	{
		refreshNeeded = true;
		super.pressSelect();
	}
	
	public void showIn(Navigator parent) 
	{
		this.owner = parent;
		this.onLayout();
		
		panel.onLayout();
		
		bounds.position.x = (parent.bounds.size.x - bounds.size.x) / 2;
		bounds.position.y = (parent.bounds.size.y - bounds.size.y) / 2;
        
        // Pushing the menu and adding the panel happen between suspendDraw and resumeDraw(true);
        // close uses the same pairing.
        ScreenManager.getInstance().canvas.suspendDraw();
        parent.push(this, true);
        
        ScreenManager.getInstance().addLayer(panel);
        open = true;
        ScreenManager.getInstance().canvas.resumeDraw(true);
	}
	
	public void close() 
	{
		// Nothing is removed unless open is set.
		if(isOpen()) 
		{
			ScreenManager.getInstance().canvas.suspendDraw();
			
			ScreenManager.removeLayer(panel);
			owner.remove(this);
			open = false;
			
			ScreenManager.getInstance().canvas.resumeDraw(true);
			
			onRemove();
			panel.onRemove();
		}
	}
	
	public void paintSeparator(int index, Graphics g, int x, int y, int width) {
		// Draws a grey line only when a separator was recorded for this entry index, then restores
		// the previous colour.
		if(separators != null && separators.containsKey(new Integer(index))) {
			final int color = g.getColor();
			
			g.setColor(0xFF888888);
			g.drawLine(x, y, x + width, y);
			g.setColor(color);
		}
	}
	
	public void onLayout()
	{   
		// Each layout resets the selection to the first entry.
		selectedIndex = 0;

		if (options != null) 
		{
			// count separators
			int separatorsCount = 0;
			
			for(int i = 0; i < options.length; i++) 
			{
				// Options of kind 1 are separators.
				if(options[i].kind == 1) {
					separatorsCount++;
				}
			}
			
			separators = new Hashtable();
			// Separators get no label, so entries is shorter than options.
			entries = new OptionLabel[options.length - separatorsCount];
			
			int k = 0;
			
			for (int i = 0; i < options.length; i++) 
			{
				if(options[i].kind != 1) 
				{
					entries[k] = new OptionLabel();
					
					// The first nine entries get " 1 " to " 9 ", the tenth gets " 0 " and later
					// ones get no number, matching the number keys in handleKey.
					if (numbered && k < 9) {
						entries[k].text = " " + (k + 1) + " " + options[i].text;
					}
					else 
					if(numbered && k == 9) {
						entries[k].text = " " + 0 + " " + options[i].text;
					}
					else {
						entries[k].text = options[i].text;
					}
					
					entries[k++].value = options[i].value;
				}
				else {
					// Keyed by k, the index of the next entry; for example, options A, separator,
					// B store key 1, so the line is drawn at B.
					Integer integer = new Integer(k);
					separators.put(integer, integer);
				}
			}			
		}
		
		super.onLayout();
	}
	
	public boolean test(byte type, byte code, int softkeyId) {
		if(softkeyId != 0) {
			// Softkey 2 acts as select (5). Any other nonzero softkey acts as 20, which closes
			// without a selection.
			byte command = softkeyId == 2 ? (byte) 5 : (byte) 20;
			
			return handleKey((byte) 0, command);
		}
		
		// With softkeyId 0 the raw key is handled as it is.
		return handleKey(type, code);
	}
	
	public OptionsMenu(UiNode parent) 
	{
		super(parent, false);
		
		backdropColor = backgroundColor;
		backdropEndColor = gradientColor;
				
		layout.cursor.target.textColor = textColor;
		
		borderColor = 0xFF000000;
		selectedRowColor = selectionColor;
		
		layout.cursor.target.fontStyle = 1;
		layout.cursor.target.fontId = -1;
		
		numbered = true;
		autoWidth = true;
		fitToContent = true;
		
		panel = new SoftkeyScreen();
		// Through test, softkey id 2 selects and id 5 closes without a selection.
		panel.leftSoftkeyId = 2;
		panel.leftSoftkey.caption = Dialog.getButtonLabel((byte) 2);
		panel.rightSoftkeyId = 5;
		panel.rightSoftkey.caption = Dialog.getButtonLabel((byte) 5);
		
		panel.handler = this;
		panel.leftSoftkey.pressed = panel.rightSoftkey.pressed = true;
	}
}
