/*
 * Runs the server side of one mail-transfer conversation over an accepted socket, one text line at
 * a time. start4 hands a ResultHandler to a worker taken from SharedPool; when that handler's
 * accept runs, initStreams opens the socket streams and runSession sends a greeting and dispatches
 * each received line by its upper-cased first word to a handler method. The handlers share the
 * state level, heloHost, the recipient list and userName, and the level enforces an order:
 * handleGreeting or handleEhlo sets level 0, handleHelo needs 0 and raises it to 10, and
 * handleRcpt needs 10. Message data is read until a terminator line and passed, with the envelope,
 * to the MailHandler policy, whose answer becomes the reply.
 */
package com.velronia.commons.util.net.smtp.s;

import com.velronia.commons.util.ByteCodec;
import com.velronia.commons.util.Exemptions;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.Tokenizer;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.pool.PoolWorker;
import com.velronia.commons.util.pool.ResultHandler;
import com.velronia.commons.util.pool.SharedPool;
import com.velronia.commons.util.regex.RegexUtils;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.StringTokenizer;

import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;

import unnamed.StringDecoder;

public class SmtpSession {

  private BufferedReader reader;
  private String heloHost;
  /**
   * Reached only through handleHelo; handleRcpt refuses recipients below it.
   */
  private static final int LEVEL_HELO = 10;
  private MailHandler policy;
  protected String userName = null;
  private int sessionId;
  private ArrayList<String> recipients;
  /**
   * Shared by every instance; each constructor increments it and copies the new value into
   * sessionId, so ids start at 1 in construction order.
   */
  private static int sessionCounter = 0;
  String remoteAddress ;
  private boolean secure;
  protected Socket socket;
  private static final int LEVEL_NONE = 0;
  private static final String EMPTY = "";
  private static final int LEVEL_MAIL = 20;
  private boolean tlsAvailable;
  /**
   * Conversation level: -1 after construction, 0 after handleGreeting, handleEhlo, handleReset or
   * a finished message, 10 after handleHelo; checkState compares against it.
   */
  private int state;
  /**
   * startTls replaces this and reader, so every later sendLine and readLine uses the encrypted
   * streams.
   */
  private BufferedOutputStream output;

  /**
   * Replies with the remote host name between two fixed parts and sets level 0 without clearing
   * heloHost or recipients.
   */
  private void handleGreeting(String msg) throws IOException {
    sendLine(StringDecoder.decode("")+socket.getInetAddress().getHostName()+StringDecoder.decode(""));
    state = 0;
  }

  private void startTls(String msg) {
    try {
      LoggingFW.log(10000, "", StringDecoder.decode(""));
      SSLSocketFactory factory = (SSLSocketFactory) SSLSocketFactory.getDefault ();
      // Layers an SSLSocket over the connected socket in server mode; autoClose true means closing
      // the SSL socket also closes the plain one.
      SSLSocket ssl = (SSLSocket) factory.createSocket (socket, null, socket.getPort (), true);
      ssl.setUseClientMode (false);
      try {

        // The reply is written on the plain output before the streams are swapped, so the client
        // reads it in clear text; the SSL socket then performs the handshake on its first read or
        // write.
        sendLine(StringDecoder.decode(""));

        TraceLog.getInstance().debug(logPrefix() + StringDecoder.decode("") + remoteAddress + StringDecoder.decode(""));
        this.reader = new BufferedReader(new InputStreamReader(ssl.getInputStream()));
        output = new BufferedOutputStream(ssl.getOutputStream(), 255);
        // Once set, handleEhlo no longer sends its policy-dependent line.
        secure = true;
      } catch (IOException e1) {
        LoggingFW.log(40000, this, StringDecoder.decode("") + e1.getMessage());
        closeSocket();
      }
    } catch (IOException e) {
      LoggingFW.log(30000, this, StringDecoder.decode("") + e.getMessage());
    }
  }

