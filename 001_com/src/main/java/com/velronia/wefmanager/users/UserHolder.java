/*
 * Holds one account's settings, such as login, home directory, quota text, retention days and
 * per-folder permission entries, and derives disk usage, access decisions, status and HTML from
 * them. The login in name keys the lookups in UserFlagsManager and TwoFactorAuthManager. sizeBytes
 * holds measured usage, with -2 for never measured and -1 for no positive quota, and the display
 * and quota methods branch on those values. autoCleanHomeFolder deletes files older than the
 * retention period and mails digests, using showOlderFiles to list files that are due soon.
 */
package com.velronia.wefmanager.users;

import com.velronia.sradef.config.AppConfig;
import com.velronia.commons.tfa.TFARecord.TFAType;
import com.velronia.sradef.webdav.LookupStrings.WebResPerm;
import com.velronia.commons.tfa.TFARecord;
import com.velronia.commons.tfa.TwoFactorAuthManager;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.net.mail.MailUtil;
import com.velronia.commons.util.BitUtils;
import com.velronia.commons.util.FolderStats;
import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.FileUtil;
import com.velronia.wefmanager.bean.LicBean;
import com.velronia.wefmanager.util.SecurityEventMailer;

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

public class UserHolder implements Comparable<UserHolder> {

    /**
     * One entry per shared-folder key; addFolder updates an existing entry rather than adding a
     * second one.
     */
    private List<UserFolder> entries;	
    /**
     * name is the login, title the e-mail address, description the full name, sizeSpec the quota
     * text parsed by getSizeBytes, and directory the home path.
     */
    private String description, directory, name, sizeSpec, title;
    /**
     * maxAgeDays is the retention period in days; 0 or less falls back to the server setting.
     */
    private int type, sortOrder, maxAgeDays;
   /**
    * -2 until a measurement is made, -1 when there is no positive quota, otherwise the measured
    * byte total.
    */
   private long sizeBytes = -2;
    private boolean enabled, selected, hidden;

    /**
     * TYPE_DIR and TYPE_FILE share the value 1, so a level compared with either one matches both.
     */
    public static final int TYPE_NONE = 0, TYPE_DIR = 1, TYPE_LINK = 2, TYPE_FILE = 1;


    public void setLogin( String name) {
        this.name = name;
    }

