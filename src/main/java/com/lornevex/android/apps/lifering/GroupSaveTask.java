package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.AsyncTask;

import com.lornevex.android.apps.lifering.link.Protocol;
import com.lornevex.android.apps.lifering.link.ServerLink;

/**
 * Creates a group on the server, or joins the one of that name with its password: execute(name,
 * password) sends Protocol.GROUP_SAVE off the main thread. The server's GROUP_SAVED answer
 * (ANSWER, registered by the application) reaches the screens as ACTION_GROUP_REST_REQUEST_AUTHORIZE
 * with "resp", then ACTION_GROUP_REST_REQUEST_UPDATED with "error", null when the group was created
 * or authorised.
 */
public class GroupSaveTask extends AsyncTask<String, Void, Void> {

    @Override
    protected Void doInBackground(String... params) {
        LifeRingApplication app = LifeRingApplication.getInstance();
        app.getLink().send(Protocol.GROUP_SAVE, app.getClientSettings().getUserId(), params[0], params[1]);
        return null;
    }

    public static final ServerLink.LineHandler ANSWER = new ServerLink.LineHandler() {
        @Override
        public void onLine(String[] fields) {
            LifeRingApplication app = LifeRingApplication.getInstance();
            String resp = fields.length > 3 ? fields[3] : "";
            app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_AUTHORIZE")
                    .putExtra("resp", resp).setPackage(app.getPackageName()));
            app.sendBroadcast(new Intent("com.lornevex.android.private.ACTION_GROUP_REST_REQUEST_UPDATED")
                    .putExtra("error", "0".equals(resp) || "1".equals(resp) ? null : app.getString(R.string.user_unauthorized))
                    .setPackage(app.getPackageName()));
        }
    };
}
