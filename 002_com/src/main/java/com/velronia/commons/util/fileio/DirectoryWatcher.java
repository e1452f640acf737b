/*
 * Watches directory trees for file creation, deletion and modification and passes each event to
 * registered listeners. One shared instance owns a WatchService and maps each WatchKey back to its
 * directory. watchDirectory registers every directory in a tree, and the first successful call
 * starts a background thread running processEvents. That thread blocks on the service, resolves
 * each event against its key's directory, notifies the listeners and registers newly created
 * directories. stop closes the service, which ends the thread, and a later watchDirectory builds a
 * new service and a new thread.
 */
package com.velronia.commons.util.fileio;

import static java.nio.file.LinkOption.NOFOLLOW_LINKS;
import static java.nio.file.StandardWatchEventKinds.ENTRY_CREATE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_DELETE;
import static java.nio.file.StandardWatchEventKinds.ENTRY_MODIFY;
import static java.nio.file.StandardWatchEventKinds.OVERFLOW;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.WatchEvent;
import java.nio.file.WatchEvent.Kind;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Very simple file watcher.
 */
public class DirectoryWatcher {

	private static final String TAG = "DirectoryWatcher";

	private WatchService watchService;
	/**
	 * Events carry only a name relative to the watched directory, so this map supplies the
	 * directory for each key; processEvents removes invalid keys and ends when the map empties.
	 */
	private Map<WatchKey, Path> pathsByKey;
	/**
	 * False when the constructor could not create the service; watchDirectory then refuses every
	 * request.
	 */
	private boolean enabled;
	/**
	 * Lets repeated watchDirectory calls add directories to the live thread instead of starting
	 * another, and tells stop whether there is anything to close.
	 */
	private boolean running;
	private boolean recursive;
	private static DirectoryWatcher instance = null;

	private List<FileModificationListener> listeners;
	private String errorMessage;

	private DirectoryWatcher() {
		try {
			watchService = FileSystems.getDefault().newWatchService();
			pathsByKey = new HashMap<WatchKey, Path>();
			enabled = true;
			running = false;
			recursive = true;
			listeners = new ArrayList<FileModificationListener>();
		} catch (IOException ex) {
			LoggingFW.log( 40000, this, unnamed.M.B("") + ex.getMessage());  //$NON-NLS-1$
			// The failure is kept for getErrorMessage and the watcher is disabled, so getInstance
			// still returns an object.
			errorMessage = ex.getMessage();
			enabled = false;
		}
	}

	public static DirectoryWatcher getInstance() {
		if ( instance == null ) {
			instance = new DirectoryWatcher();
		}
		return instance;
	}

	/**
	 * Registers the given directory
	 */
	private void registerDirectory( Path dir ) throws IOException {
		WatchKey key = dir.register( watchService, ENTRY_CREATE, ENTRY_DELETE, ENTRY_MODIFY);
		pathsByKey.put( key, dir );
	}

	public void addListener( FileModificationListener listener ) {
		// A listener already present is only logged, so each listener is notified once per event.
		if ( !listeners.contains( listener ) ) {
			listeners.add( listener );
			LoggingFW.log( 10000, TAG, unnamed.M.B("") + listeners.size() );
		} else {
			LoggingFW.log( 40000, this, unnamed.M.B("") );
		}
	}

	public String getErrorMessage() {
		return errorMessage;
	}

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castEvent(WatchEvent<?> event) {
		return (WatchEvent<T>)event;
	}

	public void watchDirectories( List<Path> list ) throws IOException {
		// A null or empty list does nothing; the first IOException stops the remaining
		// registrations.
		if ( list == null || list.size() == 0 ) {
			return;
		} else {
			for (Path path : list) {
				watchDirectory( path );
			}
		}
	}

	public void stop() throws IOException {
		// Closing the service makes the blocked take in processEvents throw
		// ClosedWatchServiceException, ending the thread; the null field lets watchDirectory
		// create a fresh service.
		if ( running && watchService != null ) {
			running = false;
			watchService.close();
			pathsByKey.clear();
			watchService = null;
		}
	}

	/**
	 * stop forgets earlier directories, so the list must name everything to be watched again.
	 */
	public void restart( List<Path> directories ) throws IOException {
		stop();
		watchDirectories( directories );
	}

	public boolean watchDirectory( Path f) throws IOException {
		if (!enabled) { return false; }

		if (watchService == null) { watchService = FileSystems.getDefault().newWatchService(); }

		// Register the directories and their sub directories with the watch service
		Files.walkFileTree( f , new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir, BasicFileAttributes attrs) throws IOException {
				// Registers every directory in the tree, f included; files need no key because
				// their parent's key reports them.
				registerDirectory( dir );
				return FileVisitResult.CONTINUE;
			}
		});

		// The running thread already takes from this service and picks up the new keys; nested
		// calls from processEvents for new subdirectories return here.
		if ( running ) {
			return true;
		}

		// Start a thread to process the events for these directories
		Runnable runnable = new Runnable() {
            @Override
            public void run() {
                processEvents();
            }
		};
		running = true;
		Thread th = new Thread( runnable );
		th.setName( unnamed.M.B("") );
		th.start();

		return true;
	}

	@SuppressWarnings("unchecked")
	private void processEvents() {

		// Sanity check
		if ( watchService == null ) {
			LoggingFW.log( 40000, this, unnamed.M.B(""));
			return;
		}

		// Do the loop that will get the events
		while ( true ) {
			// wait for key to be signaled
			WatchKey key;
			try {
				key = watchService.take();
			} catch (InterruptedException e) {
				LoggingFW.log( 20000, TAG, unnamed.M.B("") + e.getMessage() );
				return;
			} catch ( ClosedWatchServiceException e ) {
				LoggingFW.log( 10000, TAG, unnamed.M.B("") + e.getMessage() );
				return;
			}

			Path dir = pathsByKey.get(key);
			if (dir == null) {
				continue;
			}

			for (WatchEvent<?> event: key.pollEvents()) {
				Kind<?> kind = event.kind();

				if (kind == OVERFLOW) {
					continue;
				}

				WatchEvent<Path> ev = castEvent(event);
				Path name = ev.context();
				// An event named a.txt on the key for /data/in gives /data/in/a.txt.
				Path child = dir.resolve(name);

				for ( FileModificationListener listener : listeners ) {
					FileModificationListener.FileModificationType type = FileModificationListener.FileModificationType.INVALID;
					if ( kind == ENTRY_CREATE ) {
						type = FileModificationListener.FileModificationType.FILE_CREATE;
					} else if ( kind == ENTRY_DELETE ) {
						type = FileModificationListener.FileModificationType.FILE_DELETED;
					} else if ( kind == ENTRY_MODIFY ) {
						type = FileModificationListener.FileModificationType.FILE_MODIFIED;
					}
					listener.onFileModified( child,  type );
				}

				// if directory is created, then register it and its sub-directories
				if ( recursive && kind == ENTRY_CREATE ) {
					try {
						// Links are not followed, so a linked directory is reported but not
						// watched; registration failures are ignored so processing goes on.
						if (Files.isDirectory(child, NOFOLLOW_LINKS)) {
							watchDirectory( child );
						}
					} catch (IOException x) {
						// do nothing
					}
				}
			}

			// reset key and remove from set if directory no longer accessible
			boolean valid = key.reset();
			// A false reset means the directory can no longer be watched, so its key is dropped.
			if (!valid) {
				pathsByKey.remove(key);
				// all directories are inaccessible
				if (pathsByKey.isEmpty()) {
					break;
				}
			}
		}
	}
}
