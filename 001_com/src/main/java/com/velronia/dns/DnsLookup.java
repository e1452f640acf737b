/*
 * Resolves host names, mail hosts, reverse names and other record types through JNDI directory
 * contexts, returning each answer as a list of strings. Callers get marker entries (ERROR_MARKER,
 * NOT_FOUND) instead of exceptions. The instance lookups go through firstResult, then queryRecords
 * and queryWithFallback, then queryWithMode, where buildQuery turns the server names and host into
 * a provider URL list. queryWithFallback first tries DnsLookup2 when it is enabled, then DnsCache,
 * whose read and write methods are chosen by the first requested type, and only then the
 * directory. The static helpers check HostsResolver before any DNS query and chain a second lookup
 * from each record's target host to its addresses.
 */
package com.velronia.dns;

import com.velronia.core.util.FileUtil;

import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;
import java.util.StringTokenizer;

import javax.naming.NamingEnumeration;
import javax.naming.NamingException;
import javax.naming.directory.Attribute;
import javax.naming.directory.Attributes;
import javax.naming.directory.DirContext;
import javax.naming.directory.InitialDirContext;

import org.xbill.DNS.Name;
import org.xbill.DNS.ReverseMap;

import com.velronia.logging.Logger2;
import com.velronia.util.Tokenizer;
import com.velronia.core.errors.StoreException;

public class DnsLookup
{
 
	/**
	 * Marker entry added to a result list when a query fails with anything other than a
	 * NamingException; callers skip it when reading real records.
	 */
	public static final String ERROR_MARKER = "ERROR";
	/**
	 * Cache mode set in queryWithFallback by its second type test; queryWithMode then stores each
	 * answer with addName.
	 */
	private final static int MODE_CACHE_ONLY = 2;
	/**
	 * Marker entry returned as the only list element when the directory gives no values or throws
	 * a NamingException.
	 */
	public static final String NOT_FOUND = "NOTFOUND";
	/** Runtime property to select whether or not ARec should be used when MX is not found **/
	public static final String USE_MX_FALLBACK_PROPERTY = "use.ARec.whenMX.notfound";
	
	/**
	 * Created on the first call to getInstance and reused afterwards.
	 */
	private static DnsLookup instance = null;
	private static final String CLASS_NAME = "com.velronia.x.v.v.o";
	/**
	 * Shared comparator that lookupSorted, lookupEntries and lookupHosts use to order raw record
	 * strings before reading them.
	 */
	private static IntegerPrefixComparator recordComparator = new IntegerPrefixComparator();

	/**
	 * No cache read or write; used when caching is off or the first requested type matches none of
	 * the cached types.
	 */
	private final static int MODE_NONE = 0;
	/**
	 * Cache mode whose lookups read with cachedRecords and whose answers are stored with
	 * addRecord.
	 */
	private final static int MODE_CACHE_LOOKUP = 1;
	/**
	 * Cache mode whose lookups read with cachedName and whose answers are stored with addEntry.
	 */
	private final static int MODE_CACHE_STORE = 3;
	
	/**
	 * Private, so the only instance comes from getInstance.
	 */
	private DnsLookup()
	{
	}
	
	public static void main( String Z[] )
	{
	    // Prints the configured server list, formatted with a separator.
	    System.out.println( DnsLookup.formatServers( unnamed.D.k("") ) );
		if( System.currentTimeMillis() > 0L ) return;
		System.out.println( unnamed.D.k("") );
		System.out.println( DnsLookup.resolveName( unnamed.D.k("") ) );
		System.out.println( unnamed.D.k("") );
		System.out.println( unnamed.D.k("") + DnsLookup.getConfiguredServer() );
		
		String mailhost = lookupMailHost( "", unnamed.D.k("") );
		System.out.println( unnamed.D.k("") + mailhost);

		List<ServerEntry> list = lookupEntries( "", unnamed.D.k(""));
		System.out.println( unnamed.D.k("") );
		for( int i = 0; i < list.size(); i++ )
		{
			System.out.println( list.get( i ).toString() );
		}
		String name = unnamed.D.k("");
		while( ! ( name = FileUtil.nextLabel( unnamed.D.k(""), name ) ).equals( unnamed.D.k("") ) ) 
		{
			list = lookupEntries( "", name );
			for( int i = 0; i < list.size(); i++ )
			{
		        ServerEntry se = ( ServerEntry ) list.get( i );
				System.out.println( unnamed.D.k("") + ( i + 1 ) + unnamed.D.k("") + list.size() + unnamed.D.k("") + name );
				System.out.println( unnamed.D.k("") + se.getName() );
				System.out.println( unnamed.D.k("") + se.getPath() );
				System.out.println( unnamed.D.k("") + se.getComment() );
				System.out.println( unnamed.D.k("") + se.getPort() );
			}
		}
	}

