/*
 * Holds the scene background settings as public static fields that other code reads, and provides
 * one lazily created Swing window that edits them. A widget event reaches actionPerformed or
 * stateChanged, which writes the matching static, re-enables the dependent panels through
 * updateDependentPanels, and finishes with userChangedASettingSoUpdateDependentLogic so the Ice3d
 * client persists the settings and redraws. updateDialogItemsAccordingToOptions works the other
 * way, copying the statics into the widgets. restoreDefaults resets the statics and refreshes the
 * window if one exists. Static helpers build the 256 by 256 gradient image and the texture range
 * and rectangle used for window mapping. Several defaults are read from Ice3d.ice3dClient during
 * class initialization, so that client must already be set when this class first loads.
 */
package net.dalmedex.ui.backgrounds;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.image.BufferedImage;
import java.io.File;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JColorChooser;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JRadioButton;
import javax.swing.JSeparator;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerModel;
import javax.swing.SpinnerNumberModel;
import javax.swing.border.EmptyBorder;
import javax.swing.border.LineBorder;
import javax.swing.border.TitledBorder;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;
import javax.swing.filechooser.FileFilter;
import javax.vecmath.Color3f;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.Ice3dBaseClass;
import net.dalmedex.ui.UiHelper;
import net.dalmedex.utils.ImageFileFilter;
import net.dalmedex.utils.ImageUtilities;

/**
 * A single instance listens to every button, radio and spinner it creates; the two handlers tell
 * events apart by comparing the event source with these fields.
 */
