/*
 * Collects recent request sessions as an AuditSink in one shared list of SessionInfo. Each record
 * call first drops entries started more than ten minutes ago. It then replaces the entry with the
 * same HTTP session id or appends a new one. Finally it sorts the list by SessionInfo's natural
 * ordering and trims it to at most MAX_SESSIONS + 1 entries.
 */
package com.velronia.wefmanager.license2;

import com.velronia.ajaxfe.audit.AuditSink;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.wefmanager.branding.SessionInfo;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

import unnamed.StringDecoder;

/**
 * Keeps the most recent sessions in a single place.
 */
public class SessionTracker implements AuditSink
    {

    /**
     * Initial capacity 11 matches the largest size the trim in record leaves.
     */
    private List<SessionInfo> sessions = new ArrayList<SessionInfo>( MAX_SESSIONS+1 );
    private static final int MAX_SESSIONS = 10;

    private static SessionTracker instance = null;

    /**
     * Creates the single instance on the first call.
     */
    public static SessionTracker getInstance()
        {
        if ( instance == null )
            instance = new SessionTracker();
        return instance;
        }

    /**
     * removes sessions older than 10 minutes
     */
    public void removeExpired()
        {
        long now =  System.currentTimeMillis();
        // 10*60*1000 is 600,000 ms, so any entry that started before this point is removed.
        long tenMinBack  = now - 10*60*1000;

        // Walking from the end keeps the indices of entries not yet visited valid while removing.
        for ( int i=sessions.size()-1; i>=0; i-- )
            {
            SessionInfo s = sessions.get( i );
            if ( s.getStartTime() < tenMinBack )
                {
                // Remove it.
                sessions.remove( i );
                }
            }

        }

    private SessionTracker()
        {
        }


    /**
     * If the same session id repeats, then the most recent gets preference
     */
    @Override
    public synchronized void record( HttpServletRequest aReq, String aUserName, String anAddress, String aHostName, String aTokenId )
        {
        SessionInfo info = new SessionInfo();
        info.setSessionId( aTokenId );
        info.setHost( aHostName );
        info.setUser( aUserName );
        info.setStartTime( System.currentTimeMillis() );
        // The servlet session id is stored as the agent, and that is the value the duplicate check
        // compares. The token id goes into the session id field instead.
        info.setAgent( aReq.getSession().getId() );
        info.setAddress( anAddress );

        // Pruning comes before the duplicate check, so an expired entry with the same agent is
        // dropped rather than overwritten.
        removeExpired();
        boolean add = true;
        for ( int i=0; i<sessions.size(); i++ )
            {
            SessionInfo s = sessions.get( i );
            if ( s.getAgent().equals( info.getAgent() ) )
                {
                // Collision found
                sessions.set( i, info ); // Overwrite the existing one
                add = false;
                break;
                }
            }

        if ( add )
            sessions.add( info );


        // The order comes from SessionInfo's compareTo, so it decides which entries survive the
        // trim below.
        Collections.sort(sessions);

        // Remove overflow
        for ( int i=sessions.size()-1; i>MAX_SESSIONS; i-- )
            {
            // Only indices above MAX_SESSIONS are removed, so 11 entries remain. With 13 entries,
            // indices 12 and 11 go.
            LoggingFW.log( 10000, this, StringDecoder.decode("")+i );
            sessions.remove( i );
            }

        }

    public List<SessionInfo> getSessions()
        {
        // Returns the live list itself, so callers see later changes made by record and
        // removeExpired.
        return sessions;
        }
    }
