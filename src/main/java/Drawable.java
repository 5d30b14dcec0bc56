/**
 * Adds no members of its own beyond those of ScreenListener.
 */
public interface Drawable extends ScreenListener
{
}
