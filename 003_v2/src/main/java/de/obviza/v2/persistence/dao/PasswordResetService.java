package de.obviza.v2.persistence.dao;

import de.obviza.v2.config.ApplicationConfig;
import de.obviza.v2.model.user.User;
import de.obviza.v2.util.V1CryptUtils;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * {@link PasswordResetService}.
 */
public class PasswordResetService {

  /** Number of days back for which a reset code is accepted. */
  private static final int MAX_ATTEMPTS = 10;

  /** {@link DatabaseContext} to use. */
  private final DatabaseContext databaseContext;

  /**
   * Constructor.
   * 
   * @param databaseContext
   *          {@link DatabaseContext}
   */
  public PasswordResetService(DatabaseContext databaseContext) {
    this.databaseContext = databaseContext;
  }

  /**
   * Checks the given password reset code against the codes of the last
   * {@link #MAX_ATTEMPTS} days.
   * 
   * @param passwordResetCode
   *          password reset code
   * 
   * @return true, if the password reset code is correct, false otherwise
   */
  public boolean isResetCodeValid(String passwordResetCode) {
    boolean valid = false;
    int attemptCounter = 0;
    passwordResetCode = V1CryptUtils.crypt(passwordResetCode);

    do {
      if (passwordResetCode.equals(computeResetCode(attemptCounter))) {
        valid = true;
      }
      attemptCounter++;
    } while (!valid && attemptCounter < MAX_ATTEMPTS);

    return valid;
  }

  /**
   * Get the password reset code.
   * 
   * @return the password reset code
   */
  public String getPasswordResetCode() {
    return computeResetCode(0);
  }

  /**
   * Computes a password reset code from a date which is i days back, where i is
   * the parameter, and from all user names.
   * 
   * @param daysBack
   *          number of days back for date to use
   * 
   * @return result the password reset code
   */
  private String computeResetCode(int daysBack) {
    ApplicationConfig appConfig = databaseContext.getApplicationConfig();
    if (appConfig.isServer()) {
    	return "";
    }

    String baseBuffer = "";
    int position = 0;
    int lastSize = 0;

    do {
      lastSize = baseBuffer.length();
      for (User user : databaseContext.getUserDao().getUserDetails()) {
        if (user.getName().length() > position) {
          char[] userNameChars = user.getName().toCharArray();
          baseBuffer += userNameChars[position];
        }
      }

      // make at least eight chars
      if (baseBuffer.length() == lastSize) {
        baseBuffer += baseBuffer;
      }

      // fixed base when there are no user names
      if(baseBuffer.length() == 0)	{
        baseBuffer = "XOPENKUH";
      }
      
      position++;
    } while (baseBuffer.length() < 8);

    if (baseBuffer.length() > 8) {
      baseBuffer = baseBuffer.substring(0, 8);
    }

    SimpleDateFormat dateFormat = new SimpleDateFormat("yyMd");
    Date date = new Date();
    date.setTime(date.getTime() - (daysBack * 24L * 60L * 60L * 1000L));
    String dateBuffer = dateFormat.format(date);

    char[] dateChars = dateBuffer.toCharArray();
    char[] baseChars = baseBuffer.toCharArray();
    String result = "";
    for (char baseChar : baseChars) {
      result += obfuscateChar(baseChar, dateChars);
    }
    return result.toUpperCase();
  }

  /**
   * Obfuscate a character for a date character array.
   */
  private char obfuscateChar(char sourceChar, char[] dateBuffer) {
    byte sourceByte = (byte) sourceChar;
    for (int i = dateBuffer.length - 1; i >= 0; i--) {
      sourceByte ^= (byte) dateBuffer[i];
    }
    while (sourceByte < 65) {
      sourceByte += 25;
    }
    while (sourceByte > 90) {
      sourceByte -= 25;
    }
    return (char) sourceByte;
  }
}
