package com.velronia.commons.util.net.smtp.server;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The transfer agents that take the received mails
 */
public class MailServer {

	private static final MailServer instance = new MailServer();

	private final List<TransferAgent> agents = new CopyOnWriteArrayList<TransferAgent>();

	public static MailServer getInstance() {
		return instance;
	}

	public void register(TransferAgent agent) {
		if (!agents.contains(agent)) {
			agents.add(agent);
		}
	}

	public List<TransferAgent> getAgents() {
		return agents;
	}
}
