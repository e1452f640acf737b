package com.velronia.socket2;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

import unnamed.StringDecoder;

/**
 * Describes a connection scheme: its host name, default port, socket factory
 * and whether connections made with it are secure.
 * <p>
 * Profiles are kept in a static registry keyed by id. Looking up an id that
 * is not registered creates and registers one of the built-in defaults, or
 * fails with an {@link IllegalStateException}.
 */
public class ConnectionProfile
{
	/** The socket factory. */
	private SocketFactory2 factory;

	/** The port number this protocol defaults to. */
	private int port;

	/** whether the protocol is secured by SSL or not. */
	private boolean secure;

	/** The authority. */
	private String host;

	/** The registered connection profiles, keyed by id */
	private static final Map registry = Collections.synchronizedMap(new HashMap());
	
	public ConnectionProfile(String host, LayeredSocketFactory factory, int port)
	{
		if( host==null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		if( factory==null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		if( port <= 0 )
			throw new IllegalArgumentException(StringDecoder.decode("")+port);

		this.host = host;
		this.factory = factory;
		this.port = port;
		this.secure = true;
	}

	/**
	 * Registers the given profile under the given id. A profile already
	 * registered under that id is replaced.
	 * 
	 * @param id the id to register the profile under
	 * @param aProfile the profile to register 
	 */
	public static void register(String id, ConnectionProfile aProfile)
	{
		if( id == null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		if( aProfile == null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		registry.put(id, aProfile);
	}

	/**
	 * Unregisters the given protocol scheme.
	 * 
	 * @param scheme the protocol scheme string
	 */
	public static void unregister(String scheme)
	{
		if( scheme == null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		registry.remove(scheme);
	}

	/**
	 * Constructs a new, non-secure profile.
	 * 
	 * @param host string
	 * @param factory a {@link SocketFactory2} object for creating sockets for
	 *        this protocol.
	 * @param port the port number this protocol uses by default
	 */
	public ConnectionProfile(String host, SocketFactory2 factory, int port)
	{
		if( host==null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		if( factory==null )
			throw new IllegalArgumentException(StringDecoder.decode(""));

		if( port <= 0 )
			throw new IllegalArgumentException(StringDecoder.decode("")+port);

		this.host = host;
		this.factory = factory;
		this.port = port;
		this.secure = false;
	}

	public SocketFactory2 getSocketFactory()
	{
		return this.factory ;
	}

	/**
	 * Return a hash code for this protocol.
	 * 
	 * @return a hash code
	 */
	public int hashCode()
	{
		return this.host.hashCode() ;
	}

	public String getHost()
	{
		return this.host ;
	}
	
	/**
	 * Return true if and only if <i>obj </i> is a {@link ConnectionProfile protocol} with same
	 * {@link #getHost() host} {@link #getPort() port}, security and {@link #getSocketFactory() socket factory}
	 * as this one.
	 * 
	 * @param obj the object this is being compared to
	 */
	public boolean equals(Object obj)
	{
		if( obj instanceof ConnectionProfile )
		{
			ConnectionProfile p = (ConnectionProfile) obj ;
			if( this.port == p.getPort() && this.host.equalsIgnoreCase( p.getHost() ) && this.secure == p.isSecure() && this.factory.equals(p.getSocketFactory()))
				return true ;
			else
				return false ;
		}
		else
			return false ;
	}

	/**
	 * Returns <tt>true</tt> if connections to this host are secure, using SSL
	 * or something comparable.
	 * 
	 */
	public boolean isSecure()
	{
		return this.secure ;
	}

	/**
	 * Resolves the correct port for this protocol scheme. Returns the given
	 * port if it is valid (greater than zero). Otherwise, returns the default
	 * port for this scheme.
	 * 
	 * @param aPort the port number. A number less than or equal to zero means
	 *        use the default port of this profile.
	 * @return a valid port number for this protocol.
	 */
	public int resolvePort(int aPort)
	{
		int retval = (aPort <= 0) ? getPort() : aPort;
		return retval;
	}
	
	/**
	 * Returns the protocol outline representation
	 */
	public String toString()
	{
		StringBuffer sb = new StringBuffer(String.valueOf(this.host));
		sb.append(StringDecoder.decode(""));
		sb.append(this.port);
		return sb.toString();
	}

	/**
	 * Return the port number this protocol uses by default.
	 */
	public int getPort()
	{
		return this.port ;
	}
	
	// Creates and registers one of the built-in default profiles
	private static ConnectionProfile createDefault(String aProto)
		throws IllegalStateException
	{
		if( StringDecoder.decode("").equals(aProto))
		{
			ConnectionProfile defaultProtocol = new ConnectionProfile(StringDecoder.decode(""), PlainSocketFactory.getInstance(), 80);
			register(StringDecoder.decode(""), defaultProtocol);
			return defaultProtocol;
		}
		else if( StringDecoder.decode("").equals(aProto))
		{
			ConnectionProfile defaultProtocol = new ConnectionProfile(StringDecoder.decode(""), SslSocketFactory.getInstance(), 443);
			register(StringDecoder.decode(""), defaultProtocol);
			return defaultProtocol;
		}
		
		else
			throw new IllegalStateException(StringDecoder.decode("")+aProto+ "");		
	}
	
	/**
	 * Returns the profile registered under the given id. If there is none,
	 * a default profile is created and registered for the id.
	 * 
	 * @param aClusterName the id of the registered profile to return
	 * @return either a registered profile or a default one
	 * @throws IllegalStateException if no default profile exists for the id
	 * @throws IllegalArgumentException if <i>aClusterName </i> is null
	 */
	public static ConnectionProfile lookup(String aClusterName)
		throws IllegalStateException
	{
		if( aClusterName == null )
		{
			throw new IllegalArgumentException(StringDecoder.decode(""));
		}
		ConnectionProfile Profile = (ConnectionProfile) registry.get(aClusterName);
		if( Profile == null )
			Profile = createDefault(aClusterName);
		return Profile;
	}

}
