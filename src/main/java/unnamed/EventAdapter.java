/*
 * Gives every event callback an empty default body, so a subclass overrides only the events it
 * handles and any other event does nothing.
 */
package unnamed;

public abstract class EventAdapter {
    public void onStart() {}
    public void onConnected( char transport, byte status, String cleHash ) {}
    public void onServiceFailure( char transport, String message ) {}
    public void onContactAdded( Contact contact ) {}
    public void onStatus( Contact contact ) {}
    public void onIncomingMessage( Contact contact, String text, String extOpts, String time ) {}
    public void onError( String text ) {}
    public void onRemoved( Contact contact ) {}
    public void onFolderAdded( TextNotice folder ) {}
}
