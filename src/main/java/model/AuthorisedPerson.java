package model;

/**
 * One person authorised on an account, as authorisedusers.php lists them: name, e-mail address
 * and the authority they hold (shown as their role).
 */
public class AuthorisedPerson {

    private final int id;
    private final String name;
    private final String email;
    private final String role;

    public AuthorisedPerson(int id, String name, String email, String role) {
        this.id = id;
        this.name = name;
        this.email = email;
        this.role = role;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getEmail() {
        return email;
    }

    public String getRole() {
        return role;
    }
}
