package com.velronia.commons.util;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.net.Socket;

import unnamed.StringDecoder;

/**
 * Reads log entries that are sent to a serversocket and print to the console
 */
public class SocketLogServer {
    
    
    /**
     * Reads content from the client socket and prints to the console
     */
    private void serve(int port){
        try{
            ServerSocket serverSocket = (new ServerSocket(port));
            while(true){
                Socket s = serverSocket.accept();
                
                InputStream is = s.getInputStream();
                
                // Read content and print to the system print stream
                BufferedReader r = new BufferedReader(new InputStreamReader(is));
                String line;
                while ((line = r.readLine()) != null){
                    System.out.println(line);
                }
                is.close();
            } 
        }catch(IOException e) {
            LoggingFW.log(40000, this, e.getMessage(), e);
        }        
    }
    /**
     * Main method, execution starts here
     */
    public static void main(String[] args) {
        int port = 80;
        SocketLogServer me = new SocketLogServer();       
        
        if (args.length<1){
            System.out.println(StringDecoder.decode(""));
            System.out.println(StringDecoder.decode(""));
        }else{            
            port = Integer.parseInt(args[0]);
        }
            
        me.serve(port);
        
    }

}
