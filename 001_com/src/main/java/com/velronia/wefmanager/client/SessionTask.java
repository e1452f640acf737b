package com.velronia.wefmanager.client;

import com.velronia.transfer.TransferStats;
import com.velronia.web.ProgressCallback;
import com.velronia.wefmanager.upload.Cancellable;

public class SessionTask extends TransferStats {
    protected ProgressCallback progressReporter; // Used to pass status to an external party
    protected Cancellable sessionHandle;         // Used to learn when session is canceled by an external party
    protected ProxySettings listener;

    public SessionTask(boolean active, ProgressCallback progressReporter, Cancellable sessionHandle, ProxySettings listener) {
        super(active);
        completed = false;
        this.progressReporter = progressReporter;
        this.sessionHandle = sessionHandle;
        this.listener = listener;
    }

    @Override
    public boolean isDone() {
        // Has the external party canceled this task? 
        if(sessionHandle == null) {
            return false;
        }

        return sessionHandle.isCancelled();
    }
    
    @Override
    public void addElapsed(long value) {
        super.addElapsed(value);
        if(progressReporter != null) {
            progressReporter.shouldContinue(this.size, this.elapsed, (int) value);
        }
    }

    @Override
    public void setElapsed(long elapsed) {
        super.setElapsed(elapsed);
    }

}