	/**
	 * Build a query on-the-fly, do the lookup, and return the first record found
	 * 
	 * @param inServer - name of server or NULL for default
	 * @param inHost - host in question
	 * @param inAttributes Attributes to lookup
	 * 
	 * @return first resolved record
	 */
	public String firstResult( String inServer, String inHost, String[] inAttributes )
	{
		// Goes through queryWithFallback with caching on, so a cached value can answer without a
		// directory query.
		List list = queryRecords( inServer, inHost, inAttributes );
		if( list == null || list.size() == 0 ) return "";
		String comment = "";
		// Marker entries are remembered but skipped, so a real record later in the list wins; with
		// only markers, the last one seen is returned. Example: [NOTFOUND] gives NOTFOUND, and
		// [ERROR, x] gives x.
		for( int i = 0; i < list.size(); i++ )
		{
			String str = (String) list.get( i );
			if( str.equals( ERROR_MARKER ) || str.equals( NOT_FOUND ) ) 
			{
				comment = str;
				continue;
			}
			return str;
		}
		return comment;
	}
	
	/**
	 * Query the DNS directly and, if requested, store each result in the cache according to the mode
	 * 
	 * @param inServer - name of server or NULL for default
	 * @param inHost - host in question
	 * @param inAttributes Attributes to lookup
	 * @param inDoCache whether results are stored in the cache
	 * @param mode cache mode
	 * 
	 * @return list of resolved records, or a single marker entry
	 */
	private List<String> queryWithMode( String inServer, String inHost, String[] inAttributes, boolean inDoCache, int mode )
	{
		List list = new ArrayList();
		try
		{

			Attributes answer = null;
			String attList = "";
			// An empty name reads attributes from the context root, which the provider URL already
			// points at the host.
			String inTargetRelativeToCtx = "";
			// A blank server falls back to a system property, which defaults to empty.
			if( inServer == null || inServer.trim().length() == 0 ) inServer = System.getProperty( unnamed.D.k(""), "" );
			Logger2.log( 10000, this, unnamed.D.k("") + inServer );
			// From here inServer holds the provider URL list built from the servers and the host,
			// not the raw server names.
			inServer = buildQuery( inServer, inHost );

			Hashtable env = new Hashtable();
			env.put( unnamed.D.k(""), unnamed.D.k("") );
			env.put( unnamed.D.k(""), inServer);
			// Two optional environment entries are copied from system properties only when set, so
			// unset properties keep the provider defaults.
			String firstOverride = System.getProperty( unnamed.D.k("") );
			String secondOverride = System.getProperty( unnamed.D.k("") );
			if( firstOverride != null ) env.put( unnamed.D.k(""), firstOverride );
			if( secondOverride != null ) env.put( unnamed.D.k(""), secondOverride );
			DirContext ctx = new InitialDirContext( env );
			// Any NamingException from creating the context or reading attributes ends in the
			// NOT_FOUND branch below.
			answer = ctx.getAttributes( inTargetRelativeToCtx, inAttributes );
		
			// Each attribute can carry several values, and every value becomes one list entry in
			// toString form, in enumeration order.
			NamingEnumeration ne = answer.getAll();
			while( ne.hasMore() )
			{
				Attribute attr = (Attribute) ne.next();
				NamingEnumeration neInner = attr.getAll();
				while( neInner.hasMore() )
				{
					String res = neInner.next().toString();
					list.add( res );
					// With caching on, each value is stored under the queried host by the cache
					// method that matches the mode; MODE_NONE stores nothing.
					if( inDoCache ) 
					{
						if( mode == MODE_CACHE_LOOKUP )
							DnsCache.getInstance().addRecord( inHost, res );
						else if ( mode == MODE_CACHE_ONLY )
							DnsCache.getInstance().addName( inHost, res );
						else if ( mode == MODE_CACHE_STORE )
							DnsCache.getInstance().addEntry( inHost, res );
					}
				}
			}
			if( list.size() == 0 ) list.add( NOT_FOUND ); // No host found
			return list;
		}
		catch( NamingException e )
        {
			// Every NamingException is reported as not-found rather than as an error, and nothing
			// is logged.
			list.add( NOT_FOUND ); // No host found
			return list;
        }
		catch( Exception e )
		{
			// Other failures are logged and turned into the single ERROR_MARKER entry.
			Logger2.log( 40000, this, unnamed.D.k("") + e.getMessage() );
			list.add( ERROR_MARKER );
			return list;
		}
	}
	
	
	public String lookupWithDefault( String inParentHost, String inHost )
	{
		// Asks for two attribute types in one query; firstResult returns the first non-marker
		// value across both.
		return firstResult( inParentHost, inHost, new String[]{"", unnamed.D.k("")} );
	}
	
