/*
 * Holds an ordered list of bookmark scenes, a path type and shared wait and fly-to times, and
 * plays them by moving the client's camera from bookmark to bookmark. playBookmarks checks that
 * the list is not empty and primes rendering. playBookmarksCore then claims playback under
 * playLock and starts a "Play Scenes" thread. For each index that thread calls cam.goTo with four
 * control points, polls until the flight ends, applies skips and pauses through skipIfShould, then
 * waits out the bookmark's wait time. Static flags such as continuePlaying, isPlayingBookmarks,
 * waitTimeUp and currentDirection are shared by every animation, so only one playback runs at a
 * time. The repeat, ping-pong and reverse options in BookmarksDialog decide whether another pass
 * follows and in which direction.
 */
package net.dalmedex.icescenegraph.cameras.bookmarks;

import java.util.ArrayList;

import javax.vecmath.Point3f;
import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.video.VidConstants;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;

import org.apache.log4j.Logger;

/**
 * The animation's own times are always in use: both use-flag getters return true and both use-flag
 * setters do nothing.
 */
public class Animation implements AnimTimeInterface {

	private static Logger logger = Logger.getLogger(Animation.class);

	public static final float DEFAULT_FLY_TO_TIME = 5f;
	/**
	 * Wait time is in seconds; the play loop multiplies it by 1000 to get milliseconds.
	 */
	public static final float DEFAULT_WAIT_TIME = 0;

	// The type of path the camera takes between two bookmarks.
	public enum PathType {
		LINEAR("linear"), // straight-line move at constant speed
		LINEAR_PLUS("linear_plus"), // straight line with easing at the
									// endpoints
		SPLINE("spline"); // curved path with easing at endpoints, smoothly
							// matches boundary conditions
		private String persistString;

		private PathType(String persistStr) {
			this.persistString = persistStr;
		}

		public String getPersistString() {
			return this.persistString;
		}
	}

	public static final PathType DEFAULT_PATH_TYPE = PathType.SPLINE;

	public static final boolean DEFAULT_USE_FLY_TO_TIME = true;

	public static final boolean DEFAULT_USE_WAIT_TIME = true;

	// When skipping back, if the camera has been travelling for less than this
	// number of seconds, the skip goes one bookmark further back.
	public static final float SKIP_TO_PREVIOUS_THRESHOLD_SECONDS = 1.0f;

	/**
	 * Step added to the bookmark index on each iteration: 1 plays forward and -1 plays backward.
	 * It is static, so every animation shares it, and each playback resets it when it starts.
	 */
	public static int currentDirection = 1;

	///////////////////////
	// Animation members //
	///////////////////////
	private ArrayList<BookmarkScene> bookmarks = new ArrayList<BookmarkScene>();

	private String name;

	private PathType pathType = DEFAULT_PATH_TYPE;
	private float waitTime = DEFAULT_WAIT_TIME;
	private float flyToTime = DEFAULT_FLY_TO_TIME;

	/**
	 * Set true when any animation calls setIsPlaying(true) and cleared only by stopPlaying;
	 * setIsPlaying(false) leaves it set.
	 */
	private static volatile boolean atLeastOnePlaying = false;
	private volatile boolean isPlaying = false;

	/**
	 * Starts true and is set true again by copyAndAddBookmark; nothing in this class clears it.
	 */
	public boolean addedNewBmk = true;

	// Controls the wait step when playing bookmarks.
	public static boolean waitTimeUp = false;

	static float totalwaittime = 0;

	/**
	 * Milliseconds elapsed so far in the current wait step. It is recomputed on each pass of the
	 * wait loop and reset to 0 when the wait completes.
	 */
	public static float waitdelta = 0;

	/**
	 * Index of the bookmark that skipIfShould last jumped to, recorded together with tskipped.
	 */
	public static int tskipindex = 0;

	public static boolean tskipped = false;

	/**
	 * While true, skipIfShould ignores skip requests and postSkipCleanup keeps the current
	 * bookmark; playBookmarks clears it.
	 */
	public static boolean tstopped = false;

