/*
 * A singleton that opens local copies of remote files in the desktop application, then polls them
 * about once a second on a background thread and uploads changed ones through the ErrorReporter
 * handler. watchFile records each file's size and modification time in a sidecar properties file
 * beside it, opens the file, and registers it in the shared watched list. checkWatched, run by
 * pollLoop, compares the current values with the recorded ones and, after a successful upload,
 * updates and re-saves them. watchFile and checkWatched lock the instance, so the list is not
 * changed during a scan. checkWatched calls the handler without a null check, so getInstance needs
 * a non-null handler before start2 begins polling.
 */
package com.velronia.wefmanager.client;

import com.velronia.commons.util.logging.LoggingFW;

import unnamed.StringDecoder;

import java.awt.Desktop;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * Opens files with the desktop application and watches them for changes.
 * Changed files are handed to the handler.
 */
public class FileWatcher {

    /**
     * One watched local file together with the server location (serverUrl, href, fileName) it is
     * uploaded back to.
     */
    static class WatchedFile {
         String fileName;
         long lastModified = 0; // Last recorded modification
         String serverUrl, href;
         long size = 0; // Size of the file when it was checked last
         File file;
         
         /**
          * Two entries are equal when serverUrl + href + fileName concatenate to the same text;
          * register relies on this to replace an entry rather than duplicate it.
          */
         public boolean equals(Object obj) {
            if(obj instanceof WatchedFile) {
               WatchedFile downloaded = (WatchedFile) obj;
               String key1 = serverUrl + href + fileName;
               String key2 = downloaded.serverUrl + downloaded.href + downloaded.fileName;
               return key1.equals(key2);
            }
            return false;
         }
        /**
         * Saves the specific properties (path, modification date, etc)
         * @param property The watched file
         * @param add True if this new file is being added
         */
        private void save(File property, boolean add) {
            // With add true, the file's current length and timestamp become the baseline; with add
            // false, checkWatched has already set size and lastModified to the uploaded values.
            if(add) {
               size = property.length();
               lastModified = property.lastModified();
               file = property;
            }

            Properties properties = new Properties();
            properties.put("", "" + size);
            properties.put("", "" + lastModified);
            properties.put(StringDecoder.decode(""), serverUrl);
            properties.put("", href);
            properties.put("", fileName);

            // Create persistent file if missing
            File persistent = dataFile();
            // FileOutputStream creates or truncates the sidecar file; on IOException the failure
            // is only logged, and the in-memory entry stays watched.
            try {
                FileOutputStream stream = new FileOutputStream(persistent);
                properties.store(stream, "");
                stream.close();
            } catch(IOException e) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+persistent.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
            }
        }

        /**
         * Loads information about a file
         */
        private boolean load(File file) {
            // The file must be set first, because dataFile() derives the sidecar path from it.
            this.file = file;

            File polledPropertyFile = dataFile();
            if(!polledPropertyFile.exists()) {
                // Without a sidecar nothing else is read, and the fields keep their previous
                // values.
                return false;
            }
            try {
                FileInputStream fileInputStream = new FileInputStream(polledPropertyFile);
                Properties properties = new Properties();
                properties.load(fileInputStream);
                size = Long.parseLong(properties.getProperty("", ""));
                lastModified = Long.parseLong(properties.getProperty("", ""));
                serverUrl = properties.getProperty(StringDecoder.decode(""));
                href = properties.getProperty("");
                fileName = properties.getProperty("");
            } catch(IOException e) {
               LoggingFW.log(40000, this, StringDecoder.decode("")+polledPropertyFile.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
               return false;
            }
            return true;
        }

        private File dataFile() {
            // The sidecar path is the watched file's absolute path with a decoded suffix appended,
            // so it sits in the same directory.
            return new File(file.getAbsolutePath() + StringDecoder.decode(""));
        }
    }


    /**
     * Counts poll iterations; printStatus only reports it.
     */
    private long tickCount = 0;
    private List<WatchedFile>watched;
    private static FileWatcher instance = null;
    private ErrorReporter handler;
    /**
     * pollLoop exits after its next sleep once this is true.
     */
    private boolean stopped;

    private FileWatcher() {
        watched = new ArrayList<WatchedFile>();
        stopped = false;
    }

    /**
     * Each iteration sleeps about one second, counts a tick, checks stopped and then scans;
     * interruptions are ignored, so the loop just continues.
     */
    private void pollLoop() {
        LoggingFW.log(10000, this, StringDecoder.decode(""));

        for(;;)
        {
            try
            {
                Thread.sleep(1000);
            } catch(InterruptedException e)
            {
            }
            tickCount++;
            if (stopped) {
                break;
            }
            checkWatched();
        }
        LoggingFW.log(20000, this, StringDecoder.decode(""));
    }

    public File getDataDir() {
        // A decoded system property plus a decoded suffix gives the directory; it is created with
        // mkdirs when absent, and the mkdirs result is not checked.
        File datadir = new File(System.getProperty(StringDecoder.decode(""))+StringDecoder.decode(""));
        if(!datadir.exists()) {
            datadir.mkdirs();
        }
        return datadir;
    }

