/**
 * Returns a new canvas, MIDI player or high-score screen on every call, with no caching.
 */
public final class GameFactory {
	public static final MainCanvas newCanvas(){
		return new MainCanvas();
	}
	public static final MidiPlayer newSoundManager(){
		return new MidiPlayer();
		
	}
	public static final HighScoreScreen newHighScoreScreen(){
		return new HighScoreScreen();
	}
}
