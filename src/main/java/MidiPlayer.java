/*
 * Keeps realized players in an array filled in load order, with each array index serving as the
 * track id. playTone stops every loaded player before it starts one. Volume and mute are stored
 * here, pushed to every loaded player whenever they change, and applied again to a track each time
 * it starts.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays the game's MIDI tracks, one at a time.
 */
public final class MidiPlayer {
    private final Player[] players;
    private int count;
    private int volume = 100;
    private boolean muted;

    public MidiPlayer(int capacity) {
        players = new Player[capacity];
    }

    /**
     * Loads a track and answers its id, or -1 when it can't be loaded.
     */
    public int load(String name) {
        try {
            Player player = Manager.createPlayer(MidiPlayer.class.getResourceAsStream(name), "audio/midi");
            player.realize();
            // When the array is full this store throws before count moves, so the call answers -1.
            players[count] = player;
            return count++;
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Plays a track: loop 0 until it is stopped, else that many times.
     */
    public void playTone(int track, int loop) {
        stop();
        if (track < 0 || track >= count) {
            return;
        }
        try {
            Player player = players[track];
            // A loop count of -1 in MMAPI means loop until stopped.
            player.setLoopCount(loop == 0 ? -1 : loop);
            // Rewinds the track so that a replay starts from the beginning.
            player.setMediaTime(0);
            apply(player);
            player.start();
        } catch (Exception e) {
        }
    }

    public void stop() {
        for (int i = 0; i < count; i++) {
            try {
                players[i].stop();
            } catch (Exception e) {
            }
        }
    }

    public void setVolume(int level) {
        volume = level;
        applyAll();
    }

    public void setMuted(boolean mute) {
        muted = mute;
        applyAll();
    }

    private void applyAll() {
        for (int i = 0; i < count; i++) {
            apply(players[i]);
        }
    }

    private void apply(Player player) {
        VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
        if (control != null) {
            // VolumeControl levels run from 0 to 100. A player that offers no volume control is
            // left as it is.
            control.setLevel(volume);
            control.setMute(muted);
        }
    }
}
