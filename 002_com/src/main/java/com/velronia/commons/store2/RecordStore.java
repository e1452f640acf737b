/*
 * Each record takes recordSize bytes, measured from a blank record made by the factory, and sits
 * at slot × recordSize in the data file. The in-memory index pairs each valid record's position
 * with its slot and is kept sorted. The constructor rebuilds that index by scanning every slot,
 * and add queues records by position. flush appends queued records at the end of the file and
 * rewrites the index file as pairs of ints. getRecord, deleteRecord and update all go through the
 * sorted index, so its order must hold after every change.
 */
package com.velronia.commons.store2;

import com.velronia.commons.exception.VelroniaException;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A store of fixed-size records in a data file, with a sorted index of their positions (keys) in an index file.
 * Records are looked up by their place in the index (1 = lowest key); deleted records stay in the data file,
 * marked not valid, until {@link #compact()}. Records added without flushing wait in memory until {@link #flush()}.
 */
public class RecordStore {

	private final File indexFile;
	private final RecordFactory factory;
	private final int recordSize;
	private RandomAccessFile data;
	private final List<IndexEntry> index = new ArrayList<IndexEntry>();
	/**
	 * Keyed by position, so two records with the same position added before a flush leave only the
	 * later one.
	 */
	private final Map<Integer, RecordFile> pending = new HashMap<Integer, RecordFile>();

	public RecordStore(String dataFile, String indexFile, RecordFactory factory) throws IOException {
		this.indexFile = new File(indexFile);
		this.factory = factory;
		// recordSize must be above 0, since recordCount divides by it.
		this.recordSize = factory.newRecord().getRecordSize();
		this.data = new RandomAccessFile(dataFile, "rw");
		// The index file is never read here; the index is built from the data file alone.
		for (int slot = 0; slot < recordCount(); slot++) {
			RecordFile r = read(slot);
			if (r.isValid()) {
				index.add(entry(r.getPosition(), slot));
			}
		}
		Collections.sort(index);
	}

	private static IndexEntry entry(int key, int slot) {
		IndexEntry e = new IndexEntry();
		e.setKey(key);
		e.setOffset(slot);
		return e;
	}

	private RecordFile read(int slot) throws IOException {
		RecordFile r = factory.newRecord();
		// Casting to long before multiplying keeps slot × recordSize from overflowing an int; for
		// example, slot 30,000,000 with 100-byte records gives 3,000,000,000.
		data.seek((long) slot * recordSize);
		r.readRecord(data);
		return r;
	}

	private void write(RecordFile r, int slot) throws IOException {
		data.seek((long) slot * recordSize);
		r.writeRecord(data);
	}

	/** Adds the record; written at once when flush is set, else kept in memory until {@link #flush()}. */
	public void add(RecordFile r, boolean flush) throws IOException {
		pending.put(r.getPosition(), r);
		if (flush) {
			flush();
		}
	}

	public void addRecord(RecordFile r, boolean flush) throws IOException {
		add(r, flush);
	}

	/** Drops the record from memory if it waits there; a written record stays in the store. */
	public void remove(RecordFile r) {
		pending.remove(r.getPosition());
	}

	/** Writes the records waiting in memory and the index. */
	public void flush() throws IOException {
		for (RecordFile r : pending.values()) {
			// Each queued record goes to the slot just past the current end, which grows with
			// every write, so queued records fill consecutive slots in HashMap iteration order.
			int slot = recordCount();
			r.setSynced(true);
			write(r, slot);
			// add does not check the index, so flushing a record whose position is already indexed
			// adds a second entry for it; update is the path that overwrites in place.
			index.add(entry(r.getPosition(), slot));
		}
		pending.clear();
		Collections.sort(index);
		RandomAccessFile out = new RandomAccessFile(indexFile, "rw");
		try {
			// setLength(0) clears the old contents so a shorter index leaves no old tail; each
			// entry takes 8 bytes, the key followed by the slot.
			out.setLength(0);
			for (IndexEntry e : index) {
				out.writeInt(e.getKey());
				out.writeInt(e.getOffset());
			}
		} finally {
			out.close();
		}
	}

	/** Records in the data file, deleted ones included. */
	public int recordCount() throws IOException {
		// Integer division ignores a partial record at the end; for example, 250 bytes with
		// 100-byte records counts as 2.
		return (int) (data.length() / recordSize);
	}

	public int getRecordCount() throws IOException {
		return recordCount();
	}

	/** Records in the index. */
	public int size() {
		return index.size();
	}

	/** The record at the given place of the index, 1 being the lowest key. */
	public RecordFile getRecord(int n) throws IOException {
		if (n < 1 || n > index.size()) {
			throw new IOException(String.valueOf(n));
		}
		// n is 1-based, so place n reads index entry n - 1.
		return read(index.get(n - 1).getOffset());
	}

	/** The place of the key in the index (1 = lowest), or 0 when it is not there. */
	public int indexOf(int key) {
		// Searches the sorted index with a probe entry; for example, keys [3, 7, 9] give
		// indexOf(7) = 2 and indexOf(5) = 0.
		int i = Collections.binarySearch(index, entry(key, 0));
		return i < 0 ? 0 : i + 1;
	}

	/** Writes the record over the one with the same key; adds it when there is none. */
	public void update(RecordFile r) throws IOException {
		// A key that is not stored yet goes to add with flush, which appends the record and
		// rewrites the index file; an existing key is overwritten in its slot, and the index file
		// is left unchanged.
		int n = indexOf(r.getPosition());
		if (n == 0) {
			add(r, true);
			return;
		}
		r.setSynced(true);
		write(r, index.get(n - 1).getOffset());
	}

	/** The keys of the records, those marked deleted too when asked. */
	public IntList getRecordIds(boolean withDeleted) throws IOException {
		// Scans the data file rather than the index, so queued records are left out and deleted
		// ones can be included.
		IntList ids = new IntList();
		for (int slot = 0; slot < recordCount(); slot++) {
			RecordFile r = read(slot);
			if (withDeleted || r.isValid()) {
				ids.add(r.getPosition());
			}
		}
		return ids;
	}

	/** Marks the record at the given place of the index deleted; {@link #compact()} drops it from the file. */
	public void deleteRecord(int n) throws IOException {
		RecordFile r = getRecord(n);
		// The index entry is removed at once, so later places move down by one; the record stays
		// in its slot, rewritten as not synced, and the index file changes only at the next flush.
		IndexEntry e = index.remove(n - 1);
		r.setSynced(false);
		write(r, e.getOffset());
	}

	/** Rewrites the data file without the deleted records. */
	public void compact() throws VelroniaException {
		try {
			List<RecordFile> kept = new ArrayList<RecordFile>();
			for (int slot = 0; slot < recordCount(); slot++) {
				RecordFile r = read(slot);
				if (r.isValid()) {
					kept.add(r);
				}
			}
			// All valid records are read into memory first. The file is then truncated and the
			// records re-added through pending and flush, so they end up packed from slot 0 with a
			// fresh index file. Records still queued before compact are flushed along with them.
			data.setLength(0);
			index.clear();
			for (RecordFile r : kept) {
				pending.put(r.getPosition(), r);
			}
			flush();
		} catch (IOException e) {
			throw new VelroniaException(e.getMessage(), e);
		}
	}

	public void close() throws IOException {
		// Queued records and the index are written before the data file is closed.
		flush();
		data.close();
	}
}
