/*
 * Receives each gate POST's outcome: response text or error message.
 */
package unnamed;

public interface GateListener {
    public abstract void onResult( String response );

    public abstract boolean onFailure( String error );
}
