package de.obviza.v2.persistence.dao;

/**
 * The subjects kept in the application directory.
 */
public class SubjectRepository {

  public SubjectRepository(String applicationDirectory) {
  }
}
