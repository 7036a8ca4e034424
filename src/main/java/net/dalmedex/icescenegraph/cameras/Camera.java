/*
 * Holds a scene camera as four points (origin, target, top and left) and moves them in response to
 * keyboard, mouse and 3D-navigator input, to resets onto a scene or a saved view, and to timed
 * fly-to animations between bookmarks. Rotations and resets change the points under the instance
 * monitor and then ask the client to rebuild the view frustum, whose six planes
 * updateFrustumPlanes derives and isInView tests against. goTo starts a worker thread that runs
 * under lockGoTo, so only one runs at a time; it interpolates position, target, up vector, field
 * of view and depth-of-field settings and pushes each step through reset. Static volatile flags
 * carry play, pause, stop, skip and correction state between that thread, the play code and the
 * input handlers. getCameraUpVector reads those flags to choose between the stored top point and a
 * rebuild from world up.
 */
package net.dalmedex.icescenegraph.cameras;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextPane;
import javax.swing.SwingConstants;
import javax.vecmath.Matrix4f;
import javax.vecmath.Point3f;
import javax.vecmath.Vector2f;
import javax.vecmath.Vector3f;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.icescenegraph.cameras.bookmarks.RestrictedPlayPermissions;
import net.dalmedex.icescenegraph.cameras.video.VidConstants;
import net.dalmedex.images.GLTexture;
import net.dalmedex.math.MathUtilities;
import net.dalmedex.math.Plane;
import net.dalmedex.math.Quat;
import net.dalmedex.ui.cameras.bookmarks.BookmarksDialog;
import net.dalmedex.ui.gl.IvHud;

public class Camera
{

   public static Point3f sceneBoundsMinBB = null;
   public static Point3f sceneBoundsMaxBB = null;

   /**
    * Tolerance for deciding that cameraTop sits directly above the origin in x and y, in which
    * case the yaw rotation in rotateConnexionNavigator leaves top alone.
    */
   public final static float FLOAT_TOLERANCE = 0.0002f;
   /**
    * Dot-product threshold used by correctCameraAfterPlayCore. A dot of 0.99 means the two up
    * vectors are about 8.1 degrees apart, so any smaller tilt is left uncorrected.
    */
   public final static float ALMOST_ONE = 0.99f;

   public static float angleFactor = 23.0f;

   /**
    * Read from the client once, when the class initializes, so Ice3d.ice3dClient must already be
    * set by then. Pitch steps apply only while the accumulated pitch plus the step stays strictly
    * inside plus or minus this value.
    */
   public final static float PITCH_LIMIT = Ice3d.ice3dClient.getCameraPitchAngleLimit();

   public static float DEFAULt_CAMERA_HEIGHT = 100;

   /**
    * The starting pose puts the origin at height 100 and the target 10 units ahead along +y at the
    * same height, so the view starts level. Top is far above along +z.
    */
   protected Point3f cameraOrigin = new Point3f(0, 0, DEFAULt_CAMERA_HEIGHT);
   protected Point3f cameraTarget = new Point3f(0, 10, DEFAULt_CAMERA_HEIGHT);
   private Point3f cameraTop = new Point3f(0, 0, 100000);
   public final static int LEFT = 0;
   public final static int RIGHT = 1;
   public final static int BOTTOM = 2;
   public final static int TOP = 3;
   public final static int NEAR = 4;
   public final static int FAR = 5;

   protected String name = "";
   /**
    * Indexed by the LEFT..FAR constants and overwritten in place by updateFrustumPlanes; isInView
    * iterates over all six entries.
    */
   public Plane[] planes = { new Plane(), new Plane(), new Plane(), new Plane(), new Plane(), new Plane() };

   /**
    * Left minus origin gives the camera's local x axis, which the pitch rotations use as their
    * axis; it starts 10 units toward -x.
    */
   private Point3f cameraLeft = new Point3f(-10, 0, DEFAULt_CAMERA_HEIGHT);

   /** Camera origin and target as of the last markOldValues call. */
   protected Point3f oldCameraOrigin = new Point3f();
   protected Point3f oldCameraTarget = new Point3f();

   /**
    * Replaced with a fresh quaternion on every rotation step, so they hold only the most recent
    * step and no accumulated orientation.
    */
   private Quat pitchQuat = new Quat(new Vector3f(1.0f, 0.0f, 0.0f), 0.0f);
   private Quat yawQuat = new Quat(new Vector3f(0.0f, 0.0f, 1.0f), 0.0f);

   /**
    * Divides the navigator delta magnitude to give the acceleration. A smaller mass gives a faster
    * response and also a larger cap from setCameraVelocity.
    */
   public static float CAMERA_MASS = .5f;
   private float acceleration = 0.0f;
   /**
    * Fraction of the carried translation removed after each navigator step. At 0.05, a carried
    * speed of 10 falls to 9.5 on the next call when there is no input.
    */
   public static float CAMERA_FRICTION = .05f;
   public static final float CAMERA_MAX_SPEED = 100.0f;
   /**
    * Caps the length of translationVector in translateConnexionNavigator; setCameraVelocity
    * recomputes it from CAMERA_MASS.
    */
   public static float CAMERA_VELOCITY = CAMERA_MAX_SPEED;
   public static float CURRENT_VELOCITY = 0.0f;

   public static float CURRENT_VELOCITY_MOUSE_X = 0.0f;
   public static float CURRENT_VELOCITY_MOUSE_Y = 0.0f;
   public static float CURRENT_ANGULAR_VELOCITY = 0.0f;

   public static float CAMERA_ROTATION_CORRECTION = 5.0f;
   public static final float INITIAL_CAMERA_ROT_FACTOR = 2.5f;

   /**
    * reset and rotateLeft/rotateRight keep these in degrees, while the navigator and pitch methods
    * add the raw step values. The pitch one is compared against PITCH_LIMIT.
    */
   private float cameraYaw = 0.0f;
   private float cameraPitch = 0.0f;
   /**
    * Input deltas stored by setDeltas and consumed by translateConnexionNavigator,
    * rotateConnexionNavigator and pitch; angle is zeroed again after each lookUp/lookDown.
    */
   private float deltaX;
   private float deltaY;
   private float deltaZ;
   private float axisX;
   private float axisY;
   private float axisZ;
   private float angle;

   /**
    * Saved view restored by resetToPublishedView; setupCamera fills it and resetFlags clears the
    * flag, but not the arrays.
    */
   private boolean hasPublishedView = false;
   private float[] publishedOrigin = new float[3];
   private float[] publishedTarget = new float[3];
   private float[] publishedUpV = new float[3];
   private float publishedFieldOfView = 70.0f;

   public int idleSeconds = 7;

   /**
    * Persists between translateConnexionNavigator calls, so motion carries on as momentum and
    * decays by friction when the input stops.
    */
   private Vector3f translationVector = new Vector3f();

   private final static float INVALID_WAIT_TIME = -1;

   /**
    * Time the last goTo loop overran its total time, in nanoseconds. It is zeroed when each goTo
    * starts and exposed through getExcessGoToNanoseconds.
    */
   private long excessGoToNanoseconds = 0;

   /**
    * Seconds reached in the most recent goTo loop iteration; reset to 0 when each animation thread
    * starts.
    */
   private float elapsedSecsAtSkip = 0;

   /**
    * Each plane is row 3 of the matrix plus or minus row 0, 1 or 2. Normalizing makes d a
    * distance, which isInView compares against.
    */
   public void updateFrustumPlanes(Matrix4f viewMatrix)
   {
      planes[LEFT].a = viewMatrix.m30 + viewMatrix.m00;
      planes[LEFT].b = viewMatrix.m31 + viewMatrix.m01;
      planes[LEFT].c = viewMatrix.m32 + viewMatrix.m02;
      planes[LEFT].d = viewMatrix.m33 + viewMatrix.m03;
      planes[LEFT].normalize();

      planes[RIGHT].a = viewMatrix.m30 - viewMatrix.m00;
      planes[RIGHT].b = viewMatrix.m31 - viewMatrix.m01;
      planes[RIGHT].c = viewMatrix.m32 - viewMatrix.m02;
      planes[RIGHT].d = viewMatrix.m33 - viewMatrix.m03;
      planes[RIGHT].normalize();

      planes[BOTTOM].a = viewMatrix.m30 + viewMatrix.m10;
      planes[BOTTOM].b = viewMatrix.m31 + viewMatrix.m11;
      planes[BOTTOM].c = viewMatrix.m32 + viewMatrix.m12;
      planes[BOTTOM].d = viewMatrix.m33 + viewMatrix.m13;
      planes[BOTTOM].normalize();

      planes[TOP].a = viewMatrix.m30 - viewMatrix.m10;
      planes[TOP].b = viewMatrix.m31 - viewMatrix.m11;
      planes[TOP].c = viewMatrix.m32 - viewMatrix.m12;
      planes[TOP].d = viewMatrix.m33 - viewMatrix.m13;
      planes[TOP].normalize();

      planes[NEAR].a = viewMatrix.m30 + viewMatrix.m20;
      planes[NEAR].b = viewMatrix.m31 + viewMatrix.m21;
      planes[NEAR].c = viewMatrix.m32 + viewMatrix.m22;
      planes[NEAR].d = viewMatrix.m33 + viewMatrix.m23;
      planes[NEAR].normalize();

      planes[FAR].a = viewMatrix.m30 - viewMatrix.m20;
      planes[FAR].b = viewMatrix.m31 - viewMatrix.m21;
      planes[FAR].c = viewMatrix.m32 - viewMatrix.m22;
      planes[FAR].d = viewMatrix.m33 - viewMatrix.m23;
      planes[FAR].normalize();
   }

   /**
    * Clears both the reset marker and the published-view flag. The published arrays stay, but
    * resetToPublishedView does nothing until setupCamera runs again.
    */
   public void resetFlags()
   {
      didReset = false;
      setHasPublishedView(false);
   }

   public boolean didReset()
   {
      return didReset;
   }

   /**
    * Maps the mass onto an exponential speed curve. With CAMERA_MASS 0.5: val = (10 / 0.5) / 100 =
    * 0.2, then (10^0.2 - 1) / 9 ≈ 0.065, and CAMERA_VELOCITY ≈ 6.5.
    */
   public static void setCameraVelocity()
   {
      // 10 is the upper limit for the mouse translator geometry sliders
      float val = (10.0f / CAMERA_MASS) / 100.0f;

      // (10^v - 1) / 9 equals 0 at v = 0 and 1 at v = 1, so a mass of 0.1 gives the full
      // CAMERA_MAX_SPEED.
      val = (float) ((Math.pow(10, val) - 1) / 9.0);

      CAMERA_VELOCITY = val * CAMERA_MAX_SPEED;
   }

   public static boolean isToBackSkip()
   {
      return toBackSkip;
   }

   public Point3f getCameraOrigin()
   {
      return cameraOrigin;
   }

   public Point3f getCameraTarget()
   {
      return cameraTarget;
   }

   public Point3f getCameraTop()
   {
      return cameraTop;
   }

   public Point3f getCameraLeft()
   {
      return cameraLeft;
   }

   /**
    * Fills nine floats: origin xyz, target xyz, then up xyz. Holding the monitor keeps the three
    * consistent with one another while other threads move the camera.
    */
   public void getLookAtValues(float[] values)
   {
      synchronized (this)
      {
         values[0] = cameraOrigin.x;
         values[1] = cameraOrigin.y;
         values[2] = cameraOrigin.z;

         values[3] = cameraTarget.x;
         values[4] = cameraTarget.y;
         values[5] = cameraTarget.z;

         // getCameraUpVector can rewrite cameraTop and returns a shared static vector, so its
         // components are copied out at once.
         Vector3f vec = getCameraUpVector();
         values[6] = vec.x;
         values[7] = vec.y;
         values[8] = vec.z;
      }
   }

