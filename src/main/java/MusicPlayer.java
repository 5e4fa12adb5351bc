/*
 * Plays background music through the MIDP media API, keeping at most one Player. playTrack loads
 * /music/<id>.mid and prefetches it at the stored volume, start() begins playback, and release()
 * closes the player and resets trackId to -1 so the next playTrack reloads.
 */
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class MusicPlayer {
	byte currentTrack; /* 当前音乐ID */
    byte trackId = -1;/* 正在播放音乐标志, -1: 未播放音乐或音乐已经停止..  */
    byte loopCount; /* 循环播放 */
    Player player;
    private VolumeControl volumeControl;
	byte volume = 40;
    byte[] sfxIds = new byte[10];
   
	public MusicPlayer(PetGameCanvas fonts) {
		sfxIds[0] = -1;
		sfxIds[1] = -1;
		sfxIds[2] = -1;
		sfxIds[3] = -1;
		sfxIds[4] = -1;
		sfxIds[5] = -1;
		sfxIds[6] = -1;
		sfxIds[7] = -1;
		sfxIds[8] = -1;
		sfxIds[9] = -1;
	}
	
	private Player loadMusic(int id, int loop) {
		String[] types = new String[] { "audio/midi", "audio/x-wav" };
		try {
			// The previous player is closed before a new one is created.
			if (player != null) {
				player.close();
			}
			player = null;
			player = Manager.createPlayer(this.getClass().getResourceAsStream("/music/" + id + ".mid"), types[0]);
			player.prefetch();
			volumeControl = null;
			int vol = this.volume;
			if (null == volumeControl) {
				// If the player offers no VolumeControl, setLevel throws; the trace is printed and
				// the prefetched player is still returned.
				volumeControl = (VolumeControl) player.getControl("VolumeControl");
			}
			volumeControl.setLevel(vol);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return player;
	}
	
	final boolean playTrack(int id, int loop, boolean stopBgm) {
		try {
			// The track reloads only for a new id or when stopBgm forces it. Nothing starts here,
			// so start() must follow.
			if (this.trackId != (byte) id|| stopBgm) {
				
				this.loopCount = (byte) loop;
				this.trackId = this.currentTrack = (byte) id;
				this.loadMusic(currentTrack, 0);
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}
	
	final void start() {
		try {
			this.player.start();
		} catch (Exception e) {
		e.printStackTrace();
		}
	}
	
	final boolean release() {
		try {
			// State 0 is Player.CLOSED, so a closed player is not closed again.
			if (this.player != null && this.player.getState() != 0) {
				this.player.close();
			}
			this.trackId = -1;
			// The method reports false whether closing worked or not.
			return false;
		} catch (Exception e) {
	    e.printStackTrace();
		}
		return false;
	}
}
