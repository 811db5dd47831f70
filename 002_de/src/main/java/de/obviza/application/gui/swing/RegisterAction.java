package de.obviza.application.gui.swing;

import java.awt.event.ActionListener;

/**
 * Runs after the verify button of the RegistrationPanel has been clicked.
 */
public interface RegisterAction extends ActionListener {
}