	/**
	 * Looks up the host and returns the first record found
	 * 
	 * @param inParentHost
	 * @param inHost
	 *
	 * @return first resolved record
	 */
	public String lookupRecords( String inParentHost, String inHost )
	{
		// Returns the first non-marker value of one fixed record type.
		return firstResult( inParentHost, inHost, new String[]{ unnamed.D.k("")});
	}
	
	public String lookupPrefixed( String inParentName, String inAddress )
	{
		// Scans every returned record for the first whose lower-cased text starts with a fixed
		// prefix, and gives an empty string if none does.
		List<String> list = queryRecords( inParentName, inAddress, new String[]{unnamed.D.k("")} );
		if( list == null || list.size() == 0 ) return "";

		for( int i = 0; i < list.size(); i++ )
		{
			String record = (String) list.get( i );
			if( record.toLowerCase().startsWith( unnamed.D.k("") ) ) return record;
		}
		return "";
	}
	
	/**
	 * Checks whether a lookup of the reversed address under a fixed zone returns the expected answer
	 * 
	 * @param inIpAddress IP Address of the host to query
	 * 
	 * @return true if the host is listed, false otherwise
	 */
	public boolean isListed( String inIpAddress )
	{
		// A null address is not listed, and no query is made.
		if( inIpAddress == null ) return false;
		try
		{
			// The reversed address gets a fixed zone appended and is queried with an empty server
			// string, so queryWithMode uses its default server property.
			String reverseName = getReverseName( inIpAddress ) + unnamed.D.k("");
			String result = getInstance().lookupAny( "", reverseName );
			// Listed only when the first answer from lookupAny starts with a fixed prefix.
			return result != null && result.startsWith( unnamed.D.k("") );
		}
		catch( Throwable t )
		{
		}
		return false;
	}

	/**
	 * Builds the provider URL list from the given servers and host
	 * 
	 * @param inServer servers, separated by delimiters
	 * @param inHost Name of the host
	 * 
	 * @return provider URL list
	 */
	private String buildQuery( String inServer, String inHost )
	{
		// A null server list is treated as empty, which leaves only the final entry below.
		if( inServer == null ) inServer = "";
		StringTokenizer st = new StringTokenizer( inServer, unnamed.D.k("") );
		StringBuffer ret = new StringBuffer( 64 );
		try
		{
			while( st.hasMoreTokens() )
			{
				String s = st.nextToken().trim();
				// Each server token becomes one URL entry that embeds the host, concatenated in
				// the order given.
				ret.append( unnamed.D.k("") ).append( s ).append( "" ).append( inHost ).append( unnamed.D.k("") );
			}
		}
		catch( Exception e )
		{
			Logger2.log( 40000, this, unnamed.D.k("") + inServer + unnamed.D.k("") + inHost + e.getMessage() );
			// On a failure the partial list is discarded, so no half-built entry is passed on.
			ret.setLength( 0 );
		}
		// Always appended after the given servers
		ret.append( unnamed.D.k("") ).append( "" ).append( "" ).append( inHost );
		return ret.toString();
	}
	
	public static DnsLookup getInstance()
	{
		// Lazy creation on first use.
		if( instance == null ) instance = new DnsLookup();
		return instance;
	}
	
