/*
 * Plays one MIDI resource at a time through the mobile media API. playMusic stops any current
 * track, then builds a new Player from the resource bytes, prefetches it, sets full volume and the
 * loop count, and starts it. The playing flag records whether the held player came from playMusic;
 * stop and resume each close and drop the player depending on that flag, and restart runs stop
 * then resume. Failures while creating or closing a player are ignored and produce no sound.
 */
import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

final public class MidiPlayer implements PlayerListener
{
    private Player player;

    private boolean enabled = true;
    
    private boolean playing;


    /**
     * Disabling also runs restart, which closes any held player.
     */
    public final void setEnabled(boolean state)
    {
        enabled = state;

        if (enabled == false)
            restart();
    }

    public final void playMusic(int resource, int loopCount)
    {
        // -1 means no music; nothing changes then, and a track already playing keeps playing.
        if (enabled == false ||
            resource == -1)
        {
            return;
        }

        stop();

        // playing is set before startPlayer, so it stays true even if creating the player fails.
        playing = true;
        startPlayer(resource, loopCount);
    }

    public final void resume()
    {
        // Only a player that is held while playing is false gets closed here.
        if (player != null && playing == false)
        {
            closePlayer();
        }
    }

    public final void stop()
    {
        if (player != null && playing)
        {
            closePlayer();
        }

        playing = false;
    }

    public final void restart()
    {
        stop();
        resume();
    }

    public final void playerUpdate(Player player, String str, Object obj) {}

    private void startPlayer(int i_iResource, int i_iLoopCount)
    {
        try
        {
            // ImageBank.readResource supplies the whole MIDI file as bytes, which is played from
            // memory.
            player = Manager.createPlayer(new ByteArrayInputStream(ImageBank.readResource(i_iResource)), "audio/midi");
            player.addPlayerListener(this);
            // Prefetch comes before querying the VolumeControl and starting, so the data and
            // controls are ready.
            player.prefetch();
            
            VolumeControl control = (VolumeControl)player.getControl("VolumeControl");
            
            if (control != null)
                control.setLevel(100);

            player.setLoopCount(i_iLoopCount);
            player.start();
        }

        catch (Exception exception) {}
    }

    private void closePlayer()
    {
        try
        {
            player.close();
        }

        catch (Exception exception) {}

        // Dropped even if close failed, so the next stop or resume sees no player.
        player = null;
    }

}
