/*
 * Both state broadcasts are sent inside join before it returns; returnToMeeting only records the
 * call.
 */
package com.cysadex.meeting;

import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

import max.MeetingSdk;
import max.MeetingStatus;

/**
 * Stand-in for the meeting SDK (outside the app): joining reports CONNECTING then INMEETING with the
 * MEETING_STATE_CHANGE broadcast, as the SDK does; each call is kept in {@link #calls}.
 * Register it with ServiceLocator.put(MeetingSdk.class, new MeetingSdkStandIn()).
 */
public class MeetingSdkStandIn implements MeetingSdk {
    public final List<String> calls = new ArrayList<>();

    @Override
    public void join(Context context, String meetingId, String user) {
        calls.add("join " + meetingId + " as " + user);
        for (MeetingStatus status : new MeetingStatus[] {
                MeetingStatus.MEETING_STATUS_CONNECTING, MeetingStatus.MEETING_STATUS_INMEETING}) {
            context.sendBroadcast(new Intent("com.cysadex.cp.Syndeo_LLC_dba_Broadvoice_16837.meeting.action.MEETING_STATE_CHANGE")
                    .putExtra("meeting state", status).putExtra("meeting id", meetingId));
        }
    }

    @Override
    public void returnToMeeting(String meetingId) {
        calls.add("return " + meetingId);
    }
}
