/*
 * Checked exception carrying a refusal message and an error code, which is 0 when built from a
 * message alone.
 */
package LorbeMex;

public class CoreException extends Exception {

    //Codi d'error del servidor, 0 si no n'hi ha
    private int code;

    public CoreException(String message) {
        this(message, 0);
    }

    public CoreException(String message, int code) {
        super(message);
        this.code = code;
    }

    public int getCode() {
        return code;
    }
}
