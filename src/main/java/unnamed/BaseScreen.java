package unnamed;

import core.IMLoader;

import javax.microedition.lcdui.Canvas;

/**
 * Base of the custom list screens: a Canvas with the list colours and the show/hide hooks that
 * IMLoader.setScreen calls. show() puts this screen on the display directly, not through
 * IMLoader.show, because setScreen itself calls show(); hide() does nothing.
 */
public abstract class BaseScreen extends Canvas {
    protected int textColor = 0x000000;
    protected int backgroundColor = 0xFFFFFF;
    protected int foregroundColor = 0x000000;

    public void show() {
        IMLoader.getDisplay().setCurrent(this);
    }

    public void hide() {
    }
}
