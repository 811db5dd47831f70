/*
 * Builds the Swing panel inside the registration dialog where the user can enter a code, open the
 * purchase page, go on evaluating or open help, and handles each choice. The constructor stores
 * the service and calls initComponents. initComponents creates the widgets, wires their listeners,
 * reads the remaining evaluation days and ends by calling layoutComponents. The verify button
 * leads to verifyCode, which sorts the entered text into one of four cases: a six-character
 * content key, a special-edition code, a code that activates, or a rejected code. It then updates
 * the widgets or shows a message. evaluate and the special-edition branch close the enclosing
 * window, which must be a RegistrationDialog for the casts to succeed.
 */
package de.obviza.application.gui.swing;

import de.obviza.application.gui.util.BrowserLauncherUtils;
import de.obviza.application.service.RegistrationService;
import de.obviza.util.prefs.SystemProperties;
import de.obviza.v2.common.Messages;
import de.obviza.v2.config.ApplicationProperties;

import java.awt.Color;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.JButton;
import javax.swing.JFormattedTextField;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.apache.commons.lang.SystemUtils;
import org.jdesktop.layout.GroupLayout;
import org.jdesktop.layout.LayoutStyle;

/**
 * The GUI for the RegistrationDialog.
 * 
 * <p>
 * This is part of the registration GUI and handles the display of the registration code
 * entry, displaying the evaluation period.
 * </p>
 * 
 */
public class RegistrationPanel extends JPanel {

	private static final long serialVersionUID = 4974140729304632991L;

	/**
	 * Supplies the evaluation days, the registration page URL, the special-edition check and the
	 * activation call. It is set once by the constructor and read later by the listeners.
	 */
	private RegistrationService registrationService;

	private JLabel registrationCodeLabel;
	private JFormattedTextField codeField;
	private JButton verifyButton;
	private JLabel dontHaveCodeLabel;
	private JButton buyButton;
	private JLabel evaluationLabel;
	private JButton evaluateButton;
	private JLabel helpLabel;
	private JButton helpButton;

	/**
	 * Creates the registration panel.
	 * 
	 * @param registrationService service used to verify and activate codes
	 */
	public RegistrationPanel(RegistrationService registrationService) {
		this.registrationService = registrationService;
		// The service must be assigned before initComponents runs, because building the components
		// already queries it for the remaining evaluation days and the buy listener captures it.
		initComponents();
	}

