/*
 * Builds screen transition effects. render paints the outgoing and incoming Navigators into
 * off-screen images sized to the affected region, hides the old screen and shows the new one, then
 * turns the images into a slide, flip or still effect chosen by the transition kind and hands it
 * to the listener. While painting, ScreenManager.stack holds just the two screens; it is restored
 * in a finally block. Images can be reused between calls when keepCache is set, and each
 * allocation failure is retried for as long as ScreenManager.shouldRetry allows. renderImages and
 * renderLayers wrap other slide factories with the same listener notification.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public final class ImageRenderer 
{
	/**
	 * When true, the snapshot images are kept in cachedImage and cachedBuffer for later renders of
	 * a region of the same size.
	 */
	public static boolean keepCache;
	
    private RenderListener listener;
    
    public Image cachedImage = null;
    public Image cachedBuffer = null;
    
    public void clearCache() 
	{
		cachedImage = null;
		cachedBuffer = null;
	}
    
    public ClickableItem render(Navigator fromScr, Navigator toScr, SnapshotState transition, ItemListener l) 
    {
    	ClickableItem result = null;
    	
        // No effect is built when kind is 0, or when keepHistory is set and fromScr.history is
        // empty; then the outgoing screen is only hidden and null is returned.
        if(transition.kind != 0 && (!transition.keepHistory || !fromScr.history.isEmpty())) 
        {
            Image img = null;
            Image toImg = null;
            
            // render at the highest thread priority, restored once the transition is built
            int priority = Thread.currentThread().getPriority();
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            
            Rect region = new Rect(fromScr.frame);
            
            if(transition.keepHistory) {
                // With keepHistory the region comes from fromScr.history instead of the whole
                // frame.
                region.copyFrom(fromScr.history);
            }
            
            boolean drawSnapshot = true;
            
            // Kind 3, and kind 2 when not enabled, skip the outgoing snapshot, so img stays null
            // for them.
            if((transition.kind == 2 && !transition.enabled) || transition.kind == 3) {
                drawSnapshot = false;
            }
            
            boolean hidden = false;
            boolean prepared = false;
            boolean written = false;
            
            Navigator[] saveStack = ScreenManager.stack;
            
            try 
            {
                // During painting the stack holds only the two screens; the finally block puts the
                // saved stack back even if painting fails.
                ScreenManager.stack = new Navigator[] {fromScr, toScr};
                
                if(drawSnapshot) 
				{
					for(int retryBuffer = 0; img == null; retryBuffer++) 
					{
						try 
						{
							// A cached image is reused only when its size matches the region
							// exactly; otherwise it is dropped and a new one is allocated.
							if(cachedImage == null || cachedImage.getWidth() != region.size.x || cachedImage.getHeight() != region.size.y) 
							{
								cachedImage = null;
								img = Image.createImage(region.size.x, region.size.y); 
							} 
							else
							{
								img = cachedImage;
							}
							
							fromScr.paint(img.getGraphics(), -region.position.x, -region.position.y, 
									region.position.x + region.size.x, region.position.y + region.size.y, true);
							
							if(keepCache) { 
								cachedImage = img;
							}
						}
						catch(OutOfMemoryError m) 
						{
							img = null;
							
							// The loop header increments retryBuffer after each failed pass, so
							// shouldRetry sees attempts 1, 2, 3 and so on; once it refuses, the
							// error goes to the outer catch.
							if(!ScreenManager.getInstance().shouldRetry(retryBuffer + 1)) 
							{ 
								throw m; 
							}
						}
					}
				}
				
			    fromScr.onHide();
				
			    // Recorded so the finally block calls onHide only if this point was not reached.
			    hidden = true;
			    
			    for(int retry = 0; !prepared;) 
			    {
			    	try {
						toScr.onShow();
						toScr.onLayout();
						
						prepared = true;
					} 
			    	catch(OutOfMemoryError m) {
						if(!ScreenManager.getInstance().shouldRetry(retry + 1)) {
							throw m;
						}
						
						retry++;
					}
			    }
			    
                // Same retry scheme for the incoming image; written is set only after toScr has
                // been painted into it.
                for(int retryBuffer = 0; true;) 
                {
                	try 
                	{
	                    if(cachedBuffer != null && cachedBuffer.getWidth() == region.size.x &&	cachedBuffer.getHeight() == region.size.y) 
						{
							toImg = cachedBuffer;
						}
	                    else 
						{
	                    	cachedBuffer = null;
							toImg = Image.createImage(region.size.x, region.size.y);
						}
						
	                    toScr.paint(toImg.getGraphics(), -region.position.x, -region.position.y, region.position.x 
	                    		+ region.size.x, region.position.y + region.size.y, true);
						
	                    written = true;
	                    
	                    if(ImageRenderer.keepCache) {
	                    	cachedBuffer = toImg; 
	                    }
						
						break;
					}
                	catch(OutOfMemoryError m) 
                	{
						if(!ScreenManager.getInstance().shouldRetry(retryBuffer + 1)) 
						{ 
							throw m; 
						}
					} 
					
                	retryBuffer++;
				}
            }         
            catch(OutOfMemoryError m) 
            {
            	m.printStackTrace();
            	
                img = cachedImage = null;
                toImg = cachedBuffer = null;
            }
            finally 
            {
                ScreenManager.stack = saveStack;
                
                // A kept incoming image moves into the empty cachedImage slot, where the next
                // render's outgoing snapshot can reuse it.
                if(cachedBuffer != null && cachedImage == null) {
                	cachedImage = cachedBuffer;
                	cachedBuffer = null;
                }
                
                if(!hidden) {
                    fromScr.onHide();
                }
            }
            
            // Without an incoming image no effect is built: toScr is hidden again if it was shown,
            // the thread priority is restored and null is returned.
            if(!written) 
            {
                if(prepared) {
                    toScr.onHide();
                }
    
                Thread.currentThread().setPriority(priority);
                return null;
            }
            
            byte level = transition.level;
            
            switch(transition.kind) 
            {
                case 1:
                case 4:
                case 5:
                    if(transition.enabled) {
                        // Enabled transitions reverse the direction: 3 and 4 swap, 1 becomes 2,
                        // and any other value, including 2, becomes 1.
                        level = level == 3 ? (byte) 4 : level == 4 ? (byte) 3 : level == 1 ? (byte) 2 : (byte) 1;
                    }
                    
                    if(written) {
                        result = TransitionEffect.createImageSlide(img, toImg, region, level, 1.0F, null, l, transition);
                    }
                    else {
                    	result = TransitionEffect.createSlide(fromScr, toScr, region, level, fromScr.frame.size.x / 4, null, l, transition);
                    }
                    break;
                    
                case 2:
                    if(transition.enabled) {
                        // Enabled flips swap level 0 with the other value: 0 becomes 1 and
                        // anything else becomes 0.
                        level = level == 0 ? (byte) 1 : (byte) 0;
                    }
                    
                    if(written) {
                        result = TransitionEffect.createImageFlip(img, toImg, region, level, 1.0F, l, transition);
                    }
                    else {
                        result = TransitionEffect.createFlip(fromScr, toScr, region, level, fromScr.frame.size.x / 4, l, transition);
                    }
                    break;
                case 3:
                    Image effectImg = null;
                    
                    if (transition.enabled) {
                    	effectImg = img;
                    }
                    else {
                    	effectImg = toImg;
                    }
                    
                    // With no image the still effect is not created, result stays null and the
                    // listener is not told.
                    if (effectImg != null) {
                    	result = TransitionEffect.createStill(effectImg, region.position, l, transition);
                    }
                    
                    break;
            }
            
            if(result != null) 
            {
                this.listener.onRendered(result);
            } 
            
            Thread.currentThread().setPriority(priority);
        } 
        else 
        {
            fromScr.onHide();
        }
        
        return result;
    }
    
    /**
     * Wraps a ready pair of images in a slide effect and reports it; on allocation failure it
     * logs, and if the failure came after the effect was built, calls init on it and returns null.
     */
    public ClickableItem renderImages(Image base, Image overlay, Rect area, int direction, Image onTop, ItemListener l) 
    {
    	ClickableItem result = null;
        
    	try 
    	{
            result = TransitionEffect.createImageSlide(base, overlay, area, direction, 1.0F, onTop, l, null);
            this.listener.onRendered(result);
        }
        catch(OutOfMemoryError e) 
        {
    		Logger.getInstance().logEntry((byte) 1, (short)1000, null, 26); 
        	
        	if(result != null) 
        	{
        		result.init();
        		result = null; 
            }
    	}
        
        return result;
    }
    
    /**
     * Same as renderImages, but slides a UiNode with tiled layers through createLayerSlide.
     */
    public ClickableItem renderLayers(UiNode base, Image overlay, TiledImage baseLayer, TiledImage overlayLayer, int direction, ItemListener l) 
	{
    	ClickableItem result = null;
        
    	try 
    	{
            result = TransitionEffect.createLayerSlide(base, overlay, baseLayer, overlayLayer, direction, 1.0F, l, null);
            this.listener.onRendered(result);
        }
        catch(OutOfMemoryError e) 
        {
    		Logger.getInstance().logEntry((byte) 1, (short)1000, null, 26); 
        	
        	if(result != null) 
        	{
        		result.init();
        		result = null; 
            }
    	}
        
        return result;
	}
    
    public ImageRenderer(RenderListener l) {
        this.listener = l;
    }
}
