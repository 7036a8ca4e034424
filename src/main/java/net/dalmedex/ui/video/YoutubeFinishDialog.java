/*
 * A dialog shown after a video upload that displays the video's name and URL and offers four
 * actions: copy the URL to the system clipboard, open a prefilled mailto message, open the URL, or
 * hide the dialog. The URL and name live only in the read-only text field and the bold label, so
 * getUrl and getVideoName return whatever setUrl and setVideoName last wrote, initially "...". The
 * description is a separate field used only when building the share message. Each button reads
 * these values when it is clicked, so callers set them before the user can act on the dialog.
 */
package net.dalmedex.ui.video;

import java.awt.Font;
import java.awt.Frame;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

import javax.swing.GroupLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JTextField;
import javax.swing.LayoutStyle;
import javax.swing.WindowConstants;

import org.apache.log4j.Logger;

public class YoutubeFinishDialog extends JDialog {

    /**
     * Records the command line run by the share and view actions, and any IOException raised while
     * launching it.
     */
    private Logger logger = Logger.getLogger(YoutubeFinishDialog.class);

    /** Creates new form YoutubeFinishDialog */
    public YoutubeFinishDialog(Frame parent, boolean modal) {
        super(parent, modal);
        // Every getter, setter and action reads fields created in initComponents, so none of them
        // may run before this call returns.
        initComponents();
    }

