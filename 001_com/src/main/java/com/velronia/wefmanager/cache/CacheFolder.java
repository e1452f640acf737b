package com.velronia.wefmanager.cache;

import com.velronia.sradef.config.Settings;
import com.velronia.sradef.handlers.HandlerType;
import com.velronia.sradef.resources.AccessCallback;
import com.velronia.server2.AuthEntry;
import com.velronia.server2.TwoFactorManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.util.BitMask;
import com.velronia.core.util.DeleteResult;
import com.velronia.util.FileNode;
import com.velronia.util.FileUtils;
import com.velronia.util.FileUtils2;
import com.velronia.wefmanager.branding.LicenseLimits;
import com.velronia.wefmanager.license2.AlertManager;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileFilter;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import unnamed.StringDecoder;

public class CacheFolder implements Comparable<CacheFolder> {

    private List<CacheEntry> entries;	
    private String description, directory, name, sizeSpec, title;
    private int type, sortOrder, maxAgeDays;
   private long sizeBytes = -2;
    private boolean enabled, selected, hidden;

    public static final int TYPE_NONE = 0, TYPE_DIR = 1, TYPE_LINK = 2, TYPE_FILE = 1;


    public void setName( String name) {
        this.name = name;
    }

    public File ensureDirectory() {
        if( directory == null || directory.trim().length() == 0)
            return null;
        File dir = new File( directory);
        if( !dir.exists())
            dir.mkdirs();
        if( dir.exists())
            return dir;
        else
            return null;
    }

    public void setTitle( String title) {
        this.title = title;
    }

