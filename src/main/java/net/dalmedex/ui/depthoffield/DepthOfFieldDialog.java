package net.dalmedex.ui.depthoffield;

import java.awt.Color;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JCheckBox;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JSlider;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;
import net.dalmedex.render.effects.dof.DOFEffectSettings;

/**
 * Single shared frame that edits one DOFEffectSettings object at a time. Slider and checkbox
 * changes are written straight into that object.
 */
public class DepthOfFieldDialog extends JFrame implements ActionListener, ChangeListener
{
    //scenegraph reference
    public static DepthOfFieldDialog dofDialog = null;

    private static final int MIN_FOCAL_DISTANCE_SLIDER = 0;
    /**
     * Focal distance slider range. Depths above 1200 cannot be shown, because JSlider clamps
     * setValue to its maximum.
     */
    private static final int MAX_FOCAL_DISTANCE_SLIDER = 1200;

    private static final int MIN_SHALLOW_DEEP_SLIDER = 0;
    /**
     * This slider holds the shallow/deep factor times 100, so 0..100 covers factors 0.0..1.0. For
     * example, 0.35 shows as 35.
     */
    private static final int MAX_SHALLOW_DEEP_SLIDER = 100;

    /**
     * True while updateDialogItemsAccordingToOptions pushes values into the sliders, so
     * stateChanged does not write them back or report a change.
     */
    private static boolean ignoreStateChangeSlider = false;

    //ui items
    private JSlider focalDistanceSlider = null;
    private JSlider shallowDeepSlider = null;
    private JCheckBox showGuideCheckBox = null;
    private JCheckBox isEnabledCheckBox = null;

    public static Font BIGGER_FONT = new Font("Arial", Font.PLAIN, 14);

    private DOFEffectSettings currentDOFSettings = null;

    private static final String TITLE = "Depth of Field";

    /**
     * getDOFEffectSettings
     * Called by developers so they can store
     * the settings for later use
     *
     * @note
     * This acts as a common interface to the DOF settings
     * so developers don't have to keep a bunch of variables
     * hanging around though out their program to keep track
     * of the settings
     * @return DOFEffectSettings
     * The settings
     */
    public DOFEffectSettings getDOFEffectSettings()
    {
        // Returns the same object the sliders modify, so later slider moves show up in it.
        return this.currentDOFSettings;
    }

    /**
     * restoreDefaults
     * Restores the default settings
     */
    public static void restoreDefaults()
    {
        // Does nothing until getInstance has created the dialog.
        if (dofDialog != null && dofDialog.currentDOFSettings != null)
            dofDialog.currentDOFSettings.restoreDefaults();

        if (dofDialog != null)
            dofDialog.updateDialogItemsAccordingToOptions();
    }

    /**
     * setTitle
     *
     * @param suffix String
     *               If a bookmark was used it will be used for the
     *               title
     *
     * @note
     * If no bookmark was used then a "General Settings" will
     * appear instead.  This basically means the generic depth
     * of field settings that will be applied to anything that
     * the user doesn't set specific bookmark settings too.
     *
     */
    public void setTitle(String suffix)
    {
        // The title is "Depth of Field " plus the suffix, so an empty suffix leaves a trailing
        // space.
        super.setTitle(TITLE + " " + suffix);
    }

