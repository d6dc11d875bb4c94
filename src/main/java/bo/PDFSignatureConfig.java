package bo;

/**
 * @purpose: cau hinh chu ky PDF (ly do, dia diem, lien he)
 */
public class PDFSignatureConfig {
    private String contact;
    private String reason;
    private String location;

    public PDFSignatureConfig() {
    }

    /**
     * Cau hinh chu ky khong hien thi voi cac thong tin lien he, ly do, dia diem
     */
    public static PDFSignatureConfig generateDisplayConfigNoDisplay(String contact, String reason, String location) {
        PDFSignatureConfig config = new PDFSignatureConfig();
        config.setContact(contact);
        config.setReason(reason);
        config.setLocation(location);
        return config;
    }

    public String getContact() {
        return contact;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    public String getReason() {
        return reason;
    }

    public void setReason(String reason) {
        this.reason = reason;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location;
    }

    @Override
    public String toString() {
        // Logged by PDFSigner on every signing, so all three values end up in the log.
        return "PDFSignatureConfig{" +
                "contact='" + contact + '\'' +
                ", reason='" + reason + '\'' +
                ", location='" + location + '\'' +
                '}';
    }
}