    public void setSortOrder( int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public synchronized void refreshSize() {
        if( getSizeBytes()<=0) {
            sizeBytes = -1;
            return;
        }
        File dir = ensureDirectory();
        if( dir!=null && dir.exists())
            sizeBytes = FileUtils2.totalSize( dir, null);
        else
            sizeBytes = 0;
    }
    

    

    /**
     * Builds the retention policy entry for this folder's directory.
     */
    public CacheEntry2 buildRetentionPolicy() {
        CacheEntry2 ret = new CacheEntry2();
         
        if( directory == null || directory.trim().length() == 0)
            return null;
        ret.setSize( 172800000000L);
        ret.setPath( directory);
        ret.setKey( "");
        ret.setEnabled( true);
        ret.setDirectory( true);
        ret.setName( "");
        
        return ret;
        
    }

    public String getName() {
        return name;
    }

    // 
    // The callback can take the following values
    //
    //      DELETE
    //      RENAME
    //      CREATE
    //      READ
    //      WRITE
    //      LIST
    //
    public boolean isAccessible( String user, AccessCallback callback) {

        // Drop one trailing character if the name ends with the marker
        if( user.endsWith( StringDecoder.decode( "")))
            user = FileUtils.dropLast( user, 1);

        if( user.equals( ""))
            return true;

        for( CacheEntry ent : getEntries()) {
            if( ent.getKey().equals( user)) {

                // This user is exempt from all access rights, return true
                CacheEntry2 account = AccountManager.getInstance().findEntry( ent.getKey());
                if( account != null && account.isExempt())
                    return true;
                
                int rights;
                rights = ent.getRights();

                if( callback == AccessCallback.DELETE && BitMask.hasAllBits( rights, 16))
                    return true;
                if( callback == AccessCallback.RENAME && BitMask.hasAllBits( rights, 32))
                    return true;
                if( callback == AccessCallback.CREATE && BitMask.hasAllBits( rights, 4))
                    return true;
                if( callback == AccessCallback.READ && BitMask.hasAllBits( rights, 1))
                    return true;
                if( callback == AccessCallback.WRITE && BitMask.hasAllBits( rights, 2))
                    return true;
                if( callback == AccessCallback.LIST && BitMask.hasAllBits( rights, 64))
                    return true;

            }
        }
        return false;
    }

    /**
     * Return the timestamp of the last use of this folder's name; 
     * 0 and 1 are special values.
     * @return
     */
    public long getUsageTime() {
        return ChunkTransferTask.getTracker().getLastUsed( name);
    }

    public List<CacheEntry> getEntries() {
        return entries;
    }

    /**
     * Recomputes the size on a background thread.
     */
    public void refreshSizeAsync() {
        Runnable runner = new Runnable() {
            public void run() {
                refreshSize();
            }
        };
        (new Thread( runner)).start();
    }




    /**
     * Delete the files older than the retention period and return the total
     * reported by the deletion.
     * 
     * Returns -1 if the directory does not exist and -2 if the retention
     * period is not positive. Directories are never matched.
     */
    public long purgeExpired() {

        final File root = new File( directory);

        if( !root.exists())
            return -1;

        final int maxAge = getRetentionDays();
        if( maxAge<=0)
            return -2;

        final List<String> deletedFileList = new ArrayList<String>();
        final Path base = root.toPath();

        final long expirationDate = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * maxAge;
        DeleteResult ce = FileUtils2.deleteMatching( root, new FileFilter() {
            public boolean accept( File file) {
                // Don't care about directories
                if( file.isDirectory())
                    return false;
                // Skip the reserved file name
                if( file.getName().equals( StringDecoder.decode( "")))
                    return false;
                boolean ret = file.lastModified()<expirationDate;
                if( ret)    // Remember deleted files too
                    deletedFileList.add( base.relativize( file.toPath()).toString());
                return ret;
            }
        });
    
        // Report the files that were deleted
        if( deletedFileList.size()>0)
            AlertManager.getInstance().sendLogFiles( this, deletedFileList, maxAge);
        

        // Report the files that will be deleted soon
        int warningAlertDays = FileUtils.parseIntOrDefault( System.getProperty( "", ""), 1);
        if( warningAlertDays>0) {
            if( maxAge>warningAlertDays+1) {
    
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FileNode fnode = listOldFiles( baos, maxAge-warningAlertDays, false, base);
                if( fnode.getCount() > 0) {
                    String list = new String( baos.toByteArray(), StandardCharsets.UTF_8);
                    AlertManager.getInstance().sendLogFile( this, list, maxAge);
                }
            }
        }
        
        return ce.getTotal();
    }
    
    /**
     * List the files that are old enough to qualify for deletion to the 
     * given stream, if any, and return the summary. A non-positive override
     * falls back to the folder's or the server's retention setting.
     * 
     * @param writeHeader whether a header naming this folder is written
     *          to the stream first
     */
    public FileNode listOldFiles( final OutputStream baos, int retentionDayOverride, boolean writeHeader, Path base) {

        File dir = new File( directory);

        if( !dir.exists())
            return new FileNode( 0, 0L);

        // Use the override value if supplied
        int retentionDayMax = retentionDayOverride;
        if( retentionDayMax<=0) {
            retentionDayMax = maxAgeDays>0 
                    ? this.maxAgeDays 
                    : Settings.getInstance().getInt( "", 0);
        }
        
        if( retentionDayMax<=0)
            return new FileNode( 0, 0L);
        final long expirationDate = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * retentionDayMax;

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept( File dir, String name) {
                File file = new File( dir, name);
                // Skip the reserved file name
                if( name.equals( StringDecoder.decode( "")))
                    return false;
                return file.isDirectory() || file.lastModified()<expirationDate;
            }
        };
        
        // Write out a header naming this folder when requested
        if( baos!=null && writeHeader) {
            StringBuilder sb = new StringBuilder();
            sb.append( StringDecoder.decode( ""));
            sb.append( description);
            sb.append( StringDecoder.decode( ""));
            sb.append( name);
            sb.append( StringDecoder.decode( ""));
            sb.append("\r\n");
            sb.append( StringDecoder.decode( ""));
            sb.append("\r\n");
            try {
                baos.write( sb.toString().getBytes( StandardCharsets.UTF_8));
            } catch (IOException e) { 
            }
        }
        
        
        
        FileListWriter fa = null;
        // Print out the names of the matching files
        if( baos != null)
            fa = new FileListWriter( this, base, baos);

        return FileUtils2.summarize( dir,  filter, false, fa);
    }
    

    
    
   


    /**
     * Return the number of days to keep files. 
     */
    private int getRetentionDays() {
        return maxAgeDays > 0 
                ? this.maxAgeDays 
                : Settings.getInstance().getInt( "", 0);
    }

    /**
     * Add or update the entry for the given account with the supplied flags.
     */
    public void updateEntry( CacheEntry2 user, boolean watched, boolean isReadOnly, boolean isRecursive, 
            boolean isCompressed, boolean enabled, boolean isLocked, boolean isDeletable, boolean isSelectable) {
        // Do an o(n) lookup (not too bad)
        CacheEntry tmp = null;
        for( int i=0; i<entries.size(); i++) {
            if( entries.get( i).getKey().equals( user.getKeyOrName())) {
                tmp = entries.get( i);
                break;
            }
        }
        if( tmp == null) {
            tmp = new CacheEntry();
            entries.add( tmp);
        }
        
        tmp.setRecursive( isRecursive);
        tmp.setCompressed( isCompressed);
        tmp.setEnabled( enabled);
        tmp.setLocked( isLocked);
        tmp.setWatched( watched);
        tmp.setDeletable( isDeletable);
        tmp.setReadOnly( isReadOnly);
        tmp.setSelectable( isSelectable);
        tmp.setKey( user.getKeyOrName());
        tmp.setFolder( name);
        
    }