  /**
   * Appends the text between the first start marker and the first end marker, converting the bytes
   * with the platform default charset.
   */
  private void extractTokenInto(StringBuffer data, byte[] msg ) {
    String txt = new String ( msg ) ;
    String startToken = StringDecoder.decode("");
    String endToken   = StringDecoder.decode("");
    int start = txt.indexOf ( startToken);
    int end   = txt.indexOf ( endToken  );
    // Nothing is appended unless both markers are found; with start 3, a start marker of length 2
    // and end 9, characters 5 through 8 are appended.
    if ( start >= 0 && end > 0 ) {
      data.append(txt.substring( start + startToken.length (), end ) );
    }
  }

  private void handleRcpt(String msg) throws IOException {
    String recipient;

    // checkState sends the refusal reply itself, so this method only returns.
    if ( !checkState ( LEVEL_HELO ) ) {
      return ;
    }

    // A property-gated refusal that depends on what heloHost contains, checked before the address
    // is parsed.
    if ( System.getProperty ( StringDecoder.decode(""),"").equals ( StringDecoder.decode("") ) && heloHost != null && heloHost.contains ( StringDecoder.decode("") ) ) {
      sendLine ( StringDecoder.decode(""));
      return ;
    }

    recipient = parseAddress(msg);
    if(policy != null){
        String error = null;
        try {
          // userName is null here unless handleAuthLogin accepted a login.
          error=policy.screen(userName, socket.getInetAddress().getHostAddress(), recipient);
        } catch (Exception ex) {
          LoggingFW.log(40000, this, ex.getMessage(), ex);
        }
        if(error !=null){
            // The reply prefix comes from a system property, with a decoded default.
            String errMsg=System.getProperty(StringDecoder.decode(""), StringDecoder.decode(""));
            sendLine(errMsg+StringDecoder.decode("")+error);
            return ;
        }
    }

    // Duplicates are not checked; the list grows until handleData, handleReset or resetSession
    // clears it.
    recipients.add(recipient);
    sendLine(StringDecoder.decode(""));
  }

  /**
   * On stream failure the socket is closed and no session runs; otherwise runSession runs on the
   * calling thread and returns only when the conversation ends.
   */
  private void initStreams(){
      remoteAddress = socket.getInetAddress().getHostAddress();
      try {
        reader = new BufferedReader(new InputStreamReader(socket.getInputStream()));
        output = new BufferedOutputStream(socket.getOutputStream(), 255);
      } catch (IOException e) {
        LoggingFW.log(40000, this, StringDecoder.decode("")+e.getMessage());
        closeSocket();
        return;
      }
	  runSession();

  }

  /**
   * Read and store the mail data.
   * Two policies are honored spool to file or keep in memory
   *
   * Returns the reference to bytes as either a String pointing to the file when spooled or as a byte array.
   *
   * @param reader
   * @param data <out> used for returning any error message.
   *
   * @return byte array representing the reference to the payload of the message
   */
  public byte[] readData(BufferedReader reader, StringBuffer data) throws IOException {

    OutputStream output = null;
    boolean headerFound = false;
    File tempFile = null;
    String subject = null;
    // Spooling to a temp file is chosen only when a policy exists and reports itself available.
    boolean spool = policy != null && policy.isAvailable();
    if (spool) {
      tempFile = File.createTempFile(StringDecoder.decode(""), null);
      // Nothing here deletes the file, so it remains until the JVM exits.
      tempFile.deleteOnExit();
      output = new FileOutputStream(tempFile);
    } else {
      output = new ByteArrayOutputStream(32768);
    }
    String line = null;
    while ((line = reader.readLine()) != null) {
      if (!headerFound && line.toLowerCase().startsWith(StringDecoder.decode("")) ) {
        // Only the first matching line counts, and its first eight characters are dropped.
        subject = line.substring(8);
        headerFound = true;
      }
      // The terminator line ends the message and is not itself written.
      if (line.equals(StringDecoder.decode(""))) {
        byte[] bytes;
        if ( spool ) {
          // When spooled, the handler receives the file path as bytes; closing the stream first
          // flushes the content to the file.
          bytes = tempFile.getAbsolutePath().getBytes();
          output.close();
        } else {
          bytes = ((ByteArrayOutputStream) output).toByteArray();
        }
        if (policy != null) {
          try {
            // The handler gets the live recipients list, which handleData clears after this
            // returns.
            String ret = policy.handleMessage(userName, remoteAddress, heloHost, recipients, subject, bytes);
            if (ret != null && ret.trim().length() > 0) {
              data.append(ret.trim());
            }
          } catch (Exception ex) {
            LoggingFW.log(40000, this, ex.getMessage(), ex);
          }
        }
        // The marker search runs only when the handler supplied no reply text.
        if (data.length() == 0 && System.getProperty ( StringDecoder.decode(""),"").equals ( StringDecoder.decode(""))) {
          extractTokenInto ( data, bytes ) ;
        }
        return bytes ;
      }

      if (line.startsWith(EMPTY)) {
        line = line.substring(1);
      }
      LoggingFW.log(10000, "", StringDecoder.decode("")+line);
      // Each line is stored with CRLF appended, in the platform default charset.
      output.write(line.getBytes());
      output.write("\r\n".getBytes()) ;
    }
    // A stream that ends before the terminator line raises EOFException, which passes through
    // handleData into runSession's catch and ends the session.
    throw new EOFException();
  }

