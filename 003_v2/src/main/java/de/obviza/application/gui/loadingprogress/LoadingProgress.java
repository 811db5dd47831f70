package de.obviza.application.gui.loadingprogress;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The progress of a long task (opening the database, importing, exporting): a title, a status
 * and the current stage with its step count. Without a display the progress is only logged.
 * Texts are message keys, resolved with the resource bundle if one is set.
 */
public final class LoadingProgress {

	private static final Logger logger = LoggerFactory.getLogger(LoadingProgress.class);
	private static final LoadingProgress instance = new LoadingProgress();

	private ResourceBundle resourceBundle;
	private String title;
	private String status;
	private String stage;
	private boolean indeterminate;
	private int maxStep;
	private int step;

	private LoadingProgress() {
	}

	public static LoadingProgress getInstance() {
		return instance;
	}

	public synchronized void setResourceBundle(ResourceBundle resourceBundle) {
		this.resourceBundle = resourceBundle;
	}

	/** Shows the progress with a title and a status. */
	public synchronized void show(String titleKey, String statusKey, boolean indeterminate) {
		start(titleKey, statusKey, indeterminate);
	}

	/** Starts a task: sets title and status and begins its first stage. */
	public synchronized void start(String titleKey, String statusKey, boolean indeterminate) {
		title = text(titleKey);
		logger.info("{}", title);
		startStage(statusKey, indeterminate);
	}

	public synchronized void setTitle(String titleKey, Object[] arguments) {
		title = MessageFormat.format(text(titleKey), arguments);
		logger.info("{}", title);
	}

	public synchronized void setStatus(String statusKey, boolean indeterminate) {
		status = text(statusKey);
		this.indeterminate = indeterminate;
		logger.info("{}: {}", title, status);
	}

	/** Begins a new stage; its steps start at 0. */
	public synchronized void startStage(String stageKey, boolean indeterminate) {
		setStatus(stageKey, indeterminate);
		stage = status;
		maxStep = 0;
		step = 0;
	}

	/** Begins a new stage under a new title. */
	public synchronized void startStage(String titleKey, String stageKey, boolean indeterminate) {
		title = text(titleKey);
		startStage(stageKey, indeterminate);
	}

	public synchronized void setLoadingStage(String stageKey) {
		stage = text(stageKey);
		logger.debug("{}: {}", title, stage);
	}

	public synchronized void setLoadingStageMaxStep(int maxStep) {
		this.maxStep = maxStep;
		indeterminate = false;
	}

	public synchronized void setLoadingStageStep(int step) {
		this.step = step;
		if (logger.isTraceEnabled()) {
			logger.trace("{}: {}/{}", stage, step, maxStep);
		}
	}

	/** Logs where the progress stands. */
	public synchronized void refresh() {
		logger.debug("{}: {} {}", title, stage, indeterminate ? "" : step + "/" + maxStep);
	}

	public synchronized void finishStage() {
		step = maxStep;
		logger.debug("{}: {} done", title, stage);
	}

	/** Ends the task. */
	public synchronized void finish() {
		finishStage();
		logger.info("{} finished", title);
	}

	public synchronized void hide() {
		logger.debug("{} hidden", title);
	}

	private String text(String key) {
		if (resourceBundle != null && key != null) {
			try {
				return resourceBundle.getString(key);
			} catch (MissingResourceException e) {
				// the key is shown
			}
		}
		return key;
	}
}
