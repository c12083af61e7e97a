package app.group.model;

/**
 * A value that names something, such as the owner of a record.
 */
public class Identifier {

    private String value = "";

    public void set(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
