/*
 * Shows a list of CertInfo as a read-only, single-selection table and reports which row was
 * chosen. Each list entry always produces a row, blank when it or its CertificateBO is null, so
 * row index equals list index. No row sorter is installed and column reordering is off, so that
 * mapping holds while the user interacts.
 */
package usb;

import bo.CertificateBO;

import java.util.List;

import javax.swing.table.DefaultTableModel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import utils.GuiUtils;

/**
 * The certificate choice: one row per certificate of the list, in the list order; the first row is selected.
 */
public class SelectCertPanel extends javax.swing.JPanel {

    private static final Logger logger = LoggerFactory.getLogger(SelectCertPanel.class);

    private javax.swing.JLabel descLabel;
    private javax.swing.JTable certTable;
    private javax.swing.JScrollPane certScrollPane;

    public SelectCertPanel(List<CertInfo> certList) {
        GuiUtils.initLookAndFeel();
        initComponents(certList);
    }

    /**
     * @return the index in the list of the selected certificate, -1 when none
     */
    public int getSelectedCertIndex() {
        // getSelectedRow already returns -1 when no row is selected. The catch only adds logging
        // around the call.
        try {
            return certTable.getSelectedRow();
        } catch (Exception e) {
            logger.error(e.getMessage(), e);
        }
        return -1;
    }

    private void initComponents(List<CertInfo> certList) {
        String[] columns = {"Chủ sở hữu", "Số serial", "Nhà cung cấp", "Hiệu lực từ", "Hiệu lực đến"};
        // Overriding isCellEditable to false keeps every cell read-only while rows can still be
        // selected.
        DefaultTableModel model = new DefaultTableModel(columns, 0) {
            @Override
            public boolean isCellEditable(int row, int column) {
                return false;
            }
        };
        if (certList != null) {
            for (CertInfo certInfo : certList) {
                CertificateBO certBO = certInfo == null ? null : certInfo.getCertBO();
                if (certBO == null) {
                    // The placeholder row keeps later rows aligned with their list positions.
                    model.addRow(new Object[]{"", "", "", "", ""});
                } else {
                    model.addRow(new Object[]{certBO.getCn(), certBO.getSerialNumber(), certBO.getIssuerCn(),
                        certBO.getValidFrom(), certBO.getValidTo()});
                }
            }
        }

        descLabel = new javax.swing.JLabel("Chọn chứng thư số:");
        descLabel.setFont(new java.awt.Font("Dialog", 0, 12));

        certTable = new javax.swing.JTable(model);
        certTable.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);
        certTable.getTableHeader().setReorderingAllowed(false);
        // Guarded because selecting row 0 of an empty table would throw IllegalArgumentException.
        if (model.getRowCount() > 0) {
            certTable.setRowSelectionInterval(0, 0);
        }
        certScrollPane = new javax.swing.JScrollPane(certTable);

        setBackground(new java.awt.Color(255, 255, 255));
        setPreferredSize(new java.awt.Dimension(640, 180));
        setLayout(new java.awt.BorderLayout(0, 8));
        add(descLabel, java.awt.BorderLayout.NORTH);
        add(certScrollPane, java.awt.BorderLayout.CENTER);
    }
}
