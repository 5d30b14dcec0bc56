/*
 * Full-screen game canvas that hands painting and key input to GameMIDlet and draws its own two
 * soft-key labels along the bottom edge. paint lets the midlet draw the scene and then overlays
 * the soft keys; keys -6 and -7 fire the commands stored by setSoftKey, and all other keys go to
 * the midlet's key handlers. hideNotify and showNotify drive the midlet's pause and resume, gated
 * by two flags that showScreen sets so that a screen switch is not treated as a pause. The paint,
 * key and visibility callbacks swallow any Throwable.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.GameCanvas;

//MainCanvas which is used across the whole application.
//Has a main canvas and two softkey regions.
//Builds/includes also aggressive state handling logic.
public final class MainCanvas extends GameCanvas implements CommandListener
{
    /**
     * Must be set before the canvas paints, receives keys or is shown, since those paths all call
     * into it.
     */
    public GameMIDlet midlet = null;
    
    //Handles when to ignore next show notify.
    private boolean skipShowNotify = false;
    
    //Set to ignore pauses caused by hide notifications.
    private boolean suppressPause = false;

    //Left soft key command.
    private Command leftCommand = null;
    
    //Right soft key command.
    private Command rightCommand = null;

    //Image to be drawn on top of the left soft key area.
    private Image leftIcon = null;

    //Image to be drawn on top of the right soft key area.
    private Image rightIcon = null;
    
    //Font used to draw soft key labels
    private Font font;
    
    public MainCanvas()
    {
        // Passing false keeps key events flowing to keyPressed, keyRepeated and keyReleased rather
        // than suppressing them for game-key polling.
        super(false);
        
        // Full screen hides the platform soft-key bar, so the labels are painted by paintSoftKeys
        // instead.
        setFullScreenMode(true);
        font = Font.getFont (Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_SMALL);
    }
    
    public final void paint(Graphics g)
    {
        try
        {
            // Scene first, then soft keys, so the labels stay on top; any exception stops drawing
            // at that point and is dropped.
            midlet.paintScene(g);
            
            paintSoftKeys(g);
        }
        catch (Throwable throwable)
        {
           
        }
    }
    
    protected final void keyPressed(int i_iKey)
    {
        try
        {
            // -6 and -7 are handled as the left and right soft keys and go to dispatchCommand instead of
            // onKeyPressed.
            if (i_iKey == -6)
            {
                // A soft key with no command set for its side does nothing.
                if (leftCommand != null)
                    midlet.dispatchCommand(leftCommand);
            }
            else if (i_iKey == -7)
            {
                if (rightCommand != null)
                    midlet.dispatchCommand(rightCommand);
            }
            else
                midlet.onKeyPressed(i_iKey);
        }
        catch (Throwable throwable)
        {
            
        }
    }
    
    protected final void keyRepeated(int i_iKey)
    {
        try
        {
            // Soft keys act only on press; their repeats and releases never reach the midlet.
            if ((i_iKey == -6) || (i_iKey == -7))
                return;
            
            midlet.onKeyRepeated(i_iKey);
        }
        catch (Throwable throwable)
        {
            
        }
    }
    
    protected final void keyReleased(int i_iKey)
    {
        try
        {
            if ((i_iKey == -6) || (i_iKey == -7))
                return;
            
            midlet.onKeyReleased(i_iKey);
        }
        catch (Throwable throwable)
        {
            
        }
    }
    
    protected final void hideNotify()
    {
        try
        {
            // While suppressPause is set by showScreen(false), hiding the canvas does not pause
            // the game.
            if (!suppressPause)
            {
                midlet.pauseApp();
            }
        }
        catch (Throwable throwable)
        {
      
        }

    }
    
    protected final void showNotify()
    {
        try
        {
            // The flag skips exactly one showNotify and is cleared by it, so a later show resumes
            // normally.
            if (skipShowNotify)
                skipShowNotify = false;
            else
                midlet.resumeApp();
        }
        catch (Throwable throwable)
        {
            
        }
    }
    
    /**
     * state true makes this canvas current and clears suppressPause so later hides pause again;
     * skipShowNotify is raised only around setCurrent, so only a showNotify delivered during that
     * call is skipped, and one arriving afterwards calls resumeApp. state false changes no
     * display; it only makes later hideNotify calls skip pauseApp until showScreen(true).
     */
    public final void showScreen(boolean state)
    {
        if (state)
        {
            suppressPause = false;
            skipShowNotify = true;
            Display.getDisplay(midlet).setCurrent(this);
            skipShowNotify = false;
        }
        else
        {
            suppressPause = true;
        }
    }
    
    /**
     * Each side holds one command, so a new one replaces the previous; a non-null icon is drawn in
     * place of the label. i_iCommand must not be null.
     */
    public final void setSoftKey (Command i_iCommand, Image i_iIcon)
    {
        switch (i_iCommand.getCommandType())
        {
            case (Command.SCREEN):
            case (Command.OK):
            case (Command.HELP):
            case (Command.ITEM):
            {
                leftCommand = i_iCommand;
                leftIcon = i_iIcon;
                break;
            }
            
            case (Command.BACK):
            case (Command.CANCEL):
            case (Command.EXIT):
            case (Command.STOP):
            {
                rightCommand = i_iCommand;
                rightIcon = i_iIcon;
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    
    /**
     * Clears the whole side chosen by the type, even if the command held there is a different one
     * of the same side.
     */
    public final void removeSoftKey (Command i_iCommand)
    {
        switch (i_iCommand.getCommandType())
        {
            case (Command.SCREEN):
            case (Command.OK):
            case (Command.HELP):
            case (Command.ITEM):
            {
                leftCommand = null;
                leftIcon = null;
                break;
            }
            
            case (Command.BACK):
            case (Command.CANCEL):
            case (Command.EXIT):
            case (Command.STOP):
            {
                rightCommand = null;
                rightIcon = null;
                break;
            }
            
            default:
            {
                break;
            }
        }
    }
    
    
    private void paintSoftKeys(Graphics g)
    {
        // Labels and icons sit with their bottom 2 pixels above the screen bottom.
        int y = GameMIDlet.screenHeight - 2;
        // Clips to a bottom strip of font height plus 6 pixels, e.g. height 12 gives the last 18
        // rows; the clip is left set after painting.
        g.setClip(0, GameMIDlet.screenHeight - (font.getHeight() + 2 + 4), GameMIDlet.screenWidth, (font.getHeight() + 2 + 4));
        
        g.setFont (font);
        
        if (leftCommand != null)
        {
            if (leftIcon != null)
            {
                // The icon replaces the label and is anchored at its bottom-left corner, 2 pixels
                // in from the left edge.
                g.drawImage(leftIcon, 2, y, Graphics.BOTTOM | Graphics.LEFT);
            }
            else
            {
                int x = 0;
                int textY = y - 1;
                
                // Black outline, then the white label on top
                g.setColor(0x000000);
                // Four black copies shifted one pixel left, up, right and down around (x + 3,
                // textY) form an outline that the white copy then fills.
                g.drawString(leftCommand.getLabel(), x + 2, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 3, textY - 1, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 4, textY, Graphics.BOTTOM | Graphics.LEFT);
                g.drawString(leftCommand.getLabel(), x + 3, textY + 1, Graphics.BOTTOM | Graphics.LEFT);
                g.setColor(0xffffff);
                
                g.drawString(leftCommand.getLabel(), x + 3, textY, Graphics.BOTTOM | Graphics.LEFT);
            }
        }
        
        if (rightCommand != null)
        {
            if (rightIcon != null)
            {
                g.drawImage(rightIcon, GameMIDlet.screenWidth - 2, y, Graphics.BOTTOM | Graphics.RIGHT);
            }
            else
            {
                // The right label is anchored by its right edge 2 pixels in; the outline uses the
                // same four one-pixel shifts around x.
                int x = GameMIDlet.screenWidth - 2;
                int textY = y - 1;
                
                g.setColor(0x000000);
                g.drawString(rightCommand.getLabel(), x - 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, textY - 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x + 1, textY, Graphics.BOTTOM | Graphics.RIGHT);
                g.drawString(rightCommand.getLabel(), x, textY + 1, Graphics.BOTTOM | Graphics.RIGHT);
                g.setColor(0xffffff);
                
                g.drawString(rightCommand.getLabel(), x, textY, Graphics.BOTTOM | Graphics.RIGHT);
            }
        }
    }

    public final void commandAction (Command i_iCommand, Displayable i_iDisplayable)
    {
        // Commands delivered by the platform take the same route as soft-key presses.
        midlet.dispatchCommand(i_iCommand);
    }

    public final int getHeight()
    {
        return super.getHeight();
    }

    protected final void sizeChanged(int i_iWidth, int i_iHeight)
    {
        // Keeps the shared static screen size in step with the canvas, which paintSoftKeys and
        // other screens read when laying out.
        GameMIDlet.screenWidth = i_iWidth;
        GameMIDlet.screenHeight = i_iHeight;
    }

}