    public File getHomeDirectory() {
        // A blank path gives null. A missing directory is created, and null is returned only if
        // that fails, so asking for the directory also creates it.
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

    public void setEmail( String title) {
        this.title = title;
    }

    public void setBrowserType( int sortOrder) {
        this.sortOrder = sortOrder;
    }

    public synchronized void calculateDiskUsage() {
        // Without a positive quota the walk is skipped and usage is marked -1; synchronized so
        // that background calls from calculateDiskUsageMT do not overlap.
        if( getSizeBytes()<=0) {
            sizeBytes = -1;
            return;
        }
        File dir = getHomeDirectory();
        if( dir!=null && dir.exists())
            sizeBytes = FileUtil.totalSize( dir, null);
        else
            sizeBytes = 0;
    }
    

    

    /**
     * Builds the retention policy entry for this folder's directory.
     */
    public FolderHolder getFolderHolderForHome() {
        // The result has its path set to the home directory with both public read and public write
        // on, so FolderHolder.getPermissionsForPublicFolders gives 0x7F for it; a blank directory
        // gives null.
        FolderHolder ret = new FolderHolder();
         
        if( directory == null || directory.trim().length() == 0)
            return null;
        ret.setCreatedOn( 172800000000L);
        ret.setPath( directory);
        ret.setPkName( "");
        ret.setPublicRead( true);
        ret.setPublicWrite( true);
        ret.setSharedName( "");
        
        return ret;
        
    }

    public String getLogin() {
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
    public boolean isAllowed( String user, WebResPerm callback) {

        // Drop one trailing character if the name ends with the marker
        if( user.endsWith( StringDecoder.decode( "")))
            user = FileUtil2.dropLast( user, 1);

        // An empty folder name is allowed for every action.
        if( user.equals( ""))
            return true;

        for( UserFolder ent : getFolderMappings()) {
            // Entries match on the shared-folder key; if none matches, the result is false.
            if( ent.getSharedFolderNamePk().equals( user)) {

                // This user is exempt from all access rights, return true
                FolderHolder account = UserManager.getInstance().getFolderByName( ent.getSharedFolderNamePk());
                // A folder whose public-write flag is on grants every action to any user who has
                // an entry for it.
                if( account != null && account.isPublicWrite())
                    return true;
                
                int rights;
                rights = ent.getPermFlag();

                // Each action maps to one bit of the entry's permission flag: copy/paste 16, new
                // folder 32, delete 4, download 1, upload 2, zip/unzip 64. Example: a flag of 5
                // allows download and delete only. Any other action is refused unless the
                // public-write rule above applies.
                if( callback == WebResPerm.allowCopyPaste && BitUtils.hasBits( rights, 16))
                    return true;
                if( callback == WebResPerm.allowNewFolder && BitUtils.hasBits( rights, 32))
                    return true;
                if( callback == WebResPerm.allowDelete && BitUtils.hasBits( rights, 4))
                    return true;
                if( callback == WebResPerm.allowDownload && BitUtils.hasBits( rights, 1))
                    return true;
                if( callback == WebResPerm.allowUpload && BitUtils.hasBits( rights, 2))
                    return true;
                if( callback == WebResPerm.allowZipUnzip && BitUtils.hasBits( rights, 64))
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
        // The values 0 and 1 are read as special cases by getLastAccessText and getAgeCategory.
        return UserFlagsManager.getInstance().getLastAccess( name);
    }

    public List<UserFolder> getFolderMappings() {
        return entries;
    }

    /**
     * Recomputes the size on a background thread.
     */
    public void calculateDiskUsageMT() {
        // Starts a new thread on each call and does not wait for it, so sizeBytes changes after
        // this returns.
        Runnable runner = new Runnable() {
            public void run() {
                calculateDiskUsage();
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
    public long autoCleanHomeFolder() {

        // A null home path makes this constructor throw; the checks below return -1 for a missing
        // directory and -2 when retention is off.
        final File root = new File( directory);

        if( !root.exists())
            return -1;

        final int maxAge = getRetentionDays();
        if( maxAge<=0)
            return -2;

        final List<String> deletedFileList = new ArrayList<String>();
        final Path base = root.toPath();

        // 24L keeps the product in long arithmetic; 30 days is 2,592,000,000 ms, which would
        // overflow an int. Example: maxAge 30 puts the cutoff 2,592,000,000 ms before now.
        final long expirationDate = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * maxAge;
        FolderStats ce = FileUtil.deleteFiltered( root, new FileFilter() {
            public boolean accept( File file) {
                // Don't care about directories
                if( file.isDirectory())
                    return false;
                // Skip the reserved file name
                if( file.getName().equals( StringDecoder.decode( "")))
                    return false;
                // Each accepted file's path, relative to the home directory, is added to
                // deletedFileList, which is mailed below.
                boolean ret = file.lastModified()<expirationDate;
                if( ret)    // Remember deleted files too
                    deletedFileList.add( base.relativize( file.toPath()).toString());
                return ret;
            }
        });
    
        // Report the files that were deleted
        if( deletedFileList.size()>0)
            SecurityEventMailer.getInstance().sendActivityDigest( this, deletedFileList, maxAge);
        

        // Report the files that will be deleted soon
        int warningAlertDays = FileUtil2.parseIntOrDefault( System.getProperty( "", ""), 1);
        // Warnings need a positive lead time and a retention period more than one day longer than
        // it. Example: maxAge 30 with a lead of 1 lists files older than 29 days, which a run one
        // day later would delete.
        if( warningAlertDays>0) {
            if( maxAge>warningAlertDays+1) {
    
                ByteArrayOutputStream baos = new ByteArrayOutputStream();
                FolderStats fnode = showOlderFiles( baos, maxAge-warningAlertDays, false, base);
                // The listing is mailed only when the returned stats report a positive
                // getDirCount.
                if( fnode.getDirCount() > 0) {
                    String list = new String( baos.toByteArray(), StandardCharsets.UTF_8);
                    SecurityEventMailer.getInstance().sendUserDigest( this, list, maxAge);
                }
            }
        }
        
        // Returns the total size from the deletion stats, not the number of files.
        return ce.getTotalSize();
    }
    
    /**
     * List the files that are old enough to qualify for deletion to the 
     * given stream, if any, and return the summary. A non-positive override
     * falls back to the folder's or the server's retention setting.
     * 
     * @param writeHeader whether a header naming this folder is written
     *          to the stream first
     */
    public FolderStats showOlderFiles( final OutputStream baos, int retentionDayOverride, boolean writeHeader, Path base) {

        File dir = new File( directory);

        // A missing directory yields empty stats and writes nothing.
        if( !dir.exists())
            return new FolderStats( 0, 0L);

        // Use the override value if supplied
        int retentionDayMax = retentionDayOverride;
        // A positive override wins; otherwise the fallback is the same as in getRetentionDays, and
        // 0 days from both means nothing is listed.
        if( retentionDayMax<=0) {
            retentionDayMax = maxAgeDays>0 
                    ? this.maxAgeDays 
                    : AppConfig.getInstance().getIntValue( "", 0);
        }
        
        if( retentionDayMax<=0)
            return new FolderStats( 0, 0L);
        final long expirationDate = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * retentionDayMax;

        FilenameFilter filter = new FilenameFilter() {
            public boolean accept( File dir, String name) {
                File file = new File( dir, name);
                // Skip the reserved file name
                if( name.equals( StringDecoder.decode( "")))
                    return false;
                // Directories are accepted whatever their age, files only when older than the
                // cutoff; the reserved name is skipped in both cases.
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
        
        
        
        // With no stream, fa stays null and collectStats only gathers totals.
        FileListWriter fa = null;
        // Print out the names of the matching files
        if( baos != null)
            fa = new FileListWriter( this, base, baos);

        return FileUtil.collectStats( dir,  filter, false, fa);
    }
    

    
    
   


    /**
     * Return the number of days to keep files. 
     */
    private int getRetentionDays() {
        // Returns 0 when neither the folder nor the server sets a positive value, and callers
        // treat that as retention being off.
        return maxAgeDays > 0 
                ? this.maxAgeDays 
                : AppConfig.getInstance().getIntValue( "", 0);
    }

    /**
     * Add or update the entry for the given account with the supplied flags.
     */
    public void addFolder( FolderHolder user, boolean watched, boolean isReadOnly, boolean isRecursive, 
            boolean isCompressed, boolean enabled, boolean isLocked, boolean isDeletable, boolean isSelectable) {
        // Do an o(n) lookup (not too bad)
        UserFolder tmp = null;
        // Linear search by key; the first match is reused, so at most one entry exists per key.
        for( int i=0; i<entries.size(); i++) {
            if( entries.get( i).getSharedFolderNamePk().equals( user.getPkNameNeverNull())) {
                tmp = entries.get( i);
                break;
            }
        }
        if( tmp == null) {
            tmp = new UserFolder();
            entries.add( tmp);
        }
        
        // Parameters map to permissions by position, not by name: watched sets read, isReadOnly
        // write, isRecursive include folders, isCompressed copy/paste, enabled delete, isLocked
        // new folder, isDeletable rename, isSelectable zip/unzip.
        tmp.setIncludeFolders( isRecursive);
        tmp.setAllowCopyPaste( isCompressed);
        tmp.setAllowDelete( enabled);
        tmp.setAllowNewFolder( isLocked);
        tmp.setAllowRead( watched);
        tmp.setAllowRename( isDeletable);
        tmp.setAllowWrite( isReadOnly);
        tmp.setAllowZipUnzip( isSelectable);
        tmp.setSharedFolderNamePk( user.getPkNameNeverNull());
        tmp.setUserLogin( name);
        
    }

	/**
	 * Create two placeholder files dated just outside and just inside 
	 * the retention period.
	 */	
	public void simulateOlderFiles() {

	    // A blank path returns before anything on disk is touched.
	    if( directory == null || directory.isEmpty())
	        return;
	    
	    File dirObj = new File( directory);
	    
	    if( !dirObj.exists())
	        dirObj.mkdirs();

	    int retentionDays = getRetentionDays();

        // Example with 30 retention days: the first file is dated 32 days back, past the cutoff
        // autoCleanHomeFolder uses, and the second 29 days back, inside it. With 0 days the second
        // date lies one day in the future.
        long timestamp1 = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * (retentionDays + 2);
        long timestamp2 = System.currentTimeMillis() - 24L * 60 * 60 * 1000 * (retentionDays - 1);
        File f1 = new File( directory, FileUtil2.formatDate( new Date( timestamp1)) + StringDecoder.decode( ""));
        File f2 = new File( directory, FileUtil2.formatDate( new Date( timestamp2)) + StringDecoder.decode( ""));
        FileUtil2.writeTextFile( f1, StringDecoder.decode( ""));
        FileUtil2.writeTextFile( f2, StringDecoder.decode( ""));
        // The timestamps are set after writing, because writing stamps the files with the current
        // time.
        f1.setLastModified( timestamp1);
        f2.setLastModified( timestamp2);
        LoggingFW.log( 20000, this, StringDecoder.decode( "") + f1.getName() + StringDecoder.decode( "") + f2.getName());

	}

    /**
     * Map the auth entry stored under this folder's name to a status.
     */
    public CacheStatus getStatus() {

        TFARecord hstate = TwoFactorAuthManager.getInstance().getRecord( name);

        // Order matters: a disable time in the future gives FRESH whatever the factor type, and an
        // unknown type gives NONE.
        if( hstate == null)
            return CacheStatus.NONE;
        else if( hstate.getDisabledUntil() > System.currentTimeMillis())
            return CacheStatus.FRESH;
        else if( hstate.getTfaType()==TFAType.tfaEmail)
            return CacheStatus.PRIMARY;
        else if( hstate.getTfaType()==TFAType.tfaSms)
            return CacheStatus.SECONDARY;
        else if( hstate.getTfaType()==TFAType.tfaTotp)
            return CacheStatus.TERTIARY;
        else 
            return CacheStatus.NONE;

    }

    public String getActualDiskUsageAsStr( boolean includingLimit) {
        // size is the parsed quota limit and sizeBytes the measured usage; -1 in either means no
        // quota, and -2 means not yet measured.
        long size = getSizeBytes();
        // With includingLimit, both usage and limit are shown.
        if( includingLimit) {
            if( sizeBytes==-1 || size==-1)
                return StringDecoder.decode( "");
            else if( sizeBytes == -2)
                return StringDecoder.decode( "");
            else    
                return StringDecoder.decode( "") + FileUtil2.formatSize( sizeBytes) + "" +  FileUtil2.formatSize( size);
        } else {
            if( sizeBytes==-1 || size==-1)
                return StringDecoder.decode( "");
            else if( sizeBytes == -2)
                return StringDecoder.decode( "");
            else if( sizeBytes>size) 
                return StringDecoder.decode( "") + FileUtil2.formatSize( sizeBytes) + StringDecoder.decode( "");
            else
                return FileUtil2.formatSize( sizeBytes);
        }
    }

    public void setLevel( int type) {
        this.type = type;
    }

    public String getEmail() {
        // A blank title falls back to the login when the login is a valid address, and that value
        // is stored in title.
        if( title==null || title.trim().length()==0)
            if( MailUtil.isValidEmail( name))
                title = name;
        return title;
    }

    public void setPlex( boolean hidden) {
        this.hidden = hidden;
    }

    public String getQuota() {
        return sizeSpec;
    }

    public int getAutoCleanDays() {
        return maxAgeDays;
    }


    public void setFullName( String description) {
        this.description = description;
    }

    public void setRecyclingBinEnabled( boolean enabled) {
        this.enabled = enabled;
    }

    
    public boolean isOverQuota() {

        // License types below 3 never report over quota; a missing limit, or usage of -1 or -2,
        // also gives false.
        if( LicBean.getInstance().getLicType()<3)
            return false;

        long limit = getSizeBytes();
        if( limit <= 0 || sizeBytes <= 0)
            return false;

        return sizeBytes > limit;
    }

    public String toHtml( HttpServletResponse res) {

        StringBuffer text = new StringBuffer();

        // No entries yields one fixed text.
        if( entries.size() == 0)
            return text.append( StringDecoder.decode( "")).toString();

        // Each row's links carry index i and the login, so they address entries by their position
        // in the list.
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
            // Any exception from the lookup, including calling getSharedName on a null result, is
            // caught and a fixed label is used instead.
            try {
                text0 = UserManager.getInstance().getFolderByName( entries.get( i).getSharedFolderNamePk()).getSharedName();
            } catch( Throwable t) {
                text0 = StringDecoder.decode( "");
            }
            text.append( StringDecoder.decode( ""))
                .append( text0).append( StringDecoder.decode( ""))
                .append( entries.get( i).getSharedFolderName()
                ).append( StringDecoder.decode( ""));

            text.append( StringDecoder.decode( ""));

            // Each permission writes one of two fixed link texts depending on its flag, in this
            // order: zip/unzip, include folders, write, read, delete, copy/paste, new folder,
            // rename.
            if( entries.get( i).isAllowZipUnzip())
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
            if( entries.get( i).isIncludeFolders())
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
            if( entries.get( i).isAllowWrite())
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
            if( entries.get( i).isAllowRead())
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
            if( entries.get( i).isAllowDelete())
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
            if( entries.get( i).isAllowCopyPaste())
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
            if( entries.get( i).isAllowNewFolder())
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
            if( entries.get( i).isAllowRename())
                text.append( url2).append( StringDecoder.decode( "")
                    + StringDecoder.decode( ""));
            else
                text.append( url2).append( StringDecoder.decode( "") 
                    + StringDecoder.decode( ""));
            text.append( StringDecoder.decode( "")).append( url).append( StringDecoder.decode( "")).append( i)
            	.append( StringDecoder.decode( "")).append( name).append( StringDecoder.decode( ""))
	            .append( entries.get( i).getSharedFolderName()).append( StringDecoder.decode( "")).append( name).append( StringDecoder.decode( "")).append( StringDecoder.decode( ""))
	            .append( StringDecoder.decode( ""));    

            text.append( StringDecoder.decode( ""));
            text.append( StringDecoder.decode( ""));
        }
        return text.toString();
    }

    public String getLastAccessText() {
        long timestamp = getUsageTime();
        // 0 and 1 map to fixed texts; any other value is formatted as a time.
        if( timestamp == 0l)
            return StringDecoder.decode( "");
        else if( timestamp == 1l)
            return StringDecoder.decode( "");
        else
            return FileUtil2.formatTimestamp( timestamp);
    }

    /**
     * Record a use of this folder's name.
     * @param ms
     * @param quiet
     */
    public void recordAccess( long ms, boolean quiet) {
        UserFlagsManager.getInstance().setFlag( name, ms, quiet);
    }

    public boolean markUsed( long size) {
        // The size argument is unused; the answer is whether the flag for this login is up for the
        // value 1.
        return UserFlagsManager.getInstance().isFlagUp( name, 1L );
    }

    public String getSizeIfKnown() {
        // Empty when the quota text parses to -1, otherwise the raw quota text.
        if( getSizeBytes()==-1)
            return "";
        else
            return sizeSpec;
    }

    public String getHomePath() {
        return directory;
    }

    public String getFullNameNeverBlank() {
        // Only TYPE_LINK gets a fallback text; other accounts without a full name get an empty
        // string.
        if( description != null && description.length()>0)
            return description;
        else if( name == null)
            return "";
        else if( type == UserHolder.TYPE_LINK)
            return StringDecoder.decode( "");
        return "";
    }

    public void setAutoCleanDays( int maxAgeDays) {
        this.maxAgeDays = maxAgeDays;
    }

    public void setQuota( String sizeSpec) {
        this.sizeSpec = sizeSpec;
    }


    public int getBrowserType() {
        return sortOrder;
    }

    public void setHfEncrypted( boolean selected) {
        this.selected = selected;
    }

    
    public void setActualDiskUsage( long bytes) {
        this.sizeBytes = bytes;
    }

        
    public int getStatusCode() {
        CacheStatus status = getStatus();

        // NONE gives 0, FRESH -1, and any second-factor type 1.
        if( status == CacheStatus.NONE)
            return 0;
        else if( status == CacheStatus.FRESH)
            return -1;
        return 1;
    }

    public boolean matches( String name) {
        
        // A blank filter matches every account; otherwise it is a case-insensitive substring test
        // on login and full name. Example: "ann" matches the full name "JoAnna".
        if( name == null || name.trim().length() == 0)
            return true;
            
        name = name.toLowerCase();

        if( this.name.toLowerCase().indexOf( name) >= 0 
                || (this.description != null 
                    && this.description.toLowerCase().indexOf( name) >= 0))
            return true;
        return false;
    }

    public int compareTo( UserHolder o) {
        // Case-sensitive by login, unlike FolderHolder's case-insensitive name order; a null login
        // throws.
        return name.compareTo( o.name);
    }
    public long getSizeBytes() {
        // Parsed on every call, so a change to sizeSpec takes effect at once.
        return FileUtil2.parseSize( sizeSpec);
    }
    
    public boolean isPlex() {
        return hidden;
    }

    public void setHomePath( String directory) {
        this.directory = directory;
    }

    public int getLevel() {
        return type;
    }

    public String getFullName() {
        return description;
    }

    
    public UserHolder() {
        this.sortOrder = 0;
        // sizeBytes keeps its initial -2 until calculateDiskUsage or setActualDiskUsage runs.
        this.entries = new ArrayList<UserFolder>();
    }

    public long getActualDiskUsage() {
        // -1 when the quota text parses to -1, otherwise the stored usage, which may still be -2.
        if( getSizeBytes()==-1)
            return -1;
        else
            return sizeBytes;
    }

    public boolean isHfEncrypted() {
        return selected;
    }

    public int getAgeCategory() {

        String daysInactiveSpec = System.getProperty( "", StringDecoder.decode( ""));
        // The staleness threshold in days comes from a system property, or 182 when that does not
        // parse.
        int daysInactiveStale = FileUtil2.parseIntOrDefault( daysInactiveSpec, 182);
        long stalenessLimit = System.currentTimeMillis() - (24L * 60 * 60 * 1000 * daysInactiveStale);

        long usage = getUsageTime();

        // Example with 182 days: a usage of 0 gives 2 only if UserFlagsManager's creation date is
        // older than the limit, else 0. A usage of 1 gives -1, a last use 200 days ago gives 2,
        // and one 10 days ago gives 1.
        if( usage == 0l) {
            if( UserFlagsManager.getInstance().getCreationDate() < stalenessLimit)
                return 2;
            return 0;
        } else if( usage == 1l) 
            return -1;
        else if( usage < stalenessLimit)
            return 2;
        else
            return 1;
    }

    public boolean isRecyclingBinEnabled() {
        return enabled;
    }

    /**
     * Return true if the title is a valid name and equals the name,
     * ignoring case.
     */
    public boolean isEmailSameAsLogin() {
        // getEmail may copy the login into the title, so a blank title with a valid login address
        // returns true here.
        String tit = getEmail();
        if( tit == null)
            return false;
        if( !MailUtil.isValidEmail( tit))
            return false;
        if( tit.equalsIgnoreCase( name))
            return true;
        else
            return false;
    }
    



}
