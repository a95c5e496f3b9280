/*
 * Holds layout measurements and colours for a view identified by id. commit copies the current
 * left, top, right, bottom, width, height and spacing values into saved groups: into the locked
 * group unless locked is set, and into the cached, focus, press and frame groups each unless that
 * group's filled flag is set. Setting a flag therefore freezes its group at the values from the
 * last commit. commit does not set any of these flags itself.
 */
package unnamed;

public final class ViewMetrics 
{
    public long id;
    
    /**
     * Starts true, and commit sets it again whenever it refreshes the locked group; nothing here
     * clears it.
     */
    public boolean dirty = true;
    
    public String title;
    public String subtitle;
    
    public int left;
    public int top;
    public int right;
    public int bottom;
    public int width;
    public int height;

    public int spacing;
    public int margin;
    public int padding;

    // The look of an application (AppController.buildViewMetrics and the app props response).
    public String name;
    public String locale;

    public int backgroundColor;
    public int textColor;
    public int alertColor;
    public int titleColor;
    public int titleBackgroundColor;
    public int focusColor;
    public int selectionColor;
    public int linkColor;
    public int disabledColor;

    public boolean roundedFrames;
    public boolean gradientTitles;
    public int accentColor;
    public int secondaryAccentColor;
    public int focusBorderColor;
    public int menuTextColor;
    public int menuBackgroundColor;

    public boolean customScrollbar;
    public int scrollbarColor;
    public int scrollThumbColor;
    public int scrollTrackColor;
    public int scrollBorderColor;

	public boolean locked;
    
    public int lockedLeft;
    public int lockedTop;
    public int lockedWidth;
    public int lockedRight;
    public int lockedBottom;
    
    public boolean cacheFilled;
    
    public int cachedWidth;
    public int cachedHeight;
    public int cachedTop;
    public int cachedBottom;
    
    public boolean focusFilled;
    
    public int focusWidth;
    public int focusHeight;
    public int focusTop;
    public int focusBottom;
    
    public boolean pressFilled;
    
    public int pressWidth;
    public int pressTop;
    public int pressBottom;
    public int pressMargin;
    
    public boolean frameFilled;
    
    public int frameTop;
    public int frameBottom;
    public int frameSpacing;
    public int framePadding;
    
    public void commit() 
    {
        if(!locked) 
        {
            // The locked group keeps the width and all four edges but not the height.
            lockedWidth = width;
            lockedLeft = left;
            lockedTop = top;
            lockedBottom = bottom;
            lockedRight = right;
            
            dirty = true;
        }
        
        if(!this.cacheFilled) 
        {
            this.cachedWidth = width;
            this.cachedHeight = height;
            this.cachedTop = top;
            this.cachedBottom = bottom;
        }
        
        if(!this.focusFilled) 
        {
            this.focusWidth = width;
            this.focusHeight = height;
            this.focusTop = top;
            this.focusBottom = bottom;
        }
        
        if(!this.pressFilled) 
        {
            // The press group stores the margin instead of a height.
            this.pressWidth = width;
            this.pressTop = top;
            this.pressBottom = bottom;
            this.pressMargin = margin;
        }
        
        if(!this.frameFilled) 
        {
            // The frame group keeps only the vertical edges, together with padding and spacing.
            this.frameTop = top;
            this.frameBottom = bottom;
            this.framePadding = padding;
            this.frameSpacing = spacing;
        }
    }
    
    /**
     * Only id is set here; every other number starts at 0, and every flag except dirty starts
     * false.
     */
    public ViewMetrics(long id) {
        this.id = id;
    }
}
