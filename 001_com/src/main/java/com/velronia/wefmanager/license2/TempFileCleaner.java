package com.velronia.wefmanager.license2;

import com.velronia.commons.util.logging.LoggingFW;

import java.io.File;
import java.io.FilenameFilter;

/**
 * Deletes the files of a fixed directory whose names match a pattern.
 */
public class TempFileCleaner {

    /**
     * Deletes the matching files.
     * 
     * @return the number of files that was deleted, or 0 on failure
     */
    public int deleteTempFiles()
    {
        int count = 0;
        try {
            File folder = new File(unnamed.D.k(""));
            File [] groups = folder.listFiles( 
                    new FilenameFilter() {
                        @Override
                        public boolean accept(File dir, String name) {
                            if (name == null) {
                                return false;
                            }
                            return name.matches(unnamed.D.k(""));
                        }
            });
            File [] jobDirs = groups;
            for(File dir : jobDirs) {
                count++;
                dir.delete();
            }
        } catch (Throwable t) {
            LoggingFW.log(40000, this, unnamed.D.k("") + t.getClass().getName() + unnamed.D.k("") + t.getMessage());
            return 0;
        }
        return count;
    }

}
