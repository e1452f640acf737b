/*
 * Exercises a RecordStore from the console: main clears two files, opens a store, adds and removes
 * records with even keys for a user-chosen count, then reports counts and timing, looks records up
 * by position and by key, updates one record and closes the store. lookupLoop fetches records by
 * typed numbers until the exit word is entered.
 */
package com.velronia.commons.store2;

import com.velronia.commons.util.FileUtils;
import com.velronia.commons.util.logging.LoggingFW;
import com.velronia.commons.util.FileUtil2;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

public class CacheDemo {
	
	public static void main(String[] args) {
		
		File db = new File (StringDecoder.decode(""));
		if ( db.exists() )
			db.delete();
		
		File ndx = new File (StringDecoder.decode(""));
		if ( ndx.exists() )
			ndx.delete();

		RecordStore od;
		try {
			// If the store cannot be opened, main prints the stack trace and returns without going
			// further.
			od = new RecordStore (StringDecoder.decode(""), StringDecoder.decode(""), new DefaultRecordFactory());
		} catch (IOException ie) {
			ie.printStackTrace();
			return;
		}
		
		try {
			//
			// Populate the store
			int nAdded = 0;
			long then = System.currentTimeMillis();
			
			int nRecords = Integer.parseInt(FileUtil2.promptLine(
								StringDecoder.decode(""), 
								StringDecoder.decode("")));
			
			for ( int j=0; j < nRecords; j++ ){
				// nAdded is incremented before use, so keys run 2, 4, ..., 2n; for n = 5 they are
				// 2 to 10, and nAdded ends equal to n.
				nAdded++;
				DataRecord r = new DataRecord (
						2*nAdded,
						StringDecoder.decode(""),
						FileUtils.randomString(30), 
						FileUtils.randomInt(5000, 1000000));
				
				od.add (r, true);
				od.remove(r);
			}
			
			int nRecStart = od.recordCount(); 
			System.out.println (StringDecoder.decode("")+nRecStart);
			
			//
			// Add one more record below the highest key
			//
			DataRecord extra = new DataRecord (2*nAdded-5, StringDecoder.decode(""), FileUtils.randomString(30), FileUtils.randomInt(5000, 1000000));
			// The extra key 2n - 5 is odd and below the highest key; with n = 5 it is 5, which
			// falls between 4 and 6.
			od.add (extra, true);
			od.remove(extra);
			
			int nRecEnd = od.recordCount();
			
			long now = System.currentTimeMillis();
			String str = FileUtil2.formatDuration (now-then);
			
			System.out.println (StringDecoder.decode("")+nAdded + StringDecoder.decode("")+
					str);
			
			System.out.println (StringDecoder.decode("")+nRecEnd);
			
			//
			// Lookup the first and last records
			//
			RecordFile r = od.getRecord(1);
			System.out.println (StringDecoder.decode("")+r.toString());
			
			// An IOException from any of these three lookups skips the rest of this block;
			// position nRecEnd + 2 lies two past the count read above.
			try {
				r = od.getRecord(nRecEnd);
				System.out.println (StringDecoder.decode("")+r.toString());
				
				r = od.getRecord(nRecEnd+2);
				System.out.println (StringDecoder.decode("")+r.toString());

			} catch (IOException ex){
				System.out.println (StringDecoder.decode(""));
			}
			
			//
			// Update the record with key 600
			System.currentTimeMillis();
			// Key 600 is among the generated keys only when n is at least 300, and 602 only when n
			// is at least 301.
			od.update (new DataRecord (600, StringDecoder.decode(""), StringDecoder.decode(""), 8349));

			
			int nIndex = od.indexOf(600);
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			// Only a positive index is fetched; zero or a negative result is just printed.
			if ( nIndex > 0 ){
				r = (DataRecord) od.getRecord(nIndex);
				System.out.println(r.toString());
			}
			
			nIndex = od.indexOf(602);
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			if ( nIndex > 0 ){
				r = (DataRecord) od.getRecord(nIndex);
				System.out.println(r.toString());
			}
			
			// These probes use 2, n/2, n and 2n + 1; for n = 1000 that is 2, 500, 1000 and 2001,
			// the last being odd and above the highest key 2000.
			nIndex = od.indexOf(2); 
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			
			nIndex = od.indexOf(nRecords/2);
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			
			nIndex = od.indexOf(nRecords);
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			
			nIndex = od.indexOf(2*nRecords+1); 
			System.out.println (StringDecoder.decode("")+nIndex+StringDecoder.decode("")+od.size());
			
			od.close();
			System.out.println (StringDecoder.decode(""));
			
		} catch (IOException ie ){
			ie.printStackTrace();
		} catch (Exception e){
			e.printStackTrace();
		}
	}
	
	/**
	 * Waits for the user to input an integer key and prints the matching record 
	 * from the store, until the exit command is entered. 
	 * 
	 * @param od Record store 
	 */
	public static void lookupLoop (RecordStore od)
	{		
		for ( ;; ){
			String str = FileUtil2.promptLine(StringDecoder.decode(""), StringDecoder.decode(""));
			// Only the exit word, compared ignoring case, ends the loop; a non-number or a failed
			// lookup is logged and the prompt repeats.
			if ( str.equalsIgnoreCase(StringDecoder.decode("")) ){
				break; 
			}
			
			try {
				int key = Integer.parseInt(str);
				RecordFile r	= od.getRecord (key);
				System.out.println (r.toString());
				
			} catch (NumberFormatException  e){
				LoggingFW.log (40000, StringDecoder.decode(""), e.getMessage());
			} catch (IOException ie){
				LoggingFW.log (40000, StringDecoder.decode(""), ie.getMessage());
			}
		}
	}
}