	/**
	 * Create two placeholder files dated just outside and just inside 
	 * the retention period.
	 */	
	public void rotateFiles() {

	    if( directory == null || directory.isEmpty())
	        return;
	    
	    File dirObj = new File( directory);
	    
	    if( !dirObj.exists())
	        dirObj.mkdirs();

	    int retentionDays = getRetentionDays();

        long timestamp1 = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * (retentionDays + 2);
        long timestamp2 = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * (retentionDays - 1);
        File f1 = new File( directory, FileUtils.formatDate( new Date( timestamp1)) + StringDecoder.decode( ""));
        File f2 = new File( directory, FileUtils.formatDate( new Date( timestamp2)) + StringDecoder.decode( ""));
        FileUtils.ensureFile( f1, StringDecoder.decode( ""));
        FileUtils.ensureFile( f2, StringDecoder.decode( ""));
        f1.setLastModified( timestamp1);
        f2.setLastModified( timestamp2);
        LoggingFW.log( 20000, this, StringDecoder.decode( "") + f1.getName() + StringDecoder.decode( "") + f2.getName());

	}

    /**
     * Map the auth entry stored under this folder's name to a status.
     */
    public CacheStatus getStatus() {

        AuthEntry hstate = TwoFactorManager.getInstance().getEntry( name);

        if( hstate == null)
            return CacheStatus.NONE;
        else if( hstate.getTimestamp() > System.currentTimeMillis())
            return CacheStatus.FRESH;
        else if( hstate.getType()==HandlerType.PRIMARY)
            return CacheStatus.PRIMARY;
        else if( hstate.getType()==HandlerType.SECONDARY)
            return CacheStatus.SECONDARY;
        else if( hstate.getType()==HandlerType.TERTIARY)
            return CacheStatus.TERTIARY;
        else 
            return CacheStatus.NONE;

    }

    public String describeSize( boolean includingLimit) {
        long size = getSizeBytes();
        if( includingLimit) {
            if( sizeBytes==-1 || size==-1)
                return StringDecoder.decode( "");
            else if( sizeBytes == -2)
                return StringDecoder.decode( "");
            else    
                return StringDecoder.decode( "") + FileUtils.formatBytes( sizeBytes) + "" +  FileUtils.formatBytes( size);
        } else {
            if( sizeBytes==-1 || size==-1)
                return StringDecoder.decode( "");
            else if( sizeBytes == -2)
                return StringDecoder.decode( "");
            else if( sizeBytes>size) 
                return StringDecoder.decode( "") + FileUtils.formatBytes( sizeBytes) + StringDecoder.decode( "");
            else
                return FileUtils.formatBytes( sizeBytes);
        }
    }

    public void setType( int type) {
        this.type = type;
    }

    public String getTitle() {
        if( title==null || title.trim().length()==0)
            if( MailUtil.isValid( name))
                title = name;
        return title;
    }

    public void setHidden( boolean hidden) {
        this.hidden = hidden;
    }

    public String getSizeSpec() {
        return sizeSpec;
    }

    public int getMaxAgeDays() {
        return maxAgeDays;
    }


    public void setDescription( String description) {
        this.description = description;
    }

    public void setEnabled( boolean enabled) {
        this.enabled = enabled;
    }

    
    public boolean isOverQuota() {

        if( LicenseLimits.getInstance().getLevel()<3)
            return false;

        long limit = getSizeBytes();
        if( limit <= 0 || sizeBytes <= 0)
            return false;

        return sizeBytes > limit;
    }

