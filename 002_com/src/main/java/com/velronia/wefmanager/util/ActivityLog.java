/*
 * Keeps an in-memory list of the latest activity for each HTTP session, with one ActivityHolder
 * per session id, shared through a lazily created singleton. Each logActivity call first drops
 * entries older than ten minutes. It then replaces the entry with the same session id or appends a
 * new one, sorts the list by ActivityHolder's natural order and trims entries from the end.
 * getActivities returns the live list itself, so callers see later changes made by logActivity.
 */
package com.velronia.wefmanager.util;

import com.velronia.ajaxfe.audit.ActivityMonitor;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.bean.ActivityHolder;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

public class ActivityLog implements ActivityMonitor {

    /**
     * Kept sorted after each logActivity call; the capacity of 11 is only an initial size.
     */
    private List<ActivityHolder> activities = new ArrayList<>(10 + 1);
    private static final int MAX_ACTIVITIES = 10;

    private static ActivityLog instance = null;

    private ActivityLog() {
    }

    public static ActivityLog getInstance() {
        if (instance == null) {
            instance = new ActivityLog();
        }
        return instance;
    }

    public List<ActivityHolder> getActivities() {
        return this.activities;
    }

    /**
     * Synchronized on the singleton, so concurrent requests do not interleave the
     * replace-or-append and trim steps. getSession() creates a session when the request has none,
     * so every call yields a session id.
     */
    public synchronized void logActivity(HttpServletRequest req, String ip, String userId, String event, String data) {
        ActivityHolder ah = new ActivityHolder();
        ah.setData(data);
        ah.setEvent(event);
        ah.setIpAddress(ip);
        ah.setLastActivityAt(System.currentTimeMillis());
        ah.setSessionId(req.getSession().getId());
        ah.setUserId(userId);

        // Expiry runs before the session lookup, so a session whose old entry has just expired is
        // appended as new rather than replaced.
        removeExpired();
        boolean toBeAdded = true;

        // Only the first entry with a matching session id is replaced; the new holder takes its
        // slot along with its fresh timestamp.
        for (int i = 0; i < activities.size(); i++) {
            ActivityHolder o = activities.get(i);
            if (o.getSessionId().equals(ah.getSessionId())) {
                activities.set(i, ah);
                toBeAdded = false;
                break;
            } 
        }
        if (toBeAdded) {
            activities.add(ah);
        }
        
        // Sorting requires ActivityHolder to be Comparable. The trim below removes from the tail,
        // so whatever this ordering puts last is dropped first.
        Collections.sort(activities);

        int i = -1;
        for (i = activities.size() - 1; i > MAX_ACTIVITIES; ) {
            LoggingFW.log(10000, this, StringDecoder.decode("") + i);
            activities.remove(i--);
        }
    }

    /**
     * Removes all activities whose last access is more than ten minutes old.
     */
    public void removeExpired() {
        // Ten minutes in milliseconds is 10 * 60 * 1000 = 600000, so an entry last active at time
        // T is removed once the clock passes T + 600000.
        long minTime = System.currentTimeMillis() - (10 * 60 * 1000);
        /*
         * The activity is eligible for removal if its last access time is
         * before minTime
         */
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityHolder o = activities.get(i);
            if (o.getLastActivityAt() < minTime) {
                activities.remove(i);
            }
        }
    }

}