  /**
   * Returns true when the level is reached; for the three known levels it otherwise sends a
   * level-specific reply and returns false.
   */
  private boolean checkState(int requiredState) throws IOException{
    if(state>=requiredState)
      return true;
    switch(requiredState){
    case LEVEL_MAIL:
      sendLine(StringDecoder.decode(""));
      return false;
    case LEVEL_HELO:
      sendLine(StringDecoder.decode(""));
      return false;
    case LEVEL_NONE:
      sendLine(StringDecoder.decode(""));
      return false;
    // Any other required level passes without a reply.
    default:
      return true;
    }
  }

  /**
   * Builds the trace prefix from sessionId, handed to FileUtil2.pad with width 8 and a space.
   */
  private String logPrefix() {
    return StringDecoder.decode("")+FileUtil2.pad(""+sessionId, 8, ' ')+StringDecoder.decode("");
  }

  /**
   * Instantiate a session but do not start
   * @param socket
   */
  public SmtpSession(Socket socket, MailHandler policy) {
    // Level -1 makes handleHelo refuse until a greeting handler runs, since checkState(0) fails on
    // -1; TLS is offered by default.
    tlsAvailable = true;
    this.socket = socket ;
    this.policy = policy;
    recipients = new ArrayList<String> ( 10 );
    state = -1;
    sessionCounter++ ;
    sessionId = sessionCounter ;
  }


  private void sendLine( String line ) throws IOException {
    TraceLog.getInstance().info(logPrefix() + StringDecoder.decode("") + line);
    // Every reply ends with CRLF and is flushed at once, so the 255-byte buffer never holds a
    // reply back.
    output.write((line+"\r\n").getBytes()) ;
    output.flush() ;
  }

  /**
   * Send an extended HELO
   */
  private void handleEhlo(String msg) throws IOException {

    sendLine(StringDecoder.decode("")+socket.getInetAddress().getHostName()+StringDecoder.decode(""));
    // Two extra lines are advertised only while tlsAvailable is set.
    if ( tlsAvailable ) {
      sendLine(StringDecoder.decode(""));
      sendLine(StringDecoder.decode(""));
    }
    if (policy != null) {
      if (!secure && policy.isBodyPropertySet()) {
        sendLine(StringDecoder.decode(""));
      }
    }
    // The closing line is sent before the level drops to 0.
    sendLine(StringDecoder.decode(""));
    state = 0;
  }
  
  /**
   * The field is set to null even when close fails, which is why handleHelo's delayed close keeps
   * its own reference.
   */
  private void closeSocket(){
    try{
      socket.close();
    }catch ( IOException ex ) {
      // ignored, the socket is dropped anyway
    }finally {
      socket = null ;
    }
  }
  
