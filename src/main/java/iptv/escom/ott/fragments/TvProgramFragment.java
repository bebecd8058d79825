/*
 * Shows a TV program guide next to a shrunken player. It reuses the shared EPG view held by
 * MainActivity, or builds one, and moves it into this layout together with a row of day tabs, a
 * header for the selected event and a reminder mark. The EPG reports clicks, day changes and
 * selection changes through an EPGClickListener, which updates the header and tabs, toggles
 * reminder alarms, starts or switches playback, and closes the fragment. onResume starts a
 * 30-second timer that redraws the guide and moves a finished live event on to the next one, and
 * it resizes the player; onDestroy stops that timer. Reminders are kept as one semicolon-separated
 * string, both in MainActivity.reminders and in shared preferences under "PREF_REMINDERS".
 */
package iptv.escom.ott.fragments;

import android.app.AlarmManager;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.os.Handler;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.google.android.material.tabs.TabLayout;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.MainExoPlayerActivity;
import iptv.escom.ott.activities.login.AppStatus;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.EPG;
import iptv.escom.ott.epg.EPGClickListener;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;
import iptv.escom.ott.models.ConvertDay;
import iptv.escom.ott.services.RemeinderReceiver;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class TvProgramFragment extends Fragment implements View.OnClickListener, View.OnFocusChangeListener {
    /**
     * Period of the redraw timer started in onResume, in milliseconds: 30000 is 30 seconds.
     */
    public static final long REDRAW_INTERVAL = 30000L;
    LinearLayout data_lay;
    Dialog dialog;
    TabLayout tabs;
    /**
     * Redraw timer, replaced on each onResume and cancelled in onDestroy.
     */
    Timer timer;
    TextView description;
    TextView time_text;
    TextView title;
    LinearLayout clock_lay;
    TextView reminder_event;
    EPG epg;
    private SharedPreferences prefs;
    private LinearLayout progressbar;
    /**
     * Set to 1 once onResume has run and to 0 after the guide closes itself. The EPG focus
     * listener closes the guide on focus loss only while this is 1.
     */
    private int visible = 0;
    /**
     * Day the guide shows. onChangeDay moves it one day at a time, onResume and onChangeDayToToday
     * reset it to now, and it takes the event's date when the selection crosses into another day.
     */
    private Date currentDate = new Date();
    /**
     * Event the header last showed. onChangeCurrentEvent compares its date with the newly selected
     * event's date to tell when the selection has moved to another day.
     */
    private EPGEvent currentEpgEvent;
    /**
     * Maps a day, as the int value of its ddMMyyyy text, to its tab index; initDates fills it.
     * Parsing drops a leading zero of the day, which is harmless because every key is built the
     * same way.
     */
    private Map<Integer, Integer> dates;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_tv_program, container, false);
        prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
        progressbar = v.findViewById(R.id.progressBarTv);
        description = v.findViewById(R.id.description);
        title = v.findViewById(R.id.title);
        time_text = v.findViewById(R.id.time_event);
        reminder_event = v.findViewById(R.id.reminder_event);
        reminder_event.setVisibility(View.GONE);
        data_lay = v.findViewById(R.id.date_layout);
        currentDate = new Date();
        // The guide view is shared through MainActivity.epg, so selection and scroll state carry
        // over between openings. A new EPG is built only when none exists.
        epg = MainActivity.epg;
        if (epg == null) {
            epg = new EPG(getActivity());
        }
        // Live event of the EPG's current channel today, or null when there is no EPG controller.
        currentEpgEvent = MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(epg.getCurrentChannel()) : null;
        // With no selection yet, the live event becomes both the selection and the first event
        // shown vertically.
        if (epg.getCurrentEvent() == null) {
            epg.setCurrentEvent(currentEpgEvent);
            epg.setFirstVerticalEvent(currentEpgEvent);

        }
        if (epg.getCurrentEvent() != null) {
            description.setText(epg.getCurrentEvent().getSubTitle());
            time_text.setText(epg.getCurrentEvent().getStartAsString() + " - " + epg.getCurrentEvent().getEndAsString());
            title.setText(epg.getCurrentEvent().getTitle());
            epg.setFirstVerticalEvent(currentEpgEvent);
        }
        // The selection is cleared once its text has been copied into the header.
        epg.setCurrentEvent(null);
        tabs = data_lay.findViewById(R.id.tab_layout);
        tabs.setTabGravity(TabLayout.GRAVITY_FILL);
        // Builds the day tabs only when the tab row is empty, then selects today's tab.
        initDates();
        epg.setFocusable(true);
        epg.setFocusableInTouchMode(true);
        // Up and down both point back at the EPG itself, so those keys keep focus on the guide.
        epg.setNextFocusUpId(epg.getId());
        epg.setNextFocusDownId(epg.getId());
        epg.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View view, boolean hasFocus) {
                if (hasFocus) {
                    epg.setBackgroundResource(android.R.color.transparent);
                    if (epg != null && epg.getCurrentChannel() != null) {
                        if (epg.getCurrentChannel().getPosition() > 1) {
                            // Scrolls so the current channel's row sits 150 pixels below the top
                            // of the view. Channels at positions 0 and 1 scroll to the very top
                            // instead.
                            int topPositionForChannel = epg.getTopFrom(epg.getCurrentChannel().getPosition()) - 150;
                            epg.scrollTo(0, topPositionForChannel);
                        } else {
                            epg.scrollTo(0, 0);
                        }
                    }
                } else {
                    // Losing focus while shown closes the guide and returns to the player
                    if (visible == 1) {
                        // Removes every non-null fragment of the activity, this one included, and
                        // calls showTV on the player activity for each. commitAllowingStateLoss
                        // lets the removal go through even after the state has been saved.
                        for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                            if (fragment != null) {
                                visible = 0;
                                ((MainExoPlayerActivity) getActivity()).showTV();
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            }
                        }
                    }
                }
            }
        });
        LinearLayout list = v.findViewById(R.id.linear);
        // A view can have only one parent, and addView throws if the shared EPG is still attached
        // to an earlier instance's layout, so it is detached first.
        if (epg.getParent() != null) {
            ((ViewGroup) epg.getParent()).removeView(epg);
        }
        list.addView(epg);
        epg.setEPGClickListener(new EPGClickListener() {
            @Override
            public void onChangeDayToToday() {
                // Keys stay blocked and the spinner stays up until one second after the header
                // update, so further day keys do not pile up on an unfinished change.
                epg.setBlockKey(true);
                progressbar.setVisibility(View.VISIBLE);
                // Posting to the main thread's queue lets the progress bar draw before the redraw
                // work runs.
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        currentDate = new Date();
                        // Acts only when today is among the controller's program days.
                        if (isExistDate(currentDate, 0)) {
                            tabs.invalidate();
                            // The tabs are rebuilt from scratch because initDates fills only an
                            // empty row. This also moves them on if the day has changed since they
                            // were built.
                            tabs.removeAllTabs();
                            initDates();
                            if (dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy"))))
                                tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))).select();
                            // Returns to the channel that was current before browsing, with the
                            // day key set to today.
                            epg.setCurrentChannel(epg.getLastCurrentChanel());
                            epg.setCurrentEvent(null);
                            epg.dateBack = MainActivity.keyFormatter.format(new Date());
                            if (epg != null) {
                                epg.scrollCurrentEvent();
                            }
                            epg.recalculateAndRedraw(false);
                        }
                        // Runs on a later pass of the UI queue, after the calls above, so the
                        // header follows whatever event the EPG has selected by then.
                        epg.post(new Runnable() {
                            @Override
                            public void run() {
                                if (epg.getCurrentEvent() != null) {
                                    onChangeCurrentEvent(epg.getCurrentChannel(), epg.getCurrentEvent());
                                }
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressbar.setVisibility(View.GONE);
                                        epg.setBlockKey(false);
                                    }
                                }, 1000);
                            }
                        });
                    }

                });
            }

            @Override
            public void onChangeDay(String scrollPosition) {
                // Without guide data no day change is possible, so the keys are unblocked and the
                // user is asked to update the program.
                if (!epg.hasEPGData()) {
                    epg.setBlockKey(false);
                    Toast.makeText(getContext(), R.string.please_update_tv_program, Toast.LENGTH_LONG).show();
                    return;
                }
                epg.setBlockKey(true);
                progressbar.setVisibility(View.VISIBLE);
                Handler handler = new Handler();
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Key of the day before the move, used to tell whether the move changed
                        // the day.
                        String lastDate = MainActivity.keyFormatter.format(currentDate);
                        if (currentDate == null) {
                            currentDate = new Date();
                        }
                        // The dialog's literal "left" gives -1 day; any other value gives +1.
                        int offset = scrollPosition == "left" ? -1 : 1;
                        // Moves only when the target day is one of the controller's program days.
                        // At either end the day stays as it is, and only the header and tab
                        // refresh below run.
                        if (isExistDate(currentDate, offset) && epg.hasEPGData()) {
                            // The offset times 86,400,000 ms, which is one day, stays well within
                            // int range.
                            Date newDate = new Date(currentDate.getTime() + offset * 24 * 60 * 60 * 1000);
                            currentDate = newDate;
                            if (lastDate != MainActivity.keyFormatter.format(newDate)) {
                                epg.setCurrentEvent(null);
                                epg.dateBack = MainActivity.keyFormatter.format(newDate);
                                if (epg != null) {
                                    epg.scrollToCurrentEvent(offset);
                                }
                                epg.recalculateAndRedraw(false);
                            }
                        }
                        epg.post(new Runnable() {
                            @Override
                            public void run() {
                                if (epg.getCurrentEvent() != null) {
                                    epg.setFirstVerticalEvent(epg.getCurrentEvent());
                                    onChangeCurrentEvent(epg.getCurrentChannel(), epg.getCurrentEvent());
                                }
                                // Selects the new day's tab when that day lies within the eight
                                // tabs built by initDates.
                                if (currentDate != null && dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy"))))
                                    tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(currentDate, "ddMMyyyy")))).select();
                                Handler handler = new Handler();
                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        progressbar.setVisibility(View.GONE);
                                        epg.setBlockKey(false);
                                    }
                                }, 1000);
                            }
                        });
                    }

                });
            }

            @Override
            public void onChannelClicked(int position, EPGChannel channel) {
                if (MainActivity.epgController != null) {
                    MainActivity.epgController.getCurrentEventToday(channel);
                }
                if (!isConnected()) {
                    Toast.makeText(getActivity(), R.string.no_internet, Toast.LENGTH_LONG).show();
                } else if (channel.getMovieLink() == null || channel.getMovieLink().isEmpty()) {
                    // For a channel without a playable link, a message-only dialog is shown
                    // instead of starting playback.
                    getOkDialog(null, "\u041d\u044f\u043c\u0430\u0442\u0435 \u0430\u043a\u0442\u0438\u0432\u0435\u043d \u0430\u0431\u043e\u043d\u0430\u043c\u0435\u043d\u0442!");
                } else {
                    // Starts the player for the clicked channel with request code 1, which the
                    // activity's result handler receives.
                    getActivity().startActivityForResult(new Intent(getActivity(), MainExoPlayerActivity.class).putExtra("CHANNEL", channel), 1);
                }
            }

            @Override
            public void onEventClicked(EPGChannel channel, EPGEvent event) {
                // Events flagged as reminders toggle a reminder alarm instead of playing.
                if (event != null && event.isReminder()) {
                    setReminders(channel, event);
                }
                if (event != null && !event.isReminder()) {

                    // Acts only while this guide is visible. Today's live event, or any event of a
                    // channel whose hasCodProgram is true, closes the guide and switches the
                    // player. Any other event leaves the guide open and does nothing.
                    for (Fragment fragment : getActivity().getSupportFragmentManager().getFragments()) {
                        if (fragment != null && fragment.isVisible() && fragment instanceof TvProgramFragment) {
                            if ((event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date()))) || channel.hasCodProgram()) {
                                ((MainExoPlayerActivity) getActivity()).showTV();
                                visible = 0;
                                // The live event of today plays as live, not as a recording
                                if (event != null && event.isCurrent() && event.getDate().equals(MainActivity.keyFormatter.format(new Date())))
                                    event = null;
                                ((MainExoPlayerActivity) getContext()).changeChannelByPin(channel, event, 0, true);
                                // The guide removes itself once playback has been handed to the
                                // player activity.
                                getActivity().getSupportFragmentManager().beginTransaction().remove(fragment).commitAllowingStateLoss();
                            } else {
                                return;
                            }
                        }
                    }
                }
            }

            @Override
            public void onEventLongClicked(EPGChannel channel, int position, EPGEvent event) {

            }

            @Override
            public void onChangeDayLongPress() {
                // A null day falls back to now before its key is compared with the limits below.
                if (currentDate == null) {
                    currentDate = new Date();
                }
                // Kept in the field, so onDestroy dismisses it.
                dialog = new Dialog(getActivity());
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dialog.setContentView(R.layout.change_day_dialog);
                dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                dialog.getWindow().setGravity(Gravity.CENTER);
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

                Button prevButton = dialog.findViewById(R.id.prev_day_action);
                // The previous-day button is hidden when the shown day equals
                // MainActivity.lastDate.
                if (MainActivity.keyFormatter.format(currentDate).equals(MainActivity.keyFormatter.format(MainActivity.lastDate))){
                    prevButton.setVisibility(View.GONE);
                }
                prevButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        // Reuses the normal day change, so a choice here behaves like a left or
                        // right key.
                        onChangeDay("left");
                    }
                });
                Button nextButton = dialog.findViewById(R.id.next_day_action);
                // When the shown day equals MainActivity.dateTomorrow, the next-day button is
                // hidden and the previous-day button loses its margins.
                if (MainActivity.keyFormatter.format(currentDate).equals(MainActivity.keyFormatter.format(MainActivity.dateTomorrow))){
                    nextButton.setVisibility(View.GONE);
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) prevButton.getLayoutParams();
                    params.setMargins(0,0,0,0);
                    prevButton.setLayoutParams(params);
                }
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dialog.dismiss();
                        onChangeDay("right");
                    }
                });
                // Show without taking focus so the system UI visibility can be copied first
                dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
                dialog.show();
                dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
                dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
            }

            @Override
            public void onChangeCurrentEvent(EPGChannel channel, EPGEvent newEvent) {
                if (newEvent != null) {
                    description.setText(newEvent.getSubTitle());
                    time_text.setText(newEvent.getStartAsString() + " - " + newEvent.getEndAsString());
                    title.setText(newEvent.getTitle());
                    // When the newly selected event lies on a different day from the last one, the
                    // shared EPG's day key, currentDate and the selected tab all move to that day.
                    // Event dates are parsed with the yyyyMMdd pattern.
                    if (currentEpgEvent != null && newEvent != null && !currentEpgEvent.getDate().equals(newEvent.getDate())) {
                        if (MainActivity.epg != null) {
                            MainActivity.epg.dateBack = newEvent.getDate();
                            currentDate = MainActivity.getDateStringPatternFormat(newEvent.getDate(), "yyyyMMdd");
                        }
                        Date newDate = MainActivity.getDateStringPatternFormat(newEvent.getDate(), "yyyyMMdd");
                        if (dates != null && dates.containsKey(Integer.valueOf(MainActivity.getDateFormat(newDate, "ddMMyyyy"))))
                            tabs.getTabAt(dates.get(Integer.valueOf(MainActivity.getDateFormat(newDate, "ddMMyyyy")))).select();
                    }
                    // The reminder mark shows only when the event is a reminder-type event and its
                    // channelId_start entry is in the list. With an empty list the mark keeps its
                    // current state.
                    if (MainActivity.reminders != null && MainActivity.reminders != ""){
                        if (!MainActivity.reminders.isEmpty()) {
                            if (newEvent != null && newEvent.isReminder() && (";" + MainActivity.reminders).contains(";" + String.valueOf(channel.getId()).concat("_").concat(String.valueOf(newEvent.getStart())).concat(";"))) {
                                reminder_event.setVisibility(View.VISIBLE);
                            } else {
                                reminder_event.setVisibility(View.GONE);
                            }
                        }
                    }
                    // Records the event shown, to serve as the reference for the next day
                    // comparison.
                    currentEpgEvent = newEvent != null ? newEvent : MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(MainActivity.epg.getCurrentChannel()) : null;
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Marks the guide as shown, which enables the close-on-focus-loss path in the EPG
        // listener.
        visible = 1;
        epg.requestFocus();
        // A resume after a pause would otherwise leave the earlier timer running past onDestroy.
        if (timer != null) timer.cancel();
        timer = new Timer();
        // Periodically redraws the guide and moves on from a live event that has ended
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                getActivity().runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // When the last live event of the last channel has ended while the player
                        // is live, today's current event on that channel takes its place.
                        // Otherwise the guide is simply redrawn so its time-based drawing stays
                        // current.
                        if (epg != null && epg.getLastCurrentChanel() != null && epg.getLastCurrentEvent() != null && epg.getLastCurrentEvent().isPast() && ((MainExoPlayerActivity) getActivity()).getIsLive()) {
                            EPGEvent event = null;
                            epg.setCurrentEvent(null);
                            if (MainActivity.epgController != null)
                                event = MainActivity.epgController.getCurrentEventToday(epg.getLastCurrentChanel());
                            if (event != null) {
                                epg.setLastCurrentEvent(event);
                                epg.setCurrentChannel(epg.getLastCurrentChanel());
                                epg.setFirstVerticalEvent(event);
                            }
                            epg.changeCurrentEvent(epg.getLastCurrentChanel(), event);

                        } else {
                            epg.redraw();
                        }
                    }
                });
            }
        }, 0, REDRAW_INTERVAL);
        // Resets the shared guide to today with no selection. The guide is then recalculated and
        // today's tab, index 6, is selected.
        if (MainActivity.epg != null) {
            EPGChannel channel = MainActivity.epg.getCurrentChannel();
            EPGEvent currentEventToday = MainActivity.epgController != null ? MainActivity.epgController.getCurrentEventToday(channel) : null;
            MainActivity.epg.setCurrentEvent(currentEventToday);
            MainActivity.epg.dateBack = MainActivity.keyFormatter.format(new Date());
            MainActivity.epg.setCurrentEvent(null);
        }
        epg.recalculateAndRedraw(false);
        currentDate = new Date();
        tabs.getTabAt(6).select();
        int heightInPixels = getResources().getDisplayMetrics().heightPixels;
        int widthInPixels = getResources().getDisplayMetrics().widthPixels;

        // Shrinks the player and its spinner to a third of the screen, less 150 pixels each way,
        // placed at x 30, y 95. On a 1920x1080 screen that is 590 by 310 pixels.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) MainExoPlayerActivity.playerView.getLayoutParams();
        layoutParams.width = (widthInPixels - 150) / 3;
        layoutParams.height = (heightInPixels - 150) / 3;

        MainExoPlayerActivity.playerView.setLayoutParams(layoutParams);
        MainExoPlayerActivity.playerView.setY(95);
        MainExoPlayerActivity.playerView.setX(30);
        MainExoPlayerActivity.getSpinner1().setLayoutParams(layoutParams);
        MainExoPlayerActivity.getSpinner1().setY(95);
        MainExoPlayerActivity.getSpinner1().setX(30);
        // The bottom row sits beside the player. Its height is the player's height plus 46, and
        // its left margin is a third of the width less 60. On 1920x1080 that makes it 356 pixels
        // high and 620 pixels in.
        LinearLayout linearLayoutBottom = getView().findViewById(R.id.linearLayoutBottom);
        LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) linearLayoutBottom.getLayoutParams();
        int size = (getActivity().getWindowManager().getDefaultDisplay().getWidth() - 30 - 30) / 3;
        params.height = ((heightInPixels - 150) / 3) + 46;
        params.setMargins(size, 4, 0, 0);
        linearLayoutBottom.setLayoutParams(params);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
        // Stops the redraw timer so its task no longer touches this fragment's activity.
        timer.cancel();
        if (dialog != null && dialog.isShowing()) {
            dialog.dismiss();
        }
    }


    @Override
    public void onPause() {
        super.onPause();
    }

    private boolean isConnected() {
        // Connectivity as reported by AppStatus for this activity.
        return AppStatus.getInstance(getActivity()).isConnected();
    }

    @Override
    public void onClick(View view) {

    }

    /**
     * Shows a one-button dialog with message as the header. The body shows error only when it is
     * neither null nor empty, and is hidden otherwise. The dialog is local, so onDestroy does not
     * dismiss it.
     */
    public void getOkDialog(String error, String message) {

        final Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.ok_dialog);
        dialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setGravity(Gravity.CENTER);
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        TextView header = dialog.findViewById(R.id.header);
        TextView body = dialog.findViewById(R.id.body);
        if (error != null && !error.equals("")) {
            body.setText(error);
        } else {
            body.setVisibility(View.GONE);
        }
        header.setText(message);
        Button ok = dialog.findViewById(R.id.ok);
        ok.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                dialog.dismiss();
            }
        });
        // The not-focusable flag is held while showing so the activity's system UI visibility can
        // be copied onto the dialog. It is then cleared so the OK button can take focus.
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
        dialog.show();
        dialog.getWindow().getDecorView().setSystemUiVisibility(getActivity().getWindow().getDecorView().getSystemUiVisibility());
        dialog.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE);
    }

    /**
     * Hands focus straight back to any view that loses it, for the views this fragment is
     * registered on.
     */
    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        if (!hasFocus) {
            view.requestFocus();
        }
    }

    /**
     * Returns true when the day that lies days away from currentDate is one of the EPG
     * controller's program days, comparing keyFormatter text. With days = -1 it checks the day
     * before; a null date gives false.
     */
    private boolean isExistDate(Date currentDate, int days) {
        if (currentDate != null) {
            String[] epgDays = MainActivity.epgController.getProgramDays();
            Date currentDateMinusDay = new Date(currentDate.getTime() + days * 24 * 60 * 60 * 1000);
            List<String> items = Arrays.asList(epgDays);
            if (items.contains(MainActivity.keyFormatter.format((currentDateMinusDay)))) {
                return true;
            }
        }
        return false;
    }

    /**
     * Builds the tabs only when the row is empty, and always selects today's tab; a call on a
     * filled row only reselects.
     */
    private void initDates() {
        if (tabs != null && tabs.getTabCount() == 0) {
            dates = new HashMap<>();
            int k = 0;
            // Tabs from six days ago up to tomorrow, today being the tab at index 6
            for (int i = 6; i >= -1; i--) {
                Date date = new Date();
                Date newDate = new Date(date.getTime() - i * 24 * 60 * 60 * 1000);
                String day = MainActivity.getDateFormat(newDate, "EEEE");
                // The addTab flag selects the tab as it is added, and is true only for k = 6. The
                // label is the today string for i = 0, otherwise the weekday name passed through
                // ConvertDay.
                tabs.addTab((tabs.newTab().setText(i == 0 ? getResources().getString(R.string.today) : ConvertDay.printDay(day, getContext()))), k, k == 6);
                // Each day's ddMMyyyy number maps to its tab index k, from 0 to 7.
                dates.put(Integer.valueOf(MainActivity.getDateFormat(newDate, "ddMMyyyy")), k++);
            }
        }
        tabs.getTabAt(6).select();
    }

    /**
     * Toggles the reminder for the event. It either adds the entry and schedules a one-shot alarm
     * at the event's start, or removes the entry if it is already present.
     */
    private void setReminders(EPGChannel channel, EPGEvent event) {
        if (channel != null && event != null) {
            if (prefs == null) {
                prefs = PreferenceManager.getDefaultSharedPreferences(getActivity());
            }
            String reminders = MainActivity.reminders;
            // Entry key is channel id, '_' and start time; each entry ends with ';', and with a ';'
            // put before the list, contains matches a whole entry only. For channel 12 starting at
            // 5000 the entry is "12_5000;", which "2_5000;" does not match.
            String newData = String.valueOf(channel.getId()).trim().concat("_").concat(String.valueOf(event.getStart()));
            if (!(";" + reminders).contains(";" + newData.concat(";"))) {
                reminders = reminders + newData.concat(";");
                // Saved to preferences and to MainActivity.reminders together, so the list lasts
                // across restarts and the guide's drawing sees it at once.
                prefs.edit().putString("PREF_REMINDERS", reminders).apply();
                MainActivity.reminders = reminders;
                // The "id" extra is the entry's position in the list: adding "9_3000" to
                // "5_1000;7_2000;" gives index 2. The alarm's request code is the entry's hash, so
                // an index that an earlier entry's alarm still holds after a removal is not reused.
                List<String> aList = new ArrayList<String>(Arrays.asList(MainActivity.reminders.split(";")));
                int index = aList.indexOf(newData);
                Intent alarmIntent = new Intent(getActivity(), RemeinderReceiver.class).putExtra("id", index).putExtra("title", String.valueOf(event.getFullTitle()))
                        .putExtra("channel_id", channel.getId()).putExtra("start", event.getStart());
                // FLAG_ONE_SHOT lets the pending intent be used only once. AlarmManager.RTC fires
                // at getStart() read as wall-clock milliseconds, without waking the device.
                PendingIntent pendingIntent = PendingIntent.getBroadcast(getActivity(), newData.hashCode(), alarmIntent, PendingIntent.FLAG_ONE_SHOT);
                AlarmManager alarmManager = (AlarmManager) getActivity().getSystemService(Context.ALARM_SERVICE);
                alarmManager.set(AlarmManager.RTC, event.getStart(), pendingIntent);
                // Redraws the shared guide so the reminder state drawn for the event updates.
                MainActivity.epg.redraw();
                reminder_event.setVisibility(View.VISIBLE);
            } else {
                if (reminders != null && (";" + reminders).contains(";" + newData.concat(";"))) {
                    List<String> aList = new ArrayList<String>(Arrays.asList(MainActivity.reminders.split(";")));
                    int index = aList.indexOf(newData);
                    // Removes the entry with the same ';'-prefixed match, then drops the leading
                    // ';' again. Removing "7_2000" turns "5_1000;7_2000;" into ";5_1000;" and then
                    // into "5_1000;".
                    reminders = (";" + reminders).replace(";" + newData.concat(";"), ";").substring(1);
                    prefs.edit().putString("PREF_REMINDERS", reminders).apply();
                    MainActivity.reminders = reminders;
                    MainActivity.epg.redraw();
                    reminder_event.setVisibility(View.GONE);
                }
            }
        }
    }

}