	public static boolean tplaying = false;

	/**
	 * Monitor for the start guard and for the cleanup in the finally block, so checking and
	 * setting the playback flags and the camera play lock happen as one step.
	 */
	public static Object playLock = new Object();

	/**
	 * Loop condition for the play thread. It is cleared when a non-repeating run ends and again in
	 * the finally block.
	 */
	public static boolean continuePlaying = false;

	static volatile boolean isPlayingBookmarks = false;

	/**
	 * Names the animation from the number already in the client's list, zero-padded to two digits;
	 * with 4 listed, the name is "Path 05".
	 */
	public Animation() {
		this.name = String.format("Path %02d", Ice3d.ice3dClient
				.getAnimations().size() + 1);
	}

	/**
	 * Looks this animation up by identity rather than equals, and returns -1 if it is not in the
	 * client's list.
	 */
	public int getIndex() {
		ArrayList<Animation> animations = Ice3d.ice3dClient
				.getAnimations();
		int rv = -1;
		for (int i = 0; i < animations.size(); i++) {
			if (animations.get(i) == this) {
				rv = i;
				break;
			}
		}
		return rv;
	}

	public synchronized void setIsPlaying(boolean playing) {
		isPlaying = playing;
		if (isPlaying == true) {
			atLeastOnePlaying = true;
		}
	}

	public boolean isPlaying() {
		return isPlaying;
	}

	public static boolean isAtLeastOnePlaying() {
		return atLeastOnePlaying;
	}

	/**
	 * Clears only the static flag; each animation's own isPlaying value is left as it is.
	 */
	public static void stopPlaying() {
		atLeastOnePlaying = false;
	}

	////////////////////
	// Animation Interface Stuff
	public void setUseWaitTime(boolean use) {
		// waitTime is always global
	}

	public boolean getUseWaitTime() {
		return true;
	}

	public PathType getPathType() {
		return pathType;
	}

	public void setPathType(PathType type) {
		pathType = type;
	}

	public float getWaitTime() {
		return waitTime;
	}

	/**
	 * Negative values clamp to 0, so -2 becomes 0; a value of 0 means no wait.
	 */
	public void setWaitTime(float w) {
		if (w < 0) {
			w = 0;
		}
		waitTime = w;
	}

	public void setUseFlyToTime(boolean use) {
		// flyToTime is always global
	}

	public boolean getUseFlyToTime() {
		return true;
	}

	public float getFlyToTime() {
		return flyToTime;
	}

	/**
	 * Positive values below 0.1 are raised to 0.1 and negative values become 0. So 0.05 becomes
	 * 0.1, -1 becomes 0, and exactly 0 stays 0.
	 */
	public void setFlyToTime(float f) {
		if (f < 0.100f && f > 0.000f) {
			f = 0.100f;
		} else if (f < 0) {
			f = 0;
		}
		flyToTime = f;
	}

	public void setName(String newName) {
		name = newName;
	}

	public String getName() {
		return name;
	}

	/**
	 * Returns the list itself, so changes made through it are seen by a playback thread that is
	 * reading it.
	 */
	public ArrayList<BookmarkScene> getBookmarks() {
		return bookmarks;
	}

