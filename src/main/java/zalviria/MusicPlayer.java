/*
 * Checks which audio types the device reports and, only when MIDI is listed, prefetches two MIDI
 * players from resources into static fields. The play and stop methods return at once without
 * MIDI. A player that fails to load stays null, which startLoop skips.
 */
package zalviria;

import java.io.IOException;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;

/**
 * Plays the soundtrack and the sound effect
 */
public class MusicPlayer {
	public static MusicPlayer instance; // singleton
	public static boolean midiSupported = false;
	public static boolean wavSupported = false;
	String[] contentTypes;
	
	public static javax.microedition.media.Player soundtrack;
	public static javax.microedition.media.Player effectPlayer;
	
	public MusicPlayer(){
		try {
			// Passing null asks for the types of every protocol. A failure leaves both flags
			// false, and no players are loaded.
			contentTypes = Manager.getSupportedContentTypes(null);
			for (int i = 0;i < contentTypes.length ;i++ ) {
				if (contentTypes[i].equals("audio/midi"))
					midiSupported = true;
				if (contentTypes[i].equals("audio/x-wav"))
					wavSupported = true;
			}
		} catch (Exception e) {
			System.err.println("Could not get sound protocols");
		}
		if (midiSupported) {
			soundtrack = loadPlayer("/zalviria/soundtrack.mid", "audio/midi");
			effectPlayer = loadPlayer("/zalviria/sound1.mid", "audio/midi");
		}
	}
	
	private javax.microedition.media.Player loadPlayer(String URI, String type) {
		javax.microedition.media.Player player = null;
		try {
			// Only IOException and MediaException are caught here, and both leave player null.
			player = Manager.createPlayer(getClass().getResourceAsStream(URI), type);
			player.prefetch();
		}
		catch (IOException e) { }
		catch (MediaException e) { }
		
		return player;
	}
	
	private static MusicPlayer getInstance() {
		if (instance == null) instance = new MusicPlayer();
		return instance;
	}
	
	public void playEffect() {
		if (!midiSupported) return;
		startLoop(effectPlayer, 1);
	}
	
	public void playSoundtrack() {
		if (!midiSupported) return;
		// The soundtrack plays three times from the start, and the effect plays once.
		startLoop(soundtrack, 3);
	}
	
	private void startLoop(javax.microedition.media.Player which, int times){
		// start a new loop
		if (which != null) {
			try {
				// The player must be stopped first, because setLoopCount is not allowed while it
				// is started, and rewound, or start resumes where it stopped.
				which.stop();
				which.setMediaTime(0);
				which.setLoopCount(times);
				which.start();
			} catch (MediaException e){}
		}
	}
	
	public void stopSoundtrack() {
		if (!midiSupported) return;
		// The broad catch also covers a null soundtrack.
		try {
			soundtrack.stop();
		} catch (Exception e) { }
	}
}
