/*
 * Lists the target's details as lines of text. A ClientSession target gives five labelled lines:
 * name, id, position, location state and battery. Any other non-null target gives its toString as
 * one line. A null target gives an empty list, which TargetFragment.reload shows as the "None"
 * text.
 */
package com.lornevex.android.apps.lifering.bottomsheet;

import java.util.ArrayList;
import java.util.List;

import app.group.model.ClientSession;

/** The sheet's info frame: a session's member, position, location state and battery. */
public class InfoFragment extends TargetFragment {

    public static InfoFragment newInstance(Object target) {
        return withTarget(new InfoFragment(), target);
    }

    @Override
    List<String> entries() {
        List<String> entries = new ArrayList<String>();
        if (target instanceof ClientSession) {
            ClientSession session = (ClientSession) target;
            entries.add("Name: " + session.getUser().getName());
            entries.add("Id: " + session.getUser().getId());
            entries.add("Position: " + session.getLatitude() + ", " + session.getLongitude());
            entries.add("Location: " + session.getLocationState());
            entries.add("Battery: " + session.getBatteryLevel() + "%");
        } else if (target != null) {
            entries.add(target.toString());
        }
        return entries;
    }
}