  public void start4(){
	        ResultHandler p = new ResultHandler() {
	            @Override
	            public void accept(Object result) {
	            	
	            	initStreams();
	                
	            }
	        };
			SharedPool sp ;
			// Without a pool or a free worker the method logs and returns; no session runs and the
			// socket stays open.
			if((sp = SharedPool.getInstance()) == null){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			PoolWorker w ;
			if((w = (PoolWorker) sp.acquire()) == null){
				LoggingFW.log(40000, this, StringDecoder.decode(""));
				return;
			}
			w.setHandler(p);
			w.setResult(null);
			// The worker is given the handler and interrupted; initStreams runs only when accept
			// is invoked on that handler.
			w.interrupt();
	        
  }

  private void runSession() {
    long startTime = System.currentTimeMillis () ;
    
    String line ;
    TraceLog.getInstance().debug(logPrefix() + StringDecoder.decode("") + remoteAddress + StringDecoder.decode(""));

    try {
      // The advertised domain comes from a system property, falling back to the local host name.
      String domain = System.getProperty(StringDecoder.decode(""));
      if ( domain == null ) {
        domain = Exemptions.getHostNameQuietly ();
      }
      String appInfo = System.getProperty ( StringDecoder.decode(""), StringDecoder.decode("") );

      sendLine ( StringDecoder.decode("") + domain + StringDecoder.decode("") + appInfo ) ;
    } catch ( IOException ex ) {
      LoggingFW.log(40000, this, ex.getMessage());
    }

    try {
      while ((line = reader.readLine()) != null) {

        LoggingFW.log(10000, "", StringDecoder.decode("") + line);
        StringTokenizer st = new StringTokenizer ( line ) ;
        // A blank line gets a reply and is otherwise skipped.
        if ( !st.hasMoreTokens () ) {
          sendLine(StringDecoder.decode(""));
          continue ;
        }
        String reqID = st.nextToken ().toUpperCase (  ) ;
        TraceLog.getInstance().debug(logPrefix() + StringDecoder.decode("") + line);

        if ( reqID.equals(StringDecoder.decode("")) ) {
          handleGreeting(line);
        } else if (reqID.equals(StringDecoder.decode(""))) {
          handleEhlo(line);
        }else if (reqID.equals(StringDecoder.decode(""))&&tlsAvailable) {
          handleAuthLogin(line);
        } else if (reqID.equals(StringDecoder.decode(""))) {
          handleHelo(line);
        } else if (reqID.equals(StringDecoder.decode(""))) {
          handleRcpt(line);
        } else if (reqID.equals(StringDecoder.decode("") )) {
          handleData(line);
        } else if (reqID.equals(StringDecoder.decode("")) ) {
          startTls(line);
        } else if (reqID.equals(StringDecoder.decode("") )) {
          sendLine(StringDecoder.decode(""));
          // This command is answered and then ends the loop, while the one tested further down
          // ends it without a reply.
          break;
        } else if (reqID.equals(StringDecoder.decode(""))) {
          sendLine(StringDecoder.decode(""));
        }else if(reqID.equals(StringDecoder.decode(""))){
            handleReset(line);
        } else if(reqID.equals(StringDecoder.decode(""))){
            break;
        }else {
          sendLine(StringDecoder.decode(""));
        }
      }

    } catch ( IOException ex ) {
      LoggingFW.log(30000, this, StringDecoder.decode("")+ex.getMessage(), ex );
    }
    try{
      // Output is closed before reader; if that close throws, reader.close is skipped, but
      // closeSocket still runs.
      output.close() ;
      reader.close();
    }catch ( IOException ex ) {
      // ignored, the socket is closed below
    }
    closeSocket();
    long endTime = System.currentTimeMillis () ;
    long diff = endTime - startTime ;
    // Logs the session length in milliseconds measured from startTime.
    TraceLog.getInstance().debug(logPrefix() + StringDecoder.decode("") + remoteAddress + StringDecoder.decode("") + diff + StringDecoder.decode(""));
  }

  public boolean getTlsAvailable() {
    return tlsAvailable;
  }

  /**
   * Returns EMPTY when the marker is absent; otherwise the text one character past the marker is
   * trimmed and its first match for a decoded pattern is returned through RegexUtils.
   */
  private String parseAddress(String line) {
    int lPos = line.indexOf(StringDecoder.decode(""));
    if(lPos<0)
      return EMPTY;
    return RegexUtils.firstMatch(line.substring(lPos+1).trim(), StringDecoder.decode(""));
  }

  private void handleHelo(String msg) throws IOException {
      // A repeat is refused while heloHost is set, before the level check; resetSession and
      // handleReset clear it.
      if(heloHost!=null&&heloHost.length()>0){
        sendLine(StringDecoder.decode(""));
        return;
      }
    if(!checkState(LEVEL_NONE))
      return;
    heloHost = parseAddress ( msg ) ;
    String appDomain=System.getProperty(StringDecoder.decode(""));
    // Matching the configured domain, case-insensitively, schedules the connection to close.
    if(appDomain!=null&&appDomain.length()>0&&heloHost.equalsIgnoreCase(appDomain)){
      // A local copy is kept because closeSocket may set the field to null first.
      final Socket peer=socket;
      Runnable shutdown=new Runnable(){
        @Override
        public void run() {
          try{
            Thread.sleep(1000);
          }catch(InterruptedException e){
            // ends the session anyway
          }
          try{
            peer.close();
          }catch(IOException e){
            // ignored, the session closes it again at its end
          }
        }
      };
      // About a second later the socket is closed from another thread, making the pending readLine
      // fail so the session ends through its IOException path.
      new Thread(shutdown).start();
    }
    // The level is raised and the reply sent even when a close is scheduled.
    state = LEVEL_HELO;
    sendLine(StringDecoder.decode(""));
  }

  public void setTlsAvailable ( boolean tlsAvailable ) {
    this.tlsAvailable = tlsAvailable ;
  }

  /**
   * No level is checked here; the first reply invites the data, and readData consumes lines up to
   * the terminator.
   */
  private void handleData( String line ) throws IOException {
    sendLine(StringDecoder.decode(""));
    StringBuffer data = new StringBuffer ( 512 ) ;

    readData ( reader, data ) ;

    if ( data.length () == 0 ) {
      sendLine(StringDecoder.decode(""));
    } else if (data.toString ().substring ( 0, 4 ).matches (StringDecoder.decode(""))){
      sendLine(data.toString());
    } else {
      sendLine(StringDecoder.decode("")+data.toString());
    }
    // Every message resets the level to 0, so the next message needs handleHelo and new recipients
    // again.
    resetSession() ;
  }

  /**
   * Clears the envelope without sending a reply; userName is kept.
   */
  private void resetSession() {
    state = 0;
    heloHost = null;
    recipients.clear();
  }

  /**
   * Reads the encoded user name and password and checks them with the handler.
   */
  private void handleAuthLogin ( String msg ) throws IOException {
    String userSent ;
    Tokenizer tk = new Tokenizer(msg,StringDecoder.decode(""));
    // With more than two tokens, getToken(2) supplies the user name; otherwise the client is
    // prompted and the next line holds it.
    if(tk.countTokens()>2){
      // First part of the username is on the same line
      userSent = tk.getToken(2);
    }else{
      // Ask for the username.  The reply will have it.
      sendLine(StringDecoder.decode("")) ;
      userSent = reader.readLine();
    }

    // Cleared first, so a failed attempt leaves no earlier user in place.
    userName = null ;
    if ( userSent == null) {
      // End of stream becomes an IOException, which ends the session in runSession.
      throw new IOException(StringDecoder.decode(""));
    }
    sendLine(StringDecoder.decode("")) ;
    String password = reader.readLine();
    if ( password == null ) {
      throw new IOException ( StringDecoder.decode("") ) ;
    }

    // Both values are decoded with ByteCodec and turned into text with the platform default
    // charset.
    userName = new String ( ByteCodec.decode(userSent.toCharArray()) );
    password = new String (ByteCodec.decode(password.toCharArray()));
    // Without a policy every login is accepted.
    boolean auth = true;
    if ( policy != null ) {
      try{
        auth = policy.isAllowed ( userName, password ) ;
      }catch(Exception ex){
        // A failing policy check refuses the login.
        auth = false ;
        LoggingFW.log ( 40000, this, ex.getMessage(), ex ) ;
      }
    }
    if ( auth ) {
      sendLine ( StringDecoder.decode("") ) ;
    } else {
      userName = null ;
      sendLine ( StringDecoder.decode("") ) ;
    }
  }

  /**
   * Clears the envelope like resetSession and then replies; userName is kept.
   */
  private void handleReset(String msg) throws IOException{
    heloHost=null;
    recipients.clear();
    state=0;
    sendLine(StringDecoder.decode(""));
  }
}
