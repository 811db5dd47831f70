/*
 * Decides from a built-in yyyyMMdd expiry date whether this build has expired or expires within
 * ten days, and shows SWT warning boxes for either case. isUpgradeRequired and isExpiredSoon
 * compare the parsed date with DateTimeUtils.now(), and an empty date string turns off both
 * checks. Each show method hides the loading progress, asks whether to check for updates and runs
 * offerUpdate on Yes. It then calls closeShell, whatever the answer.
 */
package de.obviza.application.gui.swt;

import de.obviza.application.gui.loadingprogress.LoadingProgress;
import de.obviza.util.DateTimeUtils;
import de.obviza.v2.common.Messages;
import de.obviza.v2.config.ApplicationProperties;
import de.obviza.v2.service.ApplicationUpdateReminderService;
import de.obviza.v2.service.ApplicationUpdateReminderServiceFactory;

import java.text.MessageFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.MessageBox;
import org.eclipse.swt.widgets.Shell;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Displays information about when this version expires.
 *
 */
public class ExpirationDialog extends MainShell {
	private static final Logger LOG = LoggerFactory.getLogger(ExpirationDialog.class);
	
	/**
	 * Expiration date (YYYYMMDD) of this version.
	 */
	protected static final String EXPIRATION_DATE = "20251225";

	public boolean isUpgradeRequired() {
		return ("".equals(EXPIRATION_DATE) ? false : isExpired(EXPIRATION_DATE));
	}

	public boolean isExpiredSoon() {
		// Also true once the date has passed, because daysUntil then returns zero or less. With 10
		// days and 23 hours left the result truncates to 10, which counts as soon.
		return ("".equals(EXPIRATION_DATE) ? false : daysUntil(EXPIRATION_DATE) <= 10);
	}

	private boolean isExpired(String expirationDate) {
		long date = parseExpirationDate(expirationDate).getTime();
		// SimpleDateFormat parses a date without a time to midnight at the start of that day in
		// the default time zone, so expiry begins as that day starts.
		return DateTimeUtils.now().getTimeInMillis() > date;
	}

	private int daysUntil(String expirationDate) {
		long date = parseExpirationDate(expirationDate).getTime();
		long dateDiffInSeconds = (date - DateTimeUtils.now().getTimeInMillis()) / 1000;
		// Integer division truncates toward zero. 36 hours left is 129600 seconds, or 1.5 days,
		// reported as 1. 12 hours past expiry gives -0.5 days, reported as 0.
		int daysLeft = (int) (dateDiffInSeconds / 60 / 60 / 24);
		return daysLeft;
	}

	private Date parseExpirationDate(String date) {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		Date expirationDate = null;
		try {
			expirationDate = sdf.parse(date);
		} catch (ParseException e) {
			// An unparsable date becomes a RuntimeException with an expiry message; null is never
			// returned.
			throw new RuntimeException("Application expired.");
		}
		return expirationDate;
	}

	public void showExpiredDialog() {
		LoadingProgress.getInstance().hide();

		Shell shell = getShell();
		ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
		MessageBox expirationBox = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
		expirationBox.setText(Messages.getString("expiration.message.betaExpired"));
		expirationBox.setMessage(Messages.getString("expiration.message.betaExpired")
				+ "\n\n" + 
				MessageFormat.format(Messages.getPattern("checkForUpdates.messages.checkForUpdates"), applicationProperties.getVersion()));
		int boxInput = expirationBox.open();
		if (boxInput == SWT.YES) {
			offerUpdate(shell, applicationProperties);
		}
		// Runs whether the user answered Yes or No.
		closeShell();
	}

	public void showExpiringSoonDialog() {
		LoadingProgress.getInstance().hide();

		Shell shell = getShell();
		ApplicationProperties applicationProperties = ApplicationProperties.getInstance();
		MessageBox alert = new MessageBox(shell, SWT.ICON_WARNING | SWT.YES | SWT.NO);
		alert.setText(Messages.getString("expiration.message.betaExpired"));
		// Computed again here rather than reused from isExpiredSoon.
		int daysLeft = daysUntil(EXPIRATION_DATE);
		alert.setMessage(MessageFormat.format(Messages.getString("expiration.message.betaExpiredSoon"),
				daysLeft) + "\n\n" + 
				MessageFormat.format(Messages.getPattern("checkForUpdates.messages.checkForUpdates"), applicationProperties.getVersion()));
		int boxInput = alert.open();
		if (boxInput == SWT.YES) {
			offerUpdate(shell, applicationProperties);
		}
		closeShell();
	}
	private void offerUpdate(Shell shell, ApplicationProperties applicationProperties) {
		try {
			ApplicationUpdateReminderService updateService = ApplicationUpdateReminderServiceFactory.getUpdateReminderService();
			ApplicationUpdateCheckerDialog checkerDialog = new ApplicationUpdateCheckerDialog(shell, updateService);
			// The reminder is reset before the checker dialog opens. Any Throwable from building
			// or opening the checker is only logged, so the calling show method still reaches
			// closeShell.
			updateService.resetReminder();
			checkerDialog.open(false);
		} catch (Throwable t) {
			LOG.error("Error check for update", t);
		}
	}
}
