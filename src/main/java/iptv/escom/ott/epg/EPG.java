package iptv.escom.ott.epg;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.KeyEvent;
import android.view.View;

import androidx.core.content.ContextCompat;

import iptv.escom.ott.R;
import iptv.escom.ott.activities.login.MainActivity;
import iptv.escom.ott.epg.domain.EPGChannel;
import iptv.escom.ott.epg.domain.EPGEvent;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * The programme guide: one row per channel, its number and name on the left, and the events of
 * the day dateBack laid out by their times over a two-hour window that follows the current event.
 * The current channel and event are drawn in colorPrimaryActive, the event on air in
 * colorPrimary, and an event with a reminder gets a red dot.
 * Keys: Left/Right go to the previous/next event of the channel, and past the day's first/last
 * one call onChangeDay("left")/onChangeDay("right"); Up/Down change channel, keeping the event
 * nearest in time; OK clicks the event (the channel when it has no event that day); a long OK
 * calls onChangeDayLongPress; the red key (KEYCODE_PROG_RED) calls onChangeDayToToday.
 */
public class EPG extends View {
    private static final long HALF_HOUR = 30 * 60 * 1000L;
    /**
     * Width in time of the shown window, two hours.
     */
    private static final long WINDOW = 4 * HALF_HOUR;
    private static final long DAY = 24 * 60 * 60 * 1000L;
    /**
     * Modes of choosing an event when there is none: by time (0), the day's first (1), the day's
     * last (-1), the one on air (NOW).
     */
    private static final int NOW = 2;

    /**
     * The shown day, yyyyMMdd.
     */
    public String dateBack;
    private EPGData epgData;
    private EPGClickListener listener;
    private EPGChannel currentChannel;
    private EPGEvent currentEvent;
    /**
     * Channel and event of the last OK that was not a reminder, that is the ones played.
     */
    private EPGChannel lastCurrentChannel;
    private EPGEvent lastCurrentEvent;
    /**
     * Time anchor for Up and Down, so that moving through channels does not drift.
     */
    private EPGEvent firstVerticalEvent;
    private boolean blockKey;
    /**
     * Set by the OK key's down, so that an up without a down (from the screen before) is no click.
     */
    private boolean okDown;
    private int selectMode;
    private long windowStart;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final int rowHeight, headerHeight, channelWidth, gap;
    private final float textSize;
    private final int colorChannel, colorEvent, colorActive, colorText, colorTime, colorMark, colorBackground;

    public EPG(Context context) {
        super(context);
        float aDensity = getResources().getDisplayMetrics().density;
        rowHeight = (int) (52 * aDensity);
        headerHeight = (int) (28 * aDensity);
        channelWidth = (int) (170 * aDensity);
        gap = (int) (2 * aDensity);
        textSize = 15 * aDensity;
        colorChannel = ContextCompat.getColor(context, R.color.colorPrimary);
        colorEvent = ContextCompat.getColor(context, R.color.colorPrimaryDark);
        colorActive = ContextCompat.getColor(context, R.color.colorPrimaryActive);
        colorText = ContextCompat.getColor(context, R.color.colorTextPrimary);
        colorTime = ContextCompat.getColor(context, R.color.lightGray);
        colorMark = ContextCompat.getColor(context, R.color.red);
        colorBackground = ContextCompat.getColor(context, R.color.background);
        dateBack = MainActivity.keyFormatter.format(new Date());
        setFocusable(true);
    }

    public boolean hasEPGData() {
        return epgData != null && epgData.hasData();
    }

    public EPGData getEpgData() {
        return epgData;
    }

    /**
     * May run on a background thread.
     */
    public void setEPGData(EPGData epgData) {
        this.epgData = epgData;
        postInvalidate();
    }

    public EPGChannel getChannel(long channelId) {
        return hasEPGData() ? epgData.getChannel(channelId) : null;
    }

    /**
     * The channel's event, of any day, that runs at time (ms); null when none.
     */
    public EPGEvent getEvent(long channelId, long time) {
        for (EPGEvent aEvent : events(channelId)) {
            if (aEvent.getStart() <= time && time < aEvent.getEnd()) {
                return aEvent;
            }
        }
        return null;
    }

    /**
     * The channel's latest event that starts before time (ms); null when none.
     */
    public EPGEvent prevEvent(long channelId, long time) {
        EPGEvent aPrev = null;
        for (EPGEvent aEvent : events(channelId)) {
            if (aEvent.getStart() < time && (aPrev == null || aEvent.getStart() > aPrev.getStart())) {
                aPrev = aEvent;
            }
        }
        return aPrev;
    }

