/*
 * Converts an H2 store in an older file format to the current one when only the legacy data file
 * is present. The old driver jar is run in a separate JVM to dump the legacy database to an SQL
 * script, and the current driver then replays that script into a new store. An empty or missing
 * dump falls back to H2's Recover tool. Child processes are started with the running JVM's java
 * executable, and their output is drained on background threads.
 */
package de.obviza.v2.persistence.dao;

import de.obviza.application.gui.loadingprogress.LoadingProgress;

import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.sql.SQLException;

import lombok.SneakyThrows;

import org.h2.tools.RunScript;

/**
 * H2 Convert Class.
 */
public class H2Migrate {	
	

	/**
	 * Method to migrate h2 1.2 db file to h2 1.3 db file.
	 * 
	 * If the old h2 driver (h2-1.2.128.jar) is missing, an SQLException is thrown.
	 */
	@SneakyThrows
	protected static void migrate(String h2Path) {
		File legacyDbFile = new File(h2Path + File.separator + "phase6.data.db");
		File newDbFile = new File(h2Path + File.separator + "phase6.h2.db");
		// Skipped when the legacy file is absent or the new one already exists, so a finished
		// conversion is not repeated.
		if (legacyDbFile.exists() && !newDbFile.exists()) {
			// This relative path is resolved against the process working directory.
			File h2OldDriverJar = new File("." + File.separator + "lib_old" + File.separator + "h2-1.2.128.jar");
			if (!h2OldDriverJar.exists()) {
				// @SneakyThrows lets this checked SQLException leave the method without a throws
				// clause.
				throw new SQLException("Old h2 driver not found. DB Convertion failed.");
			}
			LoadingProgress lp = LoadingProgress.getInstance();
			try {
				lp.show("progress.migrate.title", "progress.migrate.migrate", true);
				
				String scriptFilename = h2Path + File.separator + "h2-migrate-temp.sql";
				String javaExec = getJavaExecutablePath();
				String h2User = "sa";
				String h2Pwd = "p6P";
				String jdbcUrl = "jdbc:h2:" + h2Path + File.separatorChar + "phase6";
				lp.setLoadingStageMaxStep(3);
				
				lp.setLoadingStageStep(1);
				runProcess(new String[] { javaExec, "-Xmx256m", "-cp", h2OldDriverJar.getAbsolutePath(),
						"org.h2.tools.Script", "-script", scriptFilename, "-url", jdbcUrl, "-user", h2User, "-password", h2Pwd });
	
				// Database Recovery if scriptFile is 0 bytes
				lp.setLoadingStageStep(2);
				File file = new File(scriptFilename);
				// A dump of zero bytes, or no dump at all, is treated as a failed export and sent
				// to recovery.
				if (file.exists() && file.length() != 0) {
					// keep the legacy db file as backup
					legacyDbFile.renameTo(new File(legacyDbFile.getAbsoluteFile() + ".backup"));
					// Replays the script into the URL's database with the current driver, reading
					// it as UTF-8 and continuing past statement errors.
					RunScript.execute(jdbcUrl, h2User, h2Pwd, scriptFilename, "UTF-8", true);
					new File(scriptFilename).delete();
				} else {
					new File(scriptFilename).delete();
					recoverDatabase(h2Path, true);
				}

				lp.setLoadingStageStep(3);
			} finally {
				// Hides the progress dialog even when a step throws.
				lp.hide();
			}
		}
	}
	
	/**
	 * Runs H2's Recover tool from either the old jar or the current one on the whole folder, then
	 * replays the resulting data dump into the store with the current driver and deletes the dump.
	 * When old is set, the legacy data file is renamed to a backup before the replay.
	 */
	protected static void recoverDatabase(String h2Path, boolean old) throws SQLException {
	   String dump;
       String jdbcUrl;
       String javaExec;
       File h2Driver;
       String sqlUsername = "sa";
       String sqlPassword = "p6P";
       
       h2Driver = new File("." + File.separator + (old ? "lib_old" + File.separator + "h2-1.2.128.jar" :
           "lib" + File.separator + "h2-1.3.168.jar"));
           
       javaExec = getJavaExecutablePath();
       jdbcUrl = "jdbc:h2:" + h2Path + File.separatorChar + "phase6";
       
       runProcess(new String[] { javaExec, "-Xmx256m", "-classpath", h2Driver.getAbsolutePath(), 
               "org.h2.tools.Recover", "-dir", h2Path });
        
       dump = h2Path + File.separator + "phase6.data.sql"; 
       
       if (old) {
           File legacyDbFile = new File(h2Path + File.separator + "phase6.data.db");
           legacyDbFile.renameTo(new File(legacyDbFile.getAbsoluteFile() + ".backup"));
       }
        
       RunScript.execute(jdbcUrl, sqlUsername, sqlPassword, dump, "UTF-8", true);
       new File(dump).delete();
	}
	
	/**
	 * Uses java.exe when the file separator is a backslash and java otherwise, both under
	 * java.home. If that file is missing, it falls back to plain java, which is resolved from the
	 * PATH.
	 */
	private static String getJavaExecutablePath() {
		String result;
		if (File.separator.equals("\\")) {
			result = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java.exe";
		} else {
			result = System.getProperty("java.home") + File.separator + "bin" + File.separator + "java";
		}
		if (!new File(result).exists()) {
			result = "java";
		}
		return result;
	}

	/**
	 * Both output streams are drained before waiting, since a child that fills its pipe buffer
	 * would block and waitFor would not return. Any failure becomes a RuntimeException.
	 */
	private static int runProcess(String[] args) {
		try {
			Process p = Runtime.getRuntime().exec(args);
			pipeStream(p.getInputStream(), null);
			pipeStream(p.getErrorStream(), null);
			p.waitFor();
			return p.exitValue();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	/**
	 * With a null target, the bytes are read and dropped. The thread ends at end of stream, and a
	 * read error ends only this thread, not the caller.
	 */
	private static void pipeStream(final InputStream in, final OutputStream out) {
		new Thread() {
			@Override
			public void run() {
				try {
					while (true) {
						int i = in.read();
						if (i < 0) {
							return;
						}
						if (out != null) {
							out.write(i);
						}
					}
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		}.start();
	}

}
