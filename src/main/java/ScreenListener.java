import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a screen gets for frame updates, painting, keys and commands.
 */
public interface ScreenListener
{
	public void update();
	public void enter();
	public void tick(int loopTime, int elapsed);
	public void paint(Graphics g, boolean bool);
	public void keyPressed(int keyCode, int gameAction);
	public void keyReleased(int keyCode, int gameAction);
	public void onCommand(Command command);
}
