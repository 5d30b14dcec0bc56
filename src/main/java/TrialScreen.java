/*
 * Builds and paints a full-screen dialog with wrapped header text, a framed warning area holding
 * an image, and a bottom window with a title, an optional subtitle and a message that scrolls when
 * too wide. loadScreen fills the static texts and images for a code, paintDialog draws from them,
 * scroll advances the message offset, and releaseResources drops them, so loadScreen must run
 * before painting. Two commands are put on the canvas soft keys by addCommands and taken off by
 * removeCommands, and launchBrowser passes browserUrl to the platform. Most state is static and so
 * shared by all instances.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class TrialScreen
{
    static GameMIDlet midlet;
    /** The font used in trial screens. */
    private Font font;
    /** The command used for the left soft keys */
    public static Command leftCommand;
    /** The command used for the right soft keys */
    public static Command rightCommand;
    
    public String browserUrl;
    private static Image[] images;
    private static int scrollOffset = 0;
    
    private static String[] lines;
    private static String subtitle;
    private static String title;
    private static String message;
    private static boolean altLayout = false;

  
    public TrialScreen(GameMIDlet gameMIDlet)
    {
        // Typed OK and BACK, so setSoftKey puts them on the left and right keys; each new instance
        // replaces the shared static pair.
        leftCommand = new Command ("Left", Command.OK, 0);
        rightCommand = new Command ("Right", Command.BACK, 0);
        
        midlet = gameMIDlet;
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Wraps a sample line with the width and font; the result is discarded, so this call only
        // has whatever side effects PopupPanel.wrap itself has.
        PopupPanel.wrap("A sample text, please replace with setTrialScreenTexts-method.", GameMIDlet.screenWidth, font);

        browserUrl = null;
    }
    
    /**
     * Replacing a command after addCommands does not change the canvas until addCommands runs
     * again.
     */
    public final void setLeftCommand(Command command)
    {
        leftCommand = command;
    }
    
    public final void setRightCommand(Command command)
    {
        rightCommand = command;
    }

    public final void addCommands()
    {
        // No icons are given, so the labels are drawn.
        midlet.canvas.setSoftKey(leftCommand, null);
        midlet.canvas.setSoftKey(rightCommand, null);
    }
    
    public final void removeCommands()
    {
        // The canvas clears its sides by command type, so this also removes any other command held
        // on those sides.
        midlet.canvas.removeSoftKey(leftCommand);
        midlet.canvas.removeSoftKey(rightCommand);
    }
    
    
    
    /**
     * Opens the browser URL with the MIDP 2.0 platform request, optionally exiting afterwards.
     */
    public final void launchBrowser(boolean exitAfter)
    {               
        try
        {
                if (browserUrl != null) {
                	System.out.println("platformRequest: " + browserUrl);
                	// The platform request happens only when a URL is set; exitAfter still applies
                	// without one.
                	midlet.platformRequest (browserUrl);
                }

                  if (exitAfter) {
                	  System.out.println("ExitAfterOpenBrowser");
                	  // notifyDestroyed ends the MIDlet without the platform calling destroyApp.
                	  midlet.notifyDestroyed();
                  }
        }
        catch (Exception exception)
        {
        	    System.out.println("Exception from launchBrowser");
        	    exception.printStackTrace();
        	    // A failing platformRequest skips the exit.
        	    return;
        }
    }

    protected final void paintDialog (Graphics g)
    {
        int w = GameMIDlet.screenWidth;
        int h = GameMIDlet.screenHeight;

        int emptyMenu = 0;
        
        int y = 0;
        int ww = 0;
        int hh = 0;
        
        int paddingX = 4;
        int paddingY = 20;
        
        // One eighth of the width, used to narrow the bottom window.
        int dialogX = w >> 3;
        
        Font titleFont = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
        Font textFont = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        
        g.setFont (titleFont);
        
        g.setColor (0x000000);
        // Black backdrop first, then the images[0] frame over the full screen.
        g.fillRect (0, 0, w, h);
        
        g.setColor (0x555555);
        drawNinePatch (g, images[0], 0, 0, w, h, Graphics.TOP | Graphics.LEFT);
        
        
        //--- Top text ---
        
        if (lines != null)
        {
            for (int i = 0; i < lines.length; ++i)
            {
                // Lines start (3 - n) * 2 pixels down and step by font height plus 2; e.g. two
                // lines start at 2 and fh + 4.
                g.drawString (lines[i], w >> 1, ( 3 -  lines.length) * 2 + (titleFont.getHeight() + 2) * i, Graphics.TOP | Graphics.HCENTER);
            }
        }
        
        
        //--- Warning area ---
        
        y = 0;
        
        for (int i = 1; i <= lines.length; ++i)
        {
            // Only the last pass counts: y = fh * n + 2^(n + 2), e.g. n 2 and fh 13 give 26 + 16 =
            // 42.
            y = titleFont.getHeight() * lines.length + (2 << (i + 1));
        }
        
        int warningTop = y;
        // The warning area is seven eighths of the width, centred, and reaches down to 22 pixels
        // above the bottom.
        ww = w - (w >> 3);
        hh = h - y - paddingY - 2; 
        
        drawNinePatch (g, images[1], w >> 1, warningTop, ww, hh, Graphics.TOP | Graphics.HCENTER);
        
        
        //--- Bottom window ---
        
        y = h - paddingY - 4 - emptyMenu - 15;
        // The bottom window's base is h - 39 and its width is w minus w / 8 and 18, e.g. w 240
        // gives 192.
        ww = w - dialogX - paddingX - paddingX - 10;
        // Height is twice the frame image height but never less than one title line.
        hh = images[2].getHeight() << 1;
        
        if (hh < titleFont.getHeight() + emptyMenu)
            hh = titleFont.getHeight() + emptyMenu;

        drawNinePatch (g, images[2], w >> 1, y, ww, hh, Graphics.BOTTOM | Graphics.HCENTER);
        
        if (altLayout)
        {
            // altLayout draws the message in the plain font; otherwise the bold title font stays
            // set.
            g.setFont (textFont);
        }
        
        // The text area is the window width minus 8, centred on the screen.
        int textAreaX = (w - (ww - 8)) >> 1;
        int textAreaWidth = ww - 8;
        
        int textWidth = g.getFont().stringWidth(message);
        int delta = textWidth - textAreaWidth;
        
        int offset = 0;
        int centerY = (hh - g.getFont().getHeight()) >> 1;
        // The window is bottom-anchored at y, so its top is y - hh.
        int textY = y - hh;
       
        if (delta > 0)
        {         
            // Too wide message scrolls back and forth inside the text area
            boolean forward;   
            
            // Each 250 units of scrollOffset move the text one pixel, and the offset runs from 0
            // to delta and back on alternate passes; e.g. delta 50 and scrollOffset 15000 give 60,
            // pass 1 is backward, so the offset is 50 - 10 = 40.
            offset = scrollOffset * 4 / 1000;

            forward = ((offset / delta) % 2) == 0;
            
            if (forward)
                offset = offset % delta;
            else
                offset = delta - (offset % delta);
            
            // Clips to the text area so the shifted message shows only inside the window, then
            // restores the full screen.
            g.setClip(textAreaX, textY, textAreaWidth, hh);
            g.drawString (message, textAreaX - offset, textY + centerY, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, w, h);      
        }
        else
        {
            g.drawString (message, w >> 1, textY + centerY, Graphics.TOP | Graphics.HCENTER);
        }
        
        g.setFont (titleFont);
              
        int t = y - hh - emptyMenu;
        // The title sits bottom-anchored on the window top, with the subtitle one title line
        // higher.
        g.drawString (title, w >> 1, t, Graphics.BOTTOM | Graphics.HCENTER);
        
        t = t - (titleFont.getHeight() + emptyMenu);
        
        if (subtitle != null)
        {
            g.setFont (textFont);
            
            g.drawString (subtitle, w >> 1, t, Graphics.BOTTOM | Graphics.HCENTER);
        }

        // The image is centred between the warning area top and the texts above the bottom window
        int imageBottom = t - textFont.getHeight();
        g.drawImage (images[3], w >> 1, warningTop + ((imageBottom - warningTop) >> 1), Graphics.HCENTER | Graphics.VCENTER);    
    }


    
    // Draws a nine-slice frame; the image holds nine equally wide tiles side by side.
    private static final void drawNinePatch(Graphics g, Image image, int x, int y, int ww, int hh, int anchor)
    {
        if (image == null)
            return;

        int x0 = x;
        int y0 = y;
        int wOut = ww;
        // Tiles are one ninth of the image width and its full height: corners 0 to 3 are top-left,
        // top-right, bottom-left and bottom-right, 4 and 5 are the left and right edges, 6 and 7
        // the top and bottom edges, and 8 the centre.
        int w = image.getWidth() / 9;
        int hOut = hh;
        int h = image.getHeight();

        // The anchor moves the top-left corner from the given point; HCENTER and VCENTER shift by
        // half the size.
        if ((anchor & Graphics.RIGHT) != 0)
        {
            x0 -= wOut;
        }

        else if ((anchor & Graphics.HCENTER) != 0)
        {
            x0 -= wOut >> 1;
        }

        if ((anchor & Graphics.BOTTOM) != 0)
        {
            y0 -= hOut;
        }

        if ((anchor & Graphics.VCENTER) != 0)
        {
            y0 -= hOut >> 1;
        }

        // x1 and y1 place the far corner tiles so the frame covers exactly ww by hh.
        int x1 = x0 + wOut - w;
        int y1 = y0 + hOut - h;

        drawPatchPiece(g, image, x0, y0, w, h, w, h, 0);
        drawPatchPiece(g, image, x1, y0, w, h, w, h, 1);
        drawPatchPiece(g, image, x0, y1, w, h, w, h, 2);
        drawPatchPiece(g, image, x1, y1, w, h, w, h, 3);

        int px;

        // Full tiles go in while more than a tile remains before x1, and the last piece is clipped
        // to the gap; e.g. width 95 and tile 10 put full tiles at 10 to 70 and a 5-pixel piece at
        // 80.
        for (px = x0 + w; px < x1 - w; px += w)
        {
            drawPatchPiece(g, image, px, y0, w, h, w, h, 6);
            drawPatchPiece(g, image, px, y1, w, h, w, h, 7);
        }

        int lastW = (x1 - px);

        drawPatchPiece(g, image, px, y0, w, h, lastW, h, 6);
        drawPatchPiece(g, image, px, y1, w, h, lastW, h, 7);

        int py;

        // Rows follow the same scheme vertically: full rows, then a last row of height h2 that
        // ends at y1.
        for (py = y0 + h; py < y1 - h; py += h)
        {
            int cx = x0 + w;

            drawPatchPiece(g, image, x0, py, w, h, w, h, 4);
            drawPatchPiece(g, image, x1, py, w, h, w, h, 5);

            for (; cx < x1 - w; cx += w)
            {
                drawPatchPiece(g, image, cx, py, w, h, w, h, 8);
            }

            drawPatchPiece(g, image, cx, py, w, h, lastW, h, 8);
        }

        int cx = x0 + w;
        int h2 = (y1 - py);

        drawPatchPiece(g, image, x0, py, w, h, w, h2, 4);
        drawPatchPiece(g, image, x1, py, w, h, w, h2, 5);

        for (; cx < x1 - w; cx += w)
        {
            drawPatchPiece(g, image, cx, py, w, h, w, h2, 8);
        }

        drawPatchPiece(g, image, cx, py, w, h, lastW, h2, 8);
        // Each piece leaves its own clip set, so the clip is reset to the full screen.
        g.setClip(0, 0, GameMIDlet.screenWidth, GameMIDlet.screenHeight);
    }

    private static final void drawPatchPiece(Graphics g, Image image, int x, int y, int w, int h, int visW, int visH, int ix)
    {
        // Clips to the tile or its smaller visible part, then shifts the whole strip left by ix
        // tiles so tile ix lands at x; e.g. ix 3 and w 8 draw the image at x - 24.
        g.setClip(x, y, (visW < w) ? visW : w, (visH < h) ? visH : h);
        g.drawImage(image, x - (ix * w), y, Graphics.TOP | Graphics.LEFT);
    }    
    
    /**
     * Loads the three frame images and wraps string 0 to the width minus 30 as the header lines;
     * codes 1 and 3 choose the texts, layout and images[3], and any other code sets none of them.
     */
    protected final void loadScreen(int i_iCode)
    {
        images = new Image[4];
        
        images[0] = ImageBank.loadImage(59);
        images[1] = ImageBank.loadImage(60);
        images[2] = ImageBank.loadImage(61);
        
        // Each load restarts message scrolling from the start.
        scrollOffset = 0;
        
        lines = PopupPanel.wrap(ImageBank.getString(0), GameMIDlet.screenWidth - 30,
        Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_LARGE));
       
        
        switch (i_iCode)
        {
            case 1:
            {
                subtitle = null;

                title = ImageBank.getString(163);
                message = ImageBank.getString(164);
                
                altLayout = false;
                
                images[3] = ImageBank.loadImage(63);
                break;
            }

            case 3:
            {
                // Code 3 shows string 163, which is code 1's title, as its subtitle.
                subtitle = ImageBank.getString(163);

                title = ImageBank.getString(165);
                message = ImageBank.getString(166);
                
                altLayout = true;
                
                images[3] = ImageBank.loadImage(62);
                break;
            }

            default:
            {
                break;
            }
        }
    }
    
    protected final void releaseResources()
    {
        // After this, paintDialog cannot run until loadScreen is called again.
        lines = null;
        subtitle = null;
        title = null;
        message = null;
        images = null;
    }  
    
    protected final void scroll(int delta)
    {
        // Grows without bound; paintDialog turns it into a back-and-forth pixel offset.
        scrollOffset += delta;
    }

}