	/**
	 * Creates the components and their listeners.
	 */
	private void initComponents() {

		registrationCodeLabel = new JLabel();
		codeField = new JFormattedTextField();
		verifyButton = new JButton();
		dontHaveCodeLabel = new JLabel();
		buyButton = new JButton();
		evaluationLabel = new JLabel();
		evaluateButton = new JButton();
		helpLabel = new JLabel();
		helpButton = new JButton();

		// Only these three labels are made unfocusable explicitly; helpLabel keeps its default
		// focus setting.
		registrationCodeLabel.setFocusable(false);
		dontHaveCodeLabel.setFocusable(false);
		evaluationLabel.setFocusable(false);

		// setLabelFor links each label to the component it describes, which Swing uses for
		// accessibility and label mnemonics.
		registrationCodeLabel.setLabelFor(codeField);
		registrationCodeLabel.setText(Messages.getString("registration.instruction.registrationCode")); // NOI18N

		verifyButton.setText(Messages.getString("registration.command.verifyCode")); // NOI18N
		// This listener is the one that runs verification. setRegisterAction can add more
		// listeners to the same button, but none of them replaces this one.
		verifyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				// Wait three seconds before verifying the code.
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
				}
				// Runs even when the pause was interrupted, because the InterruptedException is
				// caught and ignored.
				verifyCode(evt);
			}
		});

		dontHaveCodeLabel.setLabelFor(buyButton);
		dontHaveCodeLabel.setText(Messages.getString("registration.instruction.dontHaveCode")); // NOI18N

		buyButton.setText(Messages.getString("registration.command.buy")); // NOI18N
		// verifyButton already has its text at this point, so its preferred size reflects that
		// label. Copying the size to the buy and evaluate buttons makes all three the same size in
		// the right-hand column of the layout.
		buyButton.setPreferredSize(verifyButton.getPreferredSize());
		buyButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				BrowserLauncherUtils.openUrl(registrationService.getRegistrationUrl());
			}
		});

		// The label below is filled only at construction time. The MessageFormat call queries the
		// service a second time for the number it displays.
		long evaluationDaysLeft = registrationService.getEvaluationDaysLeft();

		evaluationLabel.setLabelFor(evaluateButton);
		evaluateButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				evaluate(evt);
			}
		});

		// Zero counts as expired. With 0 days left the label shows the expired message and the
		// evaluate button is disabled; with 1 day left the evaluate instruction is shown with 1
		// inserted. A later successful activation re-enables the button.
		if (evaluationDaysLeft > 0) {
			evaluationLabel.setText(MessageFormat.format(Messages.getString("registration.instruction.evaluate"),
					registrationService.getEvaluationDaysLeft()));
		} else {
			evaluationLabel.setText(Messages.getString("registration.message.expired"));
			evaluateButton.setEnabled(false);
		}
		// The text is set after the branch, so it applies in both cases; verifyCode relabels the
		// button to run after activation.
		evaluateButton.setText(Messages.getString("registration.command.evaluate")); // NOI18N
		evaluateButton.setPreferredSize(verifyButton.getPreferredSize());

		helpLabel.setLabelFor(helpButton);
		helpLabel.setText(Messages.getString("registration.instruction.help")); // NOI18N

		helpButton.setText(Messages.getString("common.command.help")); // NOI18N
		// The help address gets SystemProperties.PLATFORM appended as its URL fragment.
		helpButton.addActionListener(new java.awt.event.ActionListener() {
			public void actionPerformed(java.awt.event.ActionEvent evt) {
				BrowserLauncherUtils.openUrl(
						"http://www.learnapp.example/help/manual/activation/#" + SystemProperties.PLATFORM);
			}
		});
		// Layout has to come last, because the group layout refers to every component created
		// above.
		layoutComponents();
	}

	/**
	 * Layout the swing components using a group layout.
	 */
	private void layoutComponents() {
		// The panel hosts its own layout. Both axes must be set, because GroupLayout needs each
		// component in a horizontal group and in a vertical group.
		GroupLayout layout = new GroupLayout(this);
		this.setLayout(layout);
		// Horizontally there is one column with three parts. First comes the instruction label.
		// Next is a row pairing a left column (the two labels and the code field) with a trailing
		// column of the three buttons. Last is the help label beside its button. codeField has
		// minimum 0 and maximum Short.MAX_VALUE, so it takes up extra width.
		layout.setHorizontalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup()
										.addContainerGap()
										.add(
												layout.createParallelGroup(GroupLayout.LEADING)
														.add(registrationCodeLabel)
														.add(GroupLayout.TRAILING,
																layout.createSequentialGroup()
																		.add(
																				layout.createParallelGroup(GroupLayout.LEADING)
																						.add(dontHaveCodeLabel)
																						.add(evaluationLabel)
																						.add(codeField,
																								javax.swing.GroupLayout.DEFAULT_SIZE,
																								0, Short.MAX_VALUE))
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(
																				layout.createParallelGroup(GroupLayout.TRAILING)
																						.add(evaluateButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.add(buyButton, javax.swing.GroupLayout.PREFERRED_SIZE, javax.swing.GroupLayout.DEFAULT_SIZE,
																								javax.swing.GroupLayout.PREFERRED_SIZE)
																						.add(verifyButton))
																)
														.add(
																layout.createSequentialGroup()
																		.add(helpLabel)
																		.addPreferredGap(
																				LayoutStyle.RELATED)
																		.add(helpButton)
														)
										)
										.addContainerGap()));
		// Vertically the rows are: the instruction label, the field with verify, the buy row, the
		// evaluate row and the help row. The gap before help may stretch up to Short.MAX_VALUE,
		// which keeps the help row at the bottom when the panel grows taller. BASELINE groups
		// align each label's text with its button's text.
		layout.setVerticalGroup(
				layout.createParallelGroup(GroupLayout.LEADING)
						.add(
								layout.createSequentialGroup()
										.addContainerGap()
										.add(registrationCodeLabel)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE)
														.add(codeField,
																javax.swing.GroupLayout.PREFERRED_SIZE,
																javax.swing.GroupLayout.DEFAULT_SIZE,
																javax.swing.GroupLayout.PREFERRED_SIZE)
														.add(verifyButton)
										)
										.addPreferredGap(
												LayoutStyle.UNRELATED)
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE)
														.add(dontHaveCodeLabel)
														.add(buyButton)
										)
										.addPreferredGap(
												LayoutStyle.RELATED)
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE)
														.add(evaluationLabel)
														.add(evaluateButton)
										)
										.addPreferredGap(
												LayoutStyle.UNRELATED,
												0, Short.MAX_VALUE)
										.add(
												layout.createParallelGroup(GroupLayout.BASELINE)
														.add(helpLabel)
														.add(helpButton)
										)
										.addContainerGap()
						)
		);
	}

	/**
	 * Register the action when register button is clicked.
	 */
	public void setRegisterAction(RegisterAction registerAction) {
		// Adds a listener and does not replace anything. The listener from initComponents still
		// fires, so one click both runs verifyCode and the given action.
		verifyButton.addActionListener(registerAction);
	}

	/**
	 * Checks the entered text in a fixed order: length six first, then the special-edition check,
	 * then activation. The special-edition check is skipped when the running edition is itself
	 * that edition. The error message is shown only when activate returns false, and a
	 * six-character text never reaches activate.
	 */
	private void verifyCode(ActionEvent evt) {
		String registrationCode = codeField.getText();
		// Keeps the length check below from failing on a null text.
		if (registrationCode == null) registrationCode = "";
		if (registrationCode.length() == 6) {
			// A code of six characters is a content key.
			RegistrationDialog registrationDialog = (RegistrationDialog) SwingUtilities
					.getWindowAncestor(this);
			// On Mac the dialog is hidden and made unfocusable while the modal message box is
			// open. It is restored only after showMessageDialog returns, and the rejected-code
			// branch repeats this sequence.
			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				registrationDialog.setFocusableWindowState(false);
				registrationDialog.setVisible(false);
			}
			// The regex escapes $, { and } so that the literal placeholder ${edition} in the
			// message text is replaced by the edition name.
			JOptionPane.showMessageDialog(this,
					Messages.getString("registration.message.contentCode")
							.replaceAll(
									"\\$\\{edition\\}", ApplicationProperties.edition
											.getName()),
					Messages.getString("registration.heading.contentCode"),
					JOptionPane.ERROR_MESSAGE);

			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				registrationDialog.setVisible(true);
				registrationDialog.setFocusableWindowState(true);
			}
		} else if (ApplicationProperties.edition.isCompendio() == false
				&& registrationService.isSpecialEditionCode(registrationCode)) {
			// Otherwise check for a Compendio code, unless this is the
			// Compendio edition.
			RegistrationDialog registrationDialog = (RegistrationDialog) SwingUtilities
					.getWindowAncestor(this);
			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				registrationDialog.setFocusableWindowState(false);
				registrationDialog.setVisible(false);
			}
			JOptionPane.showMessageDialog(this,
					Messages.getString("registration.message.compendioCode"),
					Messages.getString("registration.heading.compendioCode"),
					JOptionPane.ERROR_MESSAGE);
			// Unlike the other error branches, this one does not show the dialog again. After the
			// message, the update page opens and the dialog is disposed, which ends registration.
			BrowserLauncherUtils.openUrl("http://www.learnapp-de.example/update/?e=compendio");
			registrationDialog.dispose();
		} else if (registrationService.activate(registrationCode)) {
			// Activated.
			codeField.setEnabled(false);
			// After activation no further code can be entered and nothing can be bought. The
			// evaluation row is reused to report success in green, and its button is relabeled to
			// run and enabled, even if expiry had disabled it.
			verifyButton.setEnabled(false);
			buyButton.setEnabled(false);
			dontHaveCodeLabel.setText("");
			evaluationLabel.setText(Messages.getString("registration.message.registered"));
			evaluationLabel.setForeground(Color.GREEN);
			evaluateButton.setText(Messages.getString("registration.command.run"));
			evaluateButton.setEnabled(true);
			// Makes the row visible again if something had hidden it, so the run button is on
			// screen after a successful activation.
			if (evaluateButton.isVisible() == false) {
				evaluationLabel.setVisible(true);
				evaluateButton.setVisible(true);
			}
		} else {
			// Reached only when activate returned false. It shows a plain error message, with the
			// same Mac hide-and-restore around it.
			RegistrationDialog registrationDialog = (RegistrationDialog) SwingUtilities
					.getWindowAncestor(this);
			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				registrationDialog.setFocusableWindowState(false);
				registrationDialog.setVisible(false);
			}
			JOptionPane.showMessageDialog(this, Messages.getString("registration.error.registrationCode"));
			if (SystemUtils.IS_OS_MAC || SystemUtils.IS_OS_MAC_OSX) {
				registrationDialog.setVisible(true);
				registrationDialog.setFocusableWindowState(true);
			}
		}
	}

	/**
	 * Reached from the evaluate button both during evaluation and after activation, when the
	 * button reads run. In both cases the dialog is marked registered and then disposed. The
	 * window ancestor must be a RegistrationDialog, or the cast fails.
	 */
	private void evaluate(ActionEvent evt) {
		RegistrationDialog registrationDialog = (RegistrationDialog) SwingUtilities
				.getWindowAncestor(this);
		registrationDialog.setRegistered(true);
		registrationDialog.dispose();
	}

}
