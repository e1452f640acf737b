package com.velronia.file.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;

public class FileAccessChecker {

	/**
	 * Returns null if writing is possible.
	 * @param file
	 * @return String null or error message.
	 */
	public String getWriteError(File file) {
		try {
			if(file.exists()) {

				RandomAccessFile ranFile = new RandomAccessFile(file, unnamed.D.k(""));
				ranFile.close();
			}
		} catch (FileNotFoundException e) {
			return (e.getMessage());
		} catch (IOException e) {
			return (e.getMessage());
		} catch (SecurityException e) {
			return (e.getMessage());
		} catch (Throwable e) {
			return(e.getMessage());
		} 
		return (null);

	}

	/**
	 * Returns null if reading is possible.
	 * @param file
	 * @return String null or error message.
	 */
	public String getReadError(File file) {

		String errorMessage = null;
		if(file.exists()) {

			if(file.isFile()) {
				FileInputStream fis   = null;
				try
				{
					fis = new FileInputStream(file);
					fis.read();
				}
				catch(FileNotFoundException e)
				{
					errorMessage = e.getMessage();
				}
				catch(IOException e)
				{
					errorMessage = e.getMessage();
				}
				finally
				{
					if (fis!=null)
					{
						try
						{
							fis.close();
						} catch(IOException e) {
						}
					}
				}
			} else { // DIR - cannot read it because it cannot be opened as a file
				File[] list = file.listFiles();
				if(list == null) {
					errorMessage = unnamed.D.k("") + file.getAbsolutePath();
				}
			}
		}

		return (errorMessage);
	}

}
