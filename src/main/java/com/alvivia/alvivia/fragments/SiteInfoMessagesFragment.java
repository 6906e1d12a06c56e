/*
 * Shows the message thread of one assistance request at a site and lets the user post to it while
 * the request is open. The site id and request id arrive as arguments, and the request id is also
 * kept across saved state. Callers drive the screen through update, which picks the request, marks
 * its messages read, shows or hides the compose panel and reloads the shared mMessages list.
 * refresh then either binds a ChatAdapter to that list or tells the existing one that it changed.
 */
package com.alvivia.alvivia.fragments;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.alvivia.alvivia.AMRootActivity;
import com.alvivia.alvivia.R;
import com.alvivia.alvivia.adapter.ChatAdapter;
import com.alvivia.alvivia.core.AMCoreDataManager;
import com.alvivia.alvivia.core.models.Message;

import java.util.ArrayList;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link SiteInfoMessagesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class SiteInfoMessagesFragment extends Fragment implements View.OnClickListener {
    private static final String ARG_SITE = "siteId";
    private static final String ARG_REQUESTID = "requestId";
    private View mChatBox;
    private EditText mMessage;
    private Button mSend;
    private long mSiteId;
    private ListView mTable;
    private ChatAdapter adapter = null;
    private ArrayList<Message> mMessages = new ArrayList<>();

    /**
     * -1 means no request has been chosen yet; update treats any negative id as a request to look
     * up the site's active request instead.
     */
    private long mRequestId = -1;


    public SiteInfoMessagesFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param site SiteID.
     * @param requestId Request ID.
     * @return A new instance of fragment SiteInfoMessagesFragment.
     */
    public static SiteInfoMessagesFragment newInstance(final long site, long requestId) {
        SiteInfoMessagesFragment fragment = new SiteInfoMessagesFragment();
        Bundle args = new Bundle();
        args.putLong(ARG_SITE, site);
        args.putLong(ARG_REQUESTID, requestId);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            mSiteId = getArguments().getLong(ARG_SITE);
            mRequestId = getArguments().getLong(ARG_REQUESTID);
        }

        // The saved id wins over the argument because update may have moved the screen to a
        // different request since the fragment was created.
        if (savedInstanceState != null) {
            // Restore the last shown request.
            mRequestId = savedInstanceState.getLong(ARG_REQUESTID);
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        outState.putLong(ARG_REQUESTID, mRequestId);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_site_info_messages, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        mTable = (ListView)view.findViewById(R.id.chat_list_view);

        mSend = (Button) view.findViewById(R.id.chat_send_button);
        mSend.setOnClickListener(this);

        mMessage = (EditText)view.findViewById(R.id.chat_text_edit);

        mChatBox = view.findViewById(R.id.chat_compose_panel);

        // The view, and with it the ListView, is new here, so the adapter is dropped and the next
        // refresh binds a fresh one to the new list view.
        adapter = null;
    }



    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.chat_send_button:
                // Empty text is ignored, so a tap on Send with nothing typed does nothing.
                if (mMessage.getText().length() > 0) {
                    AMRootActivity root = (AMRootActivity)getActivity();
                    Message newMessage = new Message();
                    newMessage.text = mMessage.getText().toString();
                    root.sendNewMessage(newMessage.text, mRequestId);
                    mMessage.setText("");
                    // The message is appended locally so it shows at once; the next update
                    // replaces the whole list with what the data manager returns.
                    mMessages.add(newMessage);
                    refresh();
                }
            default:
                break;
        }
    }

    /**
     * For example, update(-1) asks the data manager for the active request of mSiteId, while
     * update(42) uses 42 as given.
     */
    public void update(long requestId) {
        if (requestId < 0) {
            mRequestId = AMCoreDataManager.getInstance().GetActiveRequest(getActivity(), mSiteId);
        } else {
            mRequestId = requestId;
        }

        if(isVisible()) {
            ((AMRootActivity)getActivity()).markLocalMessagesRead(mRequestId);
        }


        // Before onViewCreated the panel is null, so only the request id is stored and no views
        // are touched.
        if (mChatBox != null) {
            boolean isOpen = AMCoreDataManager.getInstance().IsOpenRequest(getActivity(), mRequestId);



            if (!isOpen) {
                mChatBox.setVisibility(View.GONE);
            } else {
                mChatBox.setVisibility(View.VISIBLE);
            }

            // Ids of 0 or below load nothing, and the list keeps its previous contents.
            if (mRequestId > 0) {
                ArrayList<Message> updatedMessages = AMCoreDataManager.getInstance().GetMessages(getActivity(), mRequestId);
                // The list is cleared and refilled in place, so it stays the same object that
                // refresh handed to the ChatAdapter.
                mMessages.clear();
                mMessages.addAll(updatedMessages);
                refresh();
            }
        }
    }

    private void refresh() {
        if (adapter == null) {
            adapter = new ChatAdapter(getActivity(), mMessages);
            mTable.setAdapter(adapter);
        } else {
            adapter.notifyDataSetChanged();
        }
    }



    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }

    public void onButtonPressed(Uri uri) {
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
