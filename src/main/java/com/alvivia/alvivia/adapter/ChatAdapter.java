/*
 * Binds chat messages to a recycled row that shows each message in the right column or the left
 * column, depending on whether it has a manager. The UTC sent date is parsed once with a shared
 * parser and formatted twice in the device's zone: once for display and once as a shorter time for
 * the spoken description. Because rows are reused, both branches set the visibility of all five
 * text views.
 */
package com.alvivia.alvivia.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.alvivia.alvivia.R;
import com.alvivia.alvivia.core.models.Message;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.TimeZone;

public class ChatAdapter extends ArrayAdapter<Message> {
    private Context context;
    private SimpleDateFormat mParser;
    private SimpleDateFormat mOutput;
    private SimpleDateFormat mTBOutput;

    public ChatAdapter(Context context, ArrayList<Message> messages) {
        super(context, 0, messages);
        this.context = context;

        // Server times are read as UTC with a literal Z. When parsing, a single d accepts day
        // numbers with or without a leading zero.
        mParser = new SimpleDateFormat("yyyy-MM-d'T'HH:mm:ss'Z'");
        mOutput = new SimpleDateFormat("HH:mm:ss zzz");
        mTBOutput = new SimpleDateFormat("HH:mm ss");

        // Both output formats follow the device's default zone, so 12:00:00 UTC shows as 13:00:00
        // on a device one hour ahead.
        String timezoneID = TimeZone.getDefault().getID();
        mParser.setTimeZone(TimeZone.getTimeZone("UTC"));
        mOutput.setTimeZone(TimeZone.getTimeZone(timezoneID));
        mTBOutput.setTimeZone(TimeZone.getTimeZone(timezoneID));
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        Message chat = getItem(position);    
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.item_chat_cell, parent, false);
        }

        TextView leftInfo = (TextView) convertView.findViewById(R.id.leftInfo);
        TextView rightInfo = (TextView) convertView.findViewById(R.id.rightInfo);
        TextView left = (TextView) convertView.findViewById(R.id.left);
        TextView right = (TextView) convertView.findViewById(R.id.right);
        TextView rightRead = (TextView) convertView.findViewById(R.id.rightRead);

        String tbInfo = "";
        String tbTimeString = "queued";

        // No manager marks the user's own message, shown on the right. Read ones use the separate
        // rightRead view instead of right.
        if (chat.manager == null) {
            left.setVisibility(View.GONE);
            leftInfo.setVisibility(View.GONE);

            rightInfo.setVisibility(View.VISIBLE);
            // Until a sent date exists the row shows "queued". When a date is present but cannot
            // be parsed, the raw string is kept.
            String dateString = "queued";
            if (chat.sentDate != null) {
                dateString = chat.sentDate;
                tbTimeString = chat.sentDate;
            }
            // A null or malformed date makes parse fail. The exception is caught, so the fallback
            // text set above stays.
            try {
                Date date = mParser.parse(chat.sentDate);
                dateString = mOutput.format(date);
                tbTimeString = mTBOutput.format(date);
            } catch (Exception e) {

            }

            if (chat.readDate != null) {
                right.setVisibility(View.GONE);
                rightRead.setVisibility(View.VISIBLE);
                rightRead.setText(chat.text);

                tbInfo = "Message red";
            } else {
                rightRead.setVisibility(View.GONE);
                right.setVisibility(View.VISIBLE);
                right.setText(chat.text);

                tbInfo = "Message not red";
            }

            // Spoken text reads, for example, "Message not red. 14:05 09. Hello".
            convertView.setContentDescription(tbInfo + ". " + tbTimeString + ". " + chat.text);

            rightInfo.setText(dateString);
        } else {
            left.setVisibility(View.VISIBLE);
            leftInfo.setVisibility(View.VISIBLE);

            right.setVisibility(View.GONE);
            rightRead.setVisibility(View.GONE);
            rightInfo.setVisibility(View.GONE);

            left.setText(chat.text);

            // A date that does not parse shows as it is, not as a recycled row's time.
            leftInfo.setText(chat.sentDate);
            try {
                Date date = mParser.parse(chat.sentDate);
                leftInfo.setText(mOutput.format(date));
                tbTimeString = mTBOutput.format(date);
            } catch (Exception e) {

            }

            // tbInfo is still empty here, so the description starts with ". " and then the time,
            // or "queued" if parsing failed.
            convertView.setContentDescription(tbInfo + ". " + tbTimeString + ". " + chat.text);
        }
        return convertView;
    }
}
