package com.velronia.commons.util.fileio;

import java.io.File;
import java.io.IOException;
import java.util.List;

public interface FileOperations {

	public long getLastModified( File path );

	public boolean mkdirs2( File path );

	public boolean setReadOnly( File path, boolean readOnly ) throws IOException;
	public boolean isHidden( File path );
	public boolean exists2( File path );
	public boolean isDirectory( File path );
	public boolean createDirectory( File path ) throws IOException;
	public boolean isLocked ( File path );
	public boolean delete( File f );
	public boolean isWritable( File path );
	public boolean writeString( File path, String s) throws IOException;
	public int countMatches( File f, String data );
	public boolean isEmptyDirectory( File path );
	public File findRootParent( File path );
	public List<File> listFiles( File dir, String extension );
	public boolean replace( File replacementFile, File originalFile );;
	public boolean createFile( File f, String text );
	public boolean copyDirectory( File toDir, File fromDir );
	public boolean isExecutable(File path) throws IOException;
	public boolean isSymlink( File path ) throws IOException;
	public boolean isRegularFile( File path ) throws IOException;
	public boolean renameTo(File srcFile, File dstFile);
	public String getLastError();
	public boolean  createNewFile( File file ) throws IOException;
	public void deleteOnExit( File path );
	public boolean copyFile( File dst, File src, boolean isOverwrite);
	public boolean isRoot( File path );
	public long getTotalSpace( File path );
	public long getSize( File path );
	public boolean move( File src, File dst );
	public boolean copy( File src, File dst ) throws IOException;
}
