/*
 * Binds a list of EPGChannel items into rows and turns remote-control keys on each row into
 * actions. Each row shows a zero-padded number, a logo, lock and catchup markers, and the
 * channel's current programme from MainActivity.epgController. Pressing select plays the channel,
 * asking for a PIN first if it is locked, while stop/pause keys and a left-key release open a PIN
 * dialog that toggles the lock. Playing goes through onItemSelected, which fills the player views
 * given to the constructor and calls MainExoPlayerActivity.changeChannelByPin. The channels list
 * backs getCount and getItem, and both PIN dialogs edit the single currentString buffer.
 */
package iptv.escom.ott.adapters;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.ImageLoaderConfiguration;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.AppStatus;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.Util;

import java.util.ArrayList;

public class ExoPlayerListAdapter extends ArrayAdapter<EPGChannel> {
    /**
     * Backs getCount, getItem, remove and insert; the same list object is handed to the
     * ArrayAdapter super constructor and can be replaced through setChannels.
     */
    public ArrayList<EPGChannel> channels;
    /**
     * Counts ACTION_DOWN key events on rows since the last handled key; together with draggable it
     * decides whether a left-key release opens the lock dialog.
     */
    public int countPressEvent = 0;
    public boolean draggable = false;
    private int resource;
    private Context context;
    private MainExoPlayerActivity mainActivity;
    private TextView title, textViewOnChannelChange, titleOnChannelChange, eventTimeOnChannelChange, numberOnChannelChange, eventTitleProgramDescription;
    public ImageLoader imageLoader;
    private ImageView logo, logoOnChannelChange, logoProgramDescription;
    private LinearLayout layoutTimeshiftButton, layoutTimeshiftButtonOnChannelChange;
    private RelativeLayout controlls;
    private LayoutInflater inflater;
    private DisplayImageOptions imageOptions;
    /**
     * Editing buffer for the PIN field of whichever PIN dialog was opened last; each dialog
     * reloads it from its field's text before attaching pinKeyListener.
     */
    private StringBuilder currentString;
    /**
     * Only swaps the reference; rows show the new data after a notifyDataSetChanged call.
     */
    public void setChannels(ArrayList<EPGChannel> channels) {
        this.channels = channels;
    }
    /**
     * The views passed here belong to the player screen and are written in onItemSelected;
     * mainActivity receives the channel change and the TV program request.
     */
    public ExoPlayerListAdapter(MainExoPlayerActivity mainActivity, Context context, int resource, ArrayList<EPGChannel> channels, TextView title, ImageView logo, TextView textViewOnChannelChange, TextView titleOnChannelChange, TextView eventTimeOnChannelChange, ImageView logoOnChannelChange, TextView eventTitleProgramDescription, ImageView logoProgramDescription, TextView numberOnChannelChange, RelativeLayout controlls) {
        super(context, resource, channels);
        this.resource = resource;
        this.context = context;
        this.mainActivity = mainActivity;
        this.channels = channels;
        this.title = title;
        this.logo = logo;
        this.titleOnChannelChange = titleOnChannelChange;
        this.textViewOnChannelChange = textViewOnChannelChange;
        this.eventTimeOnChannelChange = eventTimeOnChannelChange;
        this.logoOnChannelChange = logoOnChannelChange;
        this.numberOnChannelChange = numberOnChannelChange;
        this.eventTitleProgramDescription = eventTitleProgramDescription;
        this.logoProgramDescription = logoProgramDescription;
        this.layoutTimeshiftButton = layoutTimeshiftButton;
        this.layoutTimeshiftButtonOnChannelChange = layoutTimeshiftButtonOnChannelChange;
        this.controlls = controlls;
        inflater = LayoutInflater.from(context);
        // Logos are cached in memory and on disk, so rows rebound while scrolling do not fetch the
        // same thumbnail again.
        imageOptions = new DisplayImageOptions.Builder()
                .cacheInMemory(true)
                .cacheOnDisk(true)
                .build();
        imageLoader = ImageLoader.getInstance();
        // ImageLoader is a process-wide singleton, so init runs only if nothing has set it up yet;
        // otherwise the existing configuration is kept.
        if (!imageLoader.isInited()) {
            ImageLoaderConfiguration config = ImageLoaderConfiguration
                    .createDefault(context);
            imageLoader.init(config);
        }
    }
    public int getCountPressEvent() {
        return countPressEvent;
    }
    public void setCountPressEvent(int countPressEvent) {
        this.countPressEvent = countPressEvent;
    }
    public boolean isDraggable() {
        return draggable;
    }
    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }
    /**
     * Rebinds a row for position: reuses the ViewHolder on a recycled view, fills number, markers,
     * current event and logo, then installs new focus and key listeners that capture this
     * position, channel and event.
     */
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        EPGChannel channel = getItem(position);
        // A row is inflated only when there is no view to recycle; the holder keeps its subviews
        // so later binds skip findViewById.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater.inflate(resource, parent, false);
            convertView.setLayoutParams(new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            holder.layout = convertView.findViewById(R.id.layout);
            holder.number = convertView.findViewById(R.id.number);
            holder.time_des = convertView.findViewById(R.id.time_des);
            holder.description = convertView.findViewById(R.id.description);
            holder.image = convertView.findViewById(R.id.imageView_image);
            holder.lock = convertView.findViewById(R.id.lock);
            holder.layoutTVNumber = convertView.findViewById(R.id.layout_tvNumber);
            // The catchup icon is a glyph from the Font Awesome asset, so it needs that typeface
            // to render as an icon.
            Typeface font = Typeface.createFromAsset(getContext().getAssets(), "font/font_awesome.ttf");
            holder.catchup_icon = convertView.findViewById(R.id.catchup_icon);
            holder.catchup_icon.setTypeface(font);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        //Number TV
        String longNumber = "00" + String.valueOf((position + 1));
        longNumber = longNumber.substring(longNumber.length() - 3, longNumber.length());

        holder.number.setText(longNumber);

        //Catchup
        if (channel.hasCodProgram())
            holder.catchup_icon.setVisibility(View.VISIBLE);
        else
            holder.catchup_icon.setVisibility(View.GONE);
        //Lock
        if (channel.isLocked()) {
            holder.lock.setVisibility(View.VISIBLE);
        } else
            holder.lock.setVisibility(View.GONE);
        //Description
        EPGEvent currentEventToday = null;
        // Without an EPG controller the row is shown as having no program.
        if (MainActivity.epgController != null)
            currentEventToday = MainActivity.epgController.getCurrentEventToday(channel);
        if (currentEventToday == null) {
            holder.time_des.setText("");
            holder.description.setText(R.string.no_program);
        } else {
            holder.time_des.setText(currentEventToday.getStartAsString() + " - " + currentEventToday.getEndAsString());
            holder.description.setText(currentEventToday.getTitle());
        }
        // Tooltips exist from API 26, so older devices only get the plain text.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            holder.description.setTooltipText(holder.description.getText());
        }
        // A channel whose image id is the stop drawable loads its thumbnail URL through the image
        // loader; any other id is a bundled drawable set directly. onItemSelected uses the same
        // rule.
        if (channel.getImageId() == R.drawable.stop)
            imageLoader.displayImage(channel.getThumb(), holder.image, imageOptions);
        else
            holder.image.setImageResource(channel.getImageId());
        // Rows are focusable so D-pad navigation lands on them and their key listener receives
        // events; the selector background shows the focused state.
        convertView.setFocusable(true);
        convertView.setFocusableInTouchMode(true);
        convertView.setBackgroundResource(R.drawable.selector);
        // Kept in a local so the key listener can pass the event on when playing or unlocking.
        EPGEvent event = currentEventToday;
        // Highlights the number column while the row layout has focus and restores the dark colour
        // when it loses focus.
        holder.layout.setOnFocusChangeListener((view, hasFocus) -> {
            if (view.isFocused()) {
                holder.layoutTVNumber.setFocusable(true);
                holder.layoutTVNumber.setBackgroundColor(getContext().getColor(R.color.colorPrimaryActive));
            } else {
                holder.layoutTVNumber.setFocusable(false);
                holder.layoutTVNumber.setBackgroundColor(getContext().getColor(R.color.colorPrimaryDark));
            }
        });

        // Set again on each bind, so the captured position, channel and event match the item last
        // bound to this view.
        convertView.setOnKeyListener(new View.OnKeyListener()
        {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent keyEvent)
            {
                // A left-key release opens the lock toggle dialog unless dragging is on and two or
                // more key downs have been counted since the last reset.
                if ((countPressEvent < 2 || !draggable) && keyEvent.getAction() == KeyEvent.ACTION_UP) {
                    if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_LEFT) {
                        getLockChannelDialog(channel, holder, !channel.isLocked());
                    }
                }

                // Every key down is counted; handled keys reset the count, while up, down and
                // unhandled keys leave it growing.
                if(keyEvent.getAction() == KeyEvent.ACTION_DOWN)
                {
                    countPressEvent++;
                    // Stop and pause keys open the dialog that flips the lock state: it locks an
                    // unlocked channel and unlocks a locked one.
                    if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_STOP || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PAUSE
                    || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)
                    {

                        getLockChannelDialog(channel,holder,!channel.isLocked());
                        countPressEvent = 0;
                        return true;
                    }
                    else if((keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_CENTER || keyEvent.getKeyCode() == KeyEvent.KEYCODE_ENTER))
                    {
                        // A locked channel needs the PIN before it plays; an unlocked one plays at
                        // once with locked passed as false.
                        if (channel.isLocked())
                            getUnlockChannelDialog(channel, event, holder);
                        else
                            onItemSelected(channel,event, holder,false /*locked*/);
                        countPressEvent = 0;
                        return true;
                    }
                    else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_UP)
                    {
                        // wrap around from the first item to the last one
                        if(position < 1 || channel == channels.get(0)) {
                            // On the first row, up jumps the list to the last item; returning
                            // false still lets the list handle the key.
                            final int LAST_ITEM = channels.size() - 1;
                            if (MainExoPlayerActivity.tvList != null)
                                MainExoPlayerActivity.tvList.setSelectionFromTop(LAST_ITEM, 0);
                        }
                        return false;
                    }
                     else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DPAD_DOWN) {

                        // wrap around from the last item to the first one
                        if (position == channels.size() - 1) {
                            // On the last row, down jumps back to the first item; false leaves the
                            // key to the list's own handling.
                            if (MainExoPlayerActivity.tvList != null)
                                MainExoPlayerActivity.tvList.setSelectionFromTop(0, 0);
                        }

                        return false;
                    }
                    else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_PROG_RED
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_B
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_GUIDE
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_V
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_MEDIA_CONTEXT_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_CONTENTS_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MEDIA_TOP_MENU
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_INPUT_HDMI_1
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_TV_TELETEXT)
                    {
                       // Colour, guide, menu and similar keys open the TV program screen, and the
                       // activity's return value decides whether the key is consumed.
                       countPressEvent = 0;
                        return mainActivity.clickShowTvProgram();
                    }
                    else if (keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        ((AppCompatActivity)context).onBackPressed();
                        // Back is handed to the hosting activity, which requires the constructor's
                        // context to be an AppCompatActivity; the count is then reset.
                        countPressEvent = 0;
                        return true;
                    }
                    else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_HOME
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_MOVE_HOME
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_SETTINGS
                            || keyEvent.getKeyCode() == KeyEvent.KEYCODE_APP_SWITCH)
                    {
                        // Home, settings and app-switch keys are consumed without any action, only
                        // resetting the count.
                        countPressEvent = 0;
                        return true;
                    }
                    // Any other key down is left for the list and the activity.
                    return false;
                }
                // Key releases are reported as consumed, so after the left-key check above they go
                // no further.
                return true;
            }
        });
        return convertView;
    }
    /**
     * Asks AppStatus for the device's connectivity; onItemSelected uses it to choose which message
     * to show.
     */
    private boolean isConnected() {
        return AppStatus.getInstance(context).isConnected();
    }
    /**
     * Shows a message-only dialog: the body is hidden, the text goes in the header, and a single
     * OK button dismisses it.
     */
    private void getOkDialog(String message) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        // A transparent window background lets only the layout's own background show.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        body.setVisibility(View.GONE);
        header.setText(message);
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        ok.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                // The OK label turns white when focused and red otherwise, so D-pad focus stays
                // visible; the PIN dialogs use the same rule.
                if (hasFocus)
                    ((Button)v).setTextColor(Color.WHITE);
                else
                    ((Button)v).setTextColor(ContextCompat.getColor(context, R.color.red));
            }
        });
        dialog.show();
    }
    /**
     * Caches a row's subviews; it is stored as the row's tag and captured by the listeners so a
     * dialog can update that row's lock icon.
     */
    private class ViewHolder {
        TextView number, description, time_des, catchup_icon;
        ImageView image, lock;
        LinearLayout layout, layoutTVNumber;
    }
    /**
     * Asks for the PIN to set the channel's lock state to lock. A correct PIN updates the saved
     * lock list through Util, the channel flag and the row's lock icon; a wrong PIN only shows a
     * toast.
     */
    private void getLockChannelDialog(EPGChannel channel, ViewHolder viewHolder, boolean lock) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = dialog.findViewById(R.id.header);
        if (lock) {
            header.setText(R.string.enter_pin_lock_channel);
        } else {
            header.setText(R.string.enter_pin_unlock_channel);
        }
        Button ok = dialog.findViewById(R.id.ok);
        Button cancel = dialog.findViewById(R.id.cancel);
        // Letter spacing spreads the PIN characters apart, and focus starts on the field so number
        // keys go straight to pinKeyListener.
        final LetterSpacingTextView pin = dialog.findViewById(R.id.pin);
        pin.setLetterSpacing(15);
        pin.requestFocus();
        pin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    pin.setTextColor(Color.BLACK);
                }else{
                    pin.setTextColor(ContextCompat.getColor(context, R.color.lightGray));
                }
            }
        });
        // Reset from the field's starting text, so each dialog begins with the slots as laid out
        // rather than with digits from an earlier dialog.
        currentString = new StringBuilder(pin.getText().toString());
        pin.setOnKeyListener(pinKeyListener(dialog,ok,pin));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                // The dialog is dismissed before the check, so a wrong PIN also closes it and the
                // dialog must be opened again.
                if (Util.isCorrectPin(context, pin.getText().toString())) {
                    if (lock) {
                        Util.lockChannel(context, channel.getId());
                    } else {
                        Util.unlockChannel(context, channel.getId());
                    }
                    // Updates the in-memory channel and this row's icon so the change shows
                    // without a rebind.
                    channel.setLocked(lock);
                    viewHolder.lock.setVisibility(lock ? View.VISIBLE : View.GONE);
                } else {
                    Toast.makeText(context, R.string.wrong_pin, Toast.LENGTH_LONG).show();
                }
            }
        });

        ok.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus)
                    ((Button)v).setTextColor(Color.WHITE);
                else
                    ((Button)v).setTextColor(ContextCompat.getColor(context, R.color.red));
            }
        });
        dialog.show();
    }

    /**
     * Same PIN layout as the lock dialog but without header text. A correct PIN plays the channel
     * through onItemSelected with locked true, and the channel stays locked.
     */
    private void getUnlockChannelDialog(EPGChannel channel, EPGEvent event, ViewHolder viewHolder) {
        final Dialog dialog = new Dialog(context);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialog_enter_pin);
        dialog.getWindow().setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        Button ok = dialog.findViewById(R.id.ok);
        Button cancel = dialog.findViewById(R.id.cancel);
        final LetterSpacingTextView pin = dialog.findViewById(R.id.pin);
        pin.setLetterSpacing(15);
        pin.requestFocus();
        pin.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if(hasFocus){
                    pin.setTextColor(Color.BLACK);
                }else{
                    pin.setTextColor(ContextCompat.getColor(context, R.color.lightGray));
                }
            }
        });
        currentString = new StringBuilder(pin.getText().toString());
        pin.setOnKeyListener(pinKeyListener(dialog,ok,pin));
        cancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });

        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                if (Util.isCorrectPin(context, pin.getText().toString())) {
                    onItemSelected(channel, event, viewHolder, true);
                } else {
                    Toast.makeText(context, R.string.wrong_pin, Toast.LENGTH_LONG).show();
                }
            }
        });

        ok.setOnFocusChangeListener(new View.OnFocusChangeListener(){
            @Override
            public void onFocusChange(View v, boolean hasFocus){
                if (hasFocus)
                    ((Button)v).setTextColor(Color.WHITE);
                else
                    ((Button)v).setTextColor(ContextCompat.getColor(context, R.color.red));
            }
        });
        dialog.show();
    }

    /**
     * Fills the PIN field from the remote: a key whose display label is a digit writes into the
     * first empty slot, delete clears the last filled slot, and back dismisses the dialog. Slots
     * are the characters at indexes 0, 2, 4 and 6 of currentString, with '_' marking an empty one.
     */
    private View.OnKeyListener pinKeyListener(Dialog dialog,Button ok, TextView pin){
        return new View.OnKeyListener() {
            @Override
            public boolean onKey(View view, int keyCode, KeyEvent keyEvent) {
                boolean res = true;
                if (keyEvent.getAction() == KeyEvent.ACTION_DOWN) {
                    // Matching on the display label instead of key codes accepts any key labelled
                    // 0 to 9.
                    if ((String.valueOf(keyEvent.getDisplayLabel()).equals("0")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("1")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("2")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("3")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("4")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("5")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("6")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("7")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("8")) ||
                            (String.valueOf(keyEvent.getDisplayLabel()).equals("9"))) {
                        char inputedKey = keyEvent.getDisplayLabel();
                        // Slots fill left to right: with slots 0 and 2 filled, pressing 7 writes
                        // '7' at index 4. Once all four are filled, further digits change nothing.
                        if(currentString.charAt(0) == '_') {
                            currentString.setCharAt(0,inputedKey);
                        }else if(currentString.charAt(2) == '_'){
                            currentString.setCharAt(2,inputedKey);
                        }else if(currentString.charAt(4) == '_'){
                            currentString.setCharAt(4,inputedKey);
                        }else if(currentString.charAt(6) == '_'){
                            // Filling the fourth slot moves focus to OK, so one more select
                            // confirms the PIN.
                            currentString.setCharAt(6,inputedKey);
                            ok.requestFocus();
                        }
                        pin.setText(currentString.toString());
                    }
                    else if(keyEvent.getKeyCode() == KeyEvent.KEYCODE_DEL){
                        // Delete clears from the right: with three digits entered it blanks index
                        // 4; with none entered it changes nothing.
                        if(currentString.charAt(6) != '_'){
                            currentString.setCharAt(6,'_');
                        }else if(currentString.charAt(4) != '_'){
                            currentString.setCharAt(4,'_');
                        }else if(currentString.charAt(2) != '_'){
                            currentString.setCharAt(2,'_');
                        }else if(currentString.charAt(0) != '_'){
                            currentString.setCharAt(0,'_');
                        }
                        pin.setText(currentString.toString());
                    }
                    else if (keyEvent.getAction() == KeyEvent.ACTION_DOWN && keyEvent.getKeyCode() == KeyEvent.KEYCODE_BACK) {
                        // Back closes the dialog without checking the PIN.
                        dialog.dismiss();
                    }
                    else
                        res = false;
                } else
                    res = true;
                // Key releases and handled keys are consumed; other key downs return false so
                // focus movement and other defaults still work.
                return res;
            }
        };
    }

    /**
     * All rows use one layout, so getView can rebind any recycled view.
     */
    public int getItemViewType(int pos) {
        return 0;
    }
    public int getViewTypeCount() {
        return 1;
    }
    /**
     * Count and items come from the channels field rather than ArrayAdapter's own storage, so the
     * list passed in or set later is the one shown.
     */
    @Override
    public int getCount() {
        return channels.size();
    }
    @Override
    public EPGChannel getItem(int position) {
        return channels.get(position);
    }
    /**
     * Removes by object, so List.remove(Object) drops the first element equal to the item at
     * index; a null element or negative index leaves the list unchanged.
     */
    public void remove (int index){
        if (channels != null && index>=0 && channels.get(index) != null){
            channels.remove(getItem(index));
            this.notifyDataSetChanged();
        }
    }
    /**
     * Adds at index with List.add, shifting later items down, then refreshes the rows; a null
     * channel is ignored.
     */
    public void insert (int index,EPGChannel epgChannel){
        if ( channels != null && epgChannel != null){
            channels.add(index,epgChannel);
            this.notifyDataSetChanged();
        }
    }
    /**
     * Ids are positions, so they change when items are inserted or removed.
     */
    @Override
    public long getItemId(int position) {
        return position;
    }
    /**
     * Plays a channel: warns when offline or without a stream link, fills the player's header and
     * channel-change views with the logo, event and padded number, asks the activity to switch,
     * and hides the controls.
     */
    private void onItemSelected(EPGChannel channel, EPGEvent event, ViewHolder viewHolder, boolean locked) {
        // These checks only show messages; the view updates and changeChannelByPin below run in
        // every case.
        if (!isConnected()) {
            Toast.makeText(context, R.string.no_internet, Toast.LENGTH_LONG).show();
        } else {
            if (channel.getMovieLink() == null || channel.getMovieLink().isEmpty()) {
                getOkDialog(getContext().getString(R.string.no_active_subscription));
            }
        }
        if (channel.getImageId() == R.drawable.stop) {
            imageLoader.displayImage(channel.getThumb(), logo, imageOptions);
            imageLoader.displayImage(channel.getThumb(), logoOnChannelChange, imageOptions);
            imageLoader.displayImage(channel.getThumb(), logoProgramDescription, imageOptions);
        } else {
            logo.setImageResource(channel.getImageId());
            logoOnChannelChange.setImageResource(channel.getImageId());
            logoProgramDescription.setImageResource(channel.getImageId());
        }
        textViewOnChannelChange.setText(channel.getName());
        // When there is no current event, the no-program text is shown and the event time is
        // cleared.
        if (event != null) {
            title.setText(event.getFullTitle());
            titleOnChannelChange.setText(event.getTitle());
            eventTimeOnChannelChange.setText(event.getTimeEvent());
            eventTitleProgramDescription.setText(event.getFullTitle());
        } else {
            title.setText(R.string.no_program);
            titleOnChannelChange.setText(R.string.no_program);
            eventTimeOnChannelChange.setText("");
            eventTitleProgramDescription.setText(R.string.no_program);
        }
        // Uses the channel's own position field rather than the row position, padded to three
        // digits like the row number: position 9 gives "010".
        String longNumber = "00" + String.valueOf((channel.getPosition() + 1));
        longNumber = longNumber.substring(longNumber.length() - 3, longNumber.length());
        numberOnChannelChange.setText(longNumber);
        // The activity performs the switch, receiving the channel with null, 0 and true as its
        // other arguments.
        mainActivity.changeChannelByPin(channel, null, 0, true);
        //update view info channel selected
        notifyDataSetChanged();
        // Rows are rebound after the switch, and the controls overlay is hidden.
        controlls.setVisibility(View.GONE);
    }
}
