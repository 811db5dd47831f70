package de.obviza.v2.persistence.dao;

/**
 * The subjects kept in the application directory.
 */
public class SubjectRepository {

  private final String applicationDirectory;

  public SubjectRepository(String applicationDirectory) {
    this.applicationDirectory = applicationDirectory;
  }
}
