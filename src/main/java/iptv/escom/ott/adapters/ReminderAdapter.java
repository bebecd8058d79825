package iptv.escom.ott.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.models.Reminder;

import java.util.ArrayList;

/**
 * Rows of the reminder dialog: start time, channel name and programme title of each due reminder.
 */
public class ReminderAdapter extends ArrayAdapter<Reminder> {
    private int resource;
    private LayoutInflater inflater;

    /**
     * mainActivity is not read; the receiver passes the player activity both as it and as context.
     */
    public ReminderAdapter(MainExoPlayerActivity mainActivity, Context context, int resource, ArrayList<Reminder> reminders) {
        super(context, resource, reminders);
        this.resource = resource;
        inflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(resource, parent, false);
        }
        Reminder reminder = getItem(position);
        TextView time = convertView.findViewById(R.id.reminder_time);
        TextView channel = convertView.findViewById(R.id.reminder_channel);
        TextView title = convertView.findViewById(R.id.reminder_title);
        time.setText(reminder.getEvent().getStartAsString());
        channel.setText(reminder.getChannel().getName());
        title.setText(reminder.getEvent().getTitle());
        return convertView;
    }
}
