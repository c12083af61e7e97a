/*
 * Lists the message store's messages for one conversation, or for all of them, in the order the
 * store returns them. refresh() clears and refills the items list that the adapter shares, adding
 * a header row whenever a message's first ten time characters change, then redraws. It runs on
 * start and for each Message posted to the event bus while the fragment is started.
 */
package com.lornevex.android.apps.lifering;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;

import app.group.model.Message;

/**
 * The messages of one conversation ("fromNumber"), or all of them ("allMessages"), oldest first
 * with a date row before each day's first; the ones shown count as read.
 */
public class MailBoxFragment extends Fragment {

    private final ArrayList<Object> items = new ArrayList<Object>();
    private MessageAdapter adapter;
    private ListView listView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list_item_layout, container, false);
        listView = (ListView) view.findViewById(R.id.message_list_view);
        // The host must be a MailBoxActivity2; the cast fails otherwise. The host also supplies
        // the image fetcher.
        MailBoxActivity2 activity = (MailBoxActivity2) getActivity();
        adapter = new MessageAdapter(activity, 0, activity, items, getArguments().getInt("type"), activity.getImageFetcher(), 20f);
        listView.setAdapter(adapter);
        String name = getArguments().getString("name");
        if (name != null) {
            activity.setTitle(name);
        }
        return view;
    }

    @Override
    public void onStart() {
        super.onStart();
        LifeRingApplication.getInstance().getEventBus().register(this);
        refresh();
    }

    @Override
    public void onStop() {
        LifeRingApplication.getInstance().getEventBus().unregister(this);
        super.onStop();
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onMessage(Message message) {
        refresh();
    }

    private void refresh() {
        boolean all = getArguments().getBoolean("allMessages", false);
        String member = getArguments().getString("fromNumber");
        String day = "";
        items.clear();
        for (Message message : LifeRingApplication.getInstance().getMessageStore().getAll()) {
            if (all || message.getConversation().equals(member)) {
                // An empty day matches any time through startsWith, so the length check is what
                // adds the first header. After that, messages sharing their first ten time
                // characters share one header, and a new prefix adds another. Each time must be at
                // least ten characters long for substring.
                if (!message.getTime().startsWith(day) || day.length() == 0) {
                    day = message.getTime().substring(0, 10);
                    items.add(new Message("", "h", "", message.getTime()));
                }
                items.add(message);
                // Marking each shown message read is what removes it from the unread counts in
                // MessageListFragment.
                message.setRead(true);
            }
        }
        adapter.notifyDataSetChanged();
        listView.setSelection(items.size() - 1);
    }
}