	/**
	 * Compares the path type, both times by exact float equality, and the bookmarks pairwise in
	 * order. The name and playing state are not compared. A null argument throws
	 * NullPointerException.
	 */
	public boolean isIdenticalTo(Animation otherAnimation) {
		if (this.pathType != otherAnimation.pathType) {
			return false;
		}
		if (this.waitTime != otherAnimation.waitTime) {
			return false;
		}
		if (this.flyToTime != otherAnimation.flyToTime) {
			return false;
		}
		if (this.bookmarks.size() != otherAnimation.bookmarks.size()) {
			return false;
		}
		for (int i = 0; i < this.bookmarks.size(); i++) {
			BookmarkScene myBookmark = this.bookmarks.get(i);
			BookmarkScene otherBookmark = otherAnimation.bookmarks.get(i);
			if (!myBookmark.isIdenticalTo(otherBookmark)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Appends a new BookmarkScene built from the argument, not the argument itself, and flags that
	 * a bookmark was added.
	 */
	public void copyAndAddBookmark(BookmarkScene bookmark) {
		BookmarkScene copy = new BookmarkScene(bookmark);
		bookmarks.add(copy);
		addedNewBmk = true;
	}

	/**
	 * Acts only when the camera is in skip state and playback is not stopped; otherwise it returns
	 * i unchanged. After a skip it puts the camera at the new bookmark, shows that bookmark's
	 * annotation, clears the skip state and records tskipindex and tskipped. The b parameter is
	 * reassigned only locally, so callers must fetch the new bookmark themselves.
	 */
	public static int skipIfShould(int i, BookmarkScene b,
			ArrayList<BookmarkScene> bookmarks, Camera cam, boolean flying) {
		if (Camera.inSkipState && !tstopped) {
			// A back skip steps back one bookmark, or two when getElapsedSecsAtSkip is below the
			// threshold. From index 3 that gives 1 below the threshold and 2 otherwise.
			if (Camera.toBackSkip) {
				// skip to the previous bookmark
				i--;
				if (cam.getElapsedSecsAtSkip() < SKIP_TO_PREVIOUS_THRESHOLD_SECONDS) {
					i--;
				}
				// Wraps by adding the size, e.g. -1 with four bookmarks becomes 3.
				while (i < 0) {
					i += bookmarks.size();
				}
			} else {
				// jump to next bookmark
				// if the camera is still flying, stay at the current index
				if (flying) {
					System.out.println("Camera is flying. Help it forward.");
				}
				// if bookmark is last, go back to first
				else if (i == bookmarks.size() - 1) {
					i = 0;
				} else {
					i++;
				}
			}
			// Keeps BookmarkScene's shared current index in step with the skip.
			BookmarkScene.currentbookmarkindex = i;
			System.out.println("skipping to bookmark#: " + i);
			b = bookmarks.get(i);
			cam.reset(b.getOrigin(), b.getTarget(), b.getUp(), b.getFov());
			System.out.println("Cam has been set at skip position");
			cam.showAnnotation(b.getAnnotationTexture(), false);
			// Clears the request, so later calls return the index unchanged until another skip is
			// asked for.
			Camera.inSkipState = false;
			tskipindex = i;
			tskipped = true;
		}
		return i;
	}

	public static boolean isPlayingBookmarks() {
		return isPlayingBookmarks;
	}

	public static boolean isContinuePlaying() {
		return continuePlaying;
	}

	/**
	 * Does nothing for an empty animation. Otherwise it focuses the 3D canvas, marks playback as
	 * started and not stopped, and primes the rendering loop. It then hands off to
	 * playBookmarksCore, which returns once the play thread is started rather than when playback
	 * ends.
	 */
	public static void playBookmarks(final Animation animation,
			final BookmarkScene bookmark, RestrictedPlayPermissions restrictedPermissions) {
		if (animation.getBookmarks().size() > 0 ) {
			Ice3d.ice3dClient.redirectFocusTo3dCanvas();

			tplaying = true;
			tstopped = false;

			Ice3d.ice3dClient.primeRenderingLoopBeforeAnimating();
			playBookmarksCore(animation, bookmark, restrictedPermissions);
		}
	}

	private static void playBookmarksCore(final Animation animation,
			final BookmarkScene bookmark, RestrictedPlayPermissions restrictedPermissions) {

		{
			// Race Condition Guard
			boolean quit = false;
			synchronized (Animation.playLock) {
				// Refuses to start if a playback is running, is still flagged to continue, or the
				// camera play lock is held. The check and the claiming assignments sit under one
				// lock so that two callers cannot both get through.
				if (continuePlaying || isPlayingBookmarks() || Camera.playLocked() == true) {
					quit = true;
				}else{
					isPlayingBookmarks = true;
					continuePlaying = true;
					Camera.playLockAcquire();
					Camera.clearStopState();
					Camera.clearPauseState();
				}
			}
			if (quit == true) {
				// Don't allow a second playBookmarks thread to start.
				return;
			}
		}
		animation.setIsPlaying(true);

		if (BookmarksDialog.bookmarksDialog != null) {
			BookmarksDialog.bookmarksDialog.repaintPanelAnim();
		}

		// Playback runs on its own thread so the caller is not blocked while the loop sleeps and
		// polls.
		new Thread("Play Scenes") {
			public void run() {
				Camera cam = Ice3d.ice3dClient
						.getCamera();
				try {

					Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings(Ice3d.ice3dClient.rendererGetGeneralDOFEffectSettings());
					Ice3d.ice3dClient.showCameraControls(false, null);
					ArrayList<BookmarkScene> bookmarks = animation
							.getBookmarks();
					// A null bookmark starts at 0, or at the last index when reversed. A bookmark
					// that is not found in the list leaves startIndex at 0, even in reverse.
					int startIndex = 0;
					if (bookmark != null) {
						for (int i = 0; i < bookmarks.size(); i++) {
							if (bookmarks.get(i) == bookmark) {
								startIndex = i;
								break;
							}
						}
					}

					// only used in ping-pong and repeated animation loops
					boolean done_once = false;

					currentDirection = 1;
					if (BookmarksDialog.PLAY_OPTIONS_REVERSE) {
						currentDirection = -1;
						if (bookmark == null) {
							startIndex = bookmarks.size() - 1;
						}
					}

					// True only for the first goTo of this playback; it turns false after the
					// first wait step or after any skip.
					boolean firstSegment = true;

					// Starting up vector handed to each goTo. After each flight it takes the
					// reached bookmark's up vector, so the next segment begins from there.
					Vector3f curUp = new Vector3f(cam.getCameraUpVector());

					// Overshoot that the camera reports after each flight, fed into the next goTo;
					// it starts at 0.
					long excessNanoseconds = 0;

					// One pass plays the list once in currentDirection; the repeat and ping-pong
					// options decide whether more passes follow.
					while (continuePlaying && bookmarks.size() > 0) {
						bookmarks = animation.getBookmarks();

						// Ends at the end of the list in the current direction, or as soon as
						// continuePlaying is cleared.
						for (int i = startIndex; (currentDirection > 0
								&& continuePlaying && i < bookmarks.size())
								|| (currentDirection < 0 && continuePlaying && i >= 0); i += currentDirection) {
							BookmarkScene b = bookmarks.get(i);
							BookmarkScene.currentbookmarkindex = i;

							float flyToTime = animation.getFlyToTime();
							float waitTime = animation.getWaitTime();
							PathType pathType = animation.getPathType(); //Global PathType
							// Control points are built from the animation's own path type and
							// times, before restricted permissions replace them with LINEAR and no
							// wait.
							BookmarkScene[] controlPoints =  findCurveControlPoints(bookmarks,
									currentDirection, i, flyToTime, waitTime, pathType);

							//Overwrite the default values if valid permission has been given.
							if( restrictedPermissions != null ) {
								flyToTime = restrictedPermissions.getFlyToTime();
								waitTime = 0.0f;
								pathType = PathType.LINEAR;
							}
							// Passes a clone so the camera gets its own up vector; curUp is
							// overwritten just below.
							cam.goTo(flyToTime, waitTime,
									controlPoints,
									(Vector3f) curUp.clone(), true, 
									false, firstSegment,
									pathType, excessNanoseconds, restrictedPermissions);

							curUp.x = b.getUp()[0];
							curUp.y = b.getUp()[1];
							curUp.z = b.getUp()[2];

							// Polls in 1 ms sleeps until the camera reports the flight finished;
							// interrupts are swallowed and the polling goes on.
							while (Camera.getIsGoingTo()) {
								try {
									Thread.sleep(1);
								} catch (InterruptedException ie) {
								}
							}

							excessNanoseconds = cam
									.getExcessGoToNanoseconds();

							boolean didPause = false;
							int previ = i;
							// With flying true, a forward skip leaves i unchanged and the camera
							// is reset to the bookmark it was flying to. A back skip changes i,
							// and the bookmark is fetched again.
							i = skipIfShould(i, b, bookmarks, cam, true);

							if (previ != i) {
								b = postSkipCleanup(i, previ, bookmarks, b,
										curUp, "Flying");
								firstSegment = false;
							}

							previ = i;
							boolean didSkip = false;
							// While paused, polls every 20 ms and applies skips with flying false,
							// so a forward skip here moves on to the next index.
							while (continuePlaying && Camera.isPaused()) {
								i = skipIfShould(i, b, bookmarks, cam, false);
								if (previ != i) {
									b = postSkipCleanup(i, previ, bookmarks, b,
											curUp, "Paused");
									firstSegment = false;
									previ = i;
									didSkip = true;
								}
								didPause = true;
								try {
									Thread.sleep(20);
								} catch (InterruptedException ie) {
								}
							}

							// After a pause with a skip, the pause is cleared and the wait step
							// follows. If unpause was just pressed, i is stepped back so the
							// loop's increment returns it to the same value and goTo runs again
							// for this bookmark instead of waiting.
							if(continuePlaying && didPause) {
								if( didSkip ) {
									Camera.clearPauseState();
								}
								else if( Camera.isUnPausedJustPressed() ) {
									i -= currentDirection;
									continue;
								}
							}

							if (continuePlaying) {
								firstSegment = false;
								try {
									float time = animation.getWaitTime();

									// Use the bookmark's own wait time unless permissions restrict playback.
									if (restrictedPermissions == null && b.getUseWaitTime()) {
										time = b.getWaitTime();
									}

									// Converts seconds to milliseconds through an int cast, so 2.5
									// s becomes 2500. Anything under 1 ms truncates to 0, which
									// sets waitTimeUp first and skips the wait loop.
									long waittime = (int) (time * 1000);
									long prevtime = 0;
									if (waittime == 0) {
										waitTimeUp = true;
									}
									long currtime;
									long tickTime = System
											.currentTimeMillis();
									// In video recorder mode the clock moves one frame tick per
									// acquired screenshot instead of following the wall clock, so
									// the wait is measured in recorded frames.
									while (!waitTimeUp) {
										currtime = 0;
										if (Ice3d.ice3dClient
												.isVideoRecorderModeActive()) {
											if (Camera
													.isScreenShotAcquired()) {
												tickTime += VidConstants
														.getTickFrameMilliTime();
												Camera.setScreenShotAcquired(false);
											}
											currtime = tickTime;
										} else {

											currtime = System
													.currentTimeMillis();
										}

										// The first pass records the start time, so waitdelta
										// counts from when the wait began or was restarted by a
										// skip.
										if (prevtime == 0) {
											prevtime = currtime;
										}

										// With waittime 1500, the loop ends on the first pass
										// where at least 1500 ms have passed since prevtime.
										waitdelta = (int) (currtime - prevtime);

										if (waitdelta >= waittime) {
											waitdelta = 0;
											waitTimeUp = true;
										}
										Thread.sleep(1);
										previ = i;
										i = skipIfShould(i, b, bookmarks, cam,
												false);
										// A skip during the wait loads the new bookmark's wait
										// time and restarts the clock; the for loop then continues
										// from the new index.
										if (i != previ) {
											b = postSkipCleanup(i, previ,
													bookmarks, b, curUp,
													"Waiting");
											time = animation.getWaitTime();

											// Use the bookmark's own wait time unless permissions restrict playback.
											if (restrictedPermissions == null && b.getUseWaitTime()) {
												time = b.getWaitTime();
											}

											waittime = (int) (time * 1000);
											prevtime = 0;
											if (waittime == 0) {
												waitTimeUp = true;
											}
										}

									}
									// waitTimeUp is static and gates the next wait loop, so it
									// must be false again before the next bookmark.
									waitTimeUp = false;
								} catch (Exception ie) {
									ie.printStackTrace();
								}
							}
						}

						// Ping-pong without repeat stops after two passes, one each way, because
						// done_once is set only at the end of the first pass.
						if (!BookmarksDialog.PLAY_OPTIONS_REPEAT
								&& !BookmarksDialog.PLAY_OPTIONS_PING_PONG) {
							// we only want to run the above for loop once
							continuePlaying = false;
						} else if (!BookmarksDialog.PLAY_OPTIONS_REPEAT
								&& BookmarksDialog.PLAY_OPTIONS_PING_PONG
								&& done_once) {
							// only want to play forward once and reverse once
							continuePlaying = false;
						}

						// With both repeat and ping-pong, the direction keeps alternating until
						// continuePlaying is cleared elsewhere. The turnaround bookmark is flown
						// to at the end of one pass and again at the start of the next.
						if (BookmarksDialog.PLAY_OPTIONS_PING_PONG) {
							if (currentDirection > 0) {
								// Set reverse direction and start from end
								currentDirection = -1;
								startIndex = bookmarks.size() - 1;
							} else {
								// Set forward direction and start from
								// beginning
								currentDirection = 1;
								startIndex = 0;
							}
						} else if (BookmarksDialog.PLAY_OPTIONS_REVERSE) {
							// Reverse direction always start from end
							startIndex = bookmarks.size() - 1;
							currentDirection = -1;
						} else {
							// Forward direction always start from 0
							startIndex = 0;
							currentDirection = 1;
						}

						done_once = true;
					}
				} finally {
					// Runs however the thread leaves the loop, including after an exception, so
					// the buttons, the camera play lock and the pause and stop states are reset.
					if (BookmarksDialog.bookmarksDialog != null) {
						BookmarksDialog.bookmarksDialog
								.stopGUIStateOfAllButtons();
					}
					// Uses the same lock as the start guard, so a new playBookmarks sees either
					// all of these flags still set or all of them cleared.
					synchronized (playLock) {
						continuePlaying = false;
						Camera.playLockFree();
						cam.correctCameraAfterPlayInit();
						isPlayingBookmarks = false;
						Camera.clearPauseState();
						Camera.clearStopState();
					}
					cam.correctCameraAfterPlayCore();
				}
			}

			// Logs the skip and returns the bookmark that is now current: the one at the new
			// index, or the old one if playback was stopped. In both cases curUp takes that
			// bookmark's up vector, so the next goTo starts from it.
			private BookmarkScene postSkipCleanup(int bookmarkIndex,
					int prevBookmarkIndex,
					ArrayList<BookmarkScene> bookmarks,
					BookmarkScene currentBookmark, Vector3f curUp,
					String skippingContext) {
				BookmarkScene rv = currentBookmark;
				logger.info("Skipping from " + prevBookmarkIndex + " to "
						+ bookmarkIndex + " while " + skippingContext + ".");
				if (!tstopped) {
					rv = bookmarks.get(bookmarkIndex);
				}
				curUp.x = rv.getUp()[0];
				curUp.y = rv.getUp()[1];
				curUp.z = rv.getUp()[2];
				return rv;
			}

			// Returns four bookmarks in the order in-control, start, end, out-control for the
			// segment ending at index i. Non-spline paths, and a single bookmark, get i in all
			// four slots.
			private BookmarkScene[] findCurveControlPoints(
						ArrayList<BookmarkScene> bookmarks, int currentDirection, int i,
						float animFlyToTime, float animWaitTime, PathType pathType) {
				int[] bmIdx = new int[4];
				for (int j = 0; j < 4; j++) {
					bmIdx[j] = i;
				}
				// For splines the window is two back, one back, i and one ahead in the playing
				// direction; forward at i=1 that gives -1, 0, 1, 2 before range fixing.
				if (pathType == PathType.SPLINE && bookmarks.size() >= 2) {
					bmIdx[0] = i - currentDirection * 2;
					bmIdx[1] = i - currentDirection;
					bmIdx[2] = i;
					bmIdx[3] = i + currentDirection;
					for (int j = 0; j < 4; j++) {
						// Ping-pong reflects negative indices, so -1 becomes 0 and -2 becomes 1;
						// otherwise they wrap, so -1 becomes size-1.
						if (bmIdx[j] < 0) {
							if (BookmarksDialog.PLAY_OPTIONS_PING_PONG) {
								bmIdx[j] = -1 - bmIdx[j];
							} else {
								bmIdx[j] += bookmarks.size();
							}
						}
						// Ping-pong reflects indices past the end, so size becomes size-1 and
						// size+1 becomes size-2; otherwise they wrap with modulo.
						if (bmIdx[j] >= bookmarks.size()) {
							if (BookmarksDialog.PLAY_OPTIONS_PING_PONG) {
								bmIdx[j] = bookmarks.size() - 1 - (bmIdx[j] - bookmarks.size());
							} else {
								bmIdx[j] %= bookmarks.size();
							}
						}
					}
				}

				BookmarkScene[] controlPoints = {
					bookmarks.get(bmIdx[0]),
					bookmarks.get(bmIdx[1]),
					bookmarks.get(bmIdx[2]),
					bookmarks.get(bmIdx[3]),
				};

				if (pathType == PathType.SPLINE) {
					int in_control = 0;
					int start_path = 1;
					int end_path = 2;
					int out_control = 3;

					float tolerance = 0.001f;

					// A bookmark's own wait time overrides the animation's only when its use flag
					// is set. A wait above the 0.001 tolerance pins the in-control point onto the
					// start point, flattening the curve there.
					float waitTime = animWaitTime;
					if (controlPoints[start_path].getUseWaitTime()) {
						waitTime = controlPoints[start_path].getWaitTime();
					}
					if (waitTime > tolerance) {
						// start_path has a non-zero wait time
						// make in-control point same as start-path
						controlPoints[in_control] = controlPoints[start_path];
					}

					waitTime = animWaitTime;
					if (controlPoints[end_path].getUseWaitTime()) {
						waitTime = controlPoints[end_path].getWaitTime();
					}
					if (waitTime > tolerance) {
						// end_path has a non-zero wait time
						// make out-control point same as end-path
						controlPoints[out_control] = controlPoints[end_path];
					}

					// A start point whose fly-to time is below the tolerance likewise pins the
					// in-control point onto it.
					float flyToTime = animFlyToTime;
					if (controlPoints[start_path].getUseFlyToTime()) {
						flyToTime = controlPoints[start_path].getFlyToTime();
					}
					if (flyToTime < tolerance) {
						// start_path travel takes no time
						// make in-control point same as start-path
						controlPoints[in_control] = controlPoints[start_path];
					}

					flyToTime = animFlyToTime;
					if (controlPoints[out_control].getUseFlyToTime()) {
						flyToTime = controlPoints[out_control].getFlyToTime();
					}
					if (flyToTime < tolerance) {
						// out_control travel takes no time
						// make out-control point same as end-path
						controlPoints[out_control] = controlPoints[end_path];
					}

					// When start and end are different bookmarks whose origins lie within 0.001 of
					// each other, both control points become the endpoints themselves, so the
					// neighbouring bookmarks do not shape the path between them.
					if (bmIdx[1] != bmIdx[2]) {
						// If the to and from bookmarks are different,
						// check whether they share the same position
						Point3f posStart = new Point3f(
								controlPoints[start_path].getOrigin());
						Point3f posEnd = new Point3f(
								controlPoints[end_path].getOrigin());
						if (posStart.distance(posEnd) < tolerance) {
							// make control pts from end points
							controlPoints[in_control] = controlPoints[start_path];
							controlPoints[out_control] = controlPoints[end_path];
						}
					}
				}

				return controlPoints;
			}

		}.start();
	}

}
