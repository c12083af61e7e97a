package app.group;

/**
 * A site contact form: name, email, phone, id, position and company, with the sender's header.
 * Fields left empty on the form stay null.
 */
public class ReportForm {

    private String name;
    private String email;
    private String phone;
    private String id;
    private String position;
    private String company;
    private String header;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getPosition() {
        return position;
    }

    public void setPosition(String position) {
        this.position = position;
    }

    public String getCompany() {
        return company;
    }

    public void setCompany(String company) {
        this.company = company;
    }

    public String getHeader() {
        return header;
    }

    public void setHeader(String header) {
        this.header = header;
    }

    /** Name, position and company, those that are set, joined by ", ". */
    public String toSummary() {
        StringBuilder summary = new StringBuilder();
        for (String part : new String[] {name, position, company}) {
            if (part != null) {
                summary.append(summary.length() > 0 ? ", " : "").append(part);
            }
        }
        return summary.toString();
    }
}
