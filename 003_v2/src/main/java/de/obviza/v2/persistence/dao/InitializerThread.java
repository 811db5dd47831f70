/*
 * Runs a DAO's database upgrade on its own thread, recording any throwable on the DAO and keeping
 * only a positive returned version.
 */
package de.obviza.v2.persistence.dao;

public class InitializerThread extends Thread {

  private BaseGenericDao dao;

  public InitializerThread(BaseGenericDao dao) {
    this.dao = dao;
  }

  @Override
  public void run() {
    int version = -1;
    try {
      version = dao.upgradeDatabase();
    } catch (Throwable x) {
      dao.setOpenException(x);
    }
    if (version > 0) {
      dao.version = version;
    }
  }
}
