package engine;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Background music: one looping MIDI player. A host without MIDI leaves midi null and stays
 * silent.
 */
public final class MidiPlayer {
    public Player midi;
    /** 0 (off) to 4. */
    public int volume;

    public void load(String path) {
        close();
        try {
            midi = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            midi.realize();
            midi.setLoopCount(-1);
            applyVolume();
        } catch (Exception e) {
            midi = null;
        }
    }

    /** Starts a loaded track that has not been started yet. */
    public void play() {
        if (midi != null && midi.getState() == Player.REALIZED) {
            start();
        }
    }

    /** Starts again a track that stop() halted. */
    public void resume() {
        if (midi != null && midi.getState() == Player.PREFETCHED) {
            start();
        }
    }

    private void start() {
        if (volume == 0) {
            return;
        }
        try {
            midi.start();
        } catch (Exception e) {
            close();
        }
    }

    public void stop() {
        if (midi != null && midi.getState() == Player.STARTED) {
            try {
                midi.stop();
            } catch (Exception e) {
                close();
            }
        }
    }

    public void close() {
        if (midi != null) {
            midi.close();
            midi = null;
        }
    }

    public void applyVolume() {
        if (midi == null) {
            return;
        }
        if (volume == 0) {
            stop();
        }
        VolumeControl control = (VolumeControl) midi.getControl("VolumeControl");
        if (control != null) {
            control.setLevel(volume * 25);
        }
    }
}