    /**
     * Check all the files that were opened previously for changes. Changed files
     * are passed to the handler.
     */
    private synchronized void checkWatched() {
        // The loop runs while holding the instance lock, so watchFile cannot add entries mid-scan.
        for(int n = 0; n < watched.size(); n += 1) {
            WatchedFile watchedFile = watched.get(n);
            long lastModified = watchedFile.file.lastModified();
            long length = watchedFile.file.length();
            // A change is either a timestamp more than 1000 ms past the recorded one or any size
            // difference; e.g. recorded 10000, now 10800 with the same size is ignored, while
            // 11001 counts.
            if(lastModified > watchedFile.lastModified + 1000 || length != watchedFile.size) {
                // File has changed!
                try
                {
                    // This four-second wait holds the lock and blocks the poll thread. The length
                    // and timestamp read above, from before the wait, are what get recorded, so
                    // writes made during the wait show up as a change on the next scan.
                    Thread.sleep(4000);
                } catch(InterruptedException e)
                {
                }
                
                boolean succeeded = handler.upload(watchedFile.file, watchedFile.serverUrl, watchedFile.href, watchedFile.fileName);
                if(succeeded) {
                    watchedFile.lastModified = lastModified;
                    watchedFile.size = length;
                    watchedFile.save(watchedFile.file, false);
                } else {
                   // Nothing is updated on failure, so the same file is retried on the next tick.
                   LoggingFW.log(40000, this, StringDecoder.decode("")+watchedFile.file.getName());
                }
            }
        }
    }

    /**
     * The instance is created on the first call; a non-null handler replaces the current one,
     * while null keeps it.
     */
    public static FileWatcher getInstance(ErrorReporter handler) {
        if(instance == null) {
            instance = new FileWatcher();
			}
			if(handler != null) {
               instance.handler = handler;
            }
        return instance;
    }

    private void printStatus() {
        System.out.println(StringDecoder.decode("")+(! stopped));
        System.out.println(StringDecoder.decode("")+tickCount);
        System.out.println(StringDecoder.decode("")+watched.size());
    }

    /**
     * An entry with the same server key is replaced, so reopening the same remote file refreshes
     * its local path and baseline; otherwise it is appended and logged.
     */
    private void register(WatchedFile downloadedFile) {
        for(int n = 0; n < watched.size(); n += 1) {
            if(watched.get(n).equals(downloadedFile)) {
               watched.set(n, downloadedFile);
               return;
            }
        }
        LoggingFW.log(20000, this, StringDecoder.decode("")+downloadedFile.fileName+StringDecoder.decode(""));
        watched.add(downloadedFile);

    }

    /**
     * Watches the loaded file for modification
     * @param file File to open
     */
    public synchronized boolean watchFile(File file, String serverUrl, String href, String fileName) {
        try {
            WatchedFile downloadedFile = new WatchedFile();
            downloadedFile.serverUrl = serverUrl;
            downloadedFile.href = href;
            downloadedFile.fileName = fileName;
            // The baseline is saved before the editor opens, so edits made by the application
            // differ from it.
            downloadedFile.save(file, true);

            // Now open the file
            try {
                // If edit throws anything, open is tried instead; an UnsupportedOperationException
                // or IOException from open or getDesktop skips registration and is reported to the
                // handler with code 2 or 3.
                Desktop.getDesktop().edit(file);
            } catch (Exception e) {
                Desktop.getDesktop().open(file);
            }
            register(downloadedFile);
            if (file.getName().equals(StringDecoder.decode(""))) {
                printStatus();
            }
            return true;
        } catch (UnsupportedOperationException e) {
           LoggingFW.log(40000, this, StringDecoder.decode("")+file.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
           if (handler != null) {
                handler.reportError(file, 2, e.getMessage());
            }
            return false;
        } catch (IOException e) {
           LoggingFW.log(40000, this, StringDecoder.decode("")+file.getAbsolutePath()+StringDecoder.decode("")+e.getMessage());
            if (handler != null) {
                handler.reportError(file, 3, e.getMessage());
            }
            return false;
        }
    }

    /**
     * Each call starts another polling thread.
     */
    public void start2() {
        startThread();
    }


    public void purge(boolean forcedPurge) {
        File datadir = getDataDir();
        if(!datadir.exists()) {
            return;
        }

        File files[] = datadir.listFiles();
        for(int n=0; n<files.length; n += 1) {
            // Without forcing, only entries last modified over 86400000 ms (24 hours) ago are
            // deleted; e.g. a file touched 25 hours ago goes, one touched 23 hours ago stays.
            // delete results are ignored.
            if(forcedPurge || files[n].lastModified() < System.currentTimeMillis() - 86400000) {
                files[n].delete();
            }
        }

    }

    private void startThread() {
        Runnable runnable = new Runnable() {
            public void run() {
                pollLoop();
            }
        };
        Thread thread = new Thread(runnable);
        thread.start();
    }

}
