/*
 * Scrollable list screen that draws a title bar over a column of ListItem2 rows, and moves a
 * selected index and a top-visible index (topIndex) in response to keys and pointer gestures.
 * Items live in a Vector, and itemCount follows its size. paint draws the title, then
 * paintWithScrollbar calls paintItems, which takes its rows from collectVisibleItems; that call
 * also sets overflowed when the rows fill the height. Fire, or a tap on the selected row, notifies
 * each SelectionListener. Moves report onSelectionChanged either at once or, for some raw key
 * codes, after a 500 ms timer. An optional bottom bar shortens the usable height and can take
 * focus.
 */
package unnamed;

import core.IMLoader;

import java.util.Enumeration;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ItemListScreen extends BaseScreen {
	// fields
	protected int width;
	protected int height;
	protected Callback handler;
	protected SiteOpener bottomBar;
	protected Vector items;
	/**
	 * Each method that adds or removes an element changes this by exactly one, so it matches
	 * items.size().
	 */
	protected int itemCount;
	/**
	 * Rows per screen as estimated by recalcVisibleItems; it is the divisor for row spacing in
	 * painting and the scroll window in setSelected.
	 */
	private int visibleCount;
	/**
	 * Set to -1 when removeItem empties the list; the add methods then select the row they add.
	 */
	protected int selected;
	protected int topIndex;
	/**
	 * Number of rows drawn by the last paintItems, used in the scrollbar arithmetic.
	 */
	private int drawnCount;
	private String title;
	protected int lineHeight;
	/**
	 * Thumb offset from the list top, set while painting the scrollbar; pointerReleased compares
	 * taps against it to page up or down.
	 */
	private int scrollOffset;
	/**
	 * Bit flags: bits 1 and 4 together indent rows, ListItem2.getItemHeight tests bits 1 and 2,
	 * pageDown tests bit 4, and recalcVisibleItems treats the exact value 2 specially.
	 */
	protected int layoutMode;
	/**
	 * Badge x positions; both stay zero until initMetrics runs.
	 */
	private static int primaryIndent;
	private static int secondaryIndent;
	private Vector listeners;
	protected boolean indented;
	protected int highlightColor;
	private int textInset;	
	private boolean active;
	/**
	 * Non-null while a delayed onSelectionChanged is pending; DelayedActionTask clears it after
	 * firing.
	 */
	private Timer repeatTimer;
	
    /**
     * Must run before badges are painted, as both indents are zero until then; secondaryIndent
     * ends up as 11.
     */
    public static void initMetrics() {
        primaryIndent = 14;
        secondaryIndent = primaryIndent - 3;
    }
    
	/**
	 * Fields get defaults first and the arguments are applied afterwards, so the given title and
	 * layout mode win.
	 */
	public ItemListScreen(String title, int layoutMode) {
		this.title = "";
		visibleCount = 1;
		selected = 0;
		highlightColor = 0x00FC8800;
		textInset = 4;
		listeners = new Vector();
		scrollOffset = 1;
		this.layoutMode = 1;
		handler = null;
		bottomBar = null;
		// Title bar height; the list area starts at lineHeight + 2.
		this.lineHeight = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD,
				Font.SIZE_SMALL).getHeight();
		IMLoader.isTrialMode();
		serviceRepaints();
		this.title = title;
		this.layoutMode = layoutMode;
		active = false;
		indented = false;
		
		// Both bits must be set: 5 indents, 4 or 1 alone do not.
		if ((layoutMode & 4) > 0 && (layoutMode & 1) > 0)
			indented = true;
		
		// The bottom bar is still null here, so this is the full canvas height.
		this.height = getHeight();
		this.width = getWidth();
		this.itemCount = 0;
		items = new Vector();
	}
	
	protected final synchronized void addItem(String title, String subtitle, Image badge, 
			Image icon, boolean extended) {
		items.addElement(new ListItem2(this, title, subtitle, badge, icon, extended));
		// A list emptied by removeItem has selected -1, so the first row added afterwards becomes
		// selected.
		if (selected == -1)
			selected = itemCount;
		itemCount++;
		repaint();
	}

	protected final synchronized void prependItem(int index, String title,
			String subtitle, Image badge, Image icon, boolean extended) {
		items.insertElementAt(new ListItem2(this, title, subtitle, badge, null, true), 0);
		if (selected == -1)
			selected = itemCount;
		itemCount++;
		repaint();
	}

	/**
	 * Out-of-range indexes, and any index on an empty list, are ignored.
	 */
	protected final synchronized void removeItem(int index) {
		if (getItemCount() == 0 || index < 0 || index >= getItemCount())
			return;
		items.removeElementAt(index);
		itemCount--;
		// Pulls the window up one row when it would reach more than two slots past the last item.
		if (topIndex > 0 && topIndex + visibleCount > itemCount + 2)
			topIndex--;
		// When the selection falls off the end, the view jumps to the last page and the new last
		// item is selected; e.g. 5 items, 3 visible, selected 4, removing index 4 gives itemCount
		// 4, topIndex 1, selected 3.
		if (selected >= itemCount) {
			if (itemCount > 0) {
				topIndex = (itemCount - visibleCount > 0) ? 
						(itemCount - visibleCount) : 0;
				selected = (selected == itemCount) ? (itemCount - 1) : itemCount;
			} else
				selected = -1;
		}
	}
	
	/**
	 * Removes from the front one at a time, so a list that had items ends with selected at -1.
	 */
	protected final synchronized void clearItems() {
		for (int i = getItemCount(); i > 0; i--)
			removeItem(0);
		repaint();
	}
	
	protected final synchronized void insertItem(int index, String title,
			String subtitle, Image badge, Image icon) {
		items.insertElementAt(new ListItem2(this, title, subtitle, badge, icon), index);
		if (selected == -1)
			selected = itemCount;
		itemCount++;
		// Scrolls down one row when the selection now sits just past the visible window.
		if (topIndex + visibleCount <= selected)
			topIndex++;
		repaint();
	}
	
	/**
	 * All four fields are replaced, so passing null clears a badge or icon.
	 */
	protected final synchronized void updateItem(int index, String title,
			String subtitle, Image badge, Image icon) {
		if (getItemCount() == 0 || index < 0 || index >= getItemCount())
			return;
		ListItem2 item = (ListItem2)items.elementAt(index);
		item.setTitle(title);
		item.setSubtitle(subtitle);
		item.setBadge(badge);
		item.setIcon(icon);
		repaint();
	}
	
	/**
	 * Height divided by the row pitch (small bold font height + 5); layout 2 uses a pitch of at
	 * least 30 and the cached height. E.g. height 300 and a 15 px font: pitch 20 gives 15 rows,
	 * while layout 2 uses 30 and gets 10.
	 */
	public final synchronized void recalcVisibleItems() {
		visibleCount = (layoutMode == 2) ? 
				height / Math.max(30, Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
					Font.SIZE_SMALL).getHeight() + 5) :
				getHeight() / (Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, 
					Font.SIZE_SMALL).getHeight() + 5);
	}
	
	public final synchronized int getVisibleItems() {
		return visibleCount;
	}
	
	protected void showNotify() {
		repaint();
	}

    /**
     * Subtracting the bottom bar here makes every layout calculation that calls this leave room
     * for it.
     */
    public int getHeight() {
        int res = super.getHeight();
        if (bottomBar != null)
            res -= bottomBar.getHeight();
        return res;
    }

    /**
     * Cached width and height are refreshed on each paint, so the row arithmetic that follows uses
     * the current size.
     */
    public void paint(Graphics graphics) {
    	height = getHeight();
        width = getWidth();
        graphics.setColor(0x00FFFFFF);
        graphics.fillRect(0, 0, width, height);
        graphics.setColor(textColor);
        graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        graphics.drawString(title, 2, 1, Graphics.TOP | Graphics.LEFT);
        graphics.drawLine(0, lineHeight + 1, width, lineHeight + 1);
        paintWithScrollbar(selected, graphics);
    	IMLoader.isTrialMode();
    }

    /**
     * A visible subtitle takes a row of its own, and indent counts those extra rows so each later
     * title moves down; e.g. item 0 with a subtitle puts item 1's title on screen row 2.
     */
    protected void paintItems(int selected, Graphics graphics) {
    	graphics.setFont(Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM));
    	graphics.setColor(backgroundColor);
    	// Indented layouts leave a 4 px strip at the left unfilled.
    	int offset = (indented) ? 4 : 0;
        graphics.fillRect(offset, lineHeight + 2, width - offset, height - (lineHeight + 2));
        Vector itemsToDraw = collectVisibleItems();
        drawnCount = itemsToDraw.size();
        int indent = 0;
        for (int i = 0; i < drawnCount; i++) {
        	ListItem2 item;
        	item = (ListItem2)itemsToDraw.elementAt(i);
        	paintItemText(graphics, item.getDisplayTitle(), i + indent, 
					textColor, textInset);
        	paintItemIcons(selected, i, i + indent, graphics);
        	String subtitle = item.getVisibleSubtitle();
        	if (subtitle != null) {
        		indent++;
        		paintItemText(graphics, subtitle, i + indent, 
						textColor, textInset);	
        	}
        }
    }
    
    /**
     * Text is cut to width - 23 with an ellipsis. Only the LEFT (4) and HCENTER (1) anchors draw
     * anything, and callers pass textInset, which is 4 by default.
     */
    private void paintItemText(Graphics graphics, String text, int i, int color, int anchor) {
        String itemText = TextUtil.truncateWithEllipsis(graphics.getFont(), text, width - 23);
    	if (anchor == Graphics.LEFT) {
            graphics.setColor(color);
            // Row top = list top + an eighth of a row as padding + row times pitch; e.g. height
            // 320, lineHeight 18, visibleCount 10 gives 20 + 4 + row * 30.
            int textY = lineHeight + 2 + (height / (8 * visibleCount)) 
					+ (i * ((height - (lineHeight + 2)) / visibleCount));
            graphics.drawString(itemText, 23 + graphics.getFont().charWidth('*'), 
            		textY, anchor | Graphics.TOP);
    		// The untruncated text is looked up as a contact, and one with unread messages gets a
    		// red asterisk at x 23, just left of the shifted text.
    		if (IMLoader.getItemStore().containsKey(text) 
    				&& IMLoader.getItemStore().getContact(text).hasUnread()) {
    			graphics.setColor(0x00FF0000);
    			graphics.drawString("*", 23, 
                		textY, anchor | Graphics.TOP);
    		}
    	}
        if (anchor == Graphics.HCENTER) {
            graphics.setColor(color);
            graphics.drawString(itemText, width / 2 + 8, 
            		lineHeight + 2 + (height / (8 * visibleCount)) 
					+ (i * ((height - (lineHeight + 2)) / visibleCount)), 
                    anchor | Graphics.TOP);
        }        
    }
    
    /**
     * Anchor 3 is HCENTER | VCENTER, so images are centred vertically in their row. i is the item
     * and row the screen row of its title.
     */
    private void paintItemIcons(int selected, int i, int row, Graphics graphics)
    {
        // i counts from topIndex, the same order in which collectVisibleItems gathered the rows.
        if (topIndex + i < itemCount)
            if (items.elementAt(topIndex + i) != null)
            {
                Image badge = ((ListItem2)items.elementAt(topIndex + i)).getBadge();
                Image icon = ((ListItem2)items.elementAt(topIndex + i)).getIcon();
                int vOffset = lineHeight + 2 + (row * ((height - (lineHeight + 2)) / visibleCount));
                int vLen = 1 * (height - (lineHeight + 2)) / visibleCount;
                if (badge != null)
                    graphics.drawImage(badge, (layoutMode == 1) ? (primaryIndent + 1) : (secondaryIndent), vOffset + (vLen / 2),  3);
                
                if (icon != null)
                    graphics.drawImage(icon, width - icon.getWidth(), vOffset + (vLen / 2), 3);
            }
    }

    /**
     * Gathers items from topIndex until their summed heights reach getHeight() - lineHeight,
     * keeping the row that crosses the limit; e.g. 100 px and 30 px rows gives four rows and sets
     * overflowed. An exception, such as a null image read in getItemHeight, ends the scan and
     * returns the rows gathered so far.
     */
    protected final Vector collectVisibleItems() {
    	Vector toDraw = new Vector();
    	try {
    		overflowed = false;
	    	int availableSize = getHeight() - lineHeight;
	    	int totalSize = 0;
	    	for (int i = topIndex; i < items.size(); i++) {
	    		ListItem2 item = (ListItem2)items.elementAt(i);
	    		totalSize += item.getItemHeight();
	    		toDraw.addElement(item);
	    		if (totalSize >= availableSize) {
	    			overflowed = true;
	    			break;
	    		}
	    	}
		} catch (Exception e) {
			return toDraw;
		}
		return toDraw;
	}

	protected synchronized void paintWithScrollbar(int selected, 
			Graphics graphics) {
		// An empty list skips all item drawing, including the background fill.
		if (getItemCount() == 0)
			return;
		try {
			paintItems(selected, graphics);
			// The base needsScrollbar returns false, so only a subclass that overrides it gets a
			// bar.
			if (needsScrollbar()) {
				// Offset scales selected over the track; e.g. height 220, lineHeight 20, 10 drawn
				// rows, 19 items, selected 9: 190 * 9 / 19 = 90, and the thumb is 188 / 19 = 9 px.
				scrollOffset = (height - lineHeight - drawnCount) * selected / getItemCount();
				int thumbHeight;
				thumbHeight = (height - lineHeight - 2 - drawnCount) 
						/ getItemCount();
				// The thumb is at least 4 px tall, and when it would be taller than half the
				// height no bar is drawn.
				if (thumbHeight < 4)
					thumbHeight = 4;
				else if (thumbHeight > height / 2)
					return;
				graphics.setColor(textColor);
				graphics.drawLine(2, lineHeight + 2, 2, height - 2);
				graphics.drawRect(1, lineHeight + 2 + scrollOffset, 2, thumbHeight);
			}
		} catch (Exception e) {
			
		}
	}

    protected boolean needsScrollbar() {
    	return false;
    }
    
    public final void setTextInset(int ti) {
    	textInset = 1;
    }
    
    public final void setTitle(String title) {
        this.title = title;
        repaint();
    }
    
    public final synchronized int getSelected() {
        return selected;
    }
    
    /**
     * Out-of-range values are ignored. Index 0 resets the view; otherwise the selection steps
     * forward one at a time, wrapping from the last item to 0, and topIndex follows each time it
     * passes the window's bottom. E.g. visibleCount 5, topIndex 0, selected 2, target 6: topIndex
     * becomes 1 at 5 and 2 at 6.
     */
    public final synchronized void setSelected(int sel) {
        if (sel > getItemCount() - 1 || sel < 0) {
            return;
        }
        if (sel == 0) {
        	selected = sel;
        	topIndex = 0;
        } else {
        	while (selected != sel) {
        		if (selected == itemCount - 1) {
        			selected = 0;
        			topIndex = 0;
        		} else
        			selected++;
        		if (selected == topIndex + visibleCount)
        			topIndex++;
        	} 
        }
        repaint();
    }
    
    /**
     * Null is dropped; duplicates stay and are notified once per registration.
     */
    public final void addListener(SelectionListener listsel) {
    	if (listsel == null) {
    		return;
    	}
    	listeners.addElement(listsel);
    }
    
    public final void removeListener(SelectionListener listsel) {
    	listeners.removeElement(listsel);
    }
    
    public synchronized void keyPressed(int keyCode) {    	
    	// On platforms whose name starts with "SE", key code -11 also calls onMenuKey before the
    	// normal handling.
    	if (IMLoader.getInstance().platformName != null 
    			&& IMLoader.getInstance().platformName.startsWith("SE") 
    			&& keyCode == -11)
    		onMenuKey();
    	int act;
    	// Keys the device cannot map to a game action are ignored.
    	try {
    		act = getGameAction(keyCode);
    	} catch (Exception e) {
    		return;
    	}
        // Game-action moves notify at once; raw codes -39 and -38 instead schedule
        // onSelectionChanged 500 ms later, and only when no timer is already pending.
        if (act == DOWN || keyCode == -39) {
        	moveDown();
            if (keyCode == -39) {
            	if (repeatTimer == null)
            		startRepeatTimer();
            } else
            	onSelectionChanged();
            repaint();
            return;
        }
        if (act == UP || keyCode == -38) {
        	moveUp();
            if (keyCode == -38) {
            	if (repeatTimer == null)
            		startRepeatTimer();
            } else
            	onSelectionChanged();
            repaint();
            return;
        }
        // Pages up by the selection's distance from the top row, or by visibleCount - 2 when it is
        // on the top row, stopping at index 0.
        if (act == LEFT) {
        	int num = getVisibleItems() - 2;
        	if (getSelected() > topIndex)
        		num = getSelected() - topIndex;
        	for (int i = 0; i < num; i++)
        		if (getSelected() > 0)
                    moveUp();
            repaint();
        	return;
        }
        if (act == RIGHT) {
        	pageDown();
            repaint();
        	return;
        }
        // An enabled bottom bar takes the fire key; otherwise every listener gets the selected
        // index.
        if (act == FIRE || keyCode == -42) {
            if (bottomBar != null && bottomBar.isEnabled()) {
                bottomBar.openUrl();
            	return;
            }
            if (getItemCount() <= 0) {
            	return;
            }
            for (int i = 0; i < listeners.size(); i++) { 
            	SelectionListener listsel = (SelectionListener)listeners.elementAt(i);
            	listsel.onItemSelected(selected);
            }
        }
    }

    public void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    /**
     * Releasing any arrow reports the final selection, including after deferred repeat moves.
     */
    public void keyReleased(int keyCode) {
        int act = getGameAction(keyCode);
        if (act == DOWN || act == UP || act == LEFT || act == RIGHT) {
        	onSelectionChanged();
        }
    }
    
    /**
     * Any running timer is cancelled first, so at most one DelayedActionTask is pending.
     */
    private void startRepeatTimer() {
    	if (repeatTimer != null)
			try {
				repeatTimer.cancel();
			} catch (Exception e) {}
		repeatTimer = new Timer();
		repeatTimer.schedule(new DelayedActionTask(this), 500L);
    }
    
    /**
     * Gives the display title, which for extended items can include the subtitle.
     */
    public final synchronized String getItemText(int index) {
        return ((ListItem2)items.elementAt(index)).getDisplayTitle();
    }
    
	public final synchronized int getItemCount() {
		return itemCount;
	}
	
	/**
	 * Moves down visibleCount - 1 rows (one fewer with bit 4), reduced by the selection's offset
	 * from the top when that is smaller, and stops at the last item; e.g. visibleCount 8, mode 1,
	 * topIndex 10, selected 12 gives 7 - 2 = 5 steps.
	 */
	protected final void pageDown() {
    	int num = 0;
    	if ((layoutMode & 4) != 0)
    		num = 1;
    	num = getVisibleItems() - 1 - num;
    	if (getSelected() < topIndex + num)
    		num -= getSelected() - topIndex;
    	for (int i = 0; i < num; i++)
    		if (getSelected() < itemCount - 1)
                moveDown();
	}
	
	private void moveUp() {
		int visible = itemCount;
		visible = collectVisibleItems().size();
		// Leaving an enabled bottom bar puts the selection on the last drawn row instead of moving
		// up.
		if (bottomBar != null) {
			if (bottomBar.isEnabled()) {
				selected = topIndex + visible - 1;
				bottomBar.setEnabled(false);
				return;
			} else
				bottomBar.setEnabled(false);
		}
		if (getItemCount() <= 1)
			return;
		// Wrapping to the last item on a list longer than the drawn rows sets topIndex so that
		// visible - 1 items remain; e.g. 20 items and 8 drawn rows gives topIndex 13.
		if (selected == 0) {
			if (!canWrap())
				return;
			selected = itemCount - 1;
			topIndex = 0;
			if (itemCount <= visible) 
				return;
			if (selected >= topIndex + visible - 1)
				topIndex = itemCount - visible + 1;
		} else
			selected--;
		// Scrolls up when the selection moves just above the top row.
		if (selected == topIndex - 1)
			topIndex--;
		// Keeps the selection within the drawn rows.
		if (selected > topIndex + visible - 1) {
			selected = topIndex + visible - 1;
		}	
	}
	
	private void moveDown() {
		if (getItemCount() <= 1)
			return;
		// At the last item: with wrapping off, the bottom bar is enabled and the selection stays;
		// otherwise it wraps to the top.
		if (selected >= itemCount - 1) {
			if (!canWrap()) {
	            if (bottomBar != null)
	                bottomBar.setEnabled(true);
				return;
			}
			selected = 0;
			topIndex = 0;
		} else
			selected++;
		int visible = selected;
		Vector drawnItems = collectVisibleItems();
		visible = drawnItems.size();
		drawnItems.elementAt(visible - 1);
		// When the selection reaches the last drawn row and not all items fit, topIndex becomes
		// selected - visible + 2, so the selection sits second from the bottom; e.g. 6 drawn rows,
		// selected 5, topIndex 0 gives topIndex 1. Moving onto the last item scrolls only when the
		// rows overflowed.
		if (selected >= topIndex + visible - 1
				&& visible < itemCount) {
			if (selected != itemCount - 1 || overflowed)
				topIndex = selected - visible + 2;
		}
	}

    /**
     * Hook for subclasses; the base version does nothing.
     */
    public void onSelectionChanged() {
    }
    
    public void onMenuKey() {
    	
    }

	/**
	 * Returns true in both branches, so wrapping is on unless a subclass overrides this.
	 */
	protected boolean canWrap() {
		return (IMLoader.isTrialMode()) ? true : true;
	}
	
	/**
	 * Does nothing unless syncing; then, for each contact key the sync manager holds, it opens an
	 * unread chat when that contact is reported stale.
	 */
	public static void purgeStaleEntries() {
		if (IMLoader.getInstance().getSyncManager().isSyncing()) {
			Enumeration keys = IMLoader.getInstance().getSyncManager().getContacts().keys();
			while (keys.hasMoreElements()) {
				String key = (String)keys.nextElement();
				Contact contact = IMLoader.getItemStore().getContact(key);
				if (IMLoader.getInstance().getSyncManager().isStale(contact))
					IMLoader.getInstance().getSyncManager().openUnreadChat(contact);
			}
		}
	}
	
	/**
	 * Lets DelayedActionTask drop the screen's timer reference, so the next repeat key can start a
	 * new timer.
	 */
	static Timer clearRepeatTimer(ItemListScreen screen, Timer timer)
	{
		screen.repeatTimer = null;
		return null;
	}
	/**
	 * Read by moveDown to decide whether moving onto the last item scrolls.
	 */
	private boolean overflowed;
	private int dragStartY;
	/**
	 * 0x01 marks a press and drag steps add 0x08 or 0x02, so pointerReleased treats only an
	 * undragged press as a tap.
	 */
	private byte pointerState;
    /**
     * Each 30 px of vertical drag since the last step acts as one DOWN or UP press and resets the
     * drag origin.
     */
    protected void pointerDragged(int x, int y) {
       	int deltaY = y - dragStartY;
       	if (deltaY > 30) {
        	pointerState |= 0x08;
        	keyPressed(getKeyCode(DOWN));
        	dragStartY = y;
        } else if (deltaY < -30) {
        	pointerState |= 0x02;
        	keyPressed(getKeyCode(UP));
        	dragStartY = y;
        }
    }

    protected void pointerPressed(int x, int y) {
    	dragStartY = y;
    	pointerState = 0x01;
    }

    protected void pointerReleased(int x, int y) {
    	// Only a press with no drag step acts as a tap.
    	if (pointerState == 0x01) {
        	// In the title bar, only a tap between 25 and 2 px from the main view's right edge
        	// does anything: it runs purgeStaleEntries.
        	if (y <= lineHeight + 2) {
        		if (x >= IMLoader.getMainView().getWidth() - 25
        				&& x <= IMLoader.getMainView().getWidth() - 2)
        			purgeStaleEntries();
        		return;
        	}
        	// Taps below the list area go to the bottom bar.
        	if (bottomBar != null && y > height) {
        		bottomBar.openUrl();
        		return;
        	}
			// From x 7 on, the tapped row is found by summing row heights from topIndex; tapping
			// the selected row fires it, and any other row is selected without changing the scroll
			// position.
			if (x >= 7) {
				int offset = y - (lineHeight + 2);
				// find the item under the pointer, starting at the top visible one
				int newSelected = 0;
				int size = 0;
				for (int i = topIndex; i < items.size(); i++) {
					size += ((ListItem2)items.elementAt(i)).getItemHeight();
					if (size > offset) {
						newSelected = i;
						break;
					}					
				}
				// A tap below the last row keeps the selection, so it then fires the selected row.
				newSelected = (size > offset) ? newSelected : selected;
				if (getSelected() == newSelected) 
					keyPressed(getKeyCode(FIRE));
				else {
					// setSelected may scroll, so topIndex is saved and restored around it.
					int topIndex = this.topIndex;
					setSelected(newSelected);
					this.topIndex = topIndex;
				}
			} else if (y < scrollOffset + (lineHeight + 2)) {
				// When the selection is on the top row, it jumps back visibleCount - 1 rows (not
				// below 0) and that row becomes the top; otherwise the top row is selected.
				if (getSelected() == topIndex) {
					int num = topIndex - getVisibleItems() + 1;
					int target = num < 0 ? 0 : num;
					setSelected(target);
					topIndex = target;
				} else {
					setSelected(topIndex);
					topIndex = getSelected();
				}
			} else if (y > scrollOffset + (lineHeight + 2)) {
				// Advances by visibleCount - 1, clamped to the last item.
				int num = getSelected() + getVisibleItems() - 1;	
				setSelected(num >= getItemCount() ? getItemCount() - 1 : num);
			}
		}
		// Runs after every release, whether or not it was a tap.
		onSelectionChanged();
    }
}
