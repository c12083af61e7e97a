package app.group.model;

/**
 * What a member tells about itself.
 */
public class Profile {

    private final ProfileInfo info = new ProfileInfo();

    public ProfileInfo getInfo() {
        return info;
    }
}