public class
BackgroundsDialog
extends JFrame
implements ActionListener, ChangeListener
{
	//-----
	public static BackgroundsDialog bgndDialog = null;
	//-----

	//-----
	/// Background on/off.
	public static final boolean DEFAULT_TURN_BACKGROUND_ON = true;

	/// Background on/off.
	public static boolean TURN_BACKGROUND_ON = DEFAULT_TURN_BACKGROUND_ON;
	//-----

	//-----
	/// Paint types.
	public enum
	BackgroundPaintType
	{
		SOLID_COLOR,	///< Solid color.
		GRADIENT,	///< Gradient.
		IMAGE,		///< Image map.
		;
	}

	public static final BackgroundPaintType DEFAULT_LEGACY_BACKGROUND_PAINT_TYPE = BackgroundPaintType.SOLID_COLOR;
	public static final BackgroundPaintType DEFAULT_BACKGROUND_PAINT_TYPE = Ice3d.ice3dClient.getDefaultBackgroundPaintType();

	/// Background paint type.
	public static BackgroundPaintType BACKGROUND_PAINT_TYPE = DEFAULT_BACKGROUND_PAINT_TYPE;

	/// Background paint type button.
	private JRadioButton radioBackgroundTypeColor = null;

	/// Background paint type button.
	private JRadioButton radioBackgroundTypeGradient = null;

	/// Background paint type button.
	private JRadioButton radioBackgroundTypeImage = null;

	/// Bottom panel.
	private JPanel bottomPanel = null;
	//-----

	//-----
	/// Mapping types.
	public enum
	BackgroundMappingType
	{
		/**
		 * WINDOW is the only mapping that enables the repeat-tile spinners. Together with a paint
		 * type other than solid color, it also enables the angle spinner; see
		 * updateDependentPanels.
		 */
		HEMISPHERICAL,
		SPHERICAL,
		WINDOW,
		;
	}

	public static final BackgroundMappingType DEFAULT_LEGACY_BACKGROUND_MAPPING_TYPE = BackgroundMappingType.HEMISPHERICAL;
	public static final BackgroundMappingType DEFAULT_BACKGROUND_MAPPING_TYPE = Ice3d.ice3dClient.getDefaultBackgroundShapeType();

	/// Background mapping type.
	public static BackgroundMappingType BACKGROUND_MAPPING_TYPE = DEFAULT_BACKGROUND_MAPPING_TYPE;

	/// Last mapping type chosen while a user image was selected.
	private static BackgroundMappingType lastUserChoiceMappingType = BackgroundMappingType.SPHERICAL;

	/// Last mapping type chosen while the gradient was selected.
	private static BackgroundMappingType lastGradientMappingType = BackgroundMappingType.HEMISPHERICAL;

	/// Background mapping type buttons.
		private JRadioButton radioBackgroundMappingSpherical = null;
		/**
		 * All three are put in one ButtonGroup at the end of the constructor, so selecting one
		 * through setSelected deselects the others.
		 */
		private JRadioButton radioBackgroundMappingHemispherical = null;
		private JRadioButton radioBackgroundMappingWindow = null;
	//-----

	//-----
	private JButton restoreDefaults = null;

	/**
	 * Close only hides the window, so the single instance and its widget state stay alive for the
	 * next showDialog.
	 */
	private JButton closeButton = null;
	//-----

	//----- Only enabled if window rectangle mapping is selected.
	private JPanel repeatPanel = null;
	//-----

	//-----
	/// Solid color button.
	private JButton buttonSolidColor = null;

	/// Default solid color.
	public static final Color DEFAULT_SOLID_COLOR = Ice3d.ice3dClient.getDefaultBackgroundColor();

	/// Current solid color.
	public static Color3f SOLID_COLOR = new Color3f( DEFAULT_SOLID_COLOR );
	//-----

	private JSpinner spinnerAngle = null;
	/**
	 * Both repeat spinners use a double model from 0.1 to 1000 in steps of 0.1, and spinnerAngle
	 * uses one from -90 to 90 in steps of 1, so their values reach stateChanged as Double.
	 */
	private JSpinner spinnerRepeatHorz = null;
	private JSpinner spinnerRepeatVert = null;

	//-----
	/// First gradient color button.
	private JButton buttonGradientColor1 = null;

	/// Default first gradient color.
	public static final Color DEFAULT_LEGACY_GRADIENT_COLOR_1 = new Color( 51, 153, 245 );
	public static final Color DEFAULT_GRADIENT_COLOR_1 = Ice3d.ice3dClient.getDefaultBackgroundGradient1Color();

	/// Current first gradient color.
	public static Color3f GRADIENT_COLOR_1 = new Color3f( DEFAULT_GRADIENT_COLOR_1 );
	//-----

	//-----
	/// Second gradient color button.
	private JButton buttonGradientColor2 = null;

	/// Default second gradient color.
	public static final Color DEFAULT_LEGACY_GRADIENT_COLOR_2 = Color.black;
	public static final Color DEFAULT_GRADIENT_COLOR_2 = Ice3d.ice3dClient.getDefaultBackgroundGradient2Color();

	/// Current second gradient color.
	public static Color3f GRADIENT_COLOR_2 = new Color3f( DEFAULT_GRADIENT_COLOR_2 );
	//-----

	//-----
	/// Default angle of gradient.
	public static final float DEFAULT_GRADIENT_ANGLE = 0.0f;

	/// Current angle of gradient.
	public static float GRADIENT_ANGLE = DEFAULT_GRADIENT_ANGLE;
	//-----

	//-----
	/// Default horizontal tile repeats.
	public static final float DEFAULT_HORZ_TILE = 1.0f;

	/// Current horizontal tile repeats.
	public static float HORZ_TILE = DEFAULT_HORZ_TILE;
	//-----

	//-----
	/// Default vertical tile repeats.
	public static final float DEFAULT_VERT_TILE = 1.0f;

	/// Current vertical tile repeats.
	public static float VERT_TILE = DEFAULT_VERT_TILE;
	//-----

	private static BufferedImage gradientImage = null;

	/**
	 * Enabled only when window mapping is selected and the paint type is not solid color.
	 */
	private JPanel anglePanel = null;

	private JButton swapButton = null;

	/**
	 * Enabled only while the Image paint type is selected; holds the image radios, the Browse
	 * button, the path field and the preview.
	 */
	private JPanel imagePanel = null;

	//----- Image chooser stuff.
	public static final String DEFAULT_BACKGROUND_USER_IMAGE_FILENAME = "__bg_iv_2010__";
	public static final String DEFAULT_BACKGROUND_PROPERTIES_FILENAME = "__bg_iv_13579__.properties";

	public static final String DEFAULT_PREDEFINED1_FILE_STRING = "resources/images/backgrounds/BlissSky.jpg";
	/**
	 * Loaded once during class initialization. If loading yields null, choosing this image shows
	 * the "No preview yet" placeholder instead of a thumbnail.
	 */
	public static BufferedImage DEFAULT_PREDEFINED1_IMAGE = UiHelper.loadImage( DEFAULT_PREDEFINED1_FILE_STRING );
	public static final String DEFAULT_PREDEFINED2_FILE_STRING = "resources/images/backgrounds/BlueSky.jpg";
	public static BufferedImage DEFAULT_PREDEFINED2_IMAGE = UiHelper.loadImage( DEFAULT_PREDEFINED2_FILE_STRING );
	public static final String DEFAULT_PREDEFINED3_FILE_STRING = "resources/images/backgrounds/Sky.jpg";
	public static BufferedImage DEFAULT_PREDEFINED3_IMAGE = UiHelper.loadImage( DEFAULT_PREDEFINED3_FILE_STRING );

	/**
	 * Rewritten by updateImageChoicePreview to the path of the current IMAGE_CHOICE: one of the
	 * three predefined paths, or USER_IMAGE_FILE_STRING.
	 */
	public static String IMAGE_FILE_STRING = DEFAULT_PREDEFINED1_FILE_STRING;

	public static final String DEFAULT_USER_IMAGE_FILE_STRING = "";
	/**
	 * Set by the Browse handler, only to the absolute path of a file that exists, and reset by
	 * restoreDefaults.
	 */
	public static String USER_IMAGE_FILE_STRING = DEFAULT_USER_IMAGE_FILE_STRING;

	//same as USER_IMAGE_FILE_STRING, but shown in the UI's file field.
	public static String USER_IMAGE_FILE_STRING_UI_ONLY = DEFAULT_USER_IMAGE_FILE_STRING;

	public enum
	ImageChoice
	{
		/**
		 * The radio labels do not follow the ordinal. PREDEF1 is "Hemispherical sky" and forces
		 * hemispherical mapping. PREDEF2 and PREDEF3 are the two spherical skies and force
		 * spherical mapping. USER_CHOICE returns to whatever mapping was last picked for it.
		 */
		PREDEF1,
		PREDEF2,
		PREDEF3,
		USER_CHOICE,
		;
	}

	public static final ImageChoice DEFAULT_IMAGE_CHOICE = ImageChoice.PREDEF3;
	public static ImageChoice IMAGE_CHOICE = DEFAULT_IMAGE_CHOICE;

	private JRadioButton radioImagePredefined1 = null;
	private JRadioButton radioImagePredefined2 = null;
	private JRadioButton radioImagePredefined3 = null;
	private JRadioButton radioImageUserChoice = null;
	private JLabel imagePreview = null;
	/**
	 * Static so that isUsingUserImage can read it without an instance; true exactly when the last
	 * preview refresh produced an image.
	 */
	private static boolean imagePreviewLoaded = false;
	/**
	 * Thumbnail bound: the longer side of the preview is scaled to this many pixels.
	 */
	private static final int IMAGE_PREVIEW_SIZE = 128;
	private JTextField userChoiceField = null;
	private JButton userChoiceButton = null;
	//-----

	//----- Help images.
	private JLabel helpim1;
	private JLabel helpim2;
	private JLabel helpim3;
	//-----

	//----- Static initialization.
		static {
			// Runs after GRADIENT_COLOR_1 and GRADIENT_COLOR_2 are initialized, because static
			// initializers execute in textual order and createGradientImage reads both colors.
			createGradientImage();
		}
	//-----

	public static Font BIGGER_FONT = new Font( "Arial", Font.PLAIN, 14 );


	/**
	 * Resets every edited setting to its default, but leaves lastUserChoiceMappingType and
	 * lastGradientMappingType as they are. It does not send the persistence notice or the full
	 * background redraw itself; resetAndUpdate and the Restore Defaults button add those steps.
	 */
	public static void
	restoreDefaults()
	{
		BACKGROUND_PAINT_TYPE = DEFAULT_BACKGROUND_PAINT_TYPE;

		// Fresh Color3f objects are built from the Color defaults; dealWithColor later edits
		// whichever object these fields hold at that time.
		SOLID_COLOR = new Color3f( DEFAULT_SOLID_COLOR );

		GRADIENT_COLOR_1 = new Color3f( DEFAULT_GRADIENT_COLOR_1 );
		GRADIENT_COLOR_2 = new Color3f( DEFAULT_GRADIENT_COLOR_2 );
		// The gradient image is rebuilt only after both colors are reset, since
		// createGradientImage reads them; then the client is asked to refresh the gradient
		// texture.
		createGradientImage();
			Ice3d.ice3dClient.rendererUpdateBackgroundGradientTexture();

		GRADIENT_ANGLE = DEFAULT_GRADIENT_ANGLE;

		IMAGE_CHOICE = DEFAULT_IMAGE_CHOICE;
		USER_IMAGE_FILE_STRING = DEFAULT_USER_IMAGE_FILE_STRING;
		USER_IMAGE_FILE_STRING_UI_ONLY = USER_IMAGE_FILE_STRING;
			// Passes a null file with persist false, the same call updateImageChoicePreview makes
			// when the user image file is missing.
			Ice3d.ice3dClient.getOrLoadUserChoiceBackgroundImage( null, false );
		BACKGROUND_MAPPING_TYPE = DEFAULT_BACKGROUND_MAPPING_TYPE;

		HORZ_TILE = DEFAULT_HORZ_TILE;
		VERT_TILE = DEFAULT_VERT_TILE;

		/* Update grid coloring for the new background. */
		Ice3dBaseClass.checkColorForGrid();

		// Before the first showDialog there is no window to refresh. showDialog copies the statics
		// into the widgets anyway when it creates the window.
		if ( bgndDialog != null ) {
			bgndDialog.updateDialogItemsAccordingToOptions();
		}
	}

	public static void
	resetAndUpdate()
	{
		// For callers outside the window: resets, then asks the client to redraw the background,
		// without the persistedItemStateChanged notice that the button path adds.
		restoreDefaults();
		Ice3d.ice3dClient.rendererUpdateBackgroundAccordingToOptions();
	}

	/**
	 * Private, so the only instance comes from showDialog. Every panel uses a null layout with
	 * absolute bounds. Widget states are not set here; updateDialogItemsAccordingToOptions fills
	 * them in, and showDialog calls it right after construction.
	 */
	private
	BackgroundsDialog()
	{

		setResizable( false );

		// Must come before the layout code, because the separators and the bottom buttons derive
		// their widths and positions from getWidth(), which is 640 only after this call.
		setSize( 640, 480 );

		setTitle( "Sky/Background" );

		Color BG = Color.white;
		getContentPane().setBackground( BG );

		setIconImage( Ice3d.ice3dClient.getBackgroundsDialogIcon() );

		int CUR_HEIGHT;
		int MARGIN = 10;

		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout( null );
		mainPanel.setBackground( BG );
		mainPanel.setBounds( 0, 0, 640, 480 );

			/* Top panel, for paint types and shape types. ======================================================================================== */
			CUR_HEIGHT = MARGIN;
			final int TOP_PANEL_HEIGHT = 210;
			final JPanel topPanel = new JPanel();
			topPanel.setLayout( null );
			topPanel.setBackground( BG );
			topPanel.setBounds( MARGIN, CUR_HEIGHT, 620, TOP_PANEL_HEIGHT );
			topPanel.setBorder( new TitledBorder( new EmptyBorder( 0, 0, 0, 0 ), "Choose Color, Gradient, or Image" ) );

				/* separator */
				CUR_HEIGHT = 0;
				JSeparator sep = new JSeparator();
				sep.setBounds( 175, CUR_HEIGHT + 7, getWidth() - 180, 20 );
				topPanel.add( sep );

			/* paint types  */
			CUR_HEIGHT += 20;
			radioBackgroundTypeColor = new JRadioButton( "Solid Color" );
			radioBackgroundTypeColor.setBackground( BG );
			radioBackgroundTypeColor.setFont( BIGGER_FONT );
			radioBackgroundTypeColor.setBounds( MARGIN, CUR_HEIGHT, 120, 20 );
			radioBackgroundTypeColor.addActionListener( this );
			topPanel.add( radioBackgroundTypeColor );

			// x positions shared by the top and bottom panels so that their rows line up. With
			// 120-pixel radios, columns[2] = 10 + 120 + 20 = 150 and columns[3] = 150 + 120 + 60 =
			// 330. columns[4] = 170 for the first gradient swatch, columns[5] = 170 + 64 + 10 =
			// 244 for the second, and columns[6] = 330 + 20 - 2 = 348 for the image panel.
			final int[] columns = new int[ 10 ];
			columns[ 0 ] = MARGIN;
			columns[ 1 ] = MARGIN * 3;
			columns[ 2 ] = MARGIN + radioBackgroundTypeColor.getWidth() + 20;

			radioBackgroundTypeGradient = new JRadioButton( "Gradient" );
			radioBackgroundTypeGradient.setBackground( BG );
			radioBackgroundTypeGradient.setFont( BIGGER_FONT );
			radioBackgroundTypeGradient.setBounds( columns[ 2 ], CUR_HEIGHT, 120, 20 );
			radioBackgroundTypeGradient.addActionListener( this );
			topPanel.add( radioBackgroundTypeGradient );

			columns[ 3 ] = columns[ 2 ] + radioBackgroundTypeGradient.getWidth() + 60;

			radioBackgroundTypeImage = new JRadioButton( "Image" );
			radioBackgroundTypeImage.setBackground( BG );
			radioBackgroundTypeImage.setFont( BIGGER_FONT );
			radioBackgroundTypeImage.setBounds( columns[ 3 ], CUR_HEIGHT, 120, 20 );
			radioBackgroundTypeImage.addActionListener( this );
			topPanel.add( radioBackgroundTypeImage );

			// Only the paint-type radios are grouped here. The mapping and image groups are built
			// at the end of the constructor, reusing this local variable.
			ButtonGroup group = new ButtonGroup();
			group.add( radioBackgroundTypeColor );
			group.add( radioBackgroundTypeGradient );
			group.add( radioBackgroundTypeImage );

			/* begin shape panel = same height as radio for paint types */
			CUR_HEIGHT += 30;

			/* solid color */
			buttonSolidColor = new JButton();
			// With content fill off and opacity on, setBackground paints the whole swatch button
			// in the chosen color.
			buttonSolidColor.setBounds( columns[ 1 ], CUR_HEIGHT, 64, 64 );
			buttonSolidColor.addActionListener( this );
			buttonSolidColor.setContentAreaFilled( false );
			buttonSolidColor.setOpaque( true );
			buttonSolidColor.setBorder( new LineBorder( Color.black, 1 ) );
			topPanel.add( buttonSolidColor );

			/* gradient color 1 */
			columns[ 4 ] = MARGIN + radioBackgroundTypeColor.getWidth() + 20 + MARGIN*2;
			buttonGradientColor1 = new JButton();
			buttonGradientColor1.setBounds( columns[ 4 ], CUR_HEIGHT, 64, 64 );
			buttonGradientColor1.addActionListener( this );
			buttonGradientColor1.setContentAreaFilled( false );
			buttonGradientColor1.setOpaque( true );
			buttonGradientColor1.setBorder( new LineBorder( Color.black, 1 ) ); 
			topPanel.add( buttonGradientColor1 );

			/* gradient color 2 */
			columns[ 5 ] = columns[ 4 ] + buttonGradientColor1.getWidth() + 10;
			buttonGradientColor2 = new JButton();
			buttonGradientColor2.setBounds( columns[ 5 ], CUR_HEIGHT, 64, 64 );
			buttonGradientColor2.addActionListener( this );
			buttonGradientColor2.setContentAreaFilled( false );
			buttonGradientColor2.setOpaque( true );
			buttonGradientColor2.setBorder( new LineBorder( Color.black, 1 ) );
			topPanel.add( buttonGradientColor2 );

			/* images */
			columns[ 6 ] = columns[ 3 ] + MARGIN*2 - 2;
			imagePanel = new JPanel();
			imagePanel.setLayout( null );
			imagePanel.setBackground( BG );
			imagePanel.setBounds( columns[ 6 ], CUR_HEIGHT, 260, 170 );
			// sky maps
			radioImagePredefined2 = new JRadioButton( "Spherical sky 1" );
			radioImagePredefined2.setBackground( BG );
			radioImagePredefined2.setBounds( 0, 0, 120, 20 );
			radioImagePredefined2.addActionListener( this );
			imagePanel.add( radioImagePredefined2 );
			radioImagePredefined3 = new JRadioButton( "Spherical sky 2" );
			radioImagePredefined3.setBackground( BG );
			radioImagePredefined3.setBounds( 0, 20, 120, 20 );
			radioImagePredefined3.addActionListener( this );
			imagePanel.add( radioImagePredefined3 );
			radioImagePredefined1 = new JRadioButton( "Hemispherical sky" );
			radioImagePredefined1.setBackground( BG );
			radioImagePredefined1.setBounds( 0, 40, 120, 20 );
			radioImagePredefined1.addActionListener( this );
			imagePanel.add( radioImagePredefined1 );
			// user choice
			radioImageUserChoice = new JRadioButton( "Choose your own" );
			radioImageUserChoice.setBackground( BG );
			radioImageUserChoice.setBounds( 0, 60, 120, 20 );
			radioImageUserChoice.addActionListener( this );
			imagePanel.add( radioImageUserChoice );
					// Browse and the path field sit under the radios at y 113 and 133. The field
					// is not editable, so a path can enter only through the file chooser.
					userChoiceButton = new JButton( "Browse..." );
					userChoiceButton.setBounds( 0, 113, 80, 20 );
					userChoiceButton.addActionListener( this );
					imagePanel.add( userChoiceButton );
					userChoiceField = new JTextField();
					userChoiceField.setBounds( 0, 133, imagePanel.getWidth() - 2, 20 );
					userChoiceField.setEditable( false );
					imagePanel.add( userChoiceField );
					imagePreview = new JLabel( "No preview yet" );
					imagePreview.setHorizontalAlignment( JLabel.CENTER );
					// The preview box starts at x 130, to the right of the 120-pixel radios, and
					// is IMAGE_PREVIEW_SIZE pixels square.
					imagePreview.setBounds( radioImagePredefined1.getWidth() + 10, 0, IMAGE_PREVIEW_SIZE, IMAGE_PREVIEW_SIZE );
					imagePreview.setBackground( BG );
					imagePanel.add( imagePreview );
					topPanel.add( imagePanel );

			/* swap colors */
			CUR_HEIGHT += 65;
			final BufferedImage swapImage = UiHelper.loadImage( "resources/images/backgrounds/swap18x18.png" );
			swapButton = new JButton();
			swapButton.setIcon( new ImageIcon( swapImage ) );
			// x = 170 + 64 - 12 + 5 = 227 at y 115, so the 24-pixel button straddles the 10-pixel
			// gap between the two gradient swatches, just below them.
			swapButton.setBounds( columns[ 4 ] + buttonGradientColor1.getWidth() - 12 + 5, CUR_HEIGHT, 24, 24 );
			swapButton.addActionListener( this );
			swapButton.setBackground( BG );
			topPanel.add( swapButton );

			mainPanel.add( topPanel );

			/* Bottom panel for shape type. ======================================================================================== */
			CUR_HEIGHT = MARGIN + topPanel.getHeight() + MARGIN;
			// The bottom panel starts at y = 10 + 210 + 10 = 230 and has the same 620-pixel width
			// as the top panel.
			bottomPanel = new JPanel();
			bottomPanel.setLayout( null );
			bottomPanel.setBounds( MARGIN, CUR_HEIGHT, topPanel.getWidth(), 170 );
			bottomPanel.setBackground( BG );
			bottomPanel.setBorder( new TitledBorder( new EmptyBorder( 0, 0, 0, 0 ), "Choose Shape" ) );

				/* separator */
				CUR_HEIGHT = 0;
				sep = new JSeparator();
				sep.setBounds( 80, CUR_HEIGHT + 7, getWidth() - 85, 20 );
				bottomPanel.add( sep );

				/* tile/mapping buttons */
				CUR_HEIGHT = MARGIN * 2;

				/* hemisphere option first */
				radioBackgroundMappingHemispherical = new JRadioButton( "Hemisphere" );
				radioBackgroundMappingHemispherical.setBackground( BG );
				radioBackgroundMappingHemispherical.setFont( BIGGER_FONT );
				radioBackgroundMappingHemispherical.setBounds( MARGIN, CUR_HEIGHT, 120, 20 );
				radioBackgroundMappingHemispherical.addActionListener( this );
				bottomPanel.add( radioBackgroundMappingHemispherical );
				radioBackgroundMappingSpherical = new JRadioButton( "Sphere" );
				radioBackgroundMappingSpherical.setBackground( BG );
				radioBackgroundMappingSpherical.setFont( BIGGER_FONT );
				radioBackgroundMappingSpherical.setBounds( columns[ 2 ], CUR_HEIGHT, 120, 20 );
				radioBackgroundMappingSpherical.addActionListener( this );
				bottomPanel.add( radioBackgroundMappingSpherical );
				//already bumped by sphere button; so, decrement:
				columns[ 3 ] -= 40;
				// After the decrement columns[3] is 290, so the wider Window Rectangle radio and
				// its help image start 40 pixels left of the Image radio above.
				radioBackgroundMappingWindow = new JRadioButton( "Window Rectangle" );
				radioBackgroundMappingWindow.setBackground( BG );
				radioBackgroundMappingWindow.setFont( BIGGER_FONT );
				radioBackgroundMappingWindow.setBounds( columns[ 3 ], CUR_HEIGHT, 160, 20 );
				radioBackgroundMappingWindow.addActionListener( this );
				bottomPanel.add( radioBackgroundMappingWindow );

				CUR_HEIGHT += 20;

				final BufferedImage hemi = UiHelper.loadImage( "resources/images/backgrounds/hemisphere.png" );
				final BufferedImage sphe = UiHelper.loadImage( "resources/images/backgrounds/sphere.png" );
				final BufferedImage rect = UiHelper.loadImage( "resources/images/backgrounds/rect.jpg" );
				helpim1 = new JLabel();
				helpim1.setBounds( MARGIN, CUR_HEIGHT, 128, 128 );
				helpim1.setIcon( new ImageIcon( hemi ) );
				bottomPanel.add( helpim1 );
				helpim2 = new JLabel();
				helpim2.setBounds( columns[ 2 ], CUR_HEIGHT, 128, 128 );
				helpim2.setIcon( new ImageIcon( sphe ) );
				bottomPanel.add( helpim2 );
				helpim3 = new JLabel();
				helpim3.setBounds( columns[ 3 ], CUR_HEIGHT + 10, 128, 80 );
				helpim3.setIcon( new ImageIcon( rect ) );
				helpim3.setBorder( new LineBorder( Color.lightGray ) );
				bottomPanel.add( helpim3 );

					/* repeat panel */
					columns[ 4 ] = columns[ 3 ] + helpim3.getWidth() + 10;
					// columns[4] is reused here as 290 + 128 + 10 = 428, no longer the gradient
					// swatch column; the angle panel below shares this x.
					repeatPanel = new JPanel();
					repeatPanel.setLayout( null );
					repeatPanel.setBounds( columns[ 4 ], CUR_HEIGHT, 180, 80 );
					repeatPanel.setBorder( new TitledBorder( "Repeat Tile" ) );
					repeatPanel.setBackground( BG );

					JLabel label;
					label = new JLabel( "Horizontally" );
					label.setBounds( MARGIN, MARGIN * 2, 60, 20 );
					repeatPanel.add( label );
					SpinnerModel numberModel = new SpinnerNumberModel( 1.0, 0.1, 1000, 0.1 );
					spinnerRepeatHorz = new JSpinner( numberModel );
					spinnerRepeatHorz.addChangeListener( this );
					spinnerRepeatHorz.setBounds( 70, MARGIN * 2, 60, 20 );
					repeatPanel.add( spinnerRepeatHorz );
					label = new JLabel( "time(s)" );
					label.setBounds( 70 + spinnerRepeatHorz.getWidth() + 2, MARGIN * 2, 50, 20 );
					repeatPanel.add( label );
					label = new JLabel( "time(s)" );
					label.setBounds( 70 + spinnerRepeatHorz.getWidth() + 2, MARGIN * 2 + 20, 50, 20 );
					repeatPanel.add( label );
					label = new JLabel( "Vertically" );
					label.setBounds( MARGIN, MARGIN * 2 + 20, 60, 20 );
					repeatPanel.add( label );
					numberModel = new SpinnerNumberModel( 1.0, 0.1, 1000, 0.1 );
					spinnerRepeatVert = new JSpinner( numberModel );
					spinnerRepeatVert.addChangeListener( this );
					spinnerRepeatVert.setBounds( 70, MARGIN * 2 + 20, 60, 20 );
					repeatPanel.add( spinnerRepeatVert );
					bottomPanel.add( repeatPanel );

				CUR_HEIGHT += 10 + repeatPanel.getHeight();

			/* angle panel */
			anglePanel = new JPanel();
			// Placed at y = 40 + 10 + 80 = 130 inside the bottom panel, directly under the repeat
			// panel.
			anglePanel.setLayout( null );
			anglePanel.setBackground( BG );
			anglePanel.setBounds( columns[ 4 ], CUR_HEIGHT, 100, 30 );
			label = new JLabel( "Angle" );
			label.setBounds( 0, 0, 30, 20 );
			anglePanel.add( label );
			numberModel = new SpinnerNumberModel( 0.0, -90.0, 90.0, 1.0 );
			spinnerAngle = new JSpinner( numberModel );
			spinnerAngle.addChangeListener( this );
			spinnerAngle.setBounds( label.getWidth(), 0, 60, 20 );
			anglePanel.add( spinnerAngle );
			bottomPanel.add( anglePanel );

			mainPanel.add( bottomPanel );

				/* separator */
				CUR_HEIGHT = MARGIN * 3
									  + topPanel.getHeight() +
									  bottomPanel.getHeight();
				// Separator at y = 30 + 210 + 170 = 410 across the window; the final buttons
				// follow at 420.
				sep = new JSeparator();
				sep.setBounds( MARGIN, CUR_HEIGHT, getWidth() - (MARGIN + MARGIN), 10 );
				mainPanel.add( sep );

				/* final buttons */
				CUR_HEIGHT += 10;
				restoreDefaults = new JButton( "Restore Defaults" );
				// Centers two 120-pixel buttons with a 20-pixel gap: x = (640 - 260) / 2 = 190 for
				// Restore Defaults and 190 + 120 + 20 = 330 for Close.
				restoreDefaults.setBounds( (getWidth() - (120*2 + MARGIN*2))/2, CUR_HEIGHT, 120, 20 );
				restoreDefaults.addActionListener( this );
				mainPanel.add( restoreDefaults );

				closeButton = new JButton( "Close" );
				closeButton.setBounds( 
											((getWidth() - (restoreDefaults.getWidth()*2 + MARGIN*2)) / 2)
														+ restoreDefaults.getWidth() + MARGIN*2,
											CUR_HEIGHT, 120, 20 );
				closeButton.addActionListener( this );
				mainPanel.add( closeButton );

		add( mainPanel );

		group = new ButtonGroup();
		group.add( radioBackgroundMappingSpherical );
		group.add( radioBackgroundMappingHemispherical );
		group.add( radioBackgroundMappingWindow );

		group = new ButtonGroup();
		group.add( radioImagePredefined1 );
		group.add( radioImagePredefined2 );
		group.add( radioImagePredefined3 );
		group.add( radioImageUserChoice );
	}

	/**
	 * Copies every static setting into the widgets. A programmatic setSelected on a radio fires no
	 * ActionEvent, so this does not re-enter actionPerformed. It ends with updateDependentPanels,
	 * which reads radio states, so that call must come after the radios are set.
	 */
	public void
	updateDialogItemsAccordingToOptions()
	{
		radioBackgroundTypeColor.setSelected( false );
		radioBackgroundTypeGradient.setSelected( false );
		radioBackgroundTypeImage.setSelected( false );
		switch ( BACKGROUND_PAINT_TYPE ) {
			case SOLID_COLOR: {
				radioBackgroundTypeColor.setSelected( true );
				break;
			}

			case GRADIENT: {
				radioBackgroundTypeGradient.setSelected( true );
				break;
			}

			case IMAGE: {
				radioBackgroundTypeImage.setSelected( true );
				break;
			}

			default: {
				break;
			}
		}

		radioBackgroundMappingSpherical.setSelected( false );
		radioBackgroundMappingHemispherical.setSelected( false );
		radioBackgroundMappingWindow.setSelected( false );
		switch ( BACKGROUND_MAPPING_TYPE ) {
			case SPHERICAL: {
				radioBackgroundMappingSpherical.setSelected( true );
				break;
			}
			case HEMISPHERICAL: {
				radioBackgroundMappingHemispherical.setSelected( true );
				break;
			}
			case WINDOW: {
				radioBackgroundMappingWindow.setSelected( true );
				break;
			}
			default: {
				break;
			}
		}

		radioImagePredefined1.setSelected( false );
		radioImagePredefined2.setSelected( false );
		radioImagePredefined3.setSelected( false );
		radioImageUserChoice.setSelected( false );
		switch ( IMAGE_CHOICE ) {
			case PREDEF1: {
				radioImagePredefined1.setSelected( true );
				break;
			}

			case PREDEF2: {
				radioImagePredefined2.setSelected( true );
				break;
			}

			case PREDEF3: {
				radioImagePredefined3.setSelected( true );
				break;
			}

			case USER_CHOICE: {
				radioImageUserChoice.setSelected( true );
				break;
			}

			default: {
				break;
			}
		}

		buttonSolidColor.setBackground( SOLID_COLOR.get() );
		buttonGradientColor1.setBackground( GRADIENT_COLOR_1.get() );
		buttonGradientColor2.setBackground( GRADIENT_COLOR_2.get() );


		// setValue on a spinner whose value differs fires a ChangeEvent, so stateChanged writes
		// the same number back and notifies the client; an equal value fires nothing.
		spinnerAngle.setValue( new Double( GRADIENT_ANGLE ) );

		spinnerRepeatHorz.setValue( new Double( HORZ_TILE ) );
		spinnerRepeatVert.setValue( new Double( VERT_TILE ) );

		userChoiceField.setText( USER_IMAGE_FILE_STRING_UI_ONLY );
		// Refreshes the thumbnail and IMAGE_FILE_STRING with persist false.
		updateImageChoicePreview( false );

		updateDependentPanels();
	}

	/**
	 * Sets enablement from the radio states, not from the statics, and the order matters.
	 * repeatPanel is set first and is then skipped when the bottomPanel pass enables. anglePanel,
	 * which is also inside bottomPanel, is set last so that its own rule wins. Example: Gradient
	 * with Hemisphere leaves imagePanel and repeatPanel disabled, the mapping radios enabled and
	 * anglePanel disabled. Solid Color disables the whole bottom panel, repeatPanel included.
	 */
	private void
	updateDependentPanels()
	{
		if ( radioBackgroundTypeImage.isSelected() ) {
			setEnabledRecursive( imagePanel, true, null );
		} else {
			setEnabledRecursive( imagePanel, false, null );
		}
		if ( radioBackgroundMappingWindow.isSelected() ) {
			setEnabledRecursive( repeatPanel, true, null );
		} else {
			setEnabledRecursive( repeatPanel, false, null );
		}

		if ( radioBackgroundTypeColor.isSelected() ) {
			setEnabledRecursive( bottomPanel, false, null );
		} else {
			setEnabledRecursive( bottomPanel, true, repeatPanel );
		}

		if ( radioBackgroundMappingWindow.isSelected() && !radioBackgroundTypeColor.isSelected() ) {
			setEnabledRecursive( anglePanel, true, null );
		} else {
			setEnabledRecursive( anglePanel, false, null );
		}
	}

	/**
	 * Applies enabled to c and all its descendants, depth first, and skips a component equal to
	 * ignorePanel together with its whole subtree. When disabling, the three help images keep
	 * their enabled state. Every disabled component, help images included, gets a white
	 * background, and enabling does not restore an earlier background.
	 */
	public void
	setEnabledRecursive( final Component c, final boolean enabled, final JPanel ignorePanel )
	{
		if ( ignorePanel != null && c == ignorePanel ) {
			return;
		}

		/* help images are never disabled */
		if ( 
			enabled
								|| (
											!enabled && c != helpim1 && c != helpim2 && c != helpim3
										) ) {
			c.setEnabled( enabled );
		}

		if ( !enabled ) {
			c.setBackground( Color.white );
		}

		if ( c instanceof Container ) {
			final int count = (( Container )c).getComponentCount();
			for ( int i = 0; i < count; ++i ) {
				final Component child = (( Container )c).getComponent( i );
				setEnabledRecursive( child, enabled, ignorePanel );
			}
		}
	}

	/**
	 * True only for Image paint with the user choice and an image known to be loaded, either by
	 * the last preview refresh or according to the client.
	 */
	public static boolean
	isUsingUserImage()
	{
		boolean rv = false;

		if ( 
		BACKGROUND_PAINT_TYPE == BackgroundPaintType.IMAGE && IMAGE_CHOICE == BackgroundsDialog.ImageChoice.USER_CHOICE
				&& (imagePreviewLoaded || Ice3d.ice3dClient.backgroundUserImageLoaded()) ) {
			rv = true;
		}

		return rv;
	}

	/**
	 * Null until showDialog first runs.
	 */
	public static BackgroundsDialog
	getDialog()
	{
		return bgndDialog;
	}



	/**
	 * Creates the single window on first use. On every call it copies the current statics into the
	 * window before showing it, so changes made elsewhere, such as by resetAndUpdate, appear.
	 */
	public static BackgroundsDialog
	showDialog()
	{
		if ( bgndDialog == null ) {
			bgndDialog = new BackgroundsDialog();
		}

		bgndDialog.updateDialogItemsAccordingToOptions();

		bgndDialog.setVisible( true );

		return bgndDialog;
	}

	/**
	 * Does nothing before the window exists, so it never creates one.
	 */
	public static void
	tryToSetVisible( final boolean value )
	{
		if ( bgndDialog != null ) {
			bgndDialog.setVisible( value );
		}
	}


	/**
	 * Dispatches on the event source. Every branch that changes a setting ends with
	 * userChangedASettingSoUpdateDependentLogic; Close only hides the window.
	 */
	public void
	actionPerformed( final ActionEvent e )
	{
		if ( ( e.getSource() == radioBackgroundTypeColor )
				|| ( e.getSource() == radioBackgroundTypeGradient )
				|| (e.getSource() == radioBackgroundTypeImage ) ) {
			// Leaving Gradient saves its mapping in lastGradientMappingType, and entering Gradient
			// restores it. Example: Gradient with Window, then Image with PREDEF2, sets
			// lastGradientMappingType to WINDOW and the mapping to SPHERICAL; choosing Gradient
			// again selects WINDOW. Entering Image with USER_CHOICE leaves the mapping unchanged
			// in this branch.
			if (radioBackgroundTypeColor.isSelected()) {
				if (BACKGROUND_PAINT_TYPE == BackgroundPaintType.GRADIENT)
					lastGradientMappingType = BACKGROUND_MAPPING_TYPE;

				BACKGROUND_PAINT_TYPE = BackgroundPaintType.SOLID_COLOR;
			}
			else if (radioBackgroundTypeGradient.isSelected()) {
				BACKGROUND_PAINT_TYPE = BackgroundPaintType.GRADIENT;
				updateDependentBackgroundMappingType(lastGradientMappingType);
			}
			else if (radioBackgroundTypeImage.isSelected()) {
				if (BACKGROUND_PAINT_TYPE == BackgroundPaintType.GRADIENT)
					lastGradientMappingType = BACKGROUND_MAPPING_TYPE;

				BACKGROUND_PAINT_TYPE = BackgroundPaintType.IMAGE;
				// Entering Image with a predefined image forces the mapping that image is drawn
				// for; updateDependentBackgroundMappingType also selects the matching radio.
				if (IMAGE_CHOICE == ImageChoice.PREDEF1 && BACKGROUND_MAPPING_TYPE != BackgroundMappingType.HEMISPHERICAL) {
					BACKGROUND_MAPPING_TYPE = BackgroundMappingType.HEMISPHERICAL;
					updateDependentBackgroundMappingType(BACKGROUND_MAPPING_TYPE);
				}
				else if ((IMAGE_CHOICE == ImageChoice.PREDEF2 || IMAGE_CHOICE == ImageChoice.PREDEF3) && BACKGROUND_MAPPING_TYPE != BackgroundMappingType.SPHERICAL) {
					BACKGROUND_MAPPING_TYPE = BackgroundMappingType.SPHERICAL;
					updateDependentBackgroundMappingType(BACKGROUND_MAPPING_TYPE);
				}
			}

			/* Update grid coloring for the new background. */
			Ice3dBaseClass.checkColorForGrid();

			// Called after the mapping radio may have changed, because the repeat and angle panels
			// depend on it.
			updateDependentPanels();

			userChangedASettingSoUpdateDependentLogic();
		} else if ((e.getSource() == radioBackgroundMappingSpherical) || (e.getSource() == radioBackgroundMappingHemispherical) || (e.getSource() == radioBackgroundMappingWindow)) {
			if (radioBackgroundMappingSpherical.isSelected())
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.SPHERICAL;
			else if (radioBackgroundMappingHemispherical.isSelected())
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.HEMISPHERICAL;
			else if (radioBackgroundMappingWindow.isSelected())
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.WINDOW;

			// The per-mode memory is recorded only under Image with the user choice and under
			// Gradient; a mapping picked in any other state is not remembered.
			if (BACKGROUND_PAINT_TYPE == BackgroundPaintType.IMAGE && radioImageUserChoice.isSelected())
				lastUserChoiceMappingType = BACKGROUND_MAPPING_TYPE;
			if (BACKGROUND_PAINT_TYPE == BackgroundPaintType.GRADIENT)
				lastGradientMappingType = BACKGROUND_MAPPING_TYPE;

			/* Update grid coloring for the new background. */
			Ice3dBaseClass.checkColorForGrid();

			updateDependentPanels();

			userChangedASettingSoUpdateDependentLogic();
		} else if ((e.getSource() == radioImagePredefined1) || (e.getSource() == radioImagePredefined2) || (e.getSource() == radioImagePredefined3) || (e.getSource() == radioImageUserChoice)) {
			// A predefined image sets both the mapping radio and the static directly.
			// updateDependentPanels then re-evaluates the repeat and angle panels, because the
			// mapping may have left WINDOW.
			if (radioImagePredefined1.isSelected()) {
				IMAGE_CHOICE = ImageChoice.PREDEF1;
				radioBackgroundMappingHemispherical.setSelected( true );
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.HEMISPHERICAL;
				updateDependentPanels();
			} else if (radioImagePredefined2.isSelected()) {
				IMAGE_CHOICE = ImageChoice.PREDEF2;
				radioBackgroundMappingSpherical.setSelected( true );
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.SPHERICAL;
				updateDependentPanels();
			} else if (radioImagePredefined3.isSelected()) {
				IMAGE_CHOICE = ImageChoice.PREDEF3;
				radioBackgroundMappingSpherical.setSelected( true );
				BACKGROUND_MAPPING_TYPE = BackgroundMappingType.SPHERICAL;
				updateDependentPanels();
			} else if (radioImageUserChoice.isSelected()) {
				IMAGE_CHOICE = ImageChoice.USER_CHOICE;
				// The user image returns to the mapping last chosen while it was selected,
				// starting as SPHERICAL.
				updateDependentBackgroundMappingType(lastUserChoiceMappingType);
				updateDependentPanels();
			}

			// Runs for every image choice and updates IMAGE_FILE_STRING; for USER_CHOICE it also
			// asks the client to refresh the user texture.
			updateImageChoicePreview(false);

			userChangedASettingSoUpdateDependentLogic();
		} else if (e.getSource() == buttonSolidColor) {
			// dealWithColor edits the SOLID_COLOR object in place, so no reassignment is needed.
			// On cancel nothing changes, yet the grid check and the client notice still run.
			dealWithColor(buttonSolidColor, SOLID_COLOR, "Solid");

			/* Update grid coloring for the new background. */
			Ice3dBaseClass.checkColorForGrid();

			userChangedASettingSoUpdateDependentLogic();
		} else if (e.getSource() == buttonGradientColor1) {
			dealWithColor(buttonGradientColor1, GRADIENT_COLOR_1, "Gradient 1");

			/* Update grid coloring for the new background. */
			Ice3dBaseClass.checkColorForGrid();

			// The gradient image is rebuilt from the edited color before the client is asked to
			// refresh the gradient texture.
			createGradientImage();
			Ice3d.ice3dClient.rendererUpdateBackgroundGradientTexture();
			userChangedASettingSoUpdateDependentLogic();
		} else if (e.getSource() == buttonGradientColor2) {
			dealWithColor(buttonGradientColor2, GRADIENT_COLOR_2, "Gradient 2");

			/* Update grid coloring for the new background. */
			Ice3dBaseClass.checkColorForGrid();

			createGradientImage();
			Ice3d.ice3dClient.rendererUpdateBackgroundGradientTexture();
			userChangedASettingSoUpdateDependentLogic();
		} else if (e.getSource() == swapButton) {
			// Swaps the references, not the components. Color(float, float, float) accepts
			// components from 0 to 1, which holds here because the Color3f values come from a
			// Color or from division by 255.
			Color3f tmp = GRADIENT_COLOR_1;
			GRADIENT_COLOR_1 = GRADIENT_COLOR_2;
			GRADIENT_COLOR_2 = tmp;
			buttonGradientColor1.setBackground( new Color( GRADIENT_COLOR_1.x, GRADIENT_COLOR_1.y, GRADIENT_COLOR_1.z ) );
			buttonGradientColor2.setBackground( new Color( GRADIENT_COLOR_2.x, GRADIENT_COLOR_2.y, GRADIENT_COLOR_2.z ) );

			createGradientImage();
			Ice3d.ice3dClient.rendererUpdateBackgroundGradientTexture();

			userChangedASettingSoUpdateDependentLogic();
		} else if (e.getSource() == userChoiceButton) {
			// The list is limited to what ImageFileFilter accepts, with the all-files filter
			// removed, and the chooser starts at the path in the field when there is one. The new
			// path is taken only on approval and only if the file exists; otherwise nothing
			// changes.
			final JFileChooser chooser = new JFileChooser();
			chooser.setDialogTitle( "Choose a Background Image" );
			final FileFilter filter = new ImageFileFilter();
			chooser.setFileFilter( filter );
			chooser.setAcceptAllFileFilterUsed( false );
			String userChoice = userChoiceField.getText();
			if ((userChoice != null) && (userChoice.length() > 0)) {
				chooser.setSelectedFile(new File(userChoice));
			}
			int returnVal = chooser.showSaveDialog(Ice3d.ice3dClient.getBackgroundsDialogParent());
			if (returnVal == JFileChooser.APPROVE_OPTION) {
				File newFile = chooser.getSelectedFile();
				if (newFile.exists()) {
					userChoice = newFile.getAbsolutePath();
					USER_IMAGE_FILE_STRING = userChoice;
					USER_IMAGE_FILE_STRING_UI_ONLY = userChoice;
					userChoiceField.setText(userChoice);
					// The radios are set by hand because Browse can be used while a predefined
					// image is selected. persist is true here, unlike the refreshes triggered by
					// radio clicks.
					radioImagePredefined1.setSelected(false);
					radioImagePredefined2.setSelected(false);
					radioImagePredefined3.setSelected(false);
					radioImageUserChoice.setSelected(true);
					IMAGE_CHOICE = ImageChoice.USER_CHOICE;
					updateImageChoicePreview(true);

					userChangedASettingSoUpdateDependentLogic();
				}
			}
		} else if (e.getSource() == restoreDefaults) {
			// both restore these logic settings and also refresh this dialog's UI
			BackgroundsDialog.restoreDefaults();

			userChangedASettingSoUpdateDependentLogic();
		}
		else if (e.getSource() == closeButton) {
			setVisible( false );
		}
	}

	/**
	 * Sets the static and selects the matching radio; its ButtonGroup clears the others. No
	 * ActionEvent is fired, so callers run updateDependentPanels themselves when the panels must
	 * follow.
	 */
	private void
	updateDependentBackgroundMappingType(final BackgroundMappingType lastType)
	{
		BACKGROUND_MAPPING_TYPE = lastType;
		if (lastType == BackgroundMappingType.HEMISPHERICAL)
			radioBackgroundMappingHemispherical.setSelected( true );
		else if (lastType == BackgroundMappingType.SPHERICAL)
			radioBackgroundMappingSpherical.setSelected( true );
		else if (lastType == BackgroundMappingType.WINDOW)
			radioBackgroundMappingWindow.setSelected( true );
	}

	/**
	 * Picks the image for IMAGE_CHOICE, updates IMAGE_FILE_STRING, and shows a thumbnail whose
	 * longer side is 128 pixels with the aspect kept. Examples: 1024 by 512 gives aspect 2.0 and a
	 * 128 by 64 thumbnail, and 600 by 800 gives aspect 0.75 and 96 by 128. A square image takes
	 * the else branch and gives 128 by 128. persist reaches the client only for USER_CHOICE.
	 */
	private void
	updateImageChoicePreview(final boolean persist)
	{
		BufferedImage im = null;
		switch ( IMAGE_CHOICE ) {
			case PREDEF1: {
				IMAGE_FILE_STRING = DEFAULT_PREDEFINED1_FILE_STRING;
				im = DEFAULT_PREDEFINED1_IMAGE;
				break;
			}

			case PREDEF2: {
				IMAGE_FILE_STRING = DEFAULT_PREDEFINED2_FILE_STRING;
				im = DEFAULT_PREDEFINED2_IMAGE;
				break;
			}

			case PREDEF3: {
				IMAGE_FILE_STRING = DEFAULT_PREDEFINED3_FILE_STRING;
				im = DEFAULT_PREDEFINED3_IMAGE;
				break;
			}

			case USER_CHOICE: {
				IMAGE_FILE_STRING = USER_IMAGE_FILE_STRING;
				final File imFile = new File( IMAGE_FILE_STRING );
				if ( imFile != null && imFile.exists() ) {
					im = Ice3d.ice3dClient.getOrLoadUserChoiceBackgroundImage( imFile, persist );
				} else {
					// A missing file is passed as null, with the same persist flag.
					im = Ice3d.ice3dClient.getOrLoadUserChoiceBackgroundImage( null, persist );
				}
				break;
			}

			default: {
				break;
			}
		}

		if ( im != null ) {
			final int w = im.getWidth();
			final int h = im.getHeight();
			final float aspect = (( float )w) / h;
			int small_w, small_h;
			if ( w > h ) {
				small_w = IMAGE_PREVIEW_SIZE;
				small_h = ( int )(small_w / aspect);
			} else {
				small_h = IMAGE_PREVIEW_SIZE;
				small_w = ( int )(small_h * aspect);
			}
			BufferedImage small = new BufferedImage( small_w, small_h, BufferedImage.TYPE_INT_ARGB );
			Graphics g = small.getGraphics();
			g.drawImage( im.getScaledInstance( small_w, small_h, java.awt.Image.SCALE_SMOOTH ), 0, 0, null );
			// The client decides whether the thumbnail is flipped top to bottom before display.
			if ( Ice3d.ice3dClient.backgroundFlipPreviewImage() ) {
				ImageUtilities.flipVertical( small );
			}
			imagePreview.setIcon( new ImageIcon( small ) );
			imagePreview.setText( null );
			imagePreview.setHorizontalAlignment( JLabel.LEFT );
			// Read by isUsingUserImage.
			imagePreviewLoaded = true;
			imagePreview.setBorder( null );
		} else {
			imagePreview.setBorder( new LineBorder( Color.black, 1 ) );
			imagePreview.setIcon( null );
			imagePreview.setText( "No preview yet" );
			imagePreview.setHorizontalAlignment( JLabel.CENTER );
			imagePreviewLoaded = false;
		}

		// The user texture refresh runs whether or not a preview image was obtained.
		if ( IMAGE_CHOICE == ImageChoice.USER_CHOICE ) {
			Ice3d.ice3dClient.rendererUpdateBackgroundUserChoiceTexture();
		}
	}

	/**
	 * Opens a modal color chooser seeded with the current color. On cancel the chooser returns
	 * null and nothing changes. Otherwise the Color3f passed in is edited in place, with each 0 to
	 * 255 channel divided by 255 (so 51 becomes 0.2), and the swatch button takes the new color.
	 */
	private void
	dealWithColor(final JButton buttonColor, final Color3f colorToChange, final String whichColor)
	{
		Color newColor = JColorChooser.showDialog(
																							this,
																							"Choose " + whichColor + " Color",
																							new Color( colorToChange.x, colorToChange.y, colorToChange.z ) );

		if ( newColor != null ) { // user picked one
			colorToChange.x = newColor.getRed() / 255.0f;
			colorToChange.y = newColor.getGreen() / 255.0f;
			colorToChange.z = newColor.getBlue() / 255.0f;
			buttonColor.setBackground( newColor );
		}
	}

	public static BufferedImage
	getGradientImage()
	{
		// Builds the image on demand if it is missing; the static initializer normally builds it
		// already.
		if ( gradientImage == null ) {
			createGradientImage();
		}
		return gradientImage;
	}

	public static void
	createGradientImage()
	{
		// Every column is the same; each row blends the two colors linearly with weight f1 = y /
		// 255 for color 1, so row 0 is pure color 2 and row 255 pure color 1. Example: color 1 red
		// (1,0,0), color 2 black, row 128: f1 is about 0.502, so r = (int)(255 × 0.502) = 128 and
		// g = b = 0. ALPHA's 255 is both the opaque alpha and the scale from 0 to 1 floats to 0 to
		// 255 channels.
		final BufferedImage bi = new BufferedImage( 256, 256, BufferedImage.TYPE_INT_ARGB );
		final int ALPHA = 255;
		for ( int y = 0; y < 256; ++y ) {
			double f1 = y / 255.0;
			double f2 = 1.0 - f1;
			for ( int x = 0; x < 256; ++x ) {
				final int r = ( int )(ALPHA * ((GRADIENT_COLOR_1.x * f1) + (GRADIENT_COLOR_2.x * f2)));
				final int g = ( int )(ALPHA * ((GRADIENT_COLOR_1.y * f1) + (GRADIENT_COLOR_2.y * f2)));
				final int b = ( int )(ALPHA * ((GRADIENT_COLOR_1.z * f1) + (GRADIENT_COLOR_2.z * f2)));
				final int pixel = ((ALPHA & 0xff) << 24) |
													((r & 0xff) << 16) |
													((g & 0xff) << 8) |
													(b & 0xff);
				bi.setRGB( x, y, pixel );
			}
		}
		// The static is replaced only after all rows are written, so code reading it before this
		// line still gets the previous image.
		gradientImage = bi;
	}

	public void
	stateChanged( final ChangeEvent e )
	{
		// Each spinner updates its static only when the value is a Double, which all three models
		// produce because they were built with double values.
		if ( e.getSource() == spinnerAngle ) {
			final Object value = spinnerAngle.getValue();
			if ( value instanceof Double ) {
				GRADIENT_ANGLE = ( float )((( Double )value ).doubleValue());
				userChangedASettingSoUpdateDependentLogic();
			}
		} else if ( e.getSource() == spinnerRepeatHorz ) {
			final Object value = spinnerRepeatHorz.getValue();
			if ( value instanceof Double ) {
				HORZ_TILE = ( float )((( Double )value ).doubleValue());
				userChangedASettingSoUpdateDependentLogic();
			}
		} else if ( e.getSource() == spinnerRepeatVert ) {
			final Object value = spinnerRepeatVert.getValue();
			if ( value instanceof Double ) {
				VERT_TILE = ( float )((( Double )value ).doubleValue());
				userChangedASettingSoUpdateDependentLogic();
			}
		}
	}

	private void
	userChangedASettingSoUpdateDependentLogic()
	{
		// Common ending of every settings change: the persistence notice first, then the
		// background redraw.
		Ice3d.ice3dClient.persistedItemStateChanged();
		Ice3d.ice3dClient.rendererUpdateBackgroundAccordingToOptions();
	}


	public static void
	calcUCoordFromHorzTile(final float[] u_minmax)
	{
		// Fills u_minmax[0] and u_minmax[1] with the horizontal texture range, so the array needs
		// at least two slots. A whole repeat count maps from 0 to HORZ_TILE, and a fractional
		// count is centered by shifting both ends by half its fractional part. Example: HORZ_TILE
		// 2.5 gives partial 0.5, halved to 0.25, so u runs from -0.25 to 2.25, still a span of
		// 2.5; HORZ_TILE 3 gives 0 to 3.
		float partial = (HORZ_TILE - ( int )HORZ_TILE);
		if ( partial != 0.0f ) {
			partial /= 2.0f;
			u_minmax[ 0 ] = -partial; //etc below
			u_minmax[ 1 ] = HORZ_TILE - partial;
		} else {
			u_minmax[ 0 ] = 0.0f;
			u_minmax[ 1 ] = HORZ_TILE;
		}
	}


	public static void
	calcVCoordFromVertTile(final float[] v_minmax)
	{
		// Same rule vertically: VERT_TILE 1.5 gives v from -0.25 to 1.25, and VERT_TILE 1 gives 0
		// to 1.
		float partial = (VERT_TILE - ( int )VERT_TILE);
		if ( partial != 0.0f ) {
			partial /= 2.0f;
			v_minmax[ 0 ] = -partial;
			v_minmax[ 1 ] = VERT_TILE - partial;
		} else {
			v_minmax[ 0 ] = 0.0f;
			v_minmax[ 1 ] = VERT_TILE;
		}
	}


	/* Enlarges the window rectangle so that it still covers the view when rotated by the angle. */
	public static void
	calcBackgroundRectForWindow( final float[] rect, final float aspect )
	{
		// rect[0] is the width and rect[1] the height; unrotated, the rectangle is 2 units tall
		// and 2 × aspect wide.
		rect[ 0 ] = aspect * 2.0f;
		rect[ 1 ] = 2.0f;
		// Angles within 0.1 degree of zero keep the base size. Otherwise the size becomes the
		// bounding box of the view rotated by the absolute angle, with 0.017453292 converting
		// degrees to radians. Example: aspect 1.5 at 30 degrees gives w 3 and h 2, so height = 2
		// cos 30° + 3 cos 60°, about 3.232, and width = 2 sin 30° + 3 sin 60°, about 3.598. The
		// sign of the angle does not change the size.
		if ( Math.abs( GRADIENT_ANGLE ) > 0.1 ) {
			final double world_w = aspect * 2.0f;
			final double world_h = 2.0;
			float alpha = Math.abs( GRADIENT_ANGLE );
			float beta = 90.0f - alpha;
			alpha *= 0.017453292f;
			beta  *= 0.017453292f;
			rect[ 1 ] = ( float )(world_h * Math.cos( alpha ) + world_w * Math.cos( beta ));
			rect[ 0 ] = ( float )(world_h * Math.sin( alpha ) + world_w * Math.sin( beta ));
		}
	}
}
