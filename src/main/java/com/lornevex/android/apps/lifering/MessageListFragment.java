/*
 * Builds the conversation list from the message store. refresh() keeps each conversation's latest
 * message and counts its unread incoming ones. It then refills items with two header placeholders
 * followed by those messages, newest conversation first. The adapter holds items and unreadCounts
 * by reference, so both are refilled in place before notifyDataSetChanged. A tap on a row past the
 * headers opens that conversation in MailBoxActivity2.
 */
package com.lornevex.android.apps.lifering;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;

import app.group.model.Message;

/**
 * The conversations, newest first, under the "previous chats" and "today" rows: each shows its
 * last message and the count of its unread ones. Tapping one opens its mailbox.
 */
public class MessageListFragment extends Fragment {

    /** Rows 0 and 1 are the headers that MessageAdapter draws in the chats view. */
    private static final int HEADERS = 2;

    private final ArrayList<Object> items = new ArrayList<Object>();
    /**
     * Each count is a one-element array, so the loop can bump it in place without putting it back.
     * Every conversation gets an entry, even one with zero unread.
     */
    private final HashMap<String, Integer[]> unreadCounts = new HashMap<String, Integer[]>();
    private MessageAdapter adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.message_list_item_layout, container, false);
        ListView listView = (ListView) view.findViewById(R.id.message_list_view);
        adapter = new MessageAdapter(getActivity(), 0, getActivity(), items, Constants.VIEW_CHATS, unreadCounts);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View row, int position, long id) {
                // Positions 0 and 1 are the placeholders added by refresh, which carry no
                // conversation.
                if (position < HEADERS) {
                    return;
                }
                String member = ((Message) items.get(position)).getConversation();
                String name = LifeRingApplication.getInstance().lookupDisplayName(member);
                Intent intent = new Intent(getActivity(), MailBoxActivity2.class);
                intent.putExtra("type", 3);
                intent.putExtra("fromNumber", member);
                // Falls back to the raw conversation id when no display name is found.
                intent.putExtra("name", name != null ? name : member);
                startActivity(intent);
            }
        });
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
        String ownId = LifeRingApplication.getInstance().getClientSettings().getUserId();
        LinkedHashMap<String, Message> last = new LinkedHashMap<String, Message>();
        unreadCounts.clear();
        for (Message message : LifeRingApplication.getInstance().getMessageStore().getAll()) {
            String member = message.getConversation();
            // Removing before putting moves a conversation to the end of the insertion order, so
            // the map ends up ordered by each conversation's last message. For example, store
            // order A1, B1, A2 leaves B then A. The reverse loop below then lists A before B.
            last.remove(member);
            last.put(member, message);
            Integer[] counts = unreadCounts.get(member);
            if (counts == null) {
                counts = new Integer[] {0};
                unreadCounts.put(member, counts);
            }
            // A sender containing "_" or equal to this user's id counts as outgoing, and outgoing
            // messages never add to the unread count.
            boolean outgoing = message.getSender().contains("_") || message.getSender().equals(ownId);
            if (!outgoing && !message.isRead()) {
                counts[0]++;
            }
        }
        items.clear();
        // Exactly HEADERS placeholders, matching the check in the click handler.
        items.add(new Message("", "h", "", ""));
        items.add(new Message("", "h", "", ""));
        ArrayList<Message> conversations = new ArrayList<Message>(last.values());
        for (int i = conversations.size() - 1; i >= 0; i--) {
            items.add(conversations.get(i));
        }
        adapter.notifyDataSetChanged();
    }
}
