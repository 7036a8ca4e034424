package net.dalmedex.ui.cameras.bookmarks;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.FontMetrics;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.image.BufferedImage;
import java.util.ArrayList;

import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.ScrollPaneConstants;
import javax.swing.SwingUtilities;
import javax.swing.border.TitledBorder;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.icescenegraph.cameras.Camera;
import net.dalmedex.icescenegraph.cameras.bookmarks.Animation;
import net.dalmedex.icescenegraph.cameras.bookmarks.BookmarkScene;

/**
 * Dialog that shows the bookmarks of the client's current animation, holds the play options and
 * the play, pause and stop buttons. There is a single instance, created on first use by
 * getInstance or showDialog and kept in bookmarksDialog.
 */
public class
BookmarksDialog
extends JDialog
implements ActionListener, ItemListener
{
	//-----
	/// The dialog once created, null before.
	public static BookmarksDialog bookmarksDialog = null;
	//-----

	//----- Play options, read by the play thread and by Camera.showAnnotation.
	/// Play the bookmarks from last to first.
	public static volatile boolean PLAY_OPTIONS_REVERSE = false;

	/// Start over when the last bookmark is reached.
	public static volatile boolean PLAY_OPTIONS_REPEAT = false;

	/// Turn around at the end instead of stopping or starting over.
	public static volatile boolean PLAY_OPTIONS_PING_PONG = false;

	/// Show each bookmark's annotation during the play.
	public static volatile boolean PLAY_OPTIONS_SHOW_ANNOTATIONS = true;
	//-----

	//----- Play option check boxes; each one sets its flag above when toggled.
	final JCheckBox checkBoxReverse;
	final JCheckBox checkBoxRepeat;
	final JCheckBox checkBoxPingPong;
	final JCheckBox checkBoxShowAnnotations;
	//-----

	//----- Play buttons.
	final JButton buttonPlay;
	final JButton buttonPause;
	final JButton buttonStop;
	//-----

	/// Shows the bookmarks of the current animation: thumbnail with the name below it.
	public final JPanel scrollPanelAnim;

	private static final int MARGIN = 10;
	private static final int DIALOG_WIDTH = 640;


	/**
	 * Private, because getInstance creates the one instance and keeps it in bookmarksDialog. The
	 * layout is absolute, like the backgrounds dialog, and the dialog is packed around it.
	 */
	private
	BookmarksDialog()
	{
		super( Ice3d.ice3dClient.getBackgroundsDialogParent(), "Bookmarks", false );

		setResizable( false );

		setIconImage( Ice3d.ice3dClient.getBookmarksDialogIcon() );

		Color BG = Color.white;
		getContentPane().setBackground( BG );

		int CUR_HEIGHT = MARGIN;

		final JPanel mainPanel = new JPanel();
		mainPanel.setLayout( null );
		mainPanel.setBackground( BG );

			/* bookmarks of the current animation */
			scrollPanelAnim = new AnimationBookmarksPanel();
			scrollPanelAnim.setBackground( BG );
			final JScrollPane scrollPane = new JScrollPane( scrollPanelAnim,
																								ScrollPaneConstants.VERTICAL_SCROLLBAR_NEVER,
																								ScrollPaneConstants.HORIZONTAL_SCROLLBAR_ALWAYS );
			scrollPane.getViewport().setBackground( BG );
			final int scrollHeight = AnimationBookmarksPanel.PANEL_HEIGHT
														+ scrollPane.getHorizontalScrollBar().getPreferredSize().height
														+ 4;
			scrollPane.setBounds( MARGIN, CUR_HEIGHT, DIALOG_WIDTH - MARGIN*2, scrollHeight );
			mainPanel.add( scrollPane );

			/* play options */
			CUR_HEIGHT += scrollHeight + MARGIN;
			final JPanel optionsPanel = new JPanel();
			optionsPanel.setLayout( null );
			optionsPanel.setBackground( BG );
			optionsPanel.setBounds( MARGIN, CUR_HEIGHT, DIALOG_WIDTH - MARGIN*2, 50 );
			optionsPanel.setBorder( new TitledBorder( "Play Options" ) );

				checkBoxReverse = createCheckBox( "Reverse", PLAY_OPTIONS_REVERSE, 0, optionsPanel, BG );
				checkBoxRepeat = createCheckBox( "Repeat", PLAY_OPTIONS_REPEAT, 1, optionsPanel, BG );
				checkBoxPingPong = createCheckBox( "Ping-Pong", PLAY_OPTIONS_PING_PONG, 2, optionsPanel, BG );
				checkBoxShowAnnotations = createCheckBox( "Show Annotations", PLAY_OPTIONS_SHOW_ANNOTATIONS, 3, optionsPanel, BG );

			mainPanel.add( optionsPanel );

			/* play, pause and stop, centred */
			CUR_HEIGHT += optionsPanel.getHeight() + MARGIN;
			final int BUTTON_WIDTH = 90;
			int x = (DIALOG_WIDTH - (BUTTON_WIDTH*3 + MARGIN*2)) / 2;
			buttonPlay = createButton( "Play", x, CUR_HEIGHT, BUTTON_WIDTH, mainPanel );
			x += BUTTON_WIDTH + MARGIN;
			buttonPause = createButton( "Pause", x, CUR_HEIGHT, BUTTON_WIDTH, mainPanel );
			x += BUTTON_WIDTH + MARGIN;
			buttonStop = createButton( "Stop", x, CUR_HEIGHT, BUTTON_WIDTH, mainPanel );

			CUR_HEIGHT += buttonPlay.getHeight() + MARGIN;

		mainPanel.setPreferredSize( new Dimension( DIALOG_WIDTH, CUR_HEIGHT ) );
		add( mainPanel );
		pack();
		setLocationRelativeTo( getOwner() );

		updateDialogItemsAccordingToOptions();
	}

	private JCheckBox
	createCheckBox( final String text, final boolean selected, final int column, final JPanel panel, final Color bg )
	{
		final JCheckBox checkBox = new JCheckBox( text, selected );
		checkBox.setBackground( bg );
		checkBox.setBounds( MARGIN + column * 150, 20, 150, 20 );
		checkBox.addItemListener( this );
		panel.add( checkBox );
		return checkBox;
	}

	private JButton
	createButton( final String text, final int x, final int y, final int width, final JPanel panel )
	{
		final JButton button = new JButton( text );
		button.setBounds( x, y, width, 24 );
		button.addActionListener( this );
		panel.add( button );
		return button;
	}

	/**
	 * Creates the single dialog on first use, without showing it.
	 */
	public static synchronized BookmarksDialog
	getInstance()
	{
		if ( bookmarksDialog == null ) {
			bookmarksDialog = new BookmarksDialog();
		}
		return bookmarksDialog;
	}

	/**
	 * Creates the dialog if needed, refreshes it from the options and the play state, and shows
	 * it.
	 */
	public static BookmarksDialog
	showDialog()
	{
		final BookmarksDialog dialog = getInstance();

		dialog.updateDialogItemsAccordingToOptions();
		dialog.repaintPanelAnim();

		dialog.setVisible( true );

		return dialog;
	}

	/**
	 * Repaints the open dialog's thumbnails. Called from the screenshot thread, so the work is
	 * handed to the event thread and this returns at once.
	 */
	public static void
	refreshBookmarksDialog()
	{
		final BookmarksDialog dialog = bookmarksDialog;
		if ( dialog != null ) {
			SwingUtilities.invokeLater( new Runnable() {
				public void run()
				{
					dialog.repaintPanelAnim();
				}
			} );
		}
	}

	/**
	 * Lays out and repaints the bookmarks panel, which reads the current animation's bookmarks
	 * each time it paints. Both calls are safe from any thread.
	 */
	public void
	repaintPanelAnim()
	{
		scrollPanelAnim.revalidate();
		scrollPanelAnim.repaint();
	}

	/**
	 * Pushes the static play options into the check boxes and the play state into the buttons.
	 * setSelected fires itemStateChanged, which writes the same value back.
	 */
	private void
	updateDialogItemsAccordingToOptions()
	{
		checkBoxReverse.setSelected( PLAY_OPTIONS_REVERSE );
		checkBoxRepeat.setSelected( PLAY_OPTIONS_REPEAT );
		checkBoxPingPong.setSelected( PLAY_OPTIONS_PING_PONG );
		checkBoxShowAnnotations.setSelected( PLAY_OPTIONS_SHOW_ANNOTATIONS );

		if ( !Animation.isPlayingBookmarks() ) {
			stopGUIStateOfAllButtons();
		} else if ( Camera.isPaused() ) {
			pauseGUIStateOfAllButtons();
		} else {
			playGUIStateOfAllButtons();
		}
	}

	/**
	 * Stopped state: play enabled, pause and stop disabled. Called by the play thread when a play
	 * ends and by the client when a play is stopped. It only flips enabled flags, so it does not
	 * block and its result can be checked as soon as it returns.
	 */
	public void
	stopGUIStateOfAllButtons()
	{
		setGUIStateOfAllButtons( true, false, false );
	}

	/// Playing state: play disabled, pause and stop enabled.
	private void
	playGUIStateOfAllButtons()
	{
		setGUIStateOfAllButtons( false, true, true );
	}

	/// Paused state: play (which resumes) and stop enabled, pause disabled.
	private void
	pauseGUIStateOfAllButtons()
	{
		setGUIStateOfAllButtons( true, false, true );
	}

	private void
	setGUIStateOfAllButtons( final boolean play, final boolean pause, final boolean stop )
	{
		buttonPlay.setEnabled( play );
		buttonPause.setEnabled( pause );
		buttonStop.setEnabled( stop );
	}

	public void
	actionPerformed( final ActionEvent e )
	{
		if ( e.getSource() == buttonPlay ) {
			// The playing state is set before the call, so that a play thread which ends at once
			// sets the stopped state after it. If nothing is playing after the call (no bookmarks,
			// or the play already ended), the buttons return to the stopped state.
			playGUIStateOfAllButtons();
			Ice3d.ice3dClient.actionPlayBookmarks( Ice3d.ice3dClient.getCurrentAnimation() );
			if ( !Animation.isPlayingBookmarks() ) {
				stopGUIStateOfAllButtons();
			}
		} else if ( e.getSource() == buttonPause ) {
			Ice3d.ice3dClient.actionPausePlayBookmarks();
			pauseGUIStateOfAllButtons();
		} else if ( e.getSource() == buttonStop ) {
			Ice3d.ice3dClient.actionStopPlayBookmarks();
			stopGUIStateOfAllButtons();
		}
	}

	public void
	itemStateChanged( final ItemEvent e )
	{
		final Object source = e.getItemSelectable();
		if ( source == checkBoxReverse ) {
			PLAY_OPTIONS_REVERSE = checkBoxReverse.isSelected();
		} else if ( source == checkBoxRepeat ) {
			PLAY_OPTIONS_REPEAT = checkBoxRepeat.isSelected();
		} else if ( source == checkBoxPingPong ) {
			PLAY_OPTIONS_PING_PONG = checkBoxPingPong.isSelected();
		} else if ( source == checkBoxShowAnnotations ) {
			PLAY_OPTIONS_SHOW_ANNOTATIONS = checkBoxShowAnnotations.isSelected();
		}
	}

	/**
	 * Paints the current animation's bookmarks left to right, each thumbnail centred in a square
	 * cell with the bookmark's name below it. The list is read at every paint, so a repaint is
	 * enough to show changes; the preferred width follows the bookmark count for the scroll pane.
	 */
	private static class
	AnimationBookmarksPanel
	extends JPanel
	{
		static final int THUMB_SIZE = BookmarkScene.TARGET_DIMENSION;
		static final int NAME_HEIGHT = 20;
		static final int CELL_WIDTH = THUMB_SIZE + MARGIN;
		static final int PANEL_HEIGHT = MARGIN + THUMB_SIZE + NAME_HEIGHT + MARGIN;

		/**
		 * Copies the list through toArray, so that a list changed by another thread cannot throw
		 * here; null entries are skipped by the callers.
		 */
		private static Object[]
		getBookmarksToShow()
		{
			if ( Ice3d.ice3dClient == null ) {
				return new Object[ 0 ];
			}
			final ArrayList<BookmarkScene> bookmarks = Ice3d.ice3dClient.getCurrentAnimationBookmarks();
			if ( bookmarks == null ) {
				return new Object[ 0 ];
			}
			return bookmarks.toArray();
		}

		@Override
		public Dimension
		getPreferredSize()
		{
			final int count = getBookmarksToShow().length;
			return new Dimension( MARGIN + count * (CELL_WIDTH + MARGIN), PANEL_HEIGHT );
		}

		@Override
		protected void
		paintComponent( final Graphics g )
		{
			super.paintComponent( g );

			final FontMetrics fm = g.getFontMetrics();
			int x = MARGIN;
			for ( final Object o : getBookmarksToShow() ) {
				if ( !(o instanceof BookmarkScene) ) {
					continue;
				}
				final BookmarkScene bookmark = ( BookmarkScene )o;

				// Thumbnails are at most 128 on a side; larger ones are scaled down to fit.
				final BufferedImage thumbnail = bookmark.getThumbnail();
				if ( thumbnail != null ) {
					int w = thumbnail.getWidth();
					int h = thumbnail.getHeight();
					if ( w > THUMB_SIZE || h > THUMB_SIZE ) {
						final float scale = Math.min( (( float )THUMB_SIZE) / w, (( float )THUMB_SIZE) / h );
						w = Math.max( 1, ( int )(w * scale) );
						h = Math.max( 1, ( int )(h * scale) );
					}
					final int ix = x + (CELL_WIDTH - w) / 2;
					final int iy = MARGIN + (THUMB_SIZE - h) / 2;
					g.drawImage( thumbnail, ix, iy, w, h, null );
					g.setColor( Color.lightGray );
					g.drawRect( ix - 1, iy - 1, w + 1, h + 1 );
				}

				final String name = bookmark.getName();
				if ( name != null ) {
					g.setColor( Color.black );
					final int tx = x + Math.max( 0, (CELL_WIDTH - fm.stringWidth( name )) / 2 );
					final Graphics clip = g.create( x, MARGIN + THUMB_SIZE, CELL_WIDTH, NAME_HEIGHT );
					clip.drawString( name, tx - x, fm.getAscent() + 2 );
					clip.dispose();
				}

				x += CELL_WIDTH + MARGIN;
			}
		}
	}
}