   /**
    * Replays the view stored by setupCamera through reset; with no published view it does nothing.
    */
   public void resetToPublishedView()
   {
      if (hasPublishedView && publishedOrigin != null && publishedTarget != null && publishedUpV != null)
      {
         reset(publishedOrigin, publishedTarget, publishedUpV, publishedFieldOfView);
      }
   }

   protected void setHasPublishedView(boolean value)
   {
      hasPublishedView = value;
   }

   public boolean getHasPublishedView()
   {
      return hasPublishedView;
   }

   /**
    * Clones the arrays, so later changes by the caller to pos, tar or upv do not alter the stored
    * view.
    */
   public void setupCamera(float[] pos, float[] tar, float[] upv, float fovDegrees)
   {
      publishedOrigin = pos.clone();
      publishedTarget = tar.clone();
      publishedUpV = upv.clone();
      publishedFieldOfView = fovDegrees;
      setHasPublishedView(true);
   }

   public void changeYaw(float yawDeltaRads)
   {

   }

   public void changePitch(float pitchDeltaRads)
   {

   }

   /**
    * Turns the stored navigator deltas into motion with momentum. The acceleration is the delta
    * length divided by mass, the deltas are rotated by the current yaw about world up, added into
    * translationVector, and capped at CAMERA_VELOCITY. All four points then shift by that vector,
    * and friction decays it for the next call.
    */
   public void translateConnexionNavigator()
   {
      acceleration = (float) Math.sqrt((deltaX * deltaX) + (deltaY * deltaY) + (deltaZ * deltaZ)) / CAMERA_MASS;

      Quat yQuat;

      synchronized (this)
      {
         // A NaN yaw would spread into the quaternion and every point, so it is reset to zero
         // first.
         if (Float.isNaN(cameraYaw))
         {
            cameraYaw = 0.0f;
         }

         // Rotating the deltas by the yaw makes the navigator's forward follow the camera's
         // horizontal heading instead of a fixed world axis.
         yQuat = new Quat(Ice3d.ice3dClient.getWorldUpVectorNormalized(), cameraYaw);
      }

      Point3f rotatedDeltas = yQuat.rotate(new Point3f(deltaX, deltaY, deltaZ));

      // Any NaN in the rotated deltas cancels this step's input entirely, and the acceleration is
      // zeroed too, so the carried velocity still coasts and decays.
      if (Float.isNaN(rotatedDeltas.x) || Float.isNaN(rotatedDeltas.y) || Float.isNaN(rotatedDeltas.z))
      {
         rotatedDeltas.x = 0.0f;
         rotatedDeltas.y = 0.0f;
         rotatedDeltas.z = 0.0f;
         acceleration = 0.0f;
      }

      translationVector.x += rotatedDeltas.x * acceleration;
      translationVector.y += rotatedDeltas.y * acceleration;
      translationVector.z += rotatedDeltas.z * acceleration;

      // The cap keeps the direction and cuts only the length. For example, (30, 40, 0) has norm
      // 50; with CAMERA_VELOCITY 6.5 it becomes (0.6, 0.8, 0) × 6.5 = (3.9, 5.2, 0).
      float norm = (float) Math.sqrt((translationVector.x * translationVector.x) + (translationVector.y * translationVector.y) + (translationVector.z * translationVector.z));
      if (norm > CAMERA_VELOCITY)
      {
         translationVector.x /= norm;
         translationVector.y /= norm;
         translationVector.z /= norm;
         translationVector.scale(CAMERA_VELOCITY);
      }

      // All four points move by the same vector so their relative layout, and so the orientation,
      // is unchanged.
      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock on
         // this
         setCameraOriginValues(cameraOrigin.x + translationVector.x, cameraOrigin.y + translationVector.y, cameraOrigin.z + translationVector.z);
         setCameraTargetValues(cameraTarget.x + translationVector.x, cameraTarget.y + translationVector.y, cameraTarget.z + translationVector.z);
         setCameraTopValues(cameraTop.x + translationVector.x, cameraTop.y + translationVector.y, cameraTop.z + translationVector.z);
         setCameraLeftValues(cameraLeft.x + translationVector.x, cameraLeft.y + translationVector.y, cameraLeft.z + translationVector.z);
      }

