/*
 * Holds the timestamp settings that PDFSigner reads. When useTimestamp is true, tsaUrl must not be
 * blank, or signing returns false. The URL is trimmed before a TSA client is built from it.
 */
package bo;

/**
 * @purpose: cau hinh gan dau thoi gian (RFC 3161) cho chu ky PDF
 */
public class TSAConfig {
    private boolean useTimestamp;
    private String tsaUrl;

    public TSAConfig() {
    }

    public boolean isUseTimestamp() {
        return useTimestamp;
    }

    public void setUseTimestamp(boolean useTimestamp) {
        this.useTimestamp = useTimestamp;
    }

    public String getTsaUrl() {
        return tsaUrl;
    }

    public void setTsaUrl(String tsaUrl) {
        this.tsaUrl = tsaUrl;
    }

    @Override
    public String toString() {
        return "TSAConfig{" +
                "useTimestamp=" + useTimestamp +
                ", tsaUrl='" + tsaUrl + '\'' +
                '}';
    }
}
