/*
 * Drives the client side of an SMTP conversation over the socket that SocketClient manages: it
 * writes one command line at a time and blocks until the server's full reply is read. Every send
 * ends in sendLineWithFlag, which writes and flushes the line and then calls readReply, so the
 * returned code belongs to that command; connectAction likewise reads the server's first reply.
 * Reply text is kept in replyLines and joined lazily by getLastReply. When debugLevel is non-zero,
 * each line sent and received is logged with a padded per-connection number.
 */
package com.velronia.commons.util.net.smtp;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.PersistentCounters;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.net.MalformedServerReplyException;
import com.velronia.commons.util.net.ProtocolCommandListener;
import com.velronia.commons.util.net.ProtocolCommandSupport;
import com.velronia.commons.util.net.SocketClient;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Enumeration;
import java.util.Vector;

import unnamed.StringDecoder;

public class SmtpClient extends SocketClient {
    /**
     * Charset for both reader and writer, read once from a system property and UTF-8 when the
     * property is absent.
     */
    public static final String ENCODING = System.getProperty(StringDecoder.decode(""), "UTF-8");
    public static final int DEFAULT_PORT = 25;

    // Logging categories
    public static final String FAILURE_TRAIL_PROPERTY = "SMTP_FAILURE_AUDIT_TRAIL";
    public static final String SUCCESS_TRAIL_PROPERTY = "SMTP_SUCCESS_AUDIT_TRAIL";
    /**
     * Conversation lines are logged only when this category is debug-enabled and debugLevel is
     * non-zero.
     */
    public static final String CONVERSATION_PROPERTY  = "SMTP_OUTBOUND_CONVERSATION";
    
    public static final String TLS_NOT_USED_PROPERTY  = "SMTP_TLS_NOT_USED";
    
    /**
     * Zero turns conversation logging off; otherwise it is a number from a persistent counter,
     * taken in the constructor and padded to ten characters in each log line to tell connections
     * apart.
     */
    protected int debugLevel = 0;
    protected ProtocolCommandSupport commandSupport;
    BufferedReader reader;
    BufferedWriter writer;
    Vector<String> replyLines;
    /**
     * lastReply caches the joined reply text and is stale whenever replyPending is true, which
     * readReply sets and getLastReply clears.
     */
    String lastReply;
    int replyCode;
    boolean replyPending;
    private StringBuffer commandBuffer;

    /**
     * Calls SocketClient's connectAction first, then wraps inputStream and outputStream in
     * buffered reader and writer using ENCODING; useTLS changes only the logged text here.
     */
    protected void openStreams(boolean useTLS) throws IOException {
        super.connectAction();

        // Log the conversation
        if (debugLevel>0 && LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY))
            LoggingFW.log(10000, CONVERSATION_PROPERTY, StringDecoder.decode("") + FileUtil2.pad(""+debugLevel, 10, ' ') + StringDecoder.decode("") + (useTLS?StringDecoder.decode(""):"") + StringDecoder.decode("") + remoteAddress);

