package de.obviza.application.service;

/**
 * Service layer for the registration.
 * 
 */
public interface RegistrationService
{

    /**
     * Activates the user.
     * 
     * @return
     */
    boolean activate(String code);

    /**
     * Check if the code belongs to the special edition.
     * 
     * @param code
     * @return
     */
    boolean isSpecialEditionCode(String code);

    /**
     * Check if the application is registered.
     * 
     * @return
     */
    boolean isRegistered();

    /**
     * Returns the days left for evaluation.
     * 
     * @return
     */
    long getEvaluationDaysLeft();

    /**
     * Returns the registration URL.
     * 
     * @return
     */
    String getRegistrationUrl();

}
