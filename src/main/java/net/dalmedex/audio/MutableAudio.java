/*
 * Mute switch for audio; SceneAudioPlayer implements it by setting the background gain.
 */
package net.dalmedex.audio;

public interface MutableAudio {
	
	public boolean isMute();
	public void unMute();
	public void mute();
	
	
}
