package com.velronia.ajaxfe.client;

/**
 * Receives the settings chosen in a {@link PublicLinkDialog}.
 */
public interface PublicLinkDialogHandler {
	public void publicLinkDialogClosed( boolean isNew, int expiresIn, boolean emailLink, String endUserName,
			String endUserEmail, String ccEmail, String subject, String message, String password, boolean notify );
}
