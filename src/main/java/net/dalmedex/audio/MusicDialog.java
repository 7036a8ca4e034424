/*
 * Lets the user stage a background MP3 for the scene, preview it, and then apply or drop the
 * choice. Add runs chooseMP3, which stores the picked path in previewfilepath and loads it into
 * the PreviewAudioPlayer, while Remove only sets the removing flag. Nothing reaches
 * SceneAudioPlayer until Accept, which applies the staged file or clears the music and then
 * notifies the client. Cancel and the window close button only drop the staged state. Every show
 * or hide refreshes the label from the scene player's current file.
 */
package net.dalmedex.audio;

import java.io.File;
import java.io.IOException;

import javax.swing.JButton;
import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JSeparator;

import net.dalmedex.icescenegraph.Ice3d;
import net.dalmedex.ui.GradientPanel;

import org.apache.log4j.Logger;

public class MusicDialog extends javax.swing.JDialog {
    private static final Logger logger = Logger.getLogger(MusicDialog.class);
    public static MusicDialog musicDialog=null;
    private static String audioIsFor="BGM";
    /**
     * Set by Remove and read by Accept: when no file is staged, true makes Accept clear the scene
     * music and false leaves it as it is.
     */
    private boolean removing=false;
    private static final long serialVersionUID = -8851496585897430762L;
    
    /** Creates new form MusicDialog */
    public MusicDialog(java.awt.Frame parent, boolean modal) {
        super(parent, modal);
        initComponents();
        
       
    }
     /**
      * chooseMP3 counts a megabyte as 1,000,000 bytes, so a limit of 10 allows files up to
      * 9,999,999 bytes.
      */
     private static int MAXIMUM_AUDIO_FILE_SIZE_IN_MEGS= 10;
    /**
     * Canonical path of the staged file; the empty string means nothing is staged, and Accept,
     * Remove and Cancel all reset it to that.
     */
    private String previewfilepath="";
    /**
     * Plays the staged or current file inside the dialog only, and is purged whenever the dialog's
     * choice is settled.
     */
    private PreviewAudioPlayer previewer = new PreviewAudioPlayer();
  
    public void chooseMP3() {
            JFileChooser fc = Ice3d.ice3dClient.getFileChooser();

       
            MP3FileFilter ff = new MP3FileFilter();
            fc.setApproveButtonText("Publish with this");
            fc.setApproveButtonToolTipText("Publish with this");

            fc.setDialogTitle("Select an MP3 file");
            fc.setFileFilter(ff);
            int action = fc.showOpenDialog(this);
            File path = fc.getSelectedFile();
            try{
                // The path is used only when the user approved, so a cancelled chooser leaves the
                // staged file and the label untouched.
                if (path != null && action == JFileChooser.APPROVE_OPTION) {
                    // The comparison is strict: with a limit of 10, a file of 10,000,000 bytes is
                    // rejected and one of 9,999,999 bytes is accepted.
                    if(path.length()<MAXIMUM_AUDIO_FILE_SIZE_IN_MEGS*1000000){
                        // getCanonicalPath can throw before anything changes, so on that
                        // IOException the staged path, the label and the preview all stay as they
                        // were.
                        previewfilepath = path.getCanonicalPath();
                        filepathlbl.setText("<html><b>"+path.getName()+"</b></html>");
                        // The old preview is stopped and dropped first.
                        previewer.purge();
                        previewer.openMP3(previewfilepath); 
                        
                    }else{
                        JOptionPane.showMessageDialog(null,"<html>Please keep the filesize of your MP3 below "+MAXIMUM_AUDIO_FILE_SIZE_IN_MEGS+"MB. </html>","Audio File Size Exceeded",JOptionPane.ERROR_MESSAGE);
                    }
                        
                }
            }catch(IOException e){
                logger.error(e.getMessage(), e);
                
            }
      
    }
    
