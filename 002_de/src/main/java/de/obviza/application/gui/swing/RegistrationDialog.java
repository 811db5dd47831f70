package de.obviza.application.gui.swing;

import de.obviza.application.service.RegistrationService;
import de.obviza.v2.common.Messages;

import java.awt.Frame;

import javax.swing.JDialog;

/**
 * Modal dialog around the RegistrationPanel. Closing it without activating or choosing the
 * evaluation leaves it unregistered, and the start ends.
 */
public class RegistrationDialog extends JDialog {

	private static final long serialVersionUID = -2719412371590043158L;

	private boolean registered;

	public RegistrationDialog(RegistrationService registrationService) {
		super((Frame) null, Messages.getString("registration.title.registration"), true);
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setContentPane(new RegistrationPanel(registrationService));
		pack();
		setLocationRelativeTo(null);
	}

	/**
	 * True once the user may go on: activated, or evaluating within the evaluation days.
	 */
	public boolean isRegistered() {
		return registered;
	}

	public void setRegistered(boolean registered) {
		this.registered = registered;
	}
}
