/*
 * Swing panel that asks the user for a token PIN, with an icon on the left and a description line
 * above a masked PIN field on the right. Callers read the entry with getPIN and clear it with
 * resetForm; both log and swallow any exception instead of throwing.
 */
package usb;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GuiUtils;

public class CheckPinPanel extends javax.swing.JPanel {
    
    private static final Logger logger = LoggerFactory.getLogger(CheckPinPanel.class);

    private javax.swing.JLabel descLabel;
    private javax.swing.JLabel pinLabel;
    private javax.swing.JPasswordField pinTxt;
    private javax.swing.JLabel pluginIconLabel;
    
    /**
     * Clears the field so that a reused panel does not show the previous PIN.
     */
    public void resetForm() {
        try {
            pinTxt.setText("");
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
    }
    
    /**
     * Copies the field's characters into a new String; an empty field gives an empty string, and
     * null comes back only when reading the field throws.
     */
    public String getPIN() {
        try {
            return new String(pinTxt.getPassword());
        } catch (Exception e) {
        	logger.error(e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * GuiUtils.initLookAndFeel runs before the components are built, so whatever it configures is
     * in place when they are created.
     */
    public CheckPinPanel() {
    	 GuiUtils.initLookAndFeel();
    	initComponents();
    }
    
    private void initComponents() {
        pluginIconLabel = new javax.swing.JLabel();
        descLabel = new javax.swing.JLabel();
        pinLabel = new javax.swing.JLabel();
        pinTxt = new javax.swing.JPasswordField();

        setBackground(new java.awt.Color(255, 255, 255));
        setMinimumSize(new java.awt.Dimension(400, 80));
        setPreferredSize(new java.awt.Dimension(400, 80));

        // The image is loaded from the classpath root; if it is absent, getResource returns null
        // and building the ImageIcon fails.
        pluginIconLabel.setIcon(new javax.swing.ImageIcon(getClass().getResource("/images/viettel_signature_plugin.png")));

        // Style 0 is Font.PLAIN; the text tells the user that their PIN now needs to be checked.
        descLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        descLabel.setText("Bây giờ cần kiểm tra mã PIN của bạn:");

        pinLabel.setFont(new java.awt.Font("Dialog", 0, 12));
        pinLabel.setText("Mã PIN:");

        javax.swing.GroupLayout layout = new javax.swing.GroupLayout(this);
        this.setLayout(layout);
        // The icon is fixed at 93 pixels wide, followed by a column with the description above a
        // row of the label and a 217-pixel PIN field; the trailing gap takes any extra width.
        layout.setHorizontalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(layout.createSequentialGroup()
                .addContainerGap()
                .addComponent(pluginIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 93, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.RELATED)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
                    .addComponent(descLabel)
                    .addGroup(layout.createSequentialGroup()
                        .addComponent(pinLabel)
                        .addPreferredGap(javax.swing.LayoutStyle.ComponentPlacement.UNRELATED)
                        .addComponent(pinTxt, javax.swing.GroupLayout.PREFERRED_SIZE, 217, javax.swing.GroupLayout.PREFERRED_SIZE)))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
        );
        // Vertically, gaps of 10 and 18 pixels place the description and the PIN row, whose label
        // and field share a baseline, while the 72-pixel icon stays at the top.
        layout.setVerticalGroup(
            layout.createParallelGroup(javax.swing.GroupLayout.Alignment.LEADING)
            .addGroup(javax.swing.GroupLayout.Alignment.TRAILING, layout.createSequentialGroup()
                .addGap(10, 10, 10)
                .addComponent(descLabel)
                .addGap(18, 18, 18)
                .addGroup(layout.createParallelGroup(javax.swing.GroupLayout.Alignment.BASELINE)
                    .addComponent(pinLabel)
                    .addComponent(pinTxt, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE, javax.swing.GroupLayout.PREFERRED_SIZE))
                .addContainerGap(javax.swing.GroupLayout.DEFAULT_SIZE, Short.MAX_VALUE))
            .addGroup(layout.createSequentialGroup()
                .addComponent(pluginIconLabel, javax.swing.GroupLayout.PREFERRED_SIZE, 72, javax.swing.GroupLayout.PREFERRED_SIZE)
                .addGap(0, 0, Short.MAX_VALUE))
        );

    }
}