    /** This method is called from within the constructor to
     * initialize the form.
     */
    private void initComponents() {
        // The panel has no layout manager, so every control is placed with absolute bounds worked
        // out from this size and the margins below.
        int w = 400;
        int h = 280;
        
        
        setName("musicDialog"); // NOI18N
        setResizable(false);
        setTitle("Backgound Music Publisher");
        setSize(w, h);
        setDefaultCloseOperation(HIDE_ON_CLOSE);
        // Closing the window takes the same path as Cancel, so a staged file or removal is dropped
        // and the preview is purged.
        addWindowListener(new java.awt.event.WindowAdapter() {
            public void windowClosing(java.awt.event.WindowEvent e) {
                cancelbtnActionPerformed(null);
            }
        });
        
            panel = new GradientPanel();

            panel.setLayout(null);
            
            panel.setName("musicDialogPanel"); // NOI18N
            panel.setBounds(0, 0, w, h);
            
            int xmargin = 30;
            int ymargin = 30;
            
            filepathlbl = new JLabel();
            filepathlbl.setText("<html><b>No MP3 added...</b></html>");
            filepathlbl.setName("filepathlbl"); // NOI18N
            filepathlbl.setBounds(xmargin, ymargin, 300, 13);


            // The buttons sit one 18-pixel row below the label at y=30, which puts them at y=48.
            ymargin = 30+18;

            addbtn = new JButton();
            addbtn.setText("Add Background Music");
            addbtn.setName("addbtn"); // NOI18N
            addbtn.setBounds(xmargin, ymargin, 160, 25);

            addbtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                addbtnActionPerformed(evt);
        }
            });

            xmargin += 200;
            previewbtn = new JButton();
            previewbtn.setText("Preview");
            previewbtn.setName("previewbtn"); // NOI18N
            previewbtn.setBounds(xmargin, ymargin, 100, 25);

            previewbtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                previewbtnActionPerformed(evt);
        }
            });
            
            xmargin = 30;
            // The separator goes at 48+35=83 and Remove at 83+10=93.
            ymargin += 35;
            jSeparator1 = new JSeparator();
            jSeparator1.setName("jSeparator1"); // NOI18N
            jSeparator1.setBounds(xmargin, ymargin, 300, 5);
           
         
            ymargin += 10;
            removebtn = new JButton();
            removebtn.setText("Remove Background Music");
            removebtn.setName("removebtn"); // NOI18N
            removebtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                removebtnActionPerformed(evt);
        }
            });
            removebtn.setBounds(xmargin, ymargin, 180, 25);


            // Accept and Cancel are placed from the bottom-right corner: y=280-110=170, with
            // Accept at x=400-210=190 and Cancel at x=400-110=290.
            ymargin = h - 110;
            xmargin = w - 210;

            okbtn = new JButton();
            okbtn.setText("Accept");
            okbtn.setName("okbtn"); // NOI18N
            okbtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                okbtnActionPerformed(evt);
        }
            });
            okbtn.setBounds(xmargin, ymargin, 80, 25);
            
            xmargin = w - 110;
            cancelbtn = new JButton();
            cancelbtn.setText("Cancel");
            cancelbtn.setName("cancelbtn"); // NOI18N
            cancelbtn.addActionListener(new java.awt.event.ActionListener() {
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                cancelbtnActionPerformed(evt);
        }
            });
            cancelbtn.setBounds(xmargin, ymargin, 80, 25);
            
            
            xmargin = 30;
            ymargin += 35;
            closeinfolbl = new JLabel();
            closeinfolbl.setText("");
            closeinfolbl.setName("closeinfolbl"); // NOI18N
            closeinfolbl.setBounds(xmargin, ymargin, 300, 13);
            
        
        
            panel.add(addbtn);
            panel.add(cancelbtn);
            panel.add(closeinfolbl);
            panel.add(filepathlbl);
            panel.add(jSeparator1);
            panel.add(okbtn);
            panel.add(previewbtn);
            panel.add(removebtn);


            add(panel);

    }

    /**
     * Clearing removing means that a Remove followed by a cancelled chooser leaves nothing staged,
     * so Accept then changes nothing.
     */
    private void addbtnActionPerformed(java.awt.event.ActionEvent evt) {
        removing=false;
        chooseMP3();

    }

    /**
     * Acts as a toggle: only a STOPPED preview starts, and PLAYING, PAUSED and UNINITIALIZED (no
     * file opened) all lead to stop.
     */
    private void previewbtnActionPerformed(java.awt.event.ActionEvent evt) {
        if(previewer.getPlayerState().isStopped()){
            previewer.play();
        }else{
            previewer.stop();
        }
    }

    /**
     * The removal is only staged here, and the scene music keeps its file until Accept calls
     * clearBackgroundMusic.
     */
    private void removebtnActionPerformed(java.awt.event.ActionEvent evt) {
        removing= true;
        previewer.purge();
        previewfilepath="";
        filepathlbl.setText("<html><b>No MP3 added...</b></html>");         
    }

    /**
     * A staged path takes priority over removing, and if neither is set the scene music is left
     * alone. The preview is purged before and after, so no preview playback outlasts the dialog.
     */
    private void okbtnActionPerformed(java.awt.event.ActionEvent evt) {
        previewer.purge();
        SceneAudioPlayer player = SceneAudioPlayer.getInstance();
        if(!previewfilepath.equals("")){
            File f=new File(previewfilepath);
            // A staged file that no longer exists is skipped, but the staging is still cleared.
            if(f.exists()){
                player.setBgmFile(f);
                System.out.println("File exists. commencing apply.");
                // openBGM loads the file and leaves it STOPPED; it does not start playback.
                player.openBGM();
            }
            previewfilepath = "";
        }else if(removing){
            removing=false;
            previewfilepath="";
            System.out.println("Remove=true. Clearing BGM");
            clearBackgroundMusic(player);
        }
            
        previewer.purge();
        
        this.setVisible(false);        
        // The client is told its persisted state changed after every Accept, even when nothing was
        // applied.
        Ice3d.ice3dClient.persistedItemStateChanged();
    }
    /**
     * Lets code outside the dialog clear the scene music through the singleton player.
     */
    public static void clearBackgroundMusic(){
        clearBackgroundMusic(SceneAudioPlayer.getInstance());
    }
    private static void clearBackgroundMusic(SceneAudioPlayer player){
        // The file reference is dropped first, so after the reset checkBGMFile is false and
        // playBGM does nothing until a new file is set.
        player.nullifyBGMFile();
        player.stopAndResetBGM();    
    }
    
    private void cancelbtnActionPerformed(java.awt.event.ActionEvent evt) {
        // Closes the dialog, drops the staged choice and kills the preview of the mp3.
        previewer.purge();
        previewfilepath=""; removing=false;
        this.setVisible(false);
    }
    
    /**
     * Runs on every show and every hide. The label shows the scene player's current file, and that
     * file is opened in the previewer, whose openMP3 also stops the scene music. With no current
     * file, the label text differs from the text Remove shows.
     */
    public void setVisible(boolean vis){
        
        File bgmFile = SceneAudioPlayer.getInstance().getBgmFile();
        
        //refresh label 
        if(bgmFile!=null){
            filepathlbl.setText("<html><b>"+bgmFile.getName()+"</b></html>");
            
            try {
                this.previewer.openMP3(bgmFile.getCanonicalPath());
            } catch (IOException ex) {
                ex.printStackTrace();
            }   
        } else {
            filepathlbl.setText("<html><b>No Mp3 for this scene...</b></html>");
        }
        
           
        
        super.setVisible(vis);
        
    }
    
    // Variables declaration
    private JButton addbtn;
    
    private JLabel filepathlbl;
    private GradientPanel panel;
    private JSeparator jSeparator1;
    private JButton okbtn;
    private JButton previewbtn;
    private JButton removebtn;
    private JButton cancelbtn;
    private javax.swing.JLabel closeinfolbl;
    // End of variables declaration
}
