/*
 * Builds a small window that shows the installed version from ApplicationProperties, with a button
 * that opens the update URL in the system browser and then disposes the window. The constructor
 * lays out and shows the frame itself, so creating an instance is all a caller does.
 */
package de.obviza.application.gui.swing;

import de.obviza.application.gui.util.BrowserLauncherUtils;
import de.obviza.v2.common.Messages;
import de.obviza.v2.config.ApplicationProperties;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;

/**
 * Tells the installed version and opens the update server's download page for it. Shows itself
 * when created.
 */
public class UpdaterFrame extends JFrame {

	private static final long serialVersionUID = 6052385140874016620L;

	public UpdaterFrame() {
		super(Messages.getString("updater.title.update"));
		final ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);

		// MessageFormat inserts the version string as argument 0 of the message pattern.
		JLabel versionLabel = new JLabel(MessageFormat.format(Messages.getPattern("updater.message.version"),
				applicationProperties.getVersion()));
		versionLabel.setBorder(BorderFactory.createEmptyBorder(12, 12, 12, 12));
		JButton downloadButton = new JButton(Messages.getString("updater.command.download"));
		downloadButton.addActionListener(new ActionListener() {
			public void actionPerformed(ActionEvent e) {
				// openUrl only logs its failures, so the window is disposed whether or not a
				// browser opened.
				BrowserLauncherUtils.openUrl(applicationProperties.getUpdateUrl());
				dispose();
			}
		});

		getContentPane().add(versionLabel, BorderLayout.CENTER);
		getContentPane().add(downloadButton, BorderLayout.SOUTH);
		pack();
		setLocationRelativeTo(null);
		// Shown only after pack and centering, so the frame appears at its packed size in the
		// middle of the screen.
		setVisible(true);
	}
}
