package app.assets;

import com.badlogic.gdx.Preferences;
import com.badlogic.gdx.assets.AssetManager;
import com.badlogic.gdx.audio.Music;
import com.badlogic.gdx.audio.Sound;

/**
 * Plays the sounds and the music that PreloadScreen queues; the sound and music switches are kept
 * in the preferences.
 */
public final class SoundManager {
	public enum SoundId {
		Click, ItemClick, ItemMatch, Win, Fail, Combo, Swap
	}

	public enum MusicId {
		Bg
	}

	/** One file for each SoundId, in the same order. */
	private static final String[] SOUND_FILES = {"sounds/click.mp3", "sounds/item_click.mp3",
			"sounds/item_match.mp3", "sounds/win.mp3", "sounds/fail.mp3", "sounds/combo.mp3",
			"sounds/swap.wav"};
	private static final String[] MUSIC_FILES = {"sounds/bg.mp3"};
	private final AssetManager assets;
	private final Preferences preferences;
	private final Sound[] sounds = new Sound[SOUND_FILES.length];
	private final Music[] music = new Music[MUSIC_FILES.length];

	public SoundManager(AssetManager assets, Preferences preferences) {
		this.assets = assets;
		this.preferences = preferences;
	}

	/** Takes the loaded files from the asset manager once its queue is done. */
	public void load() {
		for (int i = 0; i < SOUND_FILES.length; i++) {
			sounds[i] = assets.get(SOUND_FILES[i], Sound.class);
		}
		for (int i = 0; i < MUSIC_FILES.length; i++) {
			music[i] = assets.get(MUSIC_FILES[i], Music.class);
			music[i].setLooping(true);
		}
	}

	public void playSound(SoundId id) {
		if (isSoundOn()) {
			sounds[id.ordinal()].play();
		}
	}

	public void playMusic(MusicId id) {
		if (isMusicOn()) {
			music[id.ordinal()].play();
		}
	}

	public boolean isSoundOn() {
		return preferences.getBoolean("soundOn", true);
	}

	public boolean isMusicOn() {
		return preferences.getBoolean("musicOn", true);
	}

	public void setSoundOn(boolean on) {
		preferences.putBoolean("soundOn", on).flush();
	}

	public void setMusicOn(boolean on) {
		preferences.putBoolean("musicOn", on).flush();
		if (!on) {
			for (Music track : music) {
				track.stop();
			}
		}
	}
}
