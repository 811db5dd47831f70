package de.obviza.v2.web.servlet.importexport;

/**
 * Name and password of a user read from an import file.
 */
public class UserCredentials {

    private final String userName;
    private final String password;

    public UserCredentials(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