    /**
     * DepthOfFieldDialog
     */
    private DepthOfFieldDialog()
    {
        int w = 600;
        int h = 250;

        setResizable(false);
        setSize(w, h);
        setTitle("");
        getContentPane().setBackground(Color.white);
        setIconImage(Ice3d.ice3dClient.getBackgroundsDialogIcon());
        setAlwaysOnTop(true);

        JPanel panel = new JPanel();
        // With a null layout every child needs explicit bounds. CUR_HEIGHT stacks the rows, each
        // starting below the previous one.
        panel.setLayout(null);
        panel.setBackground(Color.white);
        panel.setBounds(0, 0, w, h);

        int MARGIN = 10;

        int CUR_HEIGHT = MARGIN;

        //create enabled check box
        this.isEnabledCheckBox = new JCheckBox("Enabled");
        this.isEnabledCheckBox.setBounds(MARGIN,
                                         CUR_HEIGHT,
                                         120, 20);
        this.isEnabledCheckBox.addActionListener(this);
        this.isEnabledCheckBox.setBackground(Color.white);
        // The height is 20 after setBounds, so the focal slider starts at y = 30.
        CUR_HEIGHT += this.isEnabledCheckBox.getHeight();
        panel.add(isEnabledCheckBox);

        //create foucal distance slider
        this.focalDistanceSlider = new JSlider();
        this.focalDistanceSlider.setBounds(MARGIN,
                                   CUR_HEIGHT,
                                   450, 50);
        this.focalDistanceSlider.setPaintTicks(true);
        // 1200 / 12 = 100, giving a labelled tick every 100 units.
        this.focalDistanceSlider.setMajorTickSpacing(MAX_FOCAL_DISTANCE_SLIDER / 12);
        this.focalDistanceSlider.setPaintLabels(true);
        this.focalDistanceSlider.setMinimum(MIN_FOCAL_DISTANCE_SLIDER);
        this.focalDistanceSlider.setMaximum(MAX_FOCAL_DISTANCE_SLIDER);
        this.focalDistanceSlider.addChangeListener(this);
        this.focalDistanceSlider.setOpaque(false);
        CUR_HEIGHT += this.focalDistanceSlider.getHeight();

        panel.add(focalDistanceSlider);

        //add shallow deep slider
        this.shallowDeepSlider = new JSlider();
        this.shallowDeepSlider.setBounds(MARGIN,
                                   CUR_HEIGHT,
                                   450, 50);
        this.shallowDeepSlider.setPaintTicks(true);
        this.shallowDeepSlider.setMajorTickSpacing(10);
        this.shallowDeepSlider.setPaintLabels(true);
        this.shallowDeepSlider.setMinimum(MIN_SHALLOW_DEEP_SLIDER);
        this.shallowDeepSlider.setMaximum(MAX_SHALLOW_DEEP_SLIDER);
        this.shallowDeepSlider.addChangeListener(this);
        this.shallowDeepSlider.setOpaque(false);

        CUR_HEIGHT += this.shallowDeepSlider.getHeight();
        panel.add(shallowDeepSlider);

        //create a guide check box
        this.showGuideCheckBox = new JCheckBox("Show Guide");
        this.showGuideCheckBox.setBounds(MARGIN,
                                         CUR_HEIGHT,
                                         120, 20);
        this.showGuideCheckBox.setBackground(Color.white);
        this.showGuideCheckBox.addActionListener(this);
        CUR_HEIGHT += this.showGuideCheckBox.getHeight();
        panel.add(showGuideCheckBox);

        add(panel);
    }

    /**
     * updateDialogItemsAccordingToOptions
     */
    public void updateDialogItemsAccordingToOptions(){

        // Guide visibility is read from the renderer's DOF effect, not from the settings, so it is
        // the same for every bookmark.
        this.showGuideCheckBox.setSelected(Ice3d.ice3dClient.rendererGetDOFEffect().isGuideVisible());
        // Requires setCurrentDOFSettings to have been called first, or this throws.
        this.isEnabledCheckBox.setSelected(this.currentDOFSettings.isDofEnabled());

        this.ignoreStateChangeSlider = true;
        this.focalDistanceSlider.setValue((int)this.currentDOFSettings.getFocusPlaneDepth());
        // The factor is truncated, e.g. 0.357 becomes 35. Writing that back would change the
        // stored value, hence the suppression flag.
        this.shallowDeepSlider.setValue((int)(this.currentDOFSettings.getShallowDeepFactor() * 100));
        this.ignoreStateChangeSlider = false;
    }

