package de.obviza.v2.persistence.dao;

import de.obviza.v2.model.application.ApplicationOption;

/**
 * The options of the whole installation. The common database keeps none of
 * them since its version 39 (table application_option dropped), so they keep
 * their defaults.
 */
public class ApplicationOptionDao {

  private final ApplicationOption applicationOption = new ApplicationOption();

  public ApplicationOption getApplicationOption() {
    return applicationOption;
  }
}
