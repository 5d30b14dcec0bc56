import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Callbacks a screen gets for frame updates, painting, pointer input and commands.
 */
public interface ScreenListener
{
	public void update();
	public void dismiss();
	public void onPress(int x, int y);
	public void paint(Graphics g, boolean bool);
	public void onDrag(int x, int y);
	public void onRelease(int x, int y);
	public void onCommand(Command command);
}
