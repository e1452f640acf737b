package com.velronia.commons.synamerge;

import com.velronia.commons.progress.ProgressListener;
import com.velronia.commons.progress.TransferListener;
import com.velronia.commons.util.FileNameFilter;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtils;

import unnamed.Secure;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

public class FileSplitter {
	private ProgressListener listener=null;
	public static boolean verbose = false; // Spit out a lot of information to console.
	private String outputDir;

	private long bytesProcessed = 0;
	
	public String getOutputDir() {
		return outputDir;
	}
	/**
	 * Constructor
	 * @param listener ProgressListener to be notified on the progress 
	 */
	public FileSplitter (ProgressListener listener){
		this.listener = listener;
		this.outputDir = null; // default to null
	}

	/**
	 * Splits a file
	 *  
	 * @param filename File to be split
	 * @param chunkSize Size of each resulting file
	 * @param baseName Base name of the new files
	 * @param threadNumber Thread number, used for notifying progress to its listener 
	 * @param numberOfFilesRequested Number of files requested 
	 * @throws IOException Any exception
	 */
	public List<File> split(String filename, long chunkSize, String baseName, int threadNumber, int numberOfFilesRequested) throws IOException {
     	long remainder;
		if (    (remainder = chunkSize % 4096) > 0 ){
			// If the chunk siZE is not multiple of BLOCK_SIZE, then silently make it so, of at least one block
			chunkSize = Math.max(chunkSize - remainder, 4096);
			if (verbose) System.out.println (Secure.decode("")+chunkSize);
		}
		File f = new File ( filename );
		if ( f.exists() == false){
			// The file does not exists; cannot split it...
			if (verbose) System.out.println (Secure.decode(""));
			return null;
		}
		if (numberOfFilesRequested==0){
			LoggingFW.log(30000, this,  Secure.decode(""));
			return null;			
		}
		
		long fileSize = f.length();
		if (chunkSize > fileSize ){
			// The chunk size is larger than the file size; cannot split it...
			if (verbose) System.out.println (Secure.decode(""));
			LoggingFW.log(30000, this,  Secure.decode(""));
			return null;
		}
		
		int numCompleteFiles         = countChunks (fileSize, chunkSize ) ;  // how many files, including partials 
		int blocksPerFile            = (int) (chunkSize/4096);
		long additionalBytesInFinalFile = fileSize % chunkSize;
		
		List <File> al = new ArrayList<File>();
		if (verbose){
		    System.out.println(Secure.decode("")+fileSize);
		    System.out.println(Secure.decode("")+numCompleteFiles);
		    System.out.println(Secure.decode("")+blocksPerFile);            
		    System.out.println(Secure.decode("")+additionalBytesInFinalFile);
		    System.out.println(Secure.decode(""));
		}
		
		// Do the split
		RandomAccessFile source = new RandomAccessFile(f, "");
		int BLOCK_SIZE = 4096;
		byte [] buffer = new byte [BLOCK_SIZE];
		long totalByteRead =0;
		
		OutputStream  outputStream=null;
		  		
		int filesCreated = 0;
		boolean endOfFileFound=false;
		String fileName = "";
	    int bufferBlockCount=1;		   //  Start it at index 1

	    if (numberOfFilesRequested>0) numCompleteFiles = numberOfFilesRequested;
		while  (true) {
		    if ( bufferBlockCount==1){  // new file
		    	fileName = this.partFileName(filename, baseName, ++filesCreated, numCompleteFiles);
                if (verbose) System.out.println(Secure.decode("")+fileName);
			    if (outputStream!=null) outputStream.close(); // Close the old stream, if applicable
                File partFile = new File (fileName);
			    al.add(partFile);
			    outputStream = new BufferedOutputStream( new FileOutputStream ( partFile )) ;
		    }
			//----------------------------------------------------------------------------------------------------------------------------------------
			// OPTION 1
			//----------------------------------------------------------------------------------------------------------------------------------------
		   if (fileSize - totalByteRead < BLOCK_SIZE) {		    	
			    // This is the last none complete block. Read it in full
		    	int bytesLeft = (int)(fileSize - totalByteRead);
				source.readFully(buffer, 0, bytesLeft) ;
				endOfFileFound = true;
				totalByteRead  += bytesLeft;
				outputStream.write(buffer, 0, bytesLeft);
			}
			//----------------------------------------------------------------------------------------------------------------------------------------
			// OPTION 2
			//----------------------------------------------------------------------------------------------------------------------------------------
			else { // Read the full block.			 				
				source.readFully(buffer, 0, BLOCK_SIZE ) ;
				totalByteRead  += BLOCK_SIZE;
				outputStream.write(buffer);
			}

			if ( bufferBlockCount == blocksPerFile  ){ // Read a chunk. Create new file and stream
				if (numberOfFilesRequested > 0 && filesCreated >=numberOfFilesRequested) break; // We only want a certain number of files			
				if (totalByteRead == fileSize ) break; // This is the end			
				
				bufferBlockCount=1; // Re-set!
			}else bufferBlockCount++;				
			// Notify progress
			if ( listener != null && (totalByteRead % (BLOCK_SIZE * 50)) == 0 ) {
				listener.onProgress(threadNumber, (int)( (double) totalByteRead/fileSize*100));
			}
			if ( endOfFileFound )break; // We've already read the partial file. Get out from this while loop
		}
        // All Done !
		if ( listener != null )listener.onProgress(threadNumber, 100);
        if ( outputStream != null) outputStream.close();
 
		if (verbose)  {
		    System.out.println(Secure.decode("")+filesCreated);
		    if (totalByteRead==fileSize){
		        System.out.println(Secure.decode(""));
		    }else System.out.println(Secure.decode(""));
		}
		
		// If the number of files differs from what was expected, log.
		if (al.size() != numCompleteFiles && (numberOfFilesRequested < 0 || al.size() > numCompleteFiles)) LoggingFW.log( 30000, this,
				new StringBuilder(Secure.decode("")).append(numCompleteFiles).append(Secure.decode("")).append(al.size())
				.append(Secure.decode("")).append(f.getAbsolutePath())
				.append(Secure.decode("")).append(f.length())
				.append(Secure.decode("")).append(chunkSize)
				.append(Secure.decode("")).append(numberOfFilesRequested).toString(), new Throwable());
					
		source.close();
		return al;
	}
	public int countChunks (long bytesTotal, long chunkSizeFromUser){
		int noOfFiles = (int) (bytesTotal/chunkSizeFromUser);
		if (bytesTotal%chunkSizeFromUser> 0) noOfFiles ++ ;
		return noOfFiles;
	}
	private File [] listPartFiles ( String sourceFile, String baseName){
		
		FileNameFilter fnf = new FileNameFilter (true);
		fnf.addIncludePattern(new StringBuilder(Secure.decode("")).append(baseName).append(Secure.decode("")).toString());
		
		File [] fa ;
		if (this.outputDir!=null && this.outputDir.length()!=0){ 
			fa =new File(outputDir).listFiles( fnf) ;
		}else fa = new File (sourceFile).getParentFile().listFiles( fnf);
		
		return fa;
	}
	/** 
	 * Merges the files to the destination file
	 * 
	 * @param targetDir Path of the file to be reassembled. The parts are looked up next to it
	 * @param $baseName $baseName of the file to be reassembled 
	 * @param destFile The destination file
	 * @param deleteParts Should the parts be deleted as they are merged?
	 * @throws IOException Any exception
	 */
	public void merge(String targetDir, String $baseName, File destFile, boolean deleteParts, TransferListener jj) throws IOException {
		if ( destFile==null){
			destFile = new File ( targetDir);
			
			if (destFile.exists()){
				// Still exists???
				destFile.delete(); // Manually remove it to prevent the info to be added to itself.
			}
			
		}
		
		targetDir = new File (targetDir).getAbsolutePath();		
		File [] partFiles = listPartFiles(targetDir, $baseName);
		if (partFiles == null ) return;
		
		String fName = "";
		OutputStream outStream = null;
		this.bytesProcessed = 0;
		for (int ii=0; ii <partFiles.length; ii++ ){
		    
			// Keep the completed bytes into this object 
			TransferListener jjj = new TransferListener(){ 
				@Override
                public void onTransfer(long completed, long total) {
					if ( jj != null )jj.onTransfer(bytesProcessed+completed, total);
			    }};
			
			fName = partFileName( targetDir, $baseName, ii +1, partFiles.length );
			File f = new File ( fName );
			 if (verbose) System.out.println(Secure.decode("")+fName+ Secure.decode("")+ destFile.getName());            
			
			if ( ii == 0){
			    // Rename, instead of merging
			    if ( f.renameTo(destFile)){
			        this.bytesProcessed += destFile.length();
			        outStream = new BufferedOutputStream ( new FileOutputStream (destFile, true)) ;			        
			        continue;
			        
			    }            
			    outStream = new BufferedOutputStream (new FileOutputStream (destFile)); // Otherwise, merge as per normal 
			}			
			FileUtils.copy(f, outStream,jjj);			
			
			if (deleteParts) {
			    this.bytesProcessed += f.length();
			    f.delete();
			}
		}		
		if (outStream != null) outStream.close();
	}
	private static void printUsage(){
		System.out.println(Secure.decode(""));
	}
	public void extractRange(long begin, long end, String sourceFile, String outputFile){
		try{
			FileInputStream fileInputStream = new FileInputStream (new File (sourceFile));
			BufferedInputStream inputStream = new BufferedInputStream(fileInputStream) ;

			OutputStream outputStream = null;
			if (outputFile != null){  // If outputFile is passed, redirect the output to the file
				FileOutputStream fileOutputStream = new FileOutputStream( new File (outputFile));
				outputStream = new BufferedOutputStream(fileOutputStream);
			}

			long countCurrent = 0;
			//skip the first "begin" bytes
			while (countCurrent < begin){
				inputStream.read();
				countCurrent++;
			}
			countCurrent = 0;
			while (countCurrent < end-begin){
				if (outputStream != null ) {
					outputStream.write(inputStream.read());						
				} else {
					System.out.print((char)inputStream.read());
				}
				countCurrent ++;											
			}
			if (verbose) System.out.println(new StringBuilder(Secure.decode("")).append(countCurrent).toString());                     
			inputStream.close();
			if (outputStream != null)outputStream.close();    
			
		} catch ( IOException e)      { e.printStackTrace(); }		
	}
	public static void main (String [] arg){
		if (arg.length==0){
			printUsage();
			return;
		}
		
		
		long begin =-1, end=-1, chunkSize=0;
		String sourceFile = null, outputDir=null, baseName=Secure.decode(""), outputFile = null;
		boolean merge=false;
		for (int ii=0; ii<arg.length; ii++){
			if (arg[ii].equals(Secure.decode("")) && (ii+1)<arg.length){
				sourceFile = arg[++ii];
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
			    begin = Long.parseLong(arg[++ii]);				
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
			    end = Long.parseLong(arg[++ii]);				
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
			    outputFile = arg[++ii];				
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
				chunkSize = Long.parseLong(arg[++ii]);
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
			    baseName = arg[++ii];
			}else if (arg[ii].equals( Secure.decode("")) && (ii+1)<arg.length){
				outputDir = arg[++ii];
			}else if (arg[ii].equals( Secure.decode(""))){
				merge=true;
			}
		}
		
		FileSplitter fs = new FileSplitter(new ProgressListener(){@Override
                                                                  public void onProgress (int threadNumber, int percentage){}
																  @Override
                                                                  public void onStatus(int aThreadNumber, String status){}
		});
		verbose = true;
		fs.setOutputDir(outputDir);
		if (merge) {
			try {
				fs.merge(sourceFile, baseName, new File(sourceFile+ Secure.decode("")), true, null);
			} catch (IOException e) {
				e.printStackTrace();
			}
		}else if (chunkSize > 0 && sourceFile != null){
			try{
				fs.split(sourceFile, chunkSize, baseName, 1, -1);
			} catch (IOException e){
				e.printStackTrace();
			}
		} else if (begin != -1 && end != -1 && sourceFile != null) {			
			fs.extractRange(begin, end, sourceFile, outputFile);
		}else{			
			printUsage();
		}
	}
	
	public void setOutputDir (String outputDir){ this.outputDir  = outputDir;}
	private String partFileName(String filename, String baseName, int filesCreated, int numCompleteFiles){
	    baseName += ""+filesCreated+Secure.decode("")+numCompleteFiles;
		String fileName;
		// If an output directory is provided, name the file based on the source file
		if (this.outputDir!=null && this.outputDir.length()!=0){ 
		    if (new File(filename).getParentFile()==null){ // it is just a file name in current directory
		        fileName = filename + baseName;
		    } else{
		        // Extract the original file name alone and prepend it to the baseName
		        if ( outputDir.endsWith(Secure.decode(""))==false && outputDir.endsWith("")==false ) fileName = outputDir+FileUtils.SEPARATOR+ new File(filename).getName()+ baseName;
		        else                                              fileName = outputDir + new File(filename).getName()+ baseName;
		    }
		}else fileName = filename + baseName;
		
		return fileName;
	}
	public void deletePartFiles ( String sourceFile, String baseName){
		File [] partFiles = listPartFiles(sourceFile, baseName);
		if (partFiles == null) return;
		for (int ii=0; ii<partFiles.length; partFiles[ii++].delete()) continue;		                               
	}

}
