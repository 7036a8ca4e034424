/*
 * Lifecycle of a player: UNINITIALIZED until a file opens, then STOPPED, PLAYING or PAUSED, with
 * each helper testing a single constant.
 */
package net.dalmedex.audio;

public enum PlayerState{
    UNINITIALIZED,
    STOPPED,    
    PLAYING,
    PAUSED;
    
    public boolean isPlaying(){
    	return equals(PLAYING);
    }
    public boolean isStopped(){
    	return equals(STOPPED);
    }
    public boolean isInitialized(){
    	return !equals(UNINITIALIZED);
    }
    public boolean isPaused(){
    	return equals(PAUSED);
    }
}