	public List<String> queryRecords( String inParentHost, String inHost, String[] inAttributes )
	{
		// Caching is always on for this entry point, unlike the static helpers, which pass false.
		return queryWithFallback( inParentHost, inHost, inAttributes, true );
	}
	
	public List<String> lookupSorted( String inParentHost, String inHost )
	{
		// The raw record strings, including any marker entry, are sorted in place with the shared
		// comparator.
		List list = queryRecords( inParentHost, inHost, new String[]{ unnamed.D.k("") } );
		Collections.sort( list, recordComparator );
		return list;
	}
	
	public String lookupContaining( String inParentHost, String inAddress, String inSearch )
	{
		List<String> list = queryRecords( inParentHost, inAddress, new String[]{ unnamed.D.k("") } );
		if( list == null || list.size() == 0 ) return "";

		// Returns the first record that contains inSearch as a substring, or an empty string when
		// none does.
		for( Iterator iterator = list.iterator(); iterator.hasNext(); )
		{
			String record = (String) iterator.next();
			if( record.indexOf( inSearch ) >= 0 ) 
			{
				// A matching record is passed through FileUtil.unwrap with double-quote delimiters
				// before it is returned.
				if( record.startsWith( "" ) && record.endsWith( "" ) ) record = FileUtil.unwrap( record, '"', '"', true );
				return record;
			}
		}
		return "";
	}
	
	public String lookupSecondary( String inParentHost, String inHost )
	{
		// Single-type wrapper over firstResult, also used as the second attempt in isResolvable.
		return firstResult( inParentHost, inHost, new String[]{ unnamed.D.k("")} );
	}
	
	public String lookupSingle( String inParentHost, String inHost )
	{
		return firstResult( inParentHost, inHost, new String[]{ unnamed.D.k("")});
	}
	
	/**
	 * Lookup the host and return the first available record.
	 * 
	 * @param inParentName
	 * @param inAddress
	 * 
	 * @return resolved value
	 */
	public String lookupAny( String inParentName, String inAddress )
	{
		// Requests one type and returns the first non-marker value, as used by isListed,
		// isResolvable and lookupMailHost.
		return firstResult( inParentName, inAddress, new String[]{ "" });
	}

	public boolean isResolvable( String inHostName )
	{
		// Null or empty names are rejected without any query.
		if( inHostName == null || inHostName.isEmpty() ) return false;
		
		// Two record types are tried in turn with the default server; the first answer that is
		// neither empty nor a marker makes the name resolvable.
		String first = lookupAny( null, inHostName );
		if( first != null && !first.isEmpty() && !first.equals( ERROR_MARKER ) && !first.equals( NOT_FOUND ) ) return true;

		String second = lookupSecondary( null, inHostName );
		if( second != null && !second.isEmpty() && !second.equals( ERROR_MARKER ) && !second.equals( NOT_FOUND ) ) return true;

		return false;
	}

	/**
	 * @return - the value read from the default directory context environment
	 */
	public static String getConfiguredServer()	{
		Hashtable env = new Hashtable();
		env.put( unnamed.D.k(""), unnamed.D.k(""));
		try
		{
			// The context is created only to read back its environment, so the value is whatever
			// the provider put under that key; Hashtable.get gives null when the key is absent.
			DirContext ctx = new InitialDirContext( env );
			env = ( Hashtable ) ctx.getEnvironment();
			return ( String ) env.get( unnamed.D.k("") );
		}
		catch( NamingException e )
		{
			// On failure the error is logged and an empty string is returned.
			Logger2.logError( 40000, CLASS_NAME, e.getMessage(), e );
		}
		return "";
	}

	public String lookupFirst( String inParentHost, String inHost )	{
		// Single-type wrapper over firstResult.
		return firstResult( inParentHost, inHost, new String[]{ unnamed.D.k("")});
	}
		
