package app.group.model;

/**
 * One site contact kept on a profile.
 */
public class AlertEntry {

    public String name;
    public String email;
    public String phone;
    public String id;
    public String position;
}