    /**
     * The channel's earliest event that starts at or after time (ms); null when none.
     */
    public EPGEvent nextEvent(long channelId, long time) {
        EPGEvent aNext = null;
        for (EPGEvent aEvent : events(channelId)) {
            if (aEvent.getStart() >= time && (aNext == null || aEvent.getStart() < aNext.getStart())) {
                aNext = aEvent;
            }
        }
        return aNext;
    }

    public EPGChannel getCurrentChannel() {
        return currentChannel;
    }

    public void setCurrentChannel(EPGChannel currentChannel) {
        this.currentChannel = currentChannel;
    }

    public EPGEvent getCurrentEvent() {
        return currentEvent;
    }

    /**
     * null lets the next recalculateAndRedraw choose one.
     */
    public void setCurrentEvent(EPGEvent currentEvent) {
        this.currentEvent = currentEvent;
    }

    public void setFirstVerticalEvent(EPGEvent firstVerticalEvent) {
        this.firstVerticalEvent = firstVerticalEvent;
    }

    public EPGChannel getLastCurrentChanel() {
        return lastCurrentChannel;
    }

    public EPGEvent getLastCurrentEvent() {
        return lastCurrentEvent;
    }

    public void setLastCurrentEvent(EPGEvent lastCurrentEvent) {
        this.lastCurrentEvent = lastCurrentEvent;
    }

    /**
     * The y of the top of the row at position, below the time bar.
     */
    public int getTopFrom(int position) {
        return headerHeight + position * rowHeight;
    }

    public void setEPGClickListener(EPGClickListener listener) {
        this.listener = listener;
    }

    /**
     * While true the guide's keys are swallowed.
     */
    public void setBlockKey(boolean blockKey) {
        this.blockKey = blockKey;
    }

    /**
     * The next recalculateAndRedraw chooses the event on air.
     */
    public void scrollCurrentEvent() {
        selectMode = NOW;
    }

    /**
     * The next recalculateAndRedraw chooses the day's first event after a move forward
     * (dayOffset > 0), its last after a move back.
     */
    public void scrollToCurrentEvent(int dayOffset) {
        selectMode = dayOffset > 0 ? 1 : -1;
    }

    /**
     * Chooses the current channel (the last played, else the first) and, when there is none of
     * the day dateBack, the current event, then redraws; nothing is animated.
     */
    public void recalculateAndRedraw(boolean withAnimation) {
        if (hasEPGData()) {
            if (currentChannel == null) {
                currentChannel = lastCurrentChannel;
            }
            // After a reload the channel is another object: it is looked up again by its id.
            EPGChannel aChannel = currentChannel != null ? epgData.getChannel(currentChannel.getId()) : null;
            currentChannel = aChannel != null ? aChannel : epgData.getChannel(0);
            if (lastCurrentChannel == null) {
                lastCurrentChannel = currentChannel;
            }
            if (currentEvent == null || !dateBack.equals(currentEvent.getDate())) {
                currentEvent = chooseEvent(dayEvents(currentChannel));
            }
            selectMode = 0;
            showCurrent();
        }
        invalidate();
    }

    public void redraw() {
        invalidate();
    }