	public static List<ServerEntry> lookupEntries( String inParentHost, String inHost )	{
		/* Check the local resolver first */
		List mtList = HostsResolver.getInstance().getMxRecords( inHost );
		// A non-empty list from the local resolver is returned as is, with no DNS query.
		if( mtList != null && mtList.size() > 0 ) return mtList;

		List entries = new ArrayList( 10 );
		String ip = HostsResolver.getInstance().resolveAddress( inHost );
		// A local address hit yields one entry with port 10, the host as both name and path, and
		// the address as comment.
		if( ip.length() > 0 )
		{
			entries.add( new ServerEntry( 10, inHost, inHost, ip ) );
			return entries;
		}

		/* Then query the DNS */
		List vList = null;
		String vFields[] = new String[] {  unnamed.D.k("") };
		// Caching is off here, so every call goes to the alternative resolver or the directory.
		vList = getInstance().queryWithFallback( inParentHost, inHost, vFields, false );
		if( recordComparator == null ) recordComparator = new IntegerPrefixComparator(); 
		// Sorting first makes entries come out in the comparator's order of the records.
		Collections.sort( vList, recordComparator );
				
		for( int i = 0; i < vList.size(); i++ )
		{
			ServerEntry entry = new ServerEntry();
			String hostName = (String) vList.get( i );
			// Empty and marker records are skipped, so a failed lookup gives an empty list.
			if( hostName == null  || hostName.length() == 0 || hostName.equals( ERROR_MARKER ) || hostName.equals( NOT_FOUND ) ) continue;

			// The text after the first separator is the target host; with no separator, indexOf
			// gives -1 and the whole record is kept.
			String host = hostName.substring( hostName.indexOf( unnamed.D.k("") ) + 1, hostName.length() );
			
			entry.setName( inHost );
			entry.setPath( host );
			// The text before the separator is parsed as the port; a value that is not an integer
			// is replaced by 10 and a warning is logged.
			try { entry.setPort( Integer.parseInt( hostName.substring( 0, hostName.indexOf( unnamed.D.k("") ) ) ) ); }
			catch( NumberFormatException e )
			{
				entry.setPort( 10 );
				Logger2.log( 30000, CLASS_NAME, unnamed.D.k("") + hostName );
			}
			String[] vFld = new String[]{ "" }; 
			String actual = host;
			// The trailing character is stripped only for the address test; the DNS query below
			// still uses host unchanged.
			if( host.endsWith( unnamed.D.k("") ) ) actual = host.substring( 0, host.length() - 1 );
			List vListIp;
			// A target that is already a literal address is used directly instead of being
			// queried.
			if( FileUtil.isIpAddress( actual ) )
			{
				vListIp = new ArrayList( 1 );
				vListIp.add( actual );
			}
			else vListIp = DnsLookup.getInstance().queryWithFallback( inParentHost, host, vFld, false );
			for( int j=0; j < vListIp.size(); j++ )
			{
				hostName = (String) vListIp.get( j );
				if( hostName == null  || hostName.length() == 0 || hostName.equals( ERROR_MARKER ) || hostName.equals( NOT_FOUND ) ) continue;
				// One entry is added per resolved address of the target, each carrying that
				// address as its comment.
				entry.setComment( hostName );
				entries.add( entry );
				// since entry is given to be held, need a new one too 
				entry = new ServerEntry( entry.getPort(), entry.getName(), entry.getPath(), "" );
			}
		}
		return entries;
	}
	