        reader = new BufferedReader(new InputStreamReader(inputStream, ENCODING));
        writer = new BufferedWriter(new OutputStreamWriter(outputStream, ENCODING));
    }

    @Override
    protected void connectAction() throws IOException {
        // Reading one reply right after opening the streams consumes the greeting, so getReplyCode
        // then holds its code and a SERVICE_UNAVAILABLE greeting throws.
        openStreams(false);
        readReply();
    }

    public int sendCommand0(String arg) throws IOException {
        return sendCommandCodeWithArg(0, arg);
    }

    /**
     * Commands 1 and 2 append their argument without a space, e.g. name X and argument Y give XY;
     * the other wrappers with an argument insert one space.
     */
    public int sendCommand1(String arg) throws IOException {
        return sendCodeWithFlag(1, arg, false);
    }

    public int sendCommand2(String arg) throws IOException {
        return sendCodeWithFlag(2, arg, false);
    }

    public int sendCommand3() throws IOException {
        return sendCommand(3);
    }

    public int sendCommand4(String arg) throws IOException {
        return sendCommandCodeWithArg(4, arg);
    }

    public int sendCommand5(String arg) throws IOException {
        return sendCommandCodeWithArg(5, arg);
    }

    public int sendCommand6(String arg) throws IOException {
        return sendCommandCodeWithArg(6, arg);
    }

    public int sendCommand7() throws IOException {
        return sendCommand(7);
    }

    public int sendCommand8(String arg) throws IOException {
        return sendCommandCodeWithArg(8, arg);
    }

    public int sendCommand9(String arg) throws IOException {
        return sendCommandCodeWithArg(9, arg);
    }

    public int sendCommand10() throws IOException {
        return sendCommand(10);
    }

    public int sendCommand10WithArg(String arg) throws IOException {
        return sendCommandCodeWithArg(10, arg);
    }

    public int sendCommand11() throws IOException {
        return sendCommand(11);
    }

    public int sendCommand12() throws IOException {
        return sendCommand(12);
    }

    public int sendCommand13() throws IOException {
        return sendCommand(13);
    }

    public int sendCommand14(String arg) throws IOException {
        return sendCommandCodeWithArg(14, arg);
    }

    public int sendCommand15() throws IOException {
        return sendCommand(15);
    }

    public void addCommandListener(ProtocolCommandListener listener) {
        commandSupport.addProtocolCommandListener(listener);
    }

    /**
     * The debug counter is incremented only when at least one of the three logging categories is
     * debug-enabled; otherwise debugLevel stays 0.
     */
    public SmtpClient() {
        setDefaultPort(25);

        // A debug level is given to each connection
        if (LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY) || LoggingFW.isDebugEnabled(SUCCESS_TRAIL_PROPERTY) || LoggingFW.isDebugEnabled(FAILURE_TRAIL_PROPERTY))
            debugLevel = PersistentCounters.getDefaultInstance().increment(StringDecoder.decode(""));

        commandBuffer = new StringBuffer();
        replyLines = new Vector<String> ();
        replyPending = false;
        lastReply = null;
        commandSupport = new ProtocolCommandSupport(this);
    }

    public int readReplyCode() throws IOException {
        readReply();
        return replyCode;
    }

    public int sendCommand(int code) throws IOException {
        return sendCommandCodeWithArg(code, null);
    }

    /**
     * The name is looked up in SmtpCommand.COMMAND_NAMES, so a code outside 0 to 17 throws
     * ArrayIndexOutOfBoundsException before anything is written.
     */
    public int sendCommandCodeWithArg(int code, String arg) throws IOException {
        return sendCommandWithArg(SmtpCommand.COMMAND_NAMES[code], arg);
    }

    public int sendCommandWithArg(String command, String arg) throws IOException {
        return sendLineWithFlag(command, arg, true);
    }
    
    /**
     * Builds command, an optional space and the argument, then CRLF; a null argument sends the
     * command alone, e.g. name N with argument a writes "N a" plus CRLF.
     */
    private int sendLineWithFlag(String command, String arg, boolean addSpace) throws IOException {
        commandBuffer.setLength(0);
        commandBuffer.append(command);
        if(arg != null) {
            if (addSpace) {
                commandBuffer.append(' ');
            }
            commandBuffer.append(arg);
        }
        commandBuffer.append("\r\n");
        // From here arg holds the whole line with CRLF; command listeners receive it in that form,
        // while the log shows it trimmed.
        arg = commandBuffer.toString();
        
        // Log the conversation
        if (debugLevel>0 && LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY))
            LoggingFW.log(10000, CONVERSATION_PROPERTY, StringDecoder.decode("") + FileUtil2.pad(""+debugLevel,10,' ') + StringDecoder.decode("") + arg.trim());
          
        writer.write(arg);
        // The flush must come before readReply, or the line could stay buffered while this thread
        // blocks waiting for the answer.
        writer.flush();

        if(commandSupport.getListenerCount() > 0)
            commandSupport.fireCommandSent(command, arg);
        
        readReply();
        return replyCode;
    }

    public int sendLine(String line) throws IOException {
        return sendCommandWithArg(line, null);
    }

    private int sendCodeWithFlag(int code, String arg, boolean addSpace) throws IOException {
        return sendLineWithFlag(SmtpCommand.COMMAND_NAMES[code], arg, addSpace);
    }

    private void readReply() throws IOException {
        // Marking the reply pending and clearing the old lines first makes getLastReply rebuild
        // its text from this reply only.
        replyPending = true;
        replyLines.setSize(0);
        String line = reader.readLine();

        // End of stream before any reply line means the server closed the connection.
        if (line == null)
            throw new SMTPConnectionClosedException(StringDecoder.decode(""));

        // Log the conversation
        if (debugLevel>0 && LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY))
            LoggingFW.log(10000, CONVERSATION_PROPERTY, StringDecoder.decode("") + FileUtil2.pad(""+debugLevel,10,' ') + StringDecoder.decode("") + line);            

        int length;
        // A reply line needs at least three characters whose first three parse as an integer;
        // otherwise MalformedServerReplyException is thrown.
        if((length = line.length()) < 3)
          throw new MalformedServerReplyException(new StringBuilder(StringDecoder.decode("")).append(line).toString());
        try
        {
            String codeText = line.substring(0, 3);
            replyCode = Integer.parseInt(codeText);
        }
        catch(NumberFormatException e)
        {
            throw new MalformedServerReplyException(new StringBuilder(StringDecoder.decode("")).append(line).toString());
        }
        replyLines.addElement(line);
        // A hyphen in the fourth position starts a multi-line reply: lines are read until one has
        // at least four characters, starts with a digit and has no hyphen there. E.g. 250-a,
        // 250-b, 250 c give three lines and code 250, taken from the first line only.
        if(length > 3 && line.charAt(3) == '-')
            do
            {
                if((line = reader.readLine()) == null)
                    throw new SMTPConnectionClosedException(StringDecoder.decode(""));

                // Log the conversation
                if (debugLevel>0 && LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY))
                    LoggingFW.log(10000, CONVERSATION_PROPERTY, StringDecoder.decode("") + FileUtil2.pad(""+debugLevel,10,' ') + StringDecoder.decode("") + line);  

                replyLines.addElement(line);
            } while(line.length() < 4 || line.charAt(3) == '-' || !Character.isDigit(line.charAt(0)));
        // Listeners are told before the SERVICE_UNAVAILABLE check, so that case still reaches
        // them, and replyCode and replyLines stay readable after the exception; the getLastReply
        // call here also clears replyPending.
        if(commandSupport.getListenerCount() > 0)
            commandSupport.fireReplyReceived(replyCode, getLastReply());

        // To handle service not available error
        if (replyCode==ReplyCodes.SERVICE_UNAVAILABLE)
            throw new SMTPConnectionClosedException(StringDecoder.decode(""));
        
    }

    /**
     * Each line is followed by CRLF, so lines a and b give a, CRLF, b, CRLF; the text is cached
     * until the next reply is read.
     */
    public String getLastReply() {
        if(!replyPending)
            return lastReply;
        StringBuffer buffer = new StringBuffer(256);
        for(Enumeration<String> enumeration = replyLines.elements(); enumeration.hasMoreElements(); buffer.append("\r\n"))
            buffer.append(enumeration.nextElement());

        replyPending = false;
        lastReply = buffer.toString();
        return lastReply;
    }

    public int getReplyCode() {
        return replyCode;
    }

    public String[] getReplyLines() {
        String lines[] = new String[replyLines.size()];
        replyLines.copyInto(lines);
        return lines;
    }

    public void removeCommandListener(ProtocolCommandListener listener) {
        commandSupport.removeProtocolCommandListener(listener);
    }

    @Override
    public void disconnect() throws IOException {
        // After the socket is closed, the reader, writer and reply state are cleared, and the log
        // records the milliseconds since connectTime.
        super.disconnect();
        reader = null;
        writer = null;
        lastReply = null;
        replyLines.setSize(0);
        replyPending = false;

        // Log the conversation with the connection duration
        if (debugLevel>0 && LoggingFW.isDebugEnabled(CONVERSATION_PROPERTY)) {
            long timeTaken = System.currentTimeMillis() - connectTime;
            LoggingFW.log(10000, CONVERSATION_PROPERTY, StringDecoder.decode("") + FileUtil2.pad(""+debugLevel,10,' ') + StringDecoder.decode("") + timeTaken + StringDecoder.decode(""));
        }
    }
}