    /**
     * Selects the channel and the event (null leaves no event selected), on the event's day, and
     * reports it to the listener.
     */
    public void changeCurrentEvent(EPGChannel channel, EPGEvent event) {
        if (event != null) {
            dateBack = event.getDate();
        }
        select(channel, event);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (!isGuideKey(keyCode)) {
            return super.onKeyDown(keyCode, event);
        }
        if (blockKey) {
            return true;
        }
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_LEFT:
                moveEvent(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_RIGHT:
                moveEvent(1);
                break;
            case KeyEvent.KEYCODE_DPAD_UP:
                moveChannel(-1);
                break;
            case KeyEvent.KEYCODE_DPAD_DOWN:
                moveChannel(1);
                break;
            case KeyEvent.KEYCODE_PROG_RED:
                listener.onChangeDayToToday();
                break;
            default:
                if (event.getRepeatCount() == 0) {
                    okDown = true;
                } else if (event.isLongPress() && okDown) {
                    okDown = false;
                    listener.onChangeDayLongPress();
                }
        }
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (keyCode != KeyEvent.KEYCODE_DPAD_CENTER && keyCode != KeyEvent.KEYCODE_ENTER) {
            return super.onKeyUp(keyCode, event);
        }
        if (okDown && !blockKey) {
            okDown = false;
            if (currentEvent != null) {
                if (!currentEvent.isReminder()) {
                    lastCurrentChannel = currentChannel;
                    lastCurrentEvent = currentEvent;
                }
                listener.onEventClicked(currentChannel, currentEvent);
            } else if (currentChannel != null) {
                lastCurrentChannel = currentChannel;
                listener.onChannelClicked(channelIndex(currentChannel), currentChannel);
            }
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(colorBackground);
        if (!hasEPGData()) {
            return;
        }
        long aDayStart = dayStart();
        if (windowStart < aDayStart || windowStart >= aDayStart + DAY) {
            windowStart = aDayStart;
        }
        float aScale = (float) (getWidth() - channelWidth) / WINDOW;
        int aLast = Math.min(epgData.getChannelCount() - 1, (getScrollY() + getHeight()) / rowHeight);
        for (int i = Math.max(0, getScrollY() / rowHeight); i <= aLast; i++) {
            EPGChannel aChannel = epgData.getChannel(i);
            boolean aIsCurrent = currentChannel != null && aChannel.getId() == currentChannel.getId();
            int aTop = getTopFrom(i);
            drawCell(canvas, 0, aTop, channelWidth - gap, aIsCurrent ? colorActive : colorChannel, aChannel.getName(), String.valueOf(i + 1));
            for (EPGEvent aEvent : dayEvents(aChannel)) {
                long aStart = Math.max(aEvent.getStart(), windowStart);
                long aEnd = Math.min(aEvent.getEnd(), windowStart + WINDOW);
                if (aEnd <= aStart) {
                    continue;
                }
                float aLeft = channelWidth + (aStart - windowStart) * aScale;
                float aRight = channelWidth + (aEnd - windowStart) * aScale - gap;
                boolean aSelected = aIsCurrent && currentEvent != null && aEvent.getStart() == currentEvent.getStart();
                drawCell(canvas, aLeft, aTop, aRight, aSelected ? colorActive : aEvent.isCurrent() ? colorChannel : colorEvent, aEvent.getTitle(), aEvent.getTimeEvent());
                if (MainActivity.reminders != null && (";" + MainActivity.reminders).contains(";" + aChannel.getId() + "_" + aEvent.getStart() + ";")) {
                    paint.setColor(colorMark);
                    canvas.drawCircle(aRight - gap * 4, aTop + gap * 4, gap * 2, paint);
                }
            }
        }
        // The time bar stays at the top while the rows scroll under it.
        int aY = getScrollY();
        paint.setColor(colorBackground);
        canvas.drawRect(0, aY, getWidth(), aY + headerHeight, paint);
        paint.setColor(colorText);
        paint.setTextSize(textSize * 0.8f);
        canvas.drawText(MainActivity.getDateFormat(new Date(aDayStart), "dd.MM"), gap * 3, aY + headerHeight * 0.7f, paint);
        for (long aTime = windowStart; aTime < windowStart + WINDOW; aTime += HALF_HOUR) {
            canvas.drawText(MainActivity.getDateFormat(new Date(aTime), "HH:mm"), channelWidth + (aTime - windowStart) * aScale + gap * 3, aY + headerHeight * 0.7f, paint);
        }
        long aNow = System.currentTimeMillis();
        if (aNow >= windowStart && aNow < windowStart + WINDOW) {
            float aX = channelWidth + (aNow - windowStart) * aScale;
            paint.setColor(colorMark);
            canvas.drawRect(aX, aY, aX + gap, aY + getHeight(), paint);
        }
    }

    /**
     * A filled cell of one row with a title line and a smaller grey line under it.
     */
    private void drawCell(Canvas canvas, float left, int top, float right, int color, String text, String small) {
        paint.setColor(color);
        canvas.drawRect(left, top, right, top + rowHeight - gap, paint);
        canvas.save();
        canvas.clipRect(left + gap * 3, top, right - gap * 3, top + rowHeight - gap);
        paint.setColor(colorText);
        paint.setTextSize(textSize);
        canvas.drawText(text != null ? text : "", left + gap * 3, top + rowHeight * 0.42f, paint);
        paint.setColor(colorTime);
        paint.setTextSize(textSize * 0.8f);
        canvas.drawText(small != null ? small : "", left + gap * 3, top + rowHeight * 0.8f, paint);
        canvas.restore();
    }

    private boolean isGuideKey(int keyCode) {
        return keyCode == KeyEvent.KEYCODE_DPAD_LEFT || keyCode == KeyEvent.KEYCODE_DPAD_RIGHT
                || keyCode == KeyEvent.KEYCODE_DPAD_UP || keyCode == KeyEvent.KEYCODE_DPAD_DOWN
                || keyCode == KeyEvent.KEYCODE_DPAD_CENTER || keyCode == KeyEvent.KEYCODE_ENTER
                || keyCode == KeyEvent.KEYCODE_PROG_RED;
    }

    /**
     * The previous (step -1) or next (step 1) event of the day, or a day change past its ends.
     */
    private void moveEvent(int step) {
        List<EPGEvent> aDay = dayEvents(currentChannel);
        int aIndex = indexOf(aDay, currentEvent) + step;
        if (aIndex < 0) {
            listener.onChangeDay("left");
        } else if (aIndex >= aDay.size()) {
            listener.onChangeDay("right");
        } else {
            firstVerticalEvent = aDay.get(aIndex);
            select(currentChannel, aDay.get(aIndex));
        }
    }

    /**
     * The channel above (step -1) or below (step 1), with its event nearest to the anchor time.
     */
    private void moveChannel(int step) {
        int aIndex = channelIndex(currentChannel) + step;
        if (!hasEPGData() || aIndex < 0 || aIndex >= epgData.getChannelCount()) {
            return;
        }
        if (firstVerticalEvent == null || !dateBack.equals(firstVerticalEvent.getDate())) {
            firstVerticalEvent = currentEvent;
        }
        EPGChannel aChannel = epgData.getChannel(aIndex);
        long aTime = firstVerticalEvent != null ? firstVerticalEvent.getStart() : System.currentTimeMillis();
        select(aChannel, nearest(dayEvents(aChannel), aTime));
    }

    private void select(EPGChannel channel, EPGEvent event) {
        currentChannel = channel;
        currentEvent = event;
        showCurrent();
        invalidate();
        listener.onChangeCurrentEvent(channel, event);
    }

    /**
     * Scrolls the current row into view and moves the time window onto the current event.
     */
    private void showCurrent() {
        int aTop = getTopFrom(Math.max(0, channelIndex(currentChannel))) - headerHeight;
        if (aTop < getScrollY()) {
            scrollTo(0, aTop);
        } else if (getHeight() > 0 && aTop + headerHeight + rowHeight > getScrollY() + getHeight()) {
            scrollTo(0, aTop + headerHeight + rowHeight - getHeight());
        }
        long aDayStart = dayStart();
        long aStart = currentEvent != null ? currentEvent.getStart() : aDayStart;
        long aEnd = currentEvent != null ? currentEvent.getEnd() : aDayStart;
        if (windowStart < aDayStart || windowStart >= aDayStart + DAY || aStart < windowStart
                || Math.min(aEnd, aStart + HALF_HOUR) > windowStart + WINDOW) {
            windowStart = Math.max(aDayStart, Math.min(aDayStart + DAY - WINDOW, aStart - aStart % HALF_HOUR));
        }
    }

    private EPGEvent chooseEvent(List<EPGEvent> day) {
        if (day.isEmpty()) {
            return null;
        }
        if (selectMode == 1) {
            return day.get(0);
        }
        if (selectMode == -1) {
            return day.get(day.size() - 1);
        }
        boolean aByAnchor = selectMode != NOW && firstVerticalEvent != null && dateBack.equals(firstVerticalEvent.getDate());
        return nearest(day, aByAnchor ? firstVerticalEvent.getStart() : System.currentTimeMillis());
    }

    /**
     * The event running at time, else the one starting nearest to it; null for an empty list.
     */
    private EPGEvent nearest(List<EPGEvent> day, long time) {
        EPGEvent aBest = null;
        for (EPGEvent aEvent : day) {
            if (aEvent.getStart() <= time && time < aEvent.getEnd()) {
                return aEvent;
            }
            if (aBest == null || Math.abs(aEvent.getStart() - time) < Math.abs(aBest.getStart() - time)) {
                aBest = aEvent;
            }
        }
        return aBest;
    }

    /**
     * Position of the event in the list by its start (events may come from an earlier load), -1
     * when absent.
     */
    private int indexOf(List<EPGEvent> day, EPGEvent event) {
        for (int i = 0; event != null && i < day.size(); i++) {
            if (day.get(i).getStart() == event.getStart()) {
                return i;
            }
        }
        return -1;
    }

    private int channelIndex(EPGChannel channel) {
        List<EPGChannel> aChannels = hasEPGData() ? epgData.getChannels() : new ArrayList<EPGChannel>();
        for (int i = 0; channel != null && i < aChannels.size(); i++) {
            if (aChannels.get(i).getId() == channel.getId()) {
                return i;
            }
        }
        return -1;
    }

    private List<EPGEvent> events(long channelId) {
        List<EPGEvent> aEvents = hasEPGData() ? epgData.getEvents(channelId) : null;
        return aEvents != null ? aEvents : new ArrayList<EPGEvent>();
    }

    /**
     * The channel's events of the day dateBack.
     */
    private List<EPGEvent> dayEvents(EPGChannel channel) {
        List<EPGEvent> aDay = new ArrayList<>();
        if (channel != null) {
            for (EPGEvent aEvent : events(channel.getId())) {
                if (dateBack.equals(aEvent.getDate())) {
                    aDay.add(aEvent);
                }
            }
        }
        return aDay;
    }

    private long dayStart() {
        return MainActivity.getDateStringPatternFormat(dateBack, "yyyyMMdd").getTime();
    }
}
