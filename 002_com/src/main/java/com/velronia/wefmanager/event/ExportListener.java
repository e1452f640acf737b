package com.velronia.wefmanager.event;

import java.io.File;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

/**
 * Told of each file event (FileEventLogger): the request, the files, the event type, the user's login and level,
 * the source of the event and the upload's id (or null).
 */
public interface ExportListener {

	void export(HttpServletRequest request, List<File> files, int eventType, String login, int userLevel, Object source, String uploadId);
}