    /**
     * isWindowVisible
     *
     * @return boolean
     */
    public static boolean isWindowVisible()
    {
        boolean vis = false;

        if (dofDialog != null)
            vis = dofDialog.isVisible();

        return vis;
    }

  /**
   * getInstance
   *
   * Updates the data on screen to the data passed in.
   * Every time an instance is called the data is
   * re-generated instead of just called.  If new
   * data is desired it should be created in the
   * new instance.
   *
   * @return DepthOfFieldDialog
   * The instace window for triggering/suspending
   */
  public static DepthOfFieldDialog getInstance(BookmarkScene bookmarkScene)
  {
      //don't create the instance if depth of field effect wont work
      if (Ice3d.ice3dClient.isIceVisionPublisher() && Ice3d.ice3dClient.rendererGetDOFEffect().isUsuable())
      {
          if(dofDialog == null) {
              dofDialog = new DepthOfFieldDialog();
          }

          // A null bookmark falls back to the camera's current bookmark. General settings are used
          // only when that is also null.
          if (bookmarkScene == null)
              bookmarkScene = Camera.getCurrentBookmarkSpy();

          if (bookmarkScene == null){
              //set default general settings
              dofDialog.setCurrentDOFSettings(Ice3d.ice3dClient.rendererGetGeneralDOFEffectSettings());
              dofDialog.setTitle("General Settings");
              // The dialog and the renderer are handed the same settings object.
              Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings(Ice3d.ice3dClient.rendererGetGeneralDOFEffectSettings());
          }else{
              dofDialog.setCurrentDOFSettings(bookmarkScene.getDOFSettings());
              dofDialog.setTitle(bookmarkScene.getName());
              Ice3d.ice3dClient.rendererGetDOFEffect().setDOFEffectSettings(bookmarkScene.getDOFSettings());
          }

          // Sliders are refreshed only after the settings object is chosen, so they never show the
          // previous bookmark's values.
          dofDialog.updateDialogItemsAccordingToOptions();
          dofDialog.setVisible(true);
      }
      // If the guard fails, returns any existing instance unrefreshed, or null if none was ever
      // created.
      return dofDialog;
  }

    /**
     * tryToSetVisible
     *
     * @param value boolean
     */
    public static void tryToSetVisible(boolean value)
    {
        if (dofDialog != null)
            dofDialog.setVisible(value);
    }

    /**
     * actionPerformed
     *
     * @param e ActionEvent
     *
     * @override
     */
    public void actionPerformed(ActionEvent e)
    {
        if (e.getSource() == this.showGuideCheckBox)
        {
            Ice3d.ice3dClient.rendererGetDOFEffect().setGuideVisibility(this.showGuideCheckBox.isSelected());
        }
        else if (e.getSource() == this.isEnabledCheckBox)
        {
            this.currentDOFSettings.setDofEnabled(this.isEnabledCheckBox.isSelected());
        }
    }

    /**
     * stateChanged
     *
     * @param e ChangeEvent
     */
    public void stateChanged(ChangeEvent e)
    {
        if (e.getSource() == this.focalDistanceSlider)
        {
            if (this.ignoreStateChangeSlider == false) {
                int value = this.focalDistanceSlider.getValue();
                this.currentDOFSettings.setFocusPlaneDepth(value);
                // Tells the client a persisted value changed.
                Ice3d.ice3dClient.persistedItemStateChanged();
            }
        }
        else if (e.getSource() == this.shallowDeepSlider)
        {
            if (this.ignoreStateChangeSlider == false) {
                int value = this.shallowDeepSlider.getValue();
                // Slider 35 becomes factor 0.35.
                this.currentDOFSettings.setShallowDeepFactor(value / 100f);
                Ice3d.ice3dClient.persistedItemStateChanged();
            }
        }
    }

    /**
     * setCurrentDOFSettings
     *
     * @param newSettings DOFEffectSettings
     */
    public void setCurrentDOFSettings(DOFEffectSettings newSettings)
    {
        this.currentDOFSettings = newSettings;
    }
}