      // Friction is applied after the move, so this call's full vector is used before the 5%
      // decay.
      translationVector.x -= translationVector.x * CAMERA_FRICTION;
      translationVector.y -= translationVector.y * CAMERA_FRICTION;
      translationVector.z -= translationVector.z * CAMERA_FRICTION;
   }

   private void setCameraLeftValues(float x, float y, float z)
   {
      cameraLeft.x = x;
      cameraLeft.y = y;
      cameraLeft.z = z;
   }

   private void setCameraTopValues(float x, float y, float z)
   {
      cameraTop.x = x;
      cameraTop.y = y;
      cameraTop.z = z;
   }

   private void setCameraOriginValues(float x, float y, float z)
   {
      cameraOrigin.x = x;
      cameraOrigin.y = y;
      cameraOrigin.z = z;
   }

   private void setCameraTargetValues(float x, float y, float z)
   {
      cameraTarget.x = x;
      cameraTarget.y = y;
      cameraTarget.z = z;
   }

   /**
    * Applies navigator rotation as a pitch about the camera's local x axis and then a yaw about
    * world up, both through the origin. The pitch is skipped when it would leave the ±PITCH_LIMIT
    * range; the yaw always applies. It finishes by requesting a frustum update.
    */
   public void rotateConnexionNavigator()
   {
      float pitchStep = -axisX * angle;

      // The step is accepted or dropped whole, never partly applied, so the pitch cannot cross the
      // limit.
      if (((cameraPitch + pitchStep) > -PITCH_LIMIT) && ((cameraPitch + pitchStep) < PITCH_LIMIT))
      {
         synchronized (this)
         {
            // The local x axis is rebuilt from left and origin each time, so it follows earlier
            // yaw steps.
            Vector3f camXAxisLocal = new Vector3f(cameraLeft.x - cameraOrigin.x, cameraLeft.y - cameraOrigin.y, cameraLeft.z - cameraOrigin.z);
            camXAxisLocal.normalize();

            pitchQuat = new Quat(camXAxisLocal, pitchStep, cameraOrigin);

            Point3f target = pitchQuat.rotate(cameraTarget);
            Point3f top = pitchQuat.rotate(cameraTop);

            // Pitch moves only target and top. Left lies on the rotation axis and stays where it
            // is.
            cameraPitch += pitchStep;

            // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a
            // lock on
            // this
            setCameraTargetValues(target.x, target.y, target.z);
            setCameraTopValues(top.x, top.y, top.z);
         }
      }

      synchronized (this)
      {
         float yawStep = axisZ * angle;

         // The yaw quaternion pivots on the origin, so the origin stays fixed and only target, top
         // and left swing around it.
         yawQuat = new Quat(Ice3d.ice3dClient.getWorldUpVectorNormalized(), yawStep, cameraOrigin);

         cameraYaw += yawStep;

         Point3f target = yawQuat.rotate(cameraTarget);

         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock
         // on
         // this
         setCameraTargetValues(target.x, target.y, target.z);

         // Top is rotated only when its x or y differs from the origin's beyond FLOAT_TOLERANCE. A
         // point straight above the origin on the z axis would not move under this rotation
         // anyway.
         if (!MathUtilities.isSameFloat(cameraOrigin.x, cameraTop.x, FLOAT_TOLERANCE) || !(MathUtilities.isSameFloat(cameraOrigin.y, cameraTop.y,
               FLOAT_TOLERANCE)))
         {
            Point3f top = yawQuat.rotate(cameraTop);

            setCameraTopValues(top.x, top.y, top.z);
         }

         // Left is always yawed so the local x axis used by the next pitch stays aligned with the
         // heading.
         Point3f left = yawQuat.rotate(cameraLeft);
         setCameraLeftValues(left.x, left.y, left.z);
      }

      Ice3d.ice3dClient.requestUpdateViewFrustumPlanes();
   }

   /**
    * Snapshots origin and target by value into the old fields; lookUp and lookDown call it after
    * each pitch.
    */
   public void markOldValues()
   {
      oldCameraOrigin.x = cameraOrigin.x;
      oldCameraOrigin.y = cameraOrigin.y;
      oldCameraOrigin.z = cameraOrigin.z;

      oldCameraTarget.x = cameraTarget.x;
      oldCameraTarget.y = cameraTarget.y;
      oldCameraTarget.z = cameraTarget.z;
   }

   /**
    * Static scratch vectors shared by every Camera instance. synchronized (this) guards them only
    * per instance, and getCameraUpVector returns upTemp itself.
    */
   private static Vector3f viewdir = new Vector3f(100, 0, 0);
   private static Vector3f left = new Vector3f();
   private static Vector3f upTemp = new Vector3f();

   /**
    * Tests whether a direction is nearly parallel to world up. With Z up, each of x and y must be
    * under 0.001 or at most 1/100 of z. For example, (0.5, 0, 60) gives |z/x| = 120, so it is
    * vertical.
    */
   public static final boolean isVectorVertical(float x, float y, float z)
   {
      if (start_up.z != 0)
      {
         // Check X and Y
         if (((Math.abs(x) < .001) || (Math.abs(z / x) >= 100)) && ((Math.abs(y) < .001) || (Math.abs(z / y) >= 100)))
         {
            return true;
         }
      }
      if (start_up.y != 0)
      {
         // Check X and Z
         if (((Math.abs(x) < .001) || (Math.abs(y / x) >= 100)) && ((Math.abs(z) < .001) || (Math.abs(y / z) >= 100)))
         {
            return true;
         }
      }

      // When world up lies on x, neither branch runs and every vector counts as non-vertical.
      return false;
   }

   /**
    * Returns the normalized up direction. During bookmark play, a goTo or a correction, or when
    * the view is vertical, it comes from cameraTop minus origin. Otherwise it is rebuilt as view ×
    * (worldUp × view) and written back into cameraTop. The result is the shared static upTemp,
    * overwritten by the next call.
    */
   public Vector3f getCameraUpVector()
   {

      synchronized (this)
      {
         // Lock for viewdir
         viewdir.x = cameraTarget.x - cameraOrigin.x;
         viewdir.y = cameraTarget.y - cameraOrigin.y;
         viewdir.z = cameraTarget.z - cameraOrigin.z;
      }

      // A vertical view makes worldUp × view degenerate, so the stored top is used there as well
      // as during animations.
      if ((Animation.isPlayingBookmarks() || getIsGoingTo() || isCorrecting()) || isVectorVertical(viewdir.x, viewdir.y, viewdir.z))
      {
         synchronized (this)
         {
            // Lock for upTemp
            upTemp.x = cameraTop.x - cameraOrigin.x;
            upTemp.y = cameraTop.y - cameraOrigin.y;
            upTemp.z = cameraTop.z - cameraOrigin.z;
         }

         if (Float.isNaN(upTemp.x))
         {
            System.out.println("NaN");
         }
      }
      else
      {
         // Left is worldUp × view, and up is view × left; this is perpendicular to the view and
         // leans toward world up.
         left.cross(Ice3d.ice3dClient.getWorldUpVector(), viewdir);
         upTemp.cross(viewdir, left);

         if (Float.isNaN(upTemp.x))
         {
            System.out.println("NaN");
         }

         // don't allow updating of camera Top if other threads are playing bookmarks to prevent a race
         // condition
         if (!(Animation.isPlayingBookmarks() || getIsGoingTo() || isCorrecting()))
         {
            synchronized (this)
            {
               setCameraTopValues(upTemp.x + cameraOrigin.x, upTemp.y + cameraOrigin.y, upTemp.z + cameraOrigin.z);
            }
         }
      }

      // Normalizing in place changes the shared upTemp that is returned. Callers that need the
      // value later must copy it.
      upTemp.normalize();

      if (Float.isNaN(upTemp.x))
      {
         System.out.println("NaN");
      }

      return upTemp;
   }

   /**
    * Same choice of up as getCameraUpVector, but ignoring the animation flags and using local
    * vectors. It never writes cameraTop, so correctCameraAfterPlayCore can ask what up the camera
    * would settle to.
    */
   private Vector3f getCameraUpVectorStoppedPosition()
   {
      Vector3f viewdir = new Vector3f();
      Vector3f upTemp = new Vector3f();
      viewdir.x = cameraTarget.x - cameraOrigin.x;
      viewdir.y = cameraTarget.y - cameraOrigin.y;
      viewdir.z = cameraTarget.z - cameraOrigin.z;

      if (isVectorVertical(viewdir.x, viewdir.y, viewdir.z))
      {
         upTemp.x = cameraTop.x - cameraOrigin.x;
         upTemp.y = cameraTop.y - cameraOrigin.y;
         upTemp.z = cameraTop.z - cameraOrigin.z;
      }
      else
      {
         Vector3f left = new Vector3f();
         left.cross(Ice3d.ice3dClient.getWorldUpVector(), viewdir);
         upTemp.cross(viewdir, left);
      }

      upTemp.normalize();
      return upTemp;
   }

   /**
    * Raised by correctCameraAfterPlayInit and lowered at the end of correctCameraAfterPlayCore;
    * stopState and getCameraUpVector check it.
    */
   private static volatile boolean isCorrecting = false;

   /**
    * Stores input for the next translate, rotate or pitch call. Nothing is applied until one of
    * those runs.
    */
   public void setDeltas(float deltaX, float deltaY, float deltaZ, float axisX, float axisY, float axisZ,
         float angle)
   {
      this.deltaX = deltaX;
      this.deltaY = deltaY;
      this.deltaZ = deltaZ;

      this.axisX = axisX;
      this.axisY = axisY;
      this.axisZ = axisZ;

      this.angle = angle;
   }

   public static boolean isCorrecting()
   {
      return isCorrecting;
   }

   /**
    * Polls every 20 ms until the correction finishes; an interrupt is swallowed and polling
    * continues.
    */
   public static void waitIfCorrecting()
   {
      while (isCorrecting())
      {
         try
         {
            Thread.sleep(20);
         }
         catch (InterruptedException e)
         {
            // do nothing
         }
      }
   }

   /**
    * Monitor held for the whole body of each goTo animation thread, so a second thread waits until
    * the first has finished.
    */
   public static Object lockGoTo = new Object();

   /**
    * Must be called before correctCameraAfterPlayCore so that waiters and stopState see the
    * correction as under way.
    */
   public void correctCameraAfterPlayInit()
   {
      isCorrecting = true;
   }

   /**
    * Returns a new array each time, so callers can keep or change it without touching the camera.
    */
   public float[] getPosition()
   {
      float[] rv = new float[3];
      rv[0] = cameraOrigin.x;
      rv[1] = cameraOrigin.y;
      rv[2] = cameraOrigin.z;
      return rv;
   }

   public float[] getTarget()
   {
      float[] rv = new float[3];
      rv[0] = cameraTarget.x;
      rv[1] = cameraTarget.y;
      rv[2] = cameraTarget.z;

      return rv;
   }

   /**
    * Copies the shared up vector into a fresh array.
    */
   public float[] getUpVector()
   {
      float[] rv = new float[3];
      Vector3f upv = getCameraUpVector();
      rv[0] = upv.x;
      rv[1] = upv.y;
      rv[2] = upv.z;
      return rv;
   }

   /**
    * In video recorder mode the angle is computed for the fixed HD frame size, not the on-screen
    * canvas, so recorded frames keep the same framing.
    */
   public float getFieldOfViewHorz()
   {
      float fov;
      if (Ice3d.ice3dClient.isVideoRecorderModeActive())
      {
         fov = Ice3d.ice3dClient.getCameraFieldOfViewHorzAngle(VidConstants.HDWidth, VidConstants.HDHeight);
      }
      else
      {
         fov = Ice3d.ice3dClient.getCameraFieldOfViewHorzAngle(Ice3d.ice3dClient.get3dCanvasWidth(), Ice3d.ice3dClient.get3dCanvasHeight());
      }
      return fov;

   }

   /**
    * Levels the camera after play when its up vector is more than about 8 degrees from where it
    * would rest. It runs a one-second in-place goTo whose only change is the up vector, blocks
    * until that finishes, then clears the refresh state and the correction flag.
    */
   public void correctCameraAfterPlayCore()
   {
      Vector3f initialUp = new Vector3f(cameraTop.x - cameraOrigin.x, cameraTop.y - cameraOrigin.y, cameraTop.z - cameraOrigin.z);
      initialUp.normalize();
      Vector3f destUp = getCameraUpVectorStoppedPosition();
      // A dot product of 0.99 or above means the up vectors already nearly agree, so no animation
      // runs.
      if (initialUp.dot(destUp) < ALMOST_ONE)
      {
         float[] destUpV = new float[] { destUp.x, destUp.y, destUp.z };
         // The bookmark uses the current position, target and field of view with the resting up,
         // so only the orientation animates.
         BookmarkScene bookmark = new BookmarkScene("", getPosition(), getTarget(), destUpV, getFieldOfViewHorz(), null);
         // calledFromPlay true gets past the play lock, and forceTimeBased true makes the loop run
         // and the up vector interpolate.
         goTo(1.0f, bookmark, initialUp, true, true, false, Animation.PathType.LINEAR_PLUS);
         // Waits by polling every 50 ms until the animation thread clears isGoingTo.
         while (getIsGoingTo())
         {
            try
            {
               Thread.sleep(50);
            }
            catch (InterruptedException e)
            {
               // do nothing
            }
         }
      }
      Ice3d.ice3dClient.setAnimatingNeedRefreshState(false);
      isCorrecting = false;
   }

   private static boolean oneAtATime = false;

   private static Object oneAtATimeLock = new Object();

   /**
    * A plain volatile flag and no real lock. While it is set, goTo ignores calls that do not come
    * from play.
    */
   private static volatile boolean playHasLock = false;

   /**
    * Set by goTo before its thread starts and cleared at the end of that thread.
    * stopCurrentFlyingThenContinue and correctCameraAfterPlayCore poll it.
    */
   private static volatile boolean isGoingTo = false;

   /**
    * Tells the running animation loop to exit without snapping to its destination.
    */
   private static volatile boolean pleaseStop = false;

   /**
    * Pause and pause-release states; inPauseReleaseState makes the next goTo resume from the saved
    * pause snapshot.
    */
   private static volatile boolean inPauseState = false;

   private static volatile boolean inStopState = false;

   private static volatile boolean inPauseReleaseState = false;

   /**
    * Entering pause cancels any pending resume and any stop request.
    */
   public static synchronized void pausePressedUpdateStates()
   {
      inPauseState = true;
      inPauseReleaseState = false;
      clearStopState();
   }

   public static boolean isPaused()
   {
      return inPauseState;
   }

   private static boolean inStopState()
   {
      return inStopState;
   }

   public static boolean isUnPausedJustPressed()
   {
      return inPauseReleaseState;
   }

   /**
    * Marks a resume as pending; the next animation thread reads the pause snapshot and then clears
    * this flag.
    */
   public static synchronized void unPausePressed()
   {
      inPauseReleaseState = true;
      inPauseState = false;
      clearStopState();
   }

   /**
    * A stop is recorded only while bookmarks play or a goTo runs, and never during a correction,
    * so a correction always finishes.
    */
   public static synchronized void stopState()
   {
      if ((Animation.isPlayingBookmarks() || getIsGoingTo()) && !isCorrecting())
      {
         inStopState = true;
      }
   }

   public static synchronized void clearStopState()
   {
      inStopState = false;
   }

   public static synchronized void clearPauseState()
   {
      inPauseState = false;
      inPauseReleaseState = false;
   }

   public static void playLockAcquire()
   {
      playHasLock = true;
   }

   public static void playLockFree()
   {
      playHasLock = false;
   }

   public static boolean playLocked()
   {
      return playHasLock;
   }

   public static boolean getIsGoingTo()
   {
      return isGoingTo;
   }

   /**
    * True while a goTo runs or the updating flag is set; lookUp and lookDown do nothing while it
    * is true.
    */
   public boolean isUpdating()
   {
      return getIsGoingTo() || updating;
   }

   public void setUpdating(boolean b)
   {
      updating = b;
   }

   private static JTextPane annoText = null;
   private static Font ARIAL = new Font("Arial", Font.PLAIN, 14);

   /*
    * Given a component and an icon, draw the icon in the background of the component
    */
   public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon, int verticalAlignment, int horizontalAlignment)
   {
      // Both children share grid cell (0,0) with full weight and BOTH fill, so they overlap and
      // stretch over the whole panel.
      GridBagConstraints gbc = new GridBagConstraints();
      gbc.gridx = 0;
      gbc.gridy = 0;
      gbc.weightx = 1;
      gbc.weighty = 1;
      gbc.fill = GridBagConstraints.BOTH;
      gbc.anchor = GridBagConstraints.NORTHWEST;

      // Non-opaque, so the icon label behind it shows through.
      component.setOpaque(false);

      JPanel backgroundPanel = new JPanel(new GridBagLayout());
      backgroundPanel.add(component, gbc);

      // Added after the component, so Swing's z-order paints it underneath.
      JLabel backgroundImage = new JLabel(backgroundIcon);
      // A 1×1 preferred and minimum size keeps the icon from driving the panel's size.
      backgroundImage.setPreferredSize(new Dimension(1, 1));
      backgroundImage.setMinimumSize(new Dimension(1, 1));
      backgroundImage.setVerticalAlignment(verticalAlignment);
      backgroundImage.setHorizontalAlignment(horizontalAlignment);
      backgroundPanel.add(backgroundImage, gbc);

      return backgroundPanel;
   }

   /*
    * Given a component and an icon, draw the icon in the background of the component
    */
   public static JPanel wrapInBackgroundImage(JComponent component, Icon backgroundIcon)
   {
      // Defaults the icon to the top-leading corner.
      return wrapInBackgroundImage(component, backgroundIcon, SwingConstants.TOP, SwingConstants.LEADING);
   }

   /**
    * Hides the annotation and clears the spy bookmark. Camera controls are hidden and the general
    * DOF settings restored only if a spy bookmark was set.
    */
   public static void hideAnnotation()
   {
      Ice3d.ice3dClient.hideAnnotation();
      BookmarkScene spy = getCurrentBookmarkSpy();
      setCurrentBookmarkSpy(null);
      if (spy != null)
      {
         Ice3d.ice3dClient.showCameraControls(false, null);
         Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings(Ice3d.ice3dClient.rendererGetGeneralDOFEffectSettings());
      }

   }

   /**
    * Snapshot of the paused segment's start state, written by the animation loop when it pauses or
    * stops and read when a later goTo resumes.
    */
   private final float[] pauseOrigin = new float[3];

   /**
    * From play, an annotation appears only when the play option allows it. Outside play, any
    * non-null texture is shown.
    */
   public void showAnnotation(GLTexture annoTex, boolean calledFromPlay)
   {
      if (annoTex != null && (!calledFromPlay || (calledFromPlay && BookmarksDialog.PLAY_OPTIONS_SHOW_ANNOTATIONS)))
      {
         Ice3d.ice3dClient.showAnnotation(annoTex);
      }
   }

   /**
    * Single-element arrays hold the fov and the elapsed seconds alongside the position snapshot.
    */
   private final float[] pauseTarget = new float[3];
   private final float[] pauseUpv = new float[3];
   private final float[] pauseFov = new float[1];
   private final float[] pauseSecsElapsed = new float[1];

   // DOF state at the start of the segment that was paused
   private final boolean[] pauseDOFEnabled = new boolean[1];
   private final float[] pauseDOFfocalPlane = new float[1];
   private final float[] pauseDOFshallowDeepFactor = new float[1];

   /**
    * Set when a video frame has been captured; advances the recorder tick clock by one frame.
    */
   private static boolean screenShotAcquired = false;

   /**
    * When set, the running goTo stops at its current position.
    */
   public static boolean inSkipState = false;

   /**
    * Bookmark the camera last arrived at. It is cleared when a flight starts and set when one
    * completes.
    */
   private static BookmarkScene currentbookmarkspy;

   public static BookmarkScene getCurrentBookmarkSpy()
   {
      return currentbookmarkspy;
   }

   /**
    * Stores the value only for an IceVision publisher; for others the call changes nothing,
    * including a call with null.
    */
   public static void setCurrentBookmarkSpy(BookmarkScene b)
   {
      if (Ice3d.ice3dClient.isIceVisionPublisher())
      {
         currentbookmarkspy = b;
      }
   }

   /**
    * Static progress along the current segment, from 0 to 1, written by computePercentOfDistance.
    * It drives every interpolated value and the loop's end test.
    */
   public static float percentDist = 0;

   /*****************************************************************************************************
    * 
    * @param destWeight
    *           0 for startUp; 1 for destUp
    */
   public static void calcAnimUpVector(boolean needToInterpolateUp, Vector3f cur_up, Vector3f startUp, Vector3f destUp,
         Vector3f curLeft, float[] cur_origin, float[] cur_target, float destWeight)
   {
      // When interpolating, the up vector is a straight blend re-normalized. For example, startUp
      // (0,0,1) to destUp (0,1,0) at weight 0.5 gives (0, 0.5, 0.5), which becomes (0, 0.707,
      // 0.707).
      if (needToInterpolateUp)
      {
         cur_up.x = (1.0f - destWeight) * startUp.x + destWeight * destUp.x;
         cur_up.y = (1.0f - destWeight) * startUp.y + destWeight * destUp.y;
         cur_up.z = (1.0f - destWeight) * startUp.z + destWeight * destUp.z;

         // Opposite start and end ups cancel near the midpoint. (0,0,1) and (0,0,-1) at 0.5 give
         // zero, so world up is used instead.
         if (Math.abs(cur_up.x) < 0.001f && Math.abs(cur_up.y) < 0.001f && Math.abs(cur_up.z) < 0.001f)
         {
            // if the Up vector is zero, then use the default Up vector to avoid a degenerate Cross
            // vector.
            Vector3f world = Ice3d.ice3dClient.getWorldUpVectorNormalized();
            cur_up.x = world.x;
            cur_up.y = world.y;
            cur_up.z = world.z;
         }
         else
         {
            cur_up.normalize();
         }
      }
      else
      {
         // in this case Up is not changing so lock it to the Left vector for the duration of the segment.
         Vector3f viewVec = new Vector3f(cur_target[0] - cur_origin[0], cur_target[1] - cur_origin[1], cur_target[2]
               - cur_origin[2]);
         // Otherwise up is rebuilt from world up and the current view, and curLeft receives the
         // left vector as a side result.
         curLeft.cross(Ice3d.ice3dClient.getWorldUpVector(), viewVec);
         cur_up.cross(viewVec, curLeft);
         cur_up.normalize();
      }
   }

   /**
    * Convenience form that flies to one bookmark. The single bookmark fills the destination slot
    * at index 2, the wait time comes from the current animation, and the time offset is 0, so a
    * SPLINE request falls back to LINEAR_PLUS.
    */
   public void goTo(float animFlyToTime, BookmarkScene bookmark, Vector3f initialUpParam, boolean calledFromPlay,
         boolean forceTimeBased, boolean firstSegment, Animation.PathType animPathType)
   {
      goTo(animFlyToTime, Ice3d.ice3dClient.getCurrentAnimation().getWaitTime(), new BookmarkScene[] { null,
            null, bookmark, null }, initialUpParam, calledFromPlay, forceTimeBased, firstSegment, animPathType, 0, null);
   }

   /**
    * Returns bookmarks[2], or the first non-null entry when that is null. If every entry is null
    * it returns null, and goTo then fails when it reads the origin.
    */
   private BookmarkScene getPreferredBookmark(BookmarkScene[] bookmarks)
   {
      BookmarkScene bookmark = null;
      int preferredBookmark = 2;  // this index should be set to the index of the bookmark we are flying
                                  // TO

      bookmark = bookmarks[preferredBookmark];

      // this is a fallback in case the preferred is null
      if (bookmark == null)
      {
         for (BookmarkScene b : bookmarks)
         {
            if (b != null)
            {
               bookmark = b;
               break;
            }
         }
      }
      return bookmark;
   }

   /**
    * Ordinals index the dofValues (4 entries) and dofResults (2 entries) arrays. Only the first
    * two ordinals fit dofResults, so reordering the constants breaks that indexing.
    */
   public enum DOFValues
   {
      DOF_FOCAL_PLANE,
      DOF_SHALLOW_DEEP,
      DOF_FOCAL_PLANE_RANGE,
      DOF_SHALLOW_DEEP_RANGE
   };

   /**
    * Serializes callers of stopCurrentFlyingThenContinue.
    */
   private static Object waitObject = new Object();

   /**
    * Starts a timed flight to the destination bookmark on its own thread. bookmarks holds [before
    * previous, previous, destination, after destination]; SPLINE needs all four, and the wait
    * times of entries 1 and 2 choose the easing. The call returns at once, and the thread waits on
    * lockGoTo before animating.
    */
   public void goTo(float animFlyToTime, float animWaitTime, BookmarkScene[] bookmarks, Vector3f initialUpParam,
         boolean calledFromPlay, boolean forceTimeBased, boolean firstSegment, Animation.PathType animPathType,
         long timeOffsetNanoseconds, RestrictedPlayPermissions restrictedPermissions)
   {
      // During play, only play itself may start flights; other callers are dropped silently.
      if (playHasLock && !calledFromPlay)
      {
         // a play is occurring so don't allow other goTo calls
         return;
      }
      // Outside play, a new request first stops any running flight and waits for it to end.
      if (!playHasLock && !calledFromPlay && isGoingTo)
      {
         // stop the running goTo so the new goTo can start
         stopCurrentFlyingThenContinue();
      }

      // set before the animation thread starts
      isGoingTo = true;

      excessGoToNanoseconds = 0;

      Animation.PathType pathType;
      float[] p0, p1, p2, p3, t0, t1, t2, t3;

      // With any of the four bookmarks missing, a spline request quietly becomes LINEAR_PLUS with
      // no control points.
      if (animPathType == Animation.PathType.SPLINE)
      {
         if (bookmarks[0] == null || bookmarks[1] == null || bookmarks[2] == null || bookmarks[3] == null)
         {
            pathType = Animation.PathType.LINEAR_PLUS;
            p0 = null;
            p1 = null;
            p2 = null;
            p3 = null;
            t0 = null;
            t1 = null;
            t2 = null;
            t3 = null;
         }
         else
         {
            pathType = animPathType;
            // Clones so the thread's first-segment edits to p0, p1, t0 and t1 do not write into
            // the bookmarks.
            p0 = bookmarks[0].getOrigin().clone();
            p1 = bookmarks[1].getOrigin().clone();
            p2 = bookmarks[2].getOrigin().clone();
            p3 = bookmarks[3].getOrigin().clone();
            t0 = bookmarks[0].getTarget().clone();
            t1 = bookmarks[1].getTarget().clone();
            t2 = bookmarks[2].getTarget().clone();
            t3 = bookmarks[3].getTarget().clone();
         }
      }
      else
      {
         pathType = animPathType;
         p0 = null;
         p1 = null;
         p2 = null;
         p3 = null;
         t0 = null;
         t1 = null;
         t2 = null;
         t3 = null;
      }

      BookmarkScene destBookmark = getPreferredBookmark(bookmarks);

      final float[] destOrigin = destBookmark.getOrigin();
      float[] destTarget = destBookmark.getTarget();
      float[] destUpv = destBookmark.getUp();
      float destFov = destBookmark.getFov();

      boolean destDOFEnabled = destBookmark.getDOFSettings().isDofEnabled();
      float destDOFfocalPlane = destBookmark.getDOFSettings().getFocusPlaneDepth();
      float destDOFshallowDeepFactor = destBookmark.getDOFSettings().getShallowDeepFactor();

      // A bookmark's own fly-to time counts only during unrestricted play; otherwise animFlyToTime
      // is used.
      boolean useLocalFlyToTime = restrictedPermissions == null && calledFromPlay ? destBookmark.getUseFlyToTime() : false;
      float localFlyToTime = destBookmark.getFlyToTime();
      GLTexture annoTex = destBookmark.getAnnotationTexture();

      // Copied so changes the caller makes to initialUpParam after this call do not affect the
      // thread.
      final Vector3f initialUp = new Vector3f(initialUpParam.x, initialUpParam.y, initialUpParam.z);

      if (Float.isNaN(initialUp.x))
      {
         System.out.println("NaN");
      }

      // While paused the annotation stays up; any other goTo hides it at once.
      if (!isPaused())
      {
         hideAnnotation();
      }

      // Decided here, on the calling thread, and captured by the animation thread.
      AccelerationType accType = computeAccelerationType(animWaitTime, bookmarks, pathType, calledFromPlay, restrictedPermissions);

      Ice3d.ice3dClient.primeRenderingLoopBeforeAnimating();

      new Thread("AnimateCamera")
      {
         @Override
         public void run()
         {
            synchronized (Camera.lockGoTo)
            {

               // Set again inside the lock because a stop from another caller may have run while
               // this thread waited.
               isGoingTo = true;

               Camera.setCurrentBookmarkSpy(null);
               Vector3f curLeft = new Vector3f();

               Point3f startPos = null;
               Point3f startTar = null;
               Vector3f startUp = null;
               float startFov;
               boolean startDOFEnabled;
               float startDOFfocalPlane;
               float startDOFshallowDeepFactor;

               boolean wasPaused = false;

               // A pending resume starts from the paused segment's start state instead of the live
               // camera, so the rebuilt path matches the interrupted one.
               if (inPauseReleaseState)
               {
                  startPos = new Point3f(pauseOrigin);
                  startTar = new Point3f(pauseTarget);
                  startUp = new Vector3f(pauseUpv);
                  startFov = pauseFov[0];

                  startDOFEnabled = pauseDOFEnabled[0];
                  startDOFfocalPlane = pauseDOFfocalPlane[0];
                  startDOFshallowDeepFactor = pauseDOFshallowDeepFactor[0];
                  wasPaused = true;
               }
               else
               {
                  startPos = new Point3f(cameraOrigin.x, cameraOrigin.y, cameraOrigin.z);
                  startTar = new Point3f(cameraTarget.x, cameraTarget.y, cameraTarget.z);
                  startUp = new Vector3f(initialUp.x, initialUp.y, initialUp.z);

                  startFov = getFieldOfViewHorz();

                  startDOFEnabled = Ice3d.ice3dClient.rendererGetDOFEffect().isEnabled();
                  startDOFfocalPlane = Ice3d.ice3dClient.rendererGetDOFEffect().getFocalDistance();
                  startDOFshallowDeepFactor = Ice3d.ice3dClient.rendererGetDOFEffect().getShallowDeepFactor();
               }

               // if this is the first spline segment in a set of segments, set the beginning two
               // origins and two targets equal to the start,
               // so the spline always has a start "rubber band".
               if (firstSegment && pathType == Animation.PathType.SPLINE)
               {
                  p0[0] = p1[0] = startPos.x;
                  p0[1] = p1[1] = startPos.y;
                  p0[2] = p1[2] = startPos.z;
                  t0[0] = t1[0] = startTar.x;
                  t0[1] = t1[1] = startTar.y;
                  t0[2] = t1[2] = startTar.z;
               }

               // Left vectors at both ends feed the plane tests below; destUpv is assumed
               // normalized because its dot with startUp is compared directly.
               Vector3f destUp = new Vector3f(destUpv);

               Vector3f startLeft = calculateLeft(startPos, startTar, startUp);
               Vector3f destLeft = calculateLeft(new Point3f(destOrigin), new Point3f(destTarget), destUp);

               boolean needToInterpolateUp = false;
               if (forceTimeBased
                     || ((start_up.z != 0) && (MathUtilities.isVectorInXYPlane(destUp) || MathUtilities.isVectorInXYPlane(startUp) || !MathUtilities.isVectorInXYPlane(startLeft) || !MathUtilities.isVectorInXYPlane(destLeft)))
                     || ((start_up.y != 0) && (MathUtilities.isVectorInXZPlane(destUp) || MathUtilities.isVectorInXZPlane(startUp) || !MathUtilities.isVectorInXZPlane(startLeft) || !MathUtilities.isVectorInXZPlane(destLeft))))
               {
                  // In this condition the camera is looking into the plane of movement (i.e. XY or XZ)
                  // and we need to interpolate
                  // the Up vector along with Pos and Tar to get a nice smooth move.
                  needToInterpolateUp = true;
               }

               boolean somethingChanging = false;
               // A dot product below 0.9999 means the up vector turns, which forces a timed
               // animation even without movement.
               if (startUp.dot(destUp) < 0.9999f)
               {
                  somethingChanging = true;
               }

               final float[] dofResults = new float[2];
               final float[] dofValues = new float[4];
               float dofFocalPlane_range = 0;
               float dofShallowDeepFactor_range = 0;

               // When the DOF on/off state differs, the range entries stay zero, because
               // interpolateDOFOnOff handles the fade instead.
               if (startDOFEnabled != destDOFEnabled)
               {
                  somethingChanging = true;
               }
               else
               {
                  if (startDOFEnabled && destDOFEnabled)
                  {
                     // DOF enabled at both ends is always treated as changing
                     somethingChanging = true;
                  }

                  // Ranges are end minus start; with a start focal plane of 200 and an end of 500,
                  // the range is 300.
                  dofFocalPlane_range = destDOFfocalPlane - startDOFfocalPlane;
                  dofShallowDeepFactor_range = destDOFshallowDeepFactor - startDOFshallowDeepFactor;

                  dofValues[DOFValues.DOF_FOCAL_PLANE.ordinal()] = startDOFfocalPlane;
                  dofValues[DOFValues.DOF_FOCAL_PLANE_RANGE.ordinal()] = dofFocalPlane_range;
                  dofValues[DOFValues.DOF_SHALLOW_DEEP.ordinal()] = startDOFshallowDeepFactor;
                  dofValues[DOFValues.DOF_SHALLOW_DEEP_RANGE.ordinal()] = dofShallowDeepFactor_range;
               }

               // The fov sign and magnitude are split. Start 60 and end 45 give fov_dir -1 and
               // fov_range 15, so at 40% the fov is 54.
               int fov_dir;
               if (startFov <= destFov)
               {
                  fov_dir = 1;
               }
               else
               {
                  fov_dir = -1;
               }
               float fov_range = Math.abs(startFov - destFov);

               Point3f destPos = new Point3f(destOrigin);
               Point3f destTar = new Point3f(destTarget);

               Point3f distPos = new Point3f(destPos);
               float distance = distPos.distance(startPos);
               distPos.sub(startPos);
               Vector3f dirPos = new Vector3f(distPos);
               // Normalizing a zero vector would give NaN, so a pure rotation keeps a zero
               // direction and the position does not move.
               if (Math.abs(dirPos.x) > 0.001f || Math.abs(dirPos.y) > 0.001f || Math.abs(dirPos.z) > 0.001f)
               {
                  dirPos.normalize();
               }

               Point3f distTar = new Point3f(destTar);
               float distanceTar = distTar.distance(startTar);
               distTar.sub(startTar);
               Vector3f dirTar = new Vector3f(distTar);
               if (Math.abs(dirTar.x) > 0.001f || Math.abs(dirTar.y) > 0.001f || Math.abs(dirTar.z) > 0.001f)
               {
                  dirTar.normalize();
               }

               float[] cur_origin = new float[3];
               cur_origin[0] = startPos.x;
               cur_origin[1] = startPos.y;
               cur_origin[2] = startPos.z;
               float[] cur_target = new float[3];
               cur_target[0] = startTar.x;
               cur_target[1] = startTar.y;
               cur_target[2] = startTar.z;
               Vector3f cur_up = new Vector3f();
               float[] cur_upv = new float[3];
               // maxDist exceeds 0.001 only when the origin or the target actually moves.
               float maxDist = Math.max(distance, distanceTar);
               float cur_fov = startFov;

               // A positive offset moves the start earlier, so the segment begins part way
               // through; this can carry over another segment's excess.
               long startTime = System.nanoTime() - timeOffsetNanoseconds;

               // On resume the start moves back by the elapsed seconds saved at pause. A pause at
               // 1.5 s makes secs_elapsed continue from 1.5.
               if (inPauseReleaseState)
               {
                  startTime -= (long) (pauseSecsElapsed[0] * 1e9f);
               }
               if (inPauseReleaseState)
               {
                  inPauseReleaseState = false;
               }
               elapsedSecsAtSkip = 0;

               boolean rememberPauseState = false;

               // By precedence this animates when a first segment moves, when a later play segment
               // runs, or when anything else forces it. Otherwise the loop is skipped and the
               // camera snaps to the destination.
               if ((firstSegment && maxDist > .001f) || (!firstSegment && (calledFromPlay) || somethingChanging || forceTimeBased || wasPaused))
               {
                  float totalTime = animFlyToTime;

                  if (useLocalFlyToTime)
                  {
                     totalTime = localFlyToTime;
                  }

                  // A total time of zero or less also skips the loop, giving an instant jump.
                  if (totalTime > 0)
                  {
                     // Very short times are raised to 0.1 s so at least a few frames render.
                     if (totalTime < 0.1)
                     {
                        totalTime = 0.1f;
                     }

                     long tickTime = startTime;
                     long currentTime;
                     while (true)
                     {
                        // While recording, time advances one frame per captured screenshot, so the
                        // animation runs at video rate whatever the render speed.
                        if (Ice3d.ice3dClient.isVideoRecorderModeActive())
                        {
                           if (isScreenShotAcquired())
                           {
                              tickTime += (VidConstants.getTickFrameNanoTime());
                              setScreenShotAcquired(false);
                           }
                           currentTime = tickTime;
                        }
                        else
                        {
                           currentTime = System.nanoTime();
                        }

                        float secs_elapsed = 0;
                        secs_elapsed = (currentTime - startTime) * 1e-9f;

                        // Overshoot is saved and the elapsed time clamped, so the final step lands
                        // exactly at the end.
                        if (secs_elapsed > totalTime)
                        {
                           excessGoToNanoseconds = (long) ((secs_elapsed - totalTime) * 1e9f);
                           secs_elapsed = totalTime;
                        }

                        interpolateDOFOnOff(destDOFEnabled, startDOFEnabled, startDOFfocalPlane, startDOFshallowDeepFactor, secs_elapsed, totalTime, destDOFfocalPlane, destDOFshallowDeepFactor);

                        cur_fov = calcInterpolatedPositionAndOrientation(calledFromPlay, pathType, annoTex, startPos, startTar, startUp, startFov, destUp, needToInterpolateUp, fov_dir, fov_range, dofValues, distance, distanceTar, dirPos, dirTar, curLeft, cur_up, cur_origin, cur_target, cur_upv, cur_fov, dofResults, secs_elapsed, totalTime);

                        if (Float.isNaN(cur_upv[0]))
                        {
                           System.out.println("NaN, needToInterpolateUp=" + needToInterpolateUp);
                        }

                        // Each step goes through reset, which also recomputes yaw, pitch and fov
                        // and requests a frustum update.
                        reset(cur_origin, cur_target, cur_upv, cur_fov);

                        // Focal values are set only when the DOF state stays the same; a fade is
                        // driven by interpolateDOFOnOff.
                        if (startDOFEnabled == destDOFEnabled)
                        {
                           Ice3d.ice3dClient.rendererGetDOFEffect().setFocalDistance(dofResults[DOFValues.DOF_FOCAL_PLANE.ordinal()]);
                           Ice3d.ice3dClient.rendererGetDOFEffect().setShallowDeepFactor(dofResults[DOFValues.DOF_SHALLOW_DEEP.ordinal()]);
                        }

                        elapsedSecsAtSkip = secs_elapsed;

                        // A skip keeps the camera where it is and skips the final snap below,
                        // because rememberPauseState is set.
                        if (inSkipState)
                        {
                           rememberPauseState = true;
                           break;
                        }
                        else if (isPaused() || Camera.inStopState())
                        {
                           // remember the segment start so it can be resumed
                           pauseOrigin[0] = startPos.x;
                           pauseOrigin[1] = startPos.y;
                           pauseOrigin[2] = startPos.z;

                           pauseTarget[0] = startTar.x;
                           pauseTarget[1] = startTar.y;
                           pauseTarget[2] = startTar.z;

                           pauseUpv[0] = startUp.x;
                           pauseUpv[1] = startUp.y;
                           pauseUpv[2] = startUp.z;

                           pauseFov[0] = startFov;

                           // The elapsed seconds let a later resume rebuild this segment and carry
                           // on from the same moment.
                           pauseSecsElapsed[0] = secs_elapsed;

                           pauseDOFEnabled[0] = startDOFEnabled;
                           pauseDOFfocalPlane[0] = startDOFfocalPlane;
                           pauseDOFshallowDeepFactor[0] = startDOFshallowDeepFactor;

                           rememberPauseState = true;
                           break;
                        }

                        // The normal exit is percentDist reaching 1; pleaseStop ends the loop
                        // early and skips the final snap.
                        if (percentDist >= 1.0f || pleaseStop)
                        {
                           break;
                        }

                        try
                        {
                           // Sleeps 5 ms per iteration; interrupts are ignored and the loop
                           // continues.
                           Thread.sleep(5);
                        }
                        catch (InterruptedException e)
                        {
                           // do nothing
                        }

                     }
                  }
               }
               // Only a flight that ran to completion snaps exactly to the bookmark, shows its
               // annotation, applies the end DOF and records the spy bookmark.
               if (!rememberPauseState && !pleaseStop)
               {
                  showAnnotation(annoTex, calledFromPlay);
                  reset(destOrigin, destTarget, destUpv, destFov);
                  // in the case OnOff needs to be reset
                  Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(destDOFEnabled);
                  // -1 switches off the fade percentage, so the effect is simply on or off.
                  Ice3d.ice3dClient.rendererGetDOFEffect().setAnimateEffectPercent(-1);
                  Ice3d.ice3dClient.rendererGetDOFEffect().setFocalDistance(destDOFfocalPlane);
                  Ice3d.ice3dClient.rendererGetDOFEffect().setShallowDeepFactor(destDOFshallowDeepFactor);
                  Camera.setCurrentBookmarkSpy(destBookmark);
                  IvHud.refreshDOFUI();
               }

               Ice3d.ice3dClient.setAnimatingNeedRefreshState(false);

               // Cleared last, after the final snap, so pollers see the camera already settled.
               isGoingTo = false;
            }
         }

         // Fades DOF in or out over at most one second. Fading out runs from the start: with
         // totalTime 3 and 0.25 s elapsed, the percent is 0.75 and the effect is off after 1 s.
         // Fading in runs over the last second: at 2.5 s the percent is 1 - 0.5 / 1 = 0.5.
         private void interpolateDOFOnOff(boolean destDOFEnabled, boolean startDOFEnabled, float startDOFfocalPlane,
               float startDOFshallowDeepFactor, float secs_elapsed, float totalTime, float destDOFfocalPlane,
               float destDOFshallowDeepFactor)
         {
            if (startDOFEnabled != destDOFEnabled)
            {
               float animateTimeRange = 1.0f;
               // For flights of one second or less, the fade spans the whole flight.
               if (totalTime > 1.0f)
               {
                  animateTimeRange = 1.0f;
               }
               else
               {
                  animateTimeRange = totalTime;
               }

               if ((startDOFEnabled && secs_elapsed <= animateTimeRange) || (destDOFEnabled && ((totalTime - secs_elapsed) <= animateTimeRange)))
               {
                  float animatePercent = 1f;
                  if (startDOFEnabled)
                  {
                     if (animateTimeRange > 0.001f)
                     {
                        animatePercent = 1f - (secs_elapsed / animateTimeRange);
                     }
                     else
                     {
                        animatePercent = 1f;
                     }
                  }
                  else if (destDOFEnabled)
                  {
                     if (animateTimeRange > 0.001f)
                     {
                        animatePercent = 1 - ((totalTime - secs_elapsed) / animateTimeRange);
                     }
                     else
                     {
                        animatePercent = 1;
                     }
                  }

                  // Fading out uses the start settings and fading in uses the end settings, so the
                  // strength changes while the focus stays fixed.
                  if (startDOFEnabled)
                  {
                     // we are on for the first half and off for the second half
                     Ice3d.ice3dClient.rendererGetDOFEffect().setFocalDistance(startDOFfocalPlane);
                     Ice3d.ice3dClient.rendererGetDOFEffect().setShallowDeepFactor(startDOFshallowDeepFactor);
                  }
                  else
                  {
                     // we are off for the first half and on for the second half
                     Ice3d.ice3dClient.rendererGetDOFEffect().setFocalDistance(destDOFfocalPlane);
                     Ice3d.ice3dClient.rendererGetDOFEffect().setShallowDeepFactor(destDOFshallowDeepFactor);
                  }
                  Ice3d.ice3dClient.rendererGetDOFEffect().setAnimateEffectPercent(animatePercent);
                  Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(true);
               }
               else
               {
                  Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(false);
               }
            }
            else
            {
               // in this case we don't need any animation of the onOff state
               Ice3d.ice3dClient.rendererGetDOFEffect().setAnimateEffectPercent(-1);

               if (startDOFEnabled && destDOFEnabled)
               {
                  Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(true);
               }
               else
               {
                  Ice3d.ice3dClient.rendererGetDOFEffect().setIsEnabled(false);
               }
            }
         }

         // Advances percentDist from the elapsed time, then derives the fov, the DOF values,
         // origin and target along the path, and the up vector from that single fraction. The
         // results are written into cur_origin, cur_target, cur_upv and dofResults, and the fov is
         // returned.
         private float calcInterpolatedPositionAndOrientation(boolean calledFromPlay, Animation.PathType animPathType,
               GLTexture annoTex, Point3f startPos, Point3f startTar, Vector3f startUp, float startFov, Vector3f destUp,
               boolean needToInterpolateUp, int fov_dir, float fov_range, final float[] dofValues, float distance,
               float distanceTar, Vector3f dirPos, Vector3f dirTar, Vector3f curLeft, Vector3f cur_up,
               float[] cur_origin, float[] cur_target, float[] cur_upv, float cur_fov, final float[] dofResults,
               float secs_elapsed, float totalTime)
         {
            float elapsedPcnt = secs_elapsed / totalTime;

            computePercentOfDistance(accType, animPathType, secs_elapsed, totalTime, elapsedPcnt);

            // The annotation is shown once the flight passes 60% of its distance; showAnnotation
            // runs on every later step.
            if (percentDist > 0.6f)
            {
               showAnnotation(annoTex, calledFromPlay);
            }

            cur_fov = percentDist * fov_dir * fov_range + startFov;

            dofResults[DOFValues.DOF_FOCAL_PLANE.ordinal()] = percentDist * dofValues[DOFValues.DOF_FOCAL_PLANE_RANGE.ordinal()]
                  + dofValues[DOFValues.DOF_FOCAL_PLANE.ordinal()];

            // clamp the focal plane to the range 0..1200
            dofResults[DOFValues.DOF_FOCAL_PLANE.ordinal()] = Math.min(
                  Math.max(dofResults[DOFValues.DOF_FOCAL_PLANE.ordinal()], 0), 1200);

            dofResults[DOFValues.DOF_SHALLOW_DEEP.ordinal()] = percentDist * dofValues[DOFValues.DOF_SHALLOW_DEEP_RANGE.ordinal()]
                  + dofValues[DOFValues.DOF_SHALLOW_DEEP.ordinal()];
            // The shallow/deep factor is kept within 0..1 after interpolation.
            dofResults[DOFValues.DOF_SHALLOW_DEEP.ordinal()] = Math.min(
                  Math.max(dofResults[DOFValues.DOF_SHALLOW_DEEP.ordinal()], 0), 1);

            switch (animPathType)
            {
            case LINEAR:
            case LINEAR_PLUS:

               // Linear paths move along the straight line between start and destination. A
               // 200-unit move at 25% puts the origin 50 units along dirPos.
               float cur_dist_pos = percentDist * distance;
               float cur_dist_tar = percentDist * distanceTar;

               cur_origin[0] = startPos.x + cur_dist_pos * dirPos.x;
               cur_origin[1] = startPos.y + cur_dist_pos * dirPos.y;
               cur_origin[2] = startPos.z + cur_dist_pos * dirPos.z;

               cur_target[0] = startTar.x + cur_dist_tar * dirTar.x;
               cur_target[1] = startTar.y + cur_dist_tar * dirTar.y;
               cur_target[2] = startTar.z + cur_dist_tar * dirTar.z;

               break;

            case SPLINE:
               // A spline blends the four control points for the segment from p1 to p2, so curves
               // pass through each bookmark.
               float t = percentDist;
               float t_square = t * t;
               float t_cube = t_square * t;

               cur_origin[0] = catmullRom(p0[0], p1[0], p2[0], p3[0], t, t_square, t_cube);
               cur_origin[1] = catmullRom(p0[1], p1[1], p2[1], p3[1], t, t_square, t_cube);
               cur_origin[2] = catmullRom(p0[2], p1[2], p2[2], p3[2], t, t_square, t_cube);

               cur_target[0] = catmullRom(t0[0], t1[0], t2[0], t3[0], t, t_square, t_cube);
               cur_target[1] = catmullRom(t0[1], t1[1], t2[1], t3[1], t, t_square, t_cube);
               cur_target[2] = catmullRom(t0[2], t1[2], t2[2], t3[2], t, t_square, t_cube);

               break;
            }

            calcAnimUpVector(needToInterpolateUp, cur_up, startUp, destUp, curLeft, cur_origin, cur_target,
                  percentDist);

            cur_upv[0] = cur_up.x;
            cur_upv[1] = cur_up.y;
            cur_upv[2] = cur_up.z;

            return cur_fov;
         }

         // Turns time into distance. LINEAR uses the time fraction and the others use the cosine
         // ease; the acceleration type then reshapes the value and it is clamped to 0..1.
         // ACC_AND_DEC has no case of its own, so it keeps the eased curve unchanged.
         protected void computePercentOfDistance(AccelerationType accType, Animation.PathType animPathType,
               float secs_elapsed, float totalTime, float elapsedPcnt)
         {
            if (secs_elapsed > totalTime)
            {
               percentDist = 1.0f;
            }
            else
            {
               switch (animPathType)
               {
               case LINEAR:
                  percentDist = elapsedPcnt;
                  break;

               case LINEAR_PLUS:
               case SPLINE:
                  // A half-cosine ease: 0.25 of the time gives (cos 1.25π + 1) × 0.5 ≈ 0.146, and
                  // 0.5 gives 0.5.
                  percentDist = (float) ((Math.cos(Math.PI * elapsedPcnt + Math.PI) + 1) * 0.5f);
                  break;
               }

               float t = elapsedPcnt;

               // ACCELERATE eases at the start and becomes linear toward the end, and DECELERATE
               // does the reverse. For example, ACCELERATE at t 0.25 gives 0.146 × 0.75 + 0.25 ×
               // 0.25 ≈ 0.172.
               switch (accType)
               {
               case NONE:
                  percentDist = elapsedPcnt;
                  break;

               case ACCELERATE:
                  percentDist = percentDist * (1 - t) + elapsedPcnt * t;
                  break;

               case DECELERATE:
                  percentDist = percentDist * t + elapsedPcnt * (1 - t);
                  break;
               }
            }

            if (percentDist > 1)
            {
               percentDist = 1;
            }
            else if (percentDist < 0)
            {
               percentDist = 0;
            }
         }
      }.start();
   }

   /**
    * Raises pleaseStop and waits, polling every 5 ms, until the running flight clears isGoingTo,
    * then lowers the flag again. The stopped flight leaves the camera where it was.
    */
   private void stopCurrentFlyingThenContinue()
   {
      synchronized (waitObject)
      {
         pleaseStop = true;

         while (isGoingTo)
         {
            try
            {
               Thread.sleep(5);
            }
            catch (InterruptedException e)
            {
               // nothing to do
            }
         }

         pleaseStop = false;
      }
   }

   /**
    * Flights outside play ease both ends. In play, LINEAR stays NONE, while LINEAR_PLUS and SPLINE
    * ease out of a previous bookmark with a wait and into a destination with a wait; both waits
    * give ACC_AND_DEC.
    */
   protected AccelerationType computeAccelerationType(float animWaitTime, BookmarkScene[] bookmarks,
         Animation.PathType pathType, boolean calledFromPlay, RestrictedPlayPermissions restrictedPermissions)
   {
      AccelerationType accType;

      if (!calledFromPlay)
      {
         accType = AccelerationType.ACC_AND_DEC;
      }
      else
      {
         accType = AccelerationType.NONE;

         int prev = 1;
         int next = 2;

         // set the acceleration and deceleration for the path we are moving
         if (pathType == Animation.PathType.LINEAR_PLUS || pathType == Animation.PathType.SPLINE)
         {
            if (bookmarks[prev] != null)
            {
               float waitTime = animWaitTime;

               // A bookmark's own wait time is used only without restrictions and when the
               // bookmark opts in.
               if (restrictedPermissions == null && bookmarks[prev].getUseWaitTime())
               {
                  waitTime = bookmarks[prev].getWaitTime();
               }

               // Any wait above 0.0002 s counts as a stop at that bookmark, so the motion eases
               // there.
               if (waitTime > 0.0002f)
               {
                  accType = AccelerationType.ACCELERATE;
               }
            }
            if (bookmarks[next] != null)
            {
               float waitTime = animWaitTime;

               if (restrictedPermissions == null && bookmarks[next].getUseWaitTime())
               {
                  waitTime = bookmarks[next].getWaitTime();
               }

               if (waitTime > 0.0002f)
               {
                  if (accType == AccelerationType.ACCELERATE)
                  {
                     accType = AccelerationType.ACC_AND_DEC;
                  }
                  else
                  {
                     accType = AccelerationType.DECELERATE;
                  }
               }
            }
         }
      }
      return accType;
   }

   private enum AccelerationType
   {
      NONE,
      ACCELERATE,
      DECELERATE,
      ACC_AND_DEC
   }

   public long getExcessGoToNanoseconds()
   {
      return excessGoToNanoseconds;
   }

   /**
    * Uniform Catmull-Rom. At t = 0 the expression reduces to p1 and at t = 1 to p2, so consecutive
    * segments join at the bookmarks.
    */
   private float catmullRom(float p0, float p1, float p2, float p3, float t, float t_2, float t_3)
   {
      return .5f * (2f * p1 + (-p0 + p2) * t + (2f * p0 - 5f * p1 + 4f * p2 - p3) * t_2 + (-p0 + 3f * p1 - 3f * p2 + p3) * t_3);
   }

   /**
    * left = up × view, normalized; callers compare it against the world planes.
    */
   public static Vector3f calculateLeft(Point3f pos, Point3f tar, Vector3f up)
   {
      Vector3f left = new Vector3f();
      Vector3f view = new Vector3f(tar.x - pos.x, tar.y - pos.y, tar.z - pos.z);
      left.cross(up, view);
      left.normalize();

      return left;
   }

   /**
    * Reference axes for yaw in the horizontal plane, with start_up fixed at class initialization
    * as the normalized world up.
    */
   private final static Vector2f start_left = new Vector2f(-1, 0);
   private final static Vector2f start_forward = new Vector2f(0, 1);
   private final static Vector3f start_up = Ice3d.ice3dClient.getWorldUpVectorNormalized();

   /**
    * One degree in radians; ROTATION_DELTA starts from it.
    */
   public final static float MAX_ROTATION_DELTA = (float) (1 * Math.PI / 180);

   /**
    * Places the camera exactly. Top is origin plus up × 60 and left is origin plus (up × 60) ×
    * view. Yaw and pitch are recomputed in degrees, the fov is applied, and a frustum update is
    * requested.
    */
   public void reset(float[] origin, float[] target, float[] upv, float fov)
   {
      float top_x = upv[0] * 60 + origin[0];
      float top_y = upv[1] * 60 + origin[1];
      float top_z = upv[2] * 60 + origin[2];

      Vector3f left = new Vector3f();
      left.cross(new Vector3f(upv[0] * 60, upv[1] * 60, upv[2] * 60), new Vector3f(target[0] - origin[0],
            target[1] - origin[1], target[2] - origin[2]));

      float left_x = left.x + origin[0];
      float left_y = left.y + origin[1];
      float left_z = left.z + origin[2];

      float newYaw = 0;
      float newPitch = 0;

      // calculate yaw

      float left_a;
      float left_b;
      // Left is projected onto the plane perpendicular to whichever axis world up uses.
      if (start_up.z != 0)
      {
         left_a = left.x;
         left_b = left.y;
      }
      else if (start_up.y != 0)
      {
         left_a = left.x;
         left_b = left.z;
      }
      else
      {
         left_a = left.y;
         left_b = left.z;
      }

      Vector2f left_proj = new Vector2f(left_a, left_b);
      left_proj.normalize();
      // The angle is measured against (-1, 0). A positive dot with (0, 1) flips its sign, so yaw
      // covers both directions around up.
      newYaw = MathUtilities.calcAngleBetweenVectors(left_proj, start_left);

      if (left_proj.dot(start_forward) > 0)
      {
         newYaw = -newYaw;
      }

      // calculate pitch

      Vector3f upvector = new Vector3f(upv);
      // Pitch is the angle between up and world up, negative when the target lies above the origin
      // along the up axis.
      upvector.normalize();
      newPitch = MathUtilities.calcAngleBetweenVectors(upvector, start_up);

      if ((start_up.z != 0 && (target[2] - origin[2]) > 0) || (start_up.y != 0 && (target[1] - origin[1]) > 0)
            || (start_up.x != 0 && (target[0] - origin[0]) > 0))
      {
         newPitch = -newPitch;
      }

      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock
         // on
         // this
         setCameraOriginValues(origin[0], origin[1], origin[2]);
         setCameraTargetValues(target[0], target[1], target[2]);
         setCameraTopValues(top_x, top_y, top_z);
         setCameraLeftValues(left_x, left_y, left_z);

         if (Float.isNaN(cameraYaw))
         {
            System.out.println("Nan");
         }

         cameraYaw = (float) Math.toDegrees(newYaw);
         cameraPitch = (float) Math.toDegrees(newPitch);
      }

      // Sets the fov for HD frame size while recording and for the canvas otherwise, mirroring
      // getFieldOfViewHorz.
      if (Ice3d.ice3dClient.isVideoRecorderModeActive())
      {
         Ice3d.ice3dClient.setCameraFieldOfViewHorzAngle(fov, VidConstants.HDWidth, VidConstants.HDHeight);
      }
      else
      {
         Ice3d.ice3dClient.setCameraFieldOfViewHorzAngle(fov, Ice3d.ice3dClient.get3dCanvasWidth(), Ice3d.ice3dClient.get3dCanvasHeight());
      }

      Ice3d.ice3dClient.requestUpdateViewFrustumPlanes();
   }

   /**
    * Frames a scene from the -y side. The x extent plus 120 units of padding must fit the
    * horizontal fov, and the distance is capped at half the far clip. For example, an extent of
    * 880 at 90 degrees gives 500/tan 45 = 500, which becomes 400 when farClip is 800.
    */
   public void reset(Point3f sceneCenter, Point3f[] aabb, float farClipDistance)
   {
      float scene_width = aabb[1].x - aabb[0].x + 120.0f;
      float scene_depth = aabb[1].y - aabb[0].y;

      // The width falls back to 100 only when the padded value is exactly zero; a zero depth also
      // becomes 100.
      if (scene_width == 0)
      {
         scene_width = 100;
      }
      if (scene_depth == 0)
      {
         scene_depth = 100;
      }

      // this is the view angle,
      // i.e. the angle of the cone that spreads
      // out from the eyepoint.

      float view_angle = Ice3d.ice3dClient.getCameraFieldOfViewHorzAngle(Ice3d.ice3dClient.get3dCanvasWidth(), Ice3d.ice3dClient.get3dCanvasHeight());

      view_angle = (float) (view_angle * Math.PI / 180);

      float cameraDistance = (float) ((scene_width / 2.0f) / Math.tan(view_angle / 2.0f));

      // if the cameraDistance is farther away than half the farClip distance,
      // bring it in so it doesn't interfere with the far clip plane
      // i.e it will be in the midst of the scene instead of outside its bounds.
      if (cameraDistance > farClipDistance / 2)
      {
         cameraDistance = farClipDistance / 2;
      }

      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a
         // lock on
         // this
         setCameraOriginValues(sceneCenter.x, sceneCenter.y - (scene_depth / 2.0f) - cameraDistance,
               sceneCenter.z);
         setCameraTargetValues(sceneCenter.x, sceneCenter.y, sceneCenter.z);
         // Top is 1000 above the origin and left is 10 toward -x, matching a level view along +y,
         // so pitch and yaw are reset to zero.
         setCameraTopValues(cameraOrigin.x, cameraOrigin.y, cameraOrigin.z + 1000.0f);
         setCameraLeftValues(cameraOrigin.x - 10.0f, cameraOrigin.y, cameraOrigin.z);
         cameraPitch = 0;
         cameraYaw = 0;
      }

   }

   /**
    * Puts the camera at the point looking toward -y. Top and left use the same fixed offsets as
    * the initial pose.
    */
   public void reset(Point3f sceneCenter)
   {
      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock
         // on
         // this
         setCameraOriginValues(sceneCenter.x, sceneCenter.y, sceneCenter.z);
         setCameraTargetValues(cameraOrigin.x, cameraOrigin.y - 1000.0f, cameraOrigin.z);
         setCameraTopValues(cameraOrigin.x, cameraOrigin.y, cameraOrigin.z + 100000.0f);
         setCameraLeftValues(cameraOrigin.x - 10.0f, cameraOrigin.y, cameraOrigin.z);
         cameraPitch = 0;
         cameraYaw = 0;
      }

   }

   /**
    * Mutable per-step rotation size, starting at one degree; it is scaled by the angular velocity
    * in rotateLeft and rotateRight.
    */
   public static float ROTATION_DELTA = MAX_ROTATION_DELTA;
   public final static float MAX_TILT_ROTATION_DELTA = 2.5f;
   public static float TILT_ROTATION_DELTA = MAX_TILT_ROTATION_DELTA;

   public static boolean toBackSkip = false;

   protected Color darkGray = new Color(102, 102, 102);

   protected Color lightGray = new Color(106, 115, 123);

   boolean didReset = false;

   protected boolean updating = false;

   /********************************************************************************************************
    * 
    * @param screenShotAcquired
    *           the screenShotAcquired to set
    */
   public static void setScreenShotAcquired(boolean screenShotAcquired)
   {
      Camera.screenShotAcquired = screenShotAcquired;
   }

   /**
    * Turns the camera about the world-up axis through the origin. Target, top and left are made
    * relative to the origin, rotated and moved back, and yaw grows by the step in degrees. With a
    * 1 degree delta and velocity 3, the turn is 3 degrees.
    */
   public void rotateLeft(float currentAngularVelocity)
   {
      float val = ROTATION_DELTA;
      val *= currentAngularVelocity;
      Matrix4f mat = new Matrix4f();

      // rotate
      if (start_up.z != 0)
      {
         // Z is up
         mat.rotZ(val);
      }
      else if (start_up.y != 0)
      {
         // Y is up
         mat.rotY(val);
      }
      else
      {
         // X is up
         mat.rotX(val);
      }

      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock
         // on
         // this
         cameraYaw += (float) (val * 180.0f / Math.PI);

         // Copies are used so the rotation does not change the fields before all three are
         // computed.
         Point3f p1 = new Point3f(cameraTarget);
         Point3f p2 = new Point3f(cameraTop);
         Point3f p3 = new Point3f(cameraLeft);

         p1.sub(cameraOrigin);
         p2.sub(cameraOrigin);
         p3.sub(cameraOrigin);

         mat.transform(p1);
         mat.transform(p2);
         mat.transform(p3);

         p1.add(cameraOrigin);
         p2.add(cameraOrigin);
         p3.add(cameraOrigin);

         setCameraTargetValues(p1.x, p1.y, p1.z);
         setCameraTopValues(p2.x, p2.y, p2.z);
         setCameraLeftValues(p3.x, p3.y, p3.z);
      }
      Ice3d.ice3dClient.requestUpdateViewFrustumPlanes();
   }

   /**
    * Same as rotateLeft with the step negated, so it turns the other way.
    */
   public void rotateRight(float currentAngularVelocity)
   {
      float val = -ROTATION_DELTA;
      val *= currentAngularVelocity;
      Matrix4f mat = new Matrix4f();

      // rotate
      if (start_up.z != 0)
      {
         // Z is up
         mat.rotZ(val);
      }
      else if (start_up.y != 0)
      {
         // Y is up
         mat.rotY(val);
      }
      else
      {
         // X is up
         mat.rotX(val);
      }

      synchronized (this)
      {
         // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a lock
         // on
         // this
         cameraYaw += (float) (val * 180.0f / Math.PI);

         Point3f p1 = new Point3f(cameraTarget);
         Point3f p2 = new Point3f(cameraTop);
         Point3f p3 = new Point3f(cameraLeft);

         p1.sub(cameraOrigin);
         p2.sub(cameraOrigin);
         p3.sub(cameraOrigin);

         mat.transform(p1);
         mat.transform(p2);
         mat.transform(p3);

         p1.add(cameraOrigin);
         p2.add(cameraOrigin);
         p3.add(cameraOrigin);

         setCameraTargetValues(p1.x, p1.y, p1.z);
         setCameraTopValues(p2.x, p2.y, p2.z);
         setCameraLeftValues(p3.x, p3.y, p3.z);
      }
      Ice3d.ice3dClient.requestUpdateViewFrustumPlanes();
   }

   /**
    * Applies the stored angle as a pitch about the local x axis through the origin, only when the
    * result stays within ±PITCH_LIMIT. Unlike rotateConnexionNavigator it requests no frustum
    * update.
    */
   public void pitch()
   {

      float pitchStep = angle;

      if (((cameraPitch + pitchStep) > -PITCH_LIMIT) && ((cameraPitch + pitchStep) < PITCH_LIMIT))
      {
         synchronized (this)
         {
            Vector3f camXAxisLocal = new Vector3f(cameraLeft.x - cameraOrigin.x, cameraLeft.y - cameraOrigin.y, cameraLeft.z - cameraOrigin.z);
            camXAxisLocal.normalize();

            pitchQuat = new Quat(camXAxisLocal, pitchStep, cameraOrigin);

            Point3f target = pitchQuat.rotate(cameraTarget);
            Point3f top = pitchQuat.rotate(cameraTop);

            cameraPitch += pitchStep;

            // TODO - Lock cameraOrigin & cameraTarget - Also, updateViewFrustumPlanes below needs a
            // lock on
            // this
            setCameraTargetValues(target.x, target.y, target.z);
            setCameraTopValues(top.x, top.y, top.z);
         }
      }
   }

   public float getPitchAngle()
   {
      return cameraPitch;
   }

   /**
    * The angle field is normally 0 here because each call ends by zeroing it, so this usually
    * pitches by -tiltRotationDelta. Nothing moves while a goTo runs or updating is set.
    */
   public void lookUp(float tiltRotationDelta)
   {
      float ang = angle - tiltRotationDelta;

      if (!isUpdating())
      {
         setDeltas(0, 0, 0, 0, 0, 0, ang);
         pitch();
         markOldValues();
      }
      // The deltas are cleared even when the pitch was skipped, so no stale angle reaches a later
      // pitch or rotate call.
      setDeltas(0, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Mirror of lookUp that adds the tilt, pitching by +tiltRotationDelta in the usual case.
    */
   public void lookDown(float tiltRotationDelta)
   {
      float ang = angle + tiltRotationDelta;
      if (!isUpdating())
      {
         setDeltas(0, 0, 0, 0, 0, 0, ang);
         pitch();
         markOldValues();
      }
      setDeltas(0, 0, 0, 0, 0, 0, 0);
   }

   /**
    * Moves all four points sideways along up × view, scaled to velocity, keeping the orientation.
    */
   public void moveLeft(float velocity)
   {
      hideAnnotation();

      Vector3f up;
      Vector3f view;

      synchronized (this)
      {
         // Up and view are read together under the lock; getCameraUpVector may also rewrite
         // cameraTop here.
         up = getCameraUpVector();
         view = new Vector3f(cameraTarget.x - cameraOrigin.x, cameraTarget.y - cameraOrigin.y,
               cameraTarget.z - cameraOrigin.z);
      }

      Vector3f left = new Vector3f();

      left.cross(up, view);
      left.normalize();
      left.scale(velocity);

      synchronized (this)
      {
         setCameraOriginValues(cameraOrigin.x + left.x, cameraOrigin.y + left.y, cameraOrigin.z + left.z);
         setCameraTargetValues(cameraTarget.x + left.x, cameraTarget.y + left.y, cameraTarget.z + left.z);
         setCameraTopValues(cameraTop.x + left.x, cameraTop.y + left.y, cameraTop.z + left.z);
         setCameraLeftValues(cameraLeft.x + left.x, cameraLeft.y + left.y, cameraLeft.z + left.z);
      }
   }

   /**
    * Same as moveLeft but along view × up, the opposite direction.
    */
   public void moveRight(float velocity)
   {
      hideAnnotation();

      Vector3f up;
      Vector3f view;

      synchronized (this)
      {
         up = getCameraUpVector();
         view = new Vector3f(cameraTarget.x - cameraOrigin.x, cameraTarget.y - cameraOrigin.y,
               cameraTarget.z - cameraOrigin.z);
      }

      Vector3f right = new Vector3f();

      right.cross(view, up);
      right.normalize();
      right.scale(velocity);

      synchronized (this)
      {
         setCameraOriginValues(cameraOrigin.x + right.x, cameraOrigin.y + right.y, cameraOrigin.z + right.z);
         setCameraTargetValues(cameraTarget.x + right.x, cameraTarget.y + right.y, cameraTarget.z + right.z);
         setCameraTopValues(cameraTop.x + right.x, cameraTop.y + right.y, cameraTop.z + right.z);
         setCameraLeftValues(cameraLeft.x + right.x, cameraLeft.y + right.y, cameraLeft.z + right.z);
      }
   }

   /**
    * Moves along the horizontal heading: forward = worldUp × (view × camera up). Looking down
    * therefore still moves level, never into the ground.
    */
   public void moveForward(float velocity)
   {
      hideAnnotation();

      Vector3f up;
      Vector3f view;

      synchronized (this)
      {
         up = getCameraUpVector();
         view = new Vector3f(cameraTarget.x - cameraOrigin.x, cameraTarget.y - cameraOrigin.y,
               cameraTarget.z - cameraOrigin.z);
      }

      Vector3f right = new Vector3f();

      right.cross(view, up);

      Vector3f forward = new Vector3f();

      up = Ice3d.ice3dClient.getWorldUpVectorNormalized();
      forward.cross(up, right);
      forward.normalize();
      forward.scale(velocity);

      synchronized (this)
      {
         setCameraOriginValues(cameraOrigin.x + forward.x, cameraOrigin.y + forward.y, cameraOrigin.z + forward.z);
         setCameraTargetValues(cameraTarget.x + forward.x, cameraTarget.y + forward.y, cameraTarget.z
               + forward.z);
         setCameraTopValues(cameraTop.x + forward.x, cameraTop.y + forward.y, cameraTop.z + forward.z);
         setCameraLeftValues(cameraLeft.x + forward.x, cameraLeft.y + forward.y, cameraLeft.z + forward.z);
      }
   }

   /**
    * Reverse of moveForward, also kept level.
    */
   public void moveBackward(float velocity)
   {
      hideAnnotation();

      Vector3f up;
      Vector3f view;

      synchronized (this)
      {
         up = getCameraUpVector();
         view = new Vector3f(cameraTarget.x - cameraOrigin.x, cameraTarget.y - cameraOrigin.y,
               cameraTarget.z - cameraOrigin.z);
      }

      Vector3f right = new Vector3f();

      right.cross(view, up);

      Vector3f backward = new Vector3f();

      up = Ice3d.ice3dClient.getWorldUpVectorNormalized();
      backward.cross(right, up);
      backward.normalize();
      backward.scale(velocity);

      synchronized (this)
      {
         setCameraOriginValues(cameraOrigin.x + backward.x, cameraOrigin.y + backward.y, cameraOrigin.z
               + backward.z);
         setCameraTargetValues(cameraTarget.x + backward.x, cameraTarget.y + backward.y, cameraTarget.z
               + backward.z);
         setCameraTopValues(cameraTop.x + backward.x, cameraTop.y + backward.y, cameraTop.z + backward.z);
         setCameraLeftValues(cameraLeft.x + backward.x, cameraLeft.y + backward.y, cameraLeft.z + backward.z);
      }
   }

   /**
    * Lifts all four points straight along world up, ignoring where the camera faces.
    */
   public void moveUp(float velocity)
   {
      hideAnnotation();

      Vector3f up = new Vector3f(Ice3d.ice3dClient.getWorldUpVectorNormalized());
      up.scale(velocity);

      synchronized (this)
      {
         setCameraOriginValues(cameraOrigin.x + up.x, cameraOrigin.y + up.y, cameraOrigin.z + up.z);
         setCameraTargetValues(cameraTarget.x + up.x, cameraTarget.y + up.y, cameraTarget.z + up.z);
         setCameraTopValues(cameraTop.x + up.x, cameraTop.y + up.y, cameraTop.z + up.z);
         setCameraLeftValues(cameraLeft.x + up.x, cameraLeft.y + up.y, cameraLeft.z + up.z);
      }
   }

   /**
    * Lowers along world up, but no origin coordinate may pass the client's minimum. For example, z
    * 5 with minimum 0 and velocity 8 moves down only 5.
    */
   public void moveDown(float velocity)
   {
      hideAnnotation();

      Vector3f down = new Vector3f(Ice3d.ice3dClient.getWorldUpVectorNormalized());
      down.scale(-1);
      down.scale(velocity);

      synchronized (this)
      {
         // The minimum is read inside the lock so the clamp and the move use the same origin.
         Point3f minValues = new Point3f();
         Ice3d.ice3dClient.getCameraMinXYZValues(minValues);

         // If moving would take a coordinate below the camera minimum, move it only up to that limit.
         if ((this.cameraOrigin.x + down.x) < minValues.x)
         {
            down.x = minValues.x - this.cameraOrigin.x;
         }

         if ((this.cameraOrigin.y + down.y) < minValues.y)
         {
            down.y = minValues.y - this.cameraOrigin.y;
         }

         if ((this.cameraOrigin.z + down.z) < minValues.z)
         {
            down.z = minValues.z - this.cameraOrigin.z;
         }

         setCameraOriginValues(cameraOrigin.x + down.x, cameraOrigin.y + down.y, cameraOrigin.z + down.z);
         setCameraTargetValues(cameraTarget.x + down.x, cameraTarget.y + down.y, cameraTarget.z + down.z);
         setCameraTopValues(cameraTop.x + down.x, cameraTop.y + down.y, cameraTop.z + down.z);
         setCameraLeftValues(cameraLeft.x + down.x, cameraLeft.y + down.y, cameraLeft.z + down.z);
      }
   }

   /**
    * Returns false as soon as the point in bsphere[0..2] lies beyond any plane by more than
    * bsphere[4]. The aabb argument is not read.
    */
   public final boolean isInView(float[] bsphere, float[] aabb)
   {
      for (int i = 0; i < planes.length; i++)
      {
         float res = planes[i].a * bsphere[0] + planes[i].b * bsphere[1] + planes[i].c * bsphere[2] + planes[i].d;

         if (res < -bsphere[4])
         {
            return false;
         }
      }

      return true;
   }

   /**
    * Seconds reached when the last animation step ran, including the step at which a skip ended
    * it.
    */
   public float getElapsedSecsAtSkip()
   {
      return elapsedSecsAtSkip;
   }

   /**
    * Toggles pause. Leaving pause marks play as running and schedules a resume; entering it marks
    * play as not running. Neither branch counts as stopped, and focus returns to the 3D canvas
    * first.
    */
   public static void pausePressed()
   {
      Ice3d.ice3dClient.redirectFocusTo3dCanvas();

      if (isPaused())
      {
         Animation.tplaying = true;
         Animation.tstopped = false;
         Camera.unPausePressed();
      }
      else
      {
         Animation.tplaying = false;
         Animation.tstopped = false;
         Camera.pausePressedUpdateStates();
      }
   }

   /**
    * Read by the recorder-mode loop, which advances one frame and clears the flag each time it is
    * set.
    */
   public static boolean isScreenShotAcquired()
   {
      return screenShotAcquired;
   }
}