	/**
	 * Do a DNS lookup: perform a lookup with fall back to the system DNS, when the DNS extension is configured and available.
	 * 
	 * @param inParentName
	 * @param inHostName
	 * @param inEntries
	 * @param inDoCache
	 * 
	 * @return list of resolved entries
	 */
	public List<String> queryWithFallback( String inParentName, String inHostName, String[] inEntries, boolean inDoCache )
	{
		List<String> list = new ArrayList<String>( 10 );
		// The alternative resolver is tried first only when it reports itself available and a
		// system property equals a fixed value; its results for all requested types are merged
		// with markers dropped.
		if( DnsLookup2.getInstance().isAvailable() && System.getProperty( unnamed.D.k(""), unnamed.D.k("") ).equals( unnamed.D.k("") ) )
		{
			for( String type : inEntries )
			{
				List alti = DnsLookup2.getInstance().lookup( inParentName, inHostName, type );
				if( alti != null && alti.size() > 0 )
				{
					for( Iterator it = alti.iterator(); it.hasNext(); )
					{
						String str = (String) it.next();
						if( str.equals( ERROR_MARKER ) ) continue;
						if( str.equals( NOT_FOUND ) ) continue;
						list.add( str );
					}
				}
			}
			// An empty merged list falls through to the checks below instead of being returned.
			if( list.size() > 0 ) return list;
		}
		// One fixed host name is answered with a fixed value without any lookup.
		if( inHostName.equalsIgnoreCase( unnamed.D.k("") ) ) 
		{
			list.add( unnamed.D.k("") );
			return list;
		}
		

		// The cache mode depends only on the first requested type and only applies with caching
		// on; a cache hit returns before any query.
		int mode = MODE_NONE;
		if( inEntries != null && inEntries.length > 0 )
		{
			if( inEntries[ 0 ].equals( unnamed.D.k("") ) && inDoCache )
			{
				mode = MODE_CACHE_LOOKUP;
				List alti = DnsCache.getInstance().cachedRecords( inHostName );
				// A cached list is returned directly, without being copied.
				if( alti != null ) return alti;
			}
			else if( inEntries[ 0 ].equals( "" ) && inDoCache )
			{
				mode = MODE_CACHE_ONLY;
				// A cached single value is wrapped in a new one-element list.
				String mailHost = DnsCache.getInstance().cachedMailHost( inHostName );
				if( mailHost != null ) 
				{
					list.add( mailHost );
					return list;
				}
			}
			else if( inEntries[ 0 ].equals( unnamed.D.k("") ) && inDoCache )
			{
				mode = MODE_CACHE_STORE;
				String actualName = DnsCache.getInstance().cachedName( inHostName );
				if( actualName != null ) 
				{
					list.add( actualName );
					return list;
				}
			}
		}
		// On a cache miss, or with caching off, the directory is queried, and mode tells
		// queryWithMode which cache method stores the answers.
		return queryWithMode( inParentName, inHostName, inEntries, inDoCache, mode );
	}
	
	/**
	 * Resolve a host name. Checks the local resolver first.
	 * 
	 * @param inHostName
	 * 
	 * @return list
	 */
	public static List<String> lookupHosts( String inParentName, String inHostName )
	{
		List<String> list = new ArrayList<String>( 10 );
		/* Check the local resolver first */
		String ip = HostsResolver.getInstance().resolveAddress( inHostName );
		// A local address hit is returned as a one-element list.
		if( ip.length() > 0 )
		{
			list.add( ip );
			return list;
		}

		/* Lookup entries from the systems DNS */
		List vList = null;
		String vFields[] = new String[] {  unnamed.D.k("") };
		vList = getInstance().queryWithFallback( inParentName, inHostName, vFields, false );
		if( recordComparator == null ) recordComparator = new IntegerPrefixComparator(); 
		Collections.sort( vList, recordComparator );
				
		// Each sorted record is logged at the lowest level shown before it is resolved.
		for( int i = 0; i < vList.size(); i++ ) Logger2.log( 10000, CLASS_NAME, ((String)vList.get( i )).toString() );

		for( int i = 0; i < vList.size(); i++ )
		{
			String hostName = (String) vList.get( i );
			// Empty and marker records add an empty string, so a lookup that returned only
			// NOT_FOUND yields a list holding one empty string.
			if( hostName == null  || hostName.length() == 0 || hostName.equals( ERROR_MARKER ) || hostName.equals( NOT_FOUND ) ) { list.add( "" ); continue; }

			// The text after the first separator is the target host, or the whole record when
			// there is no separator.
			String host = hostName.substring( hostName.indexOf( unnamed.D.k("") ) + 1, hostName.length() );
			
			String[] vFld = new String[]{ "" }; 
			// Each target host is resolved in turn and all of its non-marker addresses are
			// appended, so the hosts keep their sorted order.
			List vListIp = DnsLookup.getInstance().queryWithFallback( inParentName, host, vFld, false ); 
			for( int j=0; j < vListIp.size(); j++ )
			{
				hostName = (String) vListIp.get( j );
				if( hostName == null  || hostName.length() == 0 || hostName.equals( ERROR_MARKER ) || hostName.equals( NOT_FOUND ) ) continue;
				list.add( hostName );
			}
		}
		return list;

	}
	
