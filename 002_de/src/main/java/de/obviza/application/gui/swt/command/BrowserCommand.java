package de.obviza.application.gui.swt.command;

/**
 * A request from the page, sent through the browser's status text.
 */
public interface BrowserCommand {

	void execute();
}
