/*
 * Watches directory trees through the default file system's WatchService and passes create, delete
 * and modify events on to registered listeners, as a single shared instance. watchTree registers
 * every directory under a root, records each key against its directory in watchKeys, and on its
 * first call starts one background thread that runs processEvents. That loop resolves each event's
 * entry name against the key's directory, maps the event kind to WatchEventKind and calls every
 * listener in turn. When recursive, it also registers newly created subdirectories. stopWatching
 * closes the service, which ends the thread, and a later watchTree builds a new service and a new
 * thread.
 */
package com.velronia.file.util;

import com.velronia.logging.Logger2;

import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.FileSystems;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class DirectoryWatcher {

	private static DirectoryWatcher instance 		= null;

	private WatchService watchService;
	
	private List<WatchListener> listeners;

	/**
	 * Lets the processing thread turn an event's relative name back into a full path, and removes
	 * entries whose key has become invalid.
	 */
	private Map<WatchKey, Path> watchKeys;

	/**
	 * False only when the constructor could not create a watch service; watchTree then returns
	 * false without doing anything.
	 */
	private boolean enabled;
	
	/**
	 * Stops watchTree from starting a second processing thread while one is already taking from
	 * the service.
	 */
	private boolean running;
	
	private boolean recursive;

	private String errorMessage;

	private static final String WATCHER_NAME = "DirectoryWatcher";

	@SuppressWarnings("unchecked")
	static <T> WatchEvent<T> castEvent(WatchEvent<?> event) {
		return (WatchEvent<T>) event;
	}
	
	private DirectoryWatcher() {
		try {
			this.watchService = FileSystems.getDefault().newWatchService();
			this.watchKeys = new HashMap<>();
			this.enabled = true;
			this.running = false;
			this.recursive = true;
			this.listeners = new ArrayList<WatchListener>();
						
		} catch (IOException e) {
			Logger2.log(40000, this, unnamed.D.k("") + e.getMessage());
			// Kept for getErrorMessage, and the watcher is disabled.
			errorMessage = e.getMessage();
			this.enabled = false;
		}
	}


	/**
	 * Protect the constructor
	 * @return the single instance
	 */
	public static DirectoryWatcher getInstance() {
		if(instance == null) {
			instance = new DirectoryWatcher();
		}
		return(instance);
	}

	private void registerDirectory(Path dir) throws IOException {
		WatchKey key = dir.register(watchService,
				StandardWatchEventKinds.ENTRY_CREATE,
				StandardWatchEventKinds.ENTRY_DELETE,
				StandardWatchEventKinds.ENTRY_MODIFY);
		watchKeys.put(key, dir);
	}
	
	/**
	 * Replaces the watched set: all current keys are dropped with the closed service before the
	 * new paths are registered.
	 */
	public void setPaths(List<Path> paths) throws IOException {
		// Stop watching
		stopWatching();
		// Watch them again
		watchPaths(paths);
	}

	/**
	 * This is a background thread that processes events when update
	 * actually occurs.
	 */
	private void processEvents() {

		// Null after stopWatching, so the thread has nothing to take from.
		if(watchService == null) {
			Logger2.log(40000, this, unnamed.D.k(""));
			return;
		}

		while(true) {

			WatchKey key;

			try {
				// Blocks until a key is signalled; an interrupt or a closed service ends the
				// thread.
				key = watchService.take();
			} catch (InterruptedException e) {
				Logger2.log(20000, WATCHER_NAME, unnamed.D.k("") + e.getMessage());
				return;
			} catch(ClosedWatchServiceException e) {
				Logger2.log(10000,  WATCHER_NAME, unnamed.D.k("") + e.getMessage());
				return;
			}

			Path dir = watchKeys.get(key);
			if(dir == null) {
				continue;
			}

			for (WatchEvent<?> event : key.pollEvents()) {
				WatchEvent.Kind<?> kind = event.kind();

				if(kind == StandardWatchEventKinds.OVERFLOW) {
					// TODO Manage this
					continue;
				}
				
				// Context for directory entry event is the file name of entry
				WatchEvent<Path> ev = castEvent(event);
				Path name = ev.context();
				// The event context is relative, so for directory /data and entry a.txt the
				// listener receives /data/a.txt.
				Path child = dir.resolve(name);

				for(WatchListener listener : listeners) {
					// Notify
					WatchEventKind ek = WatchEventKind.UNKNOWN;
					if(kind == StandardWatchEventKinds.ENTRY_CREATE) {
						ek = WatchEventKind.CREATED;
					} else 
					if(kind == StandardWatchEventKinds.ENTRY_DELETE) {
						ek = WatchEventKind.DELETED;
					} else 
					if(kind == StandardWatchEventKinds.ENTRY_MODIFY) {
						ek = WatchEventKind.MODIFIED;						
					}
					listener.onFileEvent(child, ek);
				}
			

				// Directories - walk if recursive and not following links
				if (recursive && (kind == StandardWatchEventKinds.ENTRY_CREATE)) {
					try {
						if (Files.isDirectory(child, LinkOption.NOFOLLOW_LINKS)) {
							watchTree(child);
						}
					} catch (IOException x) {
						// Ignore
					}
				}
			}

			// Reset lets the key report further events; an invalid key is discarded, and the
			// thread exits once no keys remain.
			boolean valid = key.reset();
			if (!valid) {
				watchKeys.remove(key);

				// Abandon on fail
				if (watchKeys.isEmpty()) {
					break;
				}
			}
		}
	}

	public String getErrorMessage() {
		return(errorMessage);
	}

	public void addListener(WatchListener listener) {
		
		// A listener that equals one already present is logged and not added again.
		if(listeners.contains(listener)) {
			Logger2.log(40000, this, unnamed.D.k(""));
			return;
		}
		
		listeners.add(listener);

		Logger2.log(10000, WATCHER_NAME, unnamed.D.k("") + listeners.size());

	}
	
	/**
	 * Throws IOException from the walk; true means the tree was registered and a processing thread
	 * is running.
	 */
	public boolean watchTree(final Path dir) throws IOException {

		if(!enabled) {
			return(false);
		}

		if(watchService == null) {
			// Recreates the service that stopWatching set to null.
			watchService = FileSystems.getDefault().newWatchService();
		}

		// Add this directory to the list of watched
		Files.walkFileTree(dir, new SimpleFileVisitor<Path>() {
			@Override
			public FileVisitResult preVisitDirectory(Path dir,
					BasicFileAttributes attrs) throws IOException {


				// Registers every directory in the walk, including dir itself; plain files are not
				// registered.
				registerDirectory(dir);
				return FileVisitResult.CONTINUE;
			}
		});

		// An existing thread takes from the same service, so it also receives events for the keys
		// just added.
		if(running) {
			return(true);
		}

		// Start background processing thread
		Runnable processor = new Runnable() {

			@Override
			public void run() {
				processEvents();
			}

		};

		running = true;
		Thread thread = new Thread(processor);
		thread.setName(unnamed.D.k(""));
		thread.start();

		return(true);
	}

	/**
	 * Stops Watching
	 * @throws IOException
	 */
	public void stopWatching() throws IOException {
		if(!running || watchService == null) {
			return;
		}
		running = false;
		// Closing makes a blocked take throw ClosedWatchServiceException, which ends the
		// processing thread.
		watchService.close();
		watchKeys.clear();
		watchService = null;
	}
	
	public void watchPaths(List<Path> paths) throws IOException {
		// A null or empty list leaves the watcher unchanged.
		if(paths == null || paths.size() == 0) {
			return;
		}
		for(Path path : paths) {
			watchTree(path);
		}
	}

}