    /** This method is called from within the constructor to
     * initialize the form.
     */
    // <editor-fold defaultstate="collapsed" desc="Generated Code">//GEN-BEGIN:initComponents
    private void initComponents() {

        jLabel1 = new JLabel();
        jLabel2 = new JLabel();
        // A JTextField rather than a label, made non-editable below, so the user can select the
        // URL text without changing the value the actions use.
        urllbl = new JTextField();
        sharebtn = new JButton();
        viewbtn = new JButton();
        copybtn = new JButton();
        okbtn = new JButton();
        modelnamelbl = new JLabel();

        urllbl.setEditable(false);

        // Closing the window disposes it, while OK only hides it, leaving a hidden dialog that can
        // be shown again.
        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

        // The html wrapper lets the long message wrap inside the 478-pixel width the layout gives
        // this label.
        jLabel1.setText("<html>Your video has been uploaded to YouTube.  It may be several minutes or hours before your video is processed and viewable, depending on YouTube's server load.</html>");

        jLabel2.setText("Video URL: ");

        // Placeholder until setUrl is called; copyURL would copy the literal "..." because it only
        // skips null or empty text.
        urllbl.setText("...");

        sharebtn.setText("Tell Someone");
        sharebtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                sharebtnActionPerformed(evt);
            }
        });

        viewbtn.setText("View");
        viewbtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                viewbtnActionPerformed(evt);
            }
        });

        copybtn.setText("Copy URL to Clipboard");
        copybtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                copyURL();
            }
        });

        okbtn.setText("OK");
        okbtn.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent evt) {
                okbtnActionPerformed(evt);
            }
        });

        modelnamelbl.setFont(new Font("Arial", Font.BOLD, 11));
        modelnamelbl.setText("...");

        GroupLayout layout = new GroupLayout(getContentPane());
        getContentPane().setLayout(layout);
        // Four stacked rows: the URL row with a fixed 450-pixel field, the right-aligned button
        // row, the name label, and the 478-pixel message.
        layout.setHorizontalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.LEADING)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel2)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(urllbl, GroupLayout.PREFERRED_SIZE, 450, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap(76, Short.MAX_VALUE))
                    .addGroup(GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                        .addComponent(copybtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(sharebtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                        .addComponent(viewbtn)
                        .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(okbtn)
                        .addContainerGap())
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(modelnamelbl)
                        .addContainerGap(473, Short.MAX_VALUE))
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 478, GroupLayout.PREFERRED_SIZE)
                        .addContainerGap())))
        );
        // The name sits 12 pixels below the top, the message is 37 pixels tall, and the URL row
        // keeps a 52-pixel gap beneath it so it stays above the buttons that share its trailing
        // group.
        layout.setVerticalGroup(
            layout.createParallelGroup(GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addGap(12, 12, 12)
                .addComponent(modelnamelbl)
                .addPreferredGap(LayoutStyle.ComponentPlacement.RELATED)
                .addComponent(jLabel1, GroupLayout.PREFERRED_SIZE, 37, GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(LayoutStyle.ComponentPlacement.UNRELATED)
                .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.TRAILING)
                            .addComponent(urllbl, GroupLayout.PREFERRED_SIZE, 19, GroupLayout.PREFERRED_SIZE)
                            .addComponent(jLabel2))
                        .addGap(52, 52, 52))
                    .addGroup(layout.createSequentialGroup()
                        .addGroup(layout.createParallelGroup(GroupLayout.Alignment.BASELINE)
                            .addComponent(okbtn)
                            .addComponent(viewbtn)
                            .addComponent(sharebtn)
                            .addComponent(copybtn))
                        .addContainerGap())))
        );
        // Sizes the window to the preferred sizes set by the layout above.
        pack();
    }// </editor-fold>//GEN-END:initComponents

    /**
     * Copies the current URL text; null or empty text leaves the clipboard untouched.
     */
    protected void copyURL() {
        String url = getUrl();
        if (url != null && url.length() > 0) {
            Clipboard cp = Toolkit.getDefaultToolkit().getSystemClipboard();
            // The null owner means no callback when another program later replaces the clipboard
            // contents.
            cp.setContents(new StringSelection(url), null);
        }
    }

    private void sharebtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_sharebtnActionPerformed
        // Builds a mailto URI with no recipient and with subject and body parameters; for a video
        // named "My Car" the subject becomes 'My%20Car' on YouTube.
        StringBuffer buf = new StringBuffer("mailto:?subject='");
        buf.append(encodeMailtoValue(getVideoName())).append("' on YouTube");
        buf.append("&body='");
        buf.append(encodeMailtoValue(getVideoName())).append("' is now on YouTube.");
        // %0D%0A is an encoded CR LF pair, so two of them leave a blank line in the body.
        buf.append("%0D%0A%0D%0A");
        // The description paragraph appears only when a non-empty description was set; null and ""
        // both omit it.
        if (description != null && !description.isEmpty()) {
            buf.append("Description: ").append(encodeMailtoValue(description)).append("%0D%0A%0D%0A");
        }
        buf.append("Watch it here: ");
        // The URL is percent-encoded as well, so a ':' and each '/' appear as %3A and %2F inside
        // the body text.
        buf.append(encodeMailtoValue(getUrl()));
        buf.append("%0D%0A%0D%0AEnjoy!");

        try {
            logger.info("running: explorer \"" + buf.toString() + "\"");
            // Passing an array hands the whole mailto string to explorer as a single argument
            // without shell splitting.
            Runtime.getRuntime().exec(new String[] {"explorer", buf.toString()});
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_sharebtnActionPerformed

    /**
     * Returns "" for null. URLEncoder uses form encoding, in which a space becomes '+', so '+' is
     * replaced with %20; a literal '+' in the input is already %2B and is not affected, e.g. "a
     * b+c" gives "a+b%2Bc", then "a%20b%2Bc".
     */
    private static String encodeMailtoValue(String value) {
        if (value == null) {
            return "";
        }
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException ex) {
            return "";
        }
    }

    private void okbtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_okbtnActionPerformed
        // Only hides the dialog; it is disposed solely through the window's close operation.
        setVisible(false);
    }//GEN-LAST:event_okbtnActionPerformed

    private void viewbtnActionPerformed(ActionEvent evt) {//GEN-FIRST:event_viewbtnActionPerformed
        try {
            // Only double quotes are replaced, with %22, and the rest of the URL is passed
            // unchanged as one argument.
            String url = getUrl().replace("\"", "%22");
            logger.info("running: explorer \"" + url + "\"");
            Runtime.getRuntime().exec(new String[] {"explorer", url});
        } catch (IOException ex) {
            logger.error(ex.getMessage(), ex);
        }
    }//GEN-LAST:event_viewbtnActionPerformed

    /**
     * @return the url
     */
    public String getUrl() {
        return urllbl.getText();
    }

    /**
     * @param url the url to set
     */
    public void setUrl(String url) {
        urllbl.setText(url);
    }

    /**
     * @return the videoName
     */
    public String getVideoName() {
        return modelnamelbl.getText();
    }

    /**
     * @param name the videoName to set
     */
    public void setVideoName(String name) {
        modelnamelbl.setText(name);
        // The window title follows the name, e.g. "Demo" gives "Demo successfully uploaded to
        // YouTube!".
        setTitle(name + " successfully uploaded to YouTube!");
    }

    /**
     * Defaults to empty, so the share message has no description paragraph until setDescription
     * supplies non-empty text.
     */
    private String description = "";

    /**
     * @return the description
     */
    public String getDescription() {
        return description;
    }

    /**
     * @param description the description to set
     */
    public void setDescription(String description) {
        this.description = description;
    }

    
    // Variables declaration - do not modify//GEN-BEGIN:variables
    private JLabel jLabel1;
    private JLabel jLabel2;
    private JLabel modelnamelbl;
    private JButton okbtn;
    private JButton sharebtn;
    private JTextField urllbl;
    private JButton viewbtn;
    private JButton copybtn;
    // End of variables declaration//GEN-END:variables
}
