package unnamed;

/**
 * Empty defaults, so subclasses override only the events they handle.
 */
public abstract class EventAdapter {
    public void onStart() {}
    public void onCommand( char cmdCode, byte section, String caption ) {}
    public void onKey( char keyCode, String caption ) {}
    public void onMessage( Contact contact ) {}
    public void onSent( Contact contact ) {}
    public void onDetail( Contact contact, String text, String text2, String text3 ) {}
    public void onText( String text ) {}
    public void onReceived( Contact contact ) {}
    public void onEvent( TextNotice event ) {}
}