	/**
	 * Lookup and return the first mail host found among the sorted records. If nothing is found and the system property
	 * "use.ARec.whenMX.notfound" matches the expected value, the given address itself is looked up.
	 * 
	 * @param inParentName
	 * @param inAddress
	 * 
	 * @return host name
	 */
	public static String lookupMailHost( String inParentName, String inAddress )
	{
		/* Check the local resolver first */
		String ip = HostsResolver.getInstance().resolveAddress( inAddress );
		// A local resolver hit is returned at once, before any DNS query.
		if( ip.length() > 0 ) return ip;
		
		// Goes through queryRecords, so caching applies to this lookup.
		List<String> list = getInstance().lookupSorted( inParentName, inAddress );
		// A lone NOT_FOUND is replaced by the address itself when USE_MX_FALLBACK_PROPERTY matches
		// a fixed value, ignoring case; if the address has no separator, the loop keeps it whole.
		if( list.size() == 1 && list.get( 0 ).equals( NOT_FOUND ) )
		{
			if( System.getProperty(  USE_MX_FALLBACK_PROPERTY, unnamed.D.k("") ).equalsIgnoreCase( unnamed.D.k("") ) )
			{
				list.clear();
				list.add( inAddress );
			}
		}
		
		// Records are tried in sorted order, and a later one is used only when earlier ones yield
		// no address.
		for( Iterator<String> it = list.iterator(); it.hasNext(); )
		{
		String hostName = it.next();
		if( hostName == null  || hostName.isEmpty() )
		{
			continue;
		}
		String host = hostName.substring( hostName.indexOf( unnamed.D.k("") ) + 1, hostName.length() );
		Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host );
		
		String ipAddress = host;
		// A trailing character is stripped for the checks below, while lookupAny still gets host
		// unchanged.
		if( host.endsWith( unnamed.D.k("") ) ) ipAddress = host.substring( 0, host.length() - 1 );

		// Targets that are empty or equal a fixed value are logged and skipped.
		if( ipAddress.equals( unnamed.D.k("") ) || ipAddress.equals( "" ) )
		{
			Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host + unnamed.D.k("") + ipAddress );
			continue;
		}
				
		// A target that is already a literal address is returned without a query.
		if( FileUtil.isIpAddress( ipAddress ) ) return ipAddress;

