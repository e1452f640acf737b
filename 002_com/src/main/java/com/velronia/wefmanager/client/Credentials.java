package com.velronia.wefmanager.client;

/**
 * The login of the desktop client, the applet and the upload session: the server's base URL,
 * the user name (session token), the password (host name) and whether to remember them, as
 * the {@link AuthenticationDialog} fills them in.
 */
public class Credentials extends AuthTicket {
}
