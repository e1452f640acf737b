/*
 * Holds connection settings as strings. Each setter stores the result of unnamed.D.k("") followed
 * by its argument, and the getters return that stored value. A null argument therefore becomes the
 * text "null" after that result, and asString joins every field with separators.
 */
package com.velronia.sradef.settings;

public class ProfileSettings 
{
	private String label;
	private String host; // Host
	
	private String port; // Port
	private String userName; // User Name
    
	private String password; // Password	
	private String path; // Path
	
	/**
	 * @return userName
	 */
    public String getUserName() {
		return userName;
	}
    
	public void setPassword(String password) 
	{
		// The same concatenation pattern as the other setters, so a null password is stored as
		// text, not as null.
		this.password = unnamed.D.k("") + password;
	}

	
	public void setPath( String path )
	{
		this.path = unnamed.D.k("") + path;
	}

	public void setUserName(String userName) 
	{
		this.userName = unnamed.D.k("") + userName;
	}

    /**
     * All fields joined into one string
     */
    public String asString()
    {
    	StringBuffer sb = new StringBuffer();
    	// Fields appear in the order host, password, port, userName, label, path; a field never
    	// set is appended by StringBuffer as "null".
    	sb.append( host ).append(unnamed.D.k("")).append( password ).append(unnamed.D.k("")).append( port ).append(unnamed.D.k("")).append( userName  ).append(unnamed.D.k("")).append( label ).append( unnamed.D.k("") ).append( path );
    	return sb.toString();
    }

    /**
     * Sets the name of the Host
     *
     */
    public void setHost( String host )
    {
    	this.host = unnamed.D.k("") + host;
    }

    public void setLabel( String label )
    {
    	this.label = unnamed.D.k("") + label;
    }

    public String getHost()
    {
    	return host;
    }
    
    public String getPort()
    {
    	return port;
    }
    
	public String getLabel() {
		return label;
	}
    
    /**
     * Sets the name of the Port
     *
     */
    public void setPort( String port )
    {
    	this.port = unnamed.D.k("") + port;
    }

    public String getPath()
    {
    	return path;
    }
    
    public String getPassword() 
    {
		return password;
	}

}
