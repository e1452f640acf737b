package com.velronia.sradef.handlers;

import com.velronia.commons.util.FileUtil2;
import com.velronia.commons.util.LastLinesReader;
import com.velronia.sradef.servlet.helper.RequestHelper;
import unnamed.StringDecoder;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * This class displays the contents of the logs.
 */
public class LogViewHandler extends RequestHelper {

    /**
     * Reads the tail of the specified log file.
     *
     * @param fileName  The name of the file to be read
     * @param tailSize  The amount to be read
     * @param sideDeleteLines Passed on to the tailer
     * @return String   The data read from the file, or null if the file does not exist
     */
    private String readFilePage(String fileName, int tailSize, String sideDeleteLines) {
        File file = new File(StringDecoder.decode(""), fileName);
        // Only plain file names inside the log folder are accepted
        if (!file.getName().equals(fileName) || !file.exists()) {
            this.request.setAttribute("", StringDecoder.decode(""));
            listLogFiles();
            return null;
        }

        LastLinesReader logTailer = new LastLinesReader(file);
        return logTailer.readLastLines(tailSize, sideDeleteLines, false);
    }

    @Override
    public boolean handle() {

        // Initialize the action
        String action = this.request.getParameter(StringDecoder.decode(""));

        // ACT ON THE INSTRUCTIONS SENT FROM THE CLIENT SIDE
        if (action != null && action.equals(StringDecoder.decode(""))) {                    // READY TO SHOW THE FILE
            showFile();
        } else
            listLogFiles();             // SHOW THE TABLE OF ALL THE FILES
        return false;
    }

    /**
     * Sends the table of log files to the browser
     */
    private void listLogFiles() {
        File folder = new File(StringDecoder.decode(""));
        File[] files = folder.listFiles();

        List<File> fileList = new ArrayList<File>(files.length);
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(StringDecoder.decode("")))
                fileList.add(files[i]);
        }
        Collections.sort(fileList, new Comparator<File>() {
            public int compare(File file1, File file2) {
                return file1.getName().toLowerCase().compareTo(file2.getName().toLowerCase());
            }
        });
        this.request.setAttribute(StringDecoder.decode(""), fileList);            // Put the file list as attribute
        dispatchToJsp(StringDecoder.decode(""));
    }

    /**
     * Reads a specified log file and sends its contents to the browser
     */
    private void showFile() {
        // Read the selected file
        String fileName = this.request.getParameter(StringDecoder.decode(""));
        String removeLines = this.request.getParameter(StringDecoder.decode(""));
        String intString = this.request.getParameter(StringDecoder.decode(""));
        int tailSize = FileUtil2.parseIntOrDefault(intString, 200);

        String data = readFilePage(fileName, tailSize, removeLines);
        if (data != null) {
            displayText(data);
        }
    }
}
