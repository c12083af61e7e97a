package app.group.model;

/**
 * A member's description: its category.
 */
public class ProfileInfo {

    private String category = "";

    public void setCategory(String category) {
        this.category = category;
    }
}
