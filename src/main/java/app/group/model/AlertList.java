package app.group.model;

import java.util.ArrayList;

/**
 * The site contacts kept on a profile.
 */
public class AlertList extends ArrayList<AlertEntry> {
}
