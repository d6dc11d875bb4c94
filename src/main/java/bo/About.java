/*
 * Holds five strings that are fixed when the object is built and can only be read through getters,
 * since the class has no setters and no logic.
 */
package bo;

public class About {
    private String version;
    private String author;
    private String company;
    private String email;
    private String appCode;

    public About(String version, String author, String company, String email, String appCode) {
        this.version = version;
        this.author = author;
        this.company = company;
        this.email = email;
        this.appCode = appCode;
    }

    public String getVersion() {
        return version;
    }

    public String getAuthor() {
        return author;
    }

    public String getCompany() {
        return company;
    }

    public String getEmail() {
        return email;
    }

    public String getAppCode() {
        return appCode;
    }
}
