package de.obviza.application.gui.swt.util;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyAdapter;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.widgets.Control;

/**
 * Closes the window on the exit key: Ctrl+Q (Command+Q on Mac).
 */
public class ExitListener extends KeyAdapter {

	@Override
	public void keyReleased(KeyEvent e) {
		if ((e.stateMask & SWT.MOD1) != 0 && e.keyCode == 'q') {
			((Control) e.widget).getShell().close();
		}
	}
}
