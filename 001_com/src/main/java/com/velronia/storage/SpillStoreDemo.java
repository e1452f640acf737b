/*
 * Runs a console exercise of RecordStore. It deletes two files named by decoded strings and opens
 * a store with a DefaultFeedFactory. It then adds a user-chosen number of FileRecord entries with
 * even ids and reads back the first and last records. Finally it updates the record with id 600
 * and looks up several ids, printing each position found with the store's lookup count. Any
 * exception after the store opens is printed as a stack trace rather than rethrown. printRecords
 * is a separate interactive loop over record positions.
 */
package com.velronia.storage;

import com.velronia.util.FileUtils;
import com.velronia.logging.Logger2;

import java.io.File;
import java.io.IOException;

import unnamed.StringDecoder;

/**
 * Demonstrates adding, looking up and updating records in a RecordStore.
 * 
 */
public class SpillStoreDemo {

	public SpillStoreDemo() {
		super();
	}
	
	public static void main(String[] args) {
		int _recordCount = 0;
		RecordStore rs;
		File fRecord;
		
		
		// Existing files at these two paths are deleted before the store is created; the result of
		// delete is not checked.
		fRecord = new File(StringDecoder.decode(""));
		if (fRecord.exists())
			fRecord.delete();
		fRecord = new File(StringDecoder.decode(""));
		if (fRecord.exists())
			fRecord.delete();
		
		try {
			// Creating the store can throw IOException; the demo prints it and returns, since
			// everything below needs rs.
			rs = new RecordStore( StringDecoder.decode(""), StringDecoder.decode(""), new DefaultFeedFactory());
		}
		catch (IOException e){
			e.printStackTrace();
			return;
		}
		try {
			int _totalData;			
			long startTime;
			
			_recordCount = 0;
			_totalData = 0;
			
			startTime = System.currentTimeMillis();
			// The number of records comes from console input; a non-numeric answer makes parseInt
			// throw NumberFormatException, which the last catch prints.
			_totalData = Integer.parseInt( FileUtils.readInput( StringDecoder.decode(""), StringDecoder.decode("")));
			
			// idx is advanced inside the body, once per pass, so the loop runs _totalData times
			// while _recordCount climbs from 1; three passes give ids 2, 4 and 6.
			for (int idx = 0; idx < _totalData; ){
				_recordCount ++;
				FileRecord rx;
				FileRecord ry;
				
				rx = new FileRecord( _recordCount * 2, StringDecoder.decode(""), FileUtils.randomString( 30), FileUtils.randomInt( 5000, 1000000));			
				
				idx++;
				// ry refers to the same object as rx, so one record is passed to addRecord twice,
				// once with the extra true argument and once without.
				ry = rx;
				
				rs.addRecord( rx, true);
				rs.addRecord( ry);
			}
			int totsize = rs.recordCount();
			System.out.println( StringDecoder.decode("") + totsize);
			// The extra record gets id _recordCount * 2 - 5, an odd value below the last even id;
			// with 10 records that is 15.
			FileRecord zz = new FileRecord( _recordCount * 2 - 5, StringDecoder.decode(""), FileUtils.randomString( 30), FileUtils.randomInt( 5000, 1000000));
			rs.addRecord( zz, true);
			rs.addRecord( zz);
			totsize = rs.recordCount();
			
			long duration;
			duration = System.currentTimeMillis() - startTime;

			System.out.println( StringDecoder.decode("") + _recordCount + StringDecoder.decode("") + FileUtils.formatDuration( duration));
			System.out.println( StringDecoder.decode("") + totsize);
			Persistable first = rs.getRecord(1);
			System.out.println( StringDecoder.decode("") + first.toString());
			
			try {
				Persistable last = rs.getRecord( totsize);
				System.out.println( StringDecoder.decode("") + last.toString());
				
				// totsize + 2 lies past the reported count; an IOException from this call is
				// caught and a message printed instead of ending the run.
				Persistable last1 = rs.getRecord( totsize + 2);
				System.out.println( StringDecoder.decode("") + last1.toString());				
			}
			catch (IOException e){
				System.out.println(StringDecoder.decode(""));
			}

			startTime = System.currentTimeMillis();
			
			rs.updateRecord( new FileRecord( 600, StringDecoder.decode(""), StringDecoder.decode(""), 8349));

			
			// Only a result above 0 is treated as found, and the record at that position is then
			// fetched and printed.
			int zzz_200 = rs.indexOf(600);
			
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());
			if (zzz_200 > 0){
				FileRecord fr = (FileRecord)rs.getRecord(zzz_200);
				System.out.println( fr.toString());
			}

			zzz_200 = rs.indexOf(602);
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());
			if (zzz_200 > 0){
				FileRecord fr = (FileRecord)rs.getRecord(zzz_200);
				System.out.println( fr.toString());
			}
			
			zzz_200 = rs.indexOf(2);
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());
			
			zzz_200 = rs.indexOf( _totalData / 2);
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());
			
			zzz_200 = rs.indexOf( _totalData);
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());

			// This id is odd and above every generated id; with 10 records the ids are 2 to 20
			// plus 15, so 21 matches none.
			zzz_200 = rs.indexOf( _totalData * 2 + 1);
			System.out.println( StringDecoder.decode("") + zzz_200 + StringDecoder.decode("") + rs.getLookupCount());
			
			
			rs.close();

			System.out.println(StringDecoder.decode(""));
		}
		catch (IOException e){
			e.printStackTrace();
		}
		catch (Exception e){
			e.printStackTrace();
		}
	}
	
	public static void printRecords( RecordStore rs){
		String resp;
		// Loops until the input equals a decoded stop word, ignoring case; other answers are
		// parsed as positions and printed, while bad numbers and read failures are logged and the
		// loop goes on.
		while (!(resp = FileUtils.readInput(StringDecoder.decode(""), StringDecoder.decode(""))).equalsIgnoreCase(StringDecoder.decode(""))){
			try {
				Persistable x = rs.getRecord( Integer.parseInt( resp));
				System.out.println( x.toString());
			}
			catch (NumberFormatException e){
				Logger2.log( 40000, StringDecoder.decode(""), e.getMessage());
			}
			catch (IOException e){
				Logger2.log( 40000, StringDecoder.decode(""), e.getMessage());
			}
		}		
	}
}
