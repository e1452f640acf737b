package com.velronia.commons.util.net;

import java.io.PrintWriter;

public class ProtocolEventWriter implements ProtocolCommandListener
{
    private PrintWriter __writer;

    public ProtocolEventWriter(PrintWriter writer)
    {
        __writer = writer;
    }

    @Override
    public void replyReceived(ProtocolCommandEvent event)
    {
        __writer.print(event.getMessage());
        __writer.flush();
    }

    @Override
    public void commandSent(ProtocolCommandEvent event)
    {
    	__writer.print(event.getMessage());
        __writer.flush();
    }
}