    public String toHtml( HttpServletResponse res) {

        StringBuffer text = new StringBuffer();

        if( entries.size() == 0)
            return text.append( StringDecoder.decode( "")).toString();

        for( int i=0; i<entries.size(); i++) {

            String url = StringDecoder.decode( "")
               + res.encodeURL( StringDecoder.decode( ""));

            String url2 = url 
                    + StringDecoder.decode( "")
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");

            String text0 = null;
            try {
                text0 = AccountManager.getInstance().findEntry( entries.get( i).getKey()).getFullName();
            } catch( Throwable t) {
                text0 = StringDecoder.decode( "");
            }
            text.append( StringDecoder.decode( ""))
                .append( text0).append( StringDecoder.decode( ""))
                .append( entries.get( i).getSummary()
                ).append( StringDecoder.decode( ""));

            text.append( StringDecoder.decode( ""));

            if( entries.get( i).isSelectable())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                   + StringDecoder.decode( "") 
                    + i 
                    + StringDecoder.decode( "") 
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isRecursive())
                text.append( url2).append( StringDecoder.decode( "") 
                        + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                        + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "")
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isReadOnly())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "") 
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isWatched())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "") 
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isEnabled())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "") 
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isCompressed())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "")
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isLocked())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));

            url2 = url 
                    + StringDecoder.decode( "") 
                    + i 
                    + StringDecoder.decode( "")
                    + name 
                    + StringDecoder.decode( "");
            if( entries.get( i).isDeletable())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "") 
                    + StringDecoder.decode( ""));
            text.append( StringDecoder.decode( "")).append( url).append( StringDecoder.decode( "")).append( i)
            	.append( StringDecoder.decode( "")).append( name).append( StringDecoder.decode( ""))
	            .append( entries.get( i).getSummary()).append( StringDecoder.decode( "")).append( name).append( StringDecoder.decode( "")).append( StringDecoder.decode( ""))
	            .append( StringDecoder.decode( ""));    

            text.append( StringDecoder.decode( ""));
            text.append( StringDecoder.decode( ""));
        }
        return text.toString();
    }

    public String getLastAccessText() {
        long timestamp = getUsageTime();
        if( timestamp == 0l)
            return StringDecoder.decode( "");
        else if( timestamp == 1l)
            return StringDecoder.decode( "");
        else
            return FileUtils.formatTimestamp( timestamp);
    }

    /**
     * Record a use of this folder's name.
     * @param ms
     * @param quiet
     */
    public void recordAccess( long ms, boolean quiet) {
        ChunkTransferTask.getTracker().recordUsage( name, ms, quiet);
    }

    public boolean markUsed( long size) {
        return ChunkTransferTask.getTracker().touch( name, 1L );
    }

    public String getSizeIfKnown() {
        if( getSizeBytes()==-1)
            return "";
        else
            return sizeSpec;
    }

    public String getDirectory() {
        return directory;
    }

    public String getDisplayName() {
        if( description != null && description.length()>0)
            return description;
        else if( name == null)
            return "";
        else if( type == CacheFolder.TYPE_LINK)
            return StringDecoder.decode( "");
        return "";
    }

    public void setMaxAgeDays( int maxAgeDays) {
        this.maxAgeDays = maxAgeDays;
    }

    public void setSizeSpec( String sizeSpec) {
        this.sizeSpec = sizeSpec;
    }


    public int getSortOrder() {
        return sortOrder;
    }

    public void setSelected( boolean selected) {
        this.selected = selected;
    }

    
    public void setSizeBytes( long bytes) {
        this.sizeBytes = bytes;
    }

        
    public int getStatusCode() {
        CacheStatus status = getStatus();

        if( status == CacheStatus.NONE)
            return 0;
        else if( status == CacheStatus.FRESH)
            return -1;
        return 1;
    }

    public boolean isMatchingName( String name) {
        
        if( name == null || name.trim().length() == 0)
            return true;
            
        name = name.toLowerCase();

        if( this.name.toLowerCase().indexOf( name) >= 0 
                || (this.description != null 
                    && this.description.toLowerCase().indexOf( name) >= 0))
            return true;
        return false;
    }

    public int compareTo( CacheFolder o) {
        return name.compareTo( o.name);
    }
    public long getSizeBytes() {
        return FileUtils.parseSize( sizeSpec);
    }
    
    public boolean isHidden() {
        return hidden;
    }

    public void setDirectory( String directory) {
        this.directory = directory;
    }

    public int getType() {
        return type;
    }

    public String getDescription() {
        return description;
    }

    
    public CacheFolder() {
        this.sortOrder = 0;
        this.entries = new ArrayList<CacheEntry>();
    }

    public long getCachedSize() {
        if( getSizeBytes()==-1)
            return -1;
        else
            return sizeBytes;
    }

    public boolean isSelected() {
        return selected;
    }

    public int getAgeCategory() {

        String daysInactiveSpec = System.getProperty( "", StringDecoder.decode( ""));
        int daysInactiveStale = FileUtils.parseIntOrDefault( daysInactiveSpec, 182);
        long stalenessLimit = System.currentTimeMillis() - (24L * 60 * 60 * 1000 * daysInactiveStale);

        long usage = getUsageTime();

        if( usage == 0l) {
            if( ChunkTransferTask.getTracker().getOldestUsed() < stalenessLimit)
                return 2;
            return 0;
        } else if( usage == 1l) 
            return -1;
        else if( usage < stalenessLimit)
            return 2;
        else
            return 1;
    }

    public boolean isEnabled() {
        return enabled;
    }

    /**
     * Return true if the title is a valid name and equals the name,
     * ignoring case.
     */
    public boolean isMatchingNameTitle() {
        String tit = getTitle();
        if( tit == null)
            return false;
        if( !MailUtil.isValid( tit))
            return false;
        if( tit.equalsIgnoreCase( name))
            return true;
        else
            return false;
    }
    



}
