/*
 * Holds global video-output settings as static state: HD frame size, file extensions, bitrate, and
 * a frame rate from which per-frame durations in nanoseconds and milliseconds are cached. Setting
 * the rate through setFramerate recomputes both cached durations, so the getters stay consistent
 * with it.
 */
package net.dalmedex.icescenegraph.cameras.video;

public class VidConstants {
    public static boolean useFBO = false;
	public final static int HDWidth = 1280;
	public final static int HDHeight = 720;
	public static String defaultExt = ".mpg";
	public static String youtubeExt = ".avi";
	public static String imageExt = ".jpg";
    private static double framerate = 29.976;
    public static final String VidBitrate = "8000k";
    
    private static double tickFrameNanoTime = 1e9/framerate;
    private static double tickFrameMilliTime = 1000.0/framerate;
    
    public static double getFrameRate(){
    	return framerate;
    }
    /**
     * Only whole rates can be set here. For example, 30 gives about 33.33 ms, or 33,333,333 ns,
     * per frame.
     */
    public static void setFramerate(int frate){
    	framerate = frate;
    	calibrate();
    }
    private static void calibrate(){
        tickFrameNanoTime = 1e9/framerate;
        tickFrameMilliTime = 1000.0/framerate;
    }
    public static double getTickFrameMilliTime(){
    	return tickFrameMilliTime;
    }
    public static double getTickFrameNanoTime(){
    	return tickFrameNanoTime;
    }

}