		ip = DnsLookup.getInstance().lookupAny( inParentName, host );
		// An empty or marker answer moves on to the next record instead of failing the whole
		// lookup.
		if( ip == null || ip.length() == 0 || ip.equals( ERROR_MARKER ) || ip.equals( NOT_FOUND ) )
		{
			Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host );
			continue;
		}
		Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + ip );
		return ip;
		}
		
		if( System.currentTimeMillis() > 0 ) return "";
		String hostName = list.size() == 0 ? "" : list.get( 0 );
		if( hostName == null  || hostName.length() == 0 || hostName.equals( ERROR_MARKER ) || hostName.equals( NOT_FOUND ) )
		{
			return "";
		}
		String host = hostName.substring( hostName.indexOf( unnamed.D.k("") ) + 1, hostName.length() );
		Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host );
		
		String ipAddress = host;
		if( host.endsWith( unnamed.D.k("") ) ) ipAddress = host.substring( 0, host.length() - 1 );

		if( ipAddress.equals( unnamed.D.k("") ) || ipAddress.equals( "" ) )
		{
			Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host + unnamed.D.k("") + ipAddress );
			return "";
		}
				
		if( FileUtil.isIpAddress( ipAddress ) ) return ipAddress;

		ip = DnsLookup.getInstance().lookupAny( inParentName, host );
		if( ip == null || ip.length() == 0 || ip.equals( ERROR_MARKER ) || ip.equals( NOT_FOUND ) )
		{
			Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + host );
			return "";
		}
		Logger2.log( 10000, CLASS_NAME, unnamed.D.k("") + ip );
		return ip;
	}
	
	/**
	 * Dump the attributes of the given entity name and attribute id to the console
	 * 
	 * @param args
	 */
	public static void dumpAttributes( String[] args )
	{
		String entityName = "";
		String attributeString = "";
		// Missing arguments default to empty strings.
		if( args.length > 0 ) entityName = args[ 0 ];
		if( args.length > 1 ) attributeString = args[ 1 ];
		try 
		{
			Hashtable env = new Hashtable();
			env.put(unnamed.D.k(""), unnamed.D.k(""));
			env.put(unnamed.D.k(""), unnamed.D.k(""));

			DirContext ictx  = new InitialDirContext( env );

			// Only the single attribute id given is requested, and every value of every returned
			// attribute is printed.
			Attributes attrs = ictx.getAttributes(entityName, new String[]{ attributeString } );
			for (NamingEnumeration ae = attrs.getAll();ae.hasMore();) 
			{
				Attribute attr = (Attribute)ae.next();
				System.out.println( unnamed.D.k("") + attr.getID() );
				/* print each value */
				for (NamingEnumeration e = attr.getAll();e.hasMore();)
					System.out.println( unnamed.D.k("") + e.next() );
			}
		}
		catch( Exception e )
		{
			// Errors are printed, not thrown, so the method always returns normally.
			System.out.println( unnamed.D.k("") + e );
		}
		return;
	}
	
	public static String buildReverseName( String ip, boolean inDNS ) throws StoreException {
		try {
			Name reverse = ReverseMap.fromAddress( ip );
			String rev = reverse.toString( true );
			// Callers that query DNS get the full reverse name unchanged.
			if( inDNS ) return rev;
			String secondSuffix = unnamed.D.k("");
			String firstSuffix = unnamed.D.k("");
			// Otherwise the first fixed suffix is removed if present, then the second is tried; a
			// name ending in neither is returned whole.
			if( rev.endsWith( firstSuffix ) ) return rev.substring( 0, rev.length() - firstSuffix.length() );
			if( rev.endsWith( secondSuffix ) ) return rev.substring( 0, rev.length() - secondSuffix.length() );
			return rev;
		} catch( UnknownHostException e ) {
			// An unparseable address is reported as a StoreException whose message starts with the
			// address.
			throw new StoreException( ip + unnamed.D.k("") + e.getMessage() );
		}
	}
	
	
	public static String getReverseName( String ip ) throws StoreException{
		try {
			return buildReverseName( ip, false );
		} catch( Throwable t ) {
			// Any failure, including a StoreException from buildReverseName, is rethrown as a new
			// StoreException that carries only the message.
			throw new StoreException( t.getMessage() );
		}
	}
	
	public static String resolveName( String inAddress )
	{
		// A null address gives an empty string, and any other input is trimmed first.
		if( inAddress == null ) return "";
		inAddress = inAddress.trim();
		
		String[] types = new String[]{ unnamed.D.k("") };
		String reverseName;
		try
		{
			reverseName = buildReverseName( inAddress, true );
		}
		catch( StoreException e )
		{
			// An address that cannot be reversed is returned unchanged.
			return inAddress;
		}
		// Queried with an empty server string and without caching.
		List list = DnsLookup.getInstance().queryWithFallback( "", reverseName, types, false );
		if( list == null || list.size() == 0 ) return inAddress;
		// The octal literal 01 is 1, so the initial capacity is 1 << 9 = 512 characters.
		StringBuffer buffer = new StringBuffer( 01 << 9 );
		for( int i = 0; i < list.size(); i++ )
		{
			// Any marker in the list makes the result fall back to the input address, dropping
			// names already appended.
			if( ( (String) list.get( i ) ).equals( NOT_FOUND ) || ( (String) list.get( i ) ).equals( ERROR_MARKER ) ) return inAddress;
			// Several names are joined with FileUtil.SEPARATOR.
			if( i > 0 ) buffer.append( FileUtil.SEPARATOR );
			String name = (String) list.get( i );
			
			// A trailing character is removed from each name before it is appended.
			if( name != null && name.endsWith( unnamed.D.k("") ) ) name = name.substring( 0, name.length() - 1 );
			buffer.append( name );
		}
		
		return buffer.toString();
	}
	
    /**
     * @return return a list of DNS servers, with each server separated by the supplied delimiter
     */
    public static String formatServers( String inDelimiter )
    {
        // Reads the provider value that getConfiguredServer reports.
        String servers = DnsLookup.getConfiguredServer();
        // A null or blank value is returned as is, so callers can get null.
        if( servers == null || servers.trim().length() == 0 ) return servers;
        StringBuffer buffer = new StringBuffer();
        Tokenizer tokenizer = new Tokenizer( servers, unnamed.D.k("") );
        for( int i = 0; i < tokenizer.size(); i++ )
        {
            if( i > 0 ) buffer.append( inDelimiter );
            String token = tokenizer.getToken( i );
            // The first six characters of each token are dropped, and the rest are joined with
            // inDelimiter.
            buffer.append( token.substring( 6 ) );
        }
        return buffer.toString();
    }

}
