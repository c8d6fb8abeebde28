/*
 * Fires a list screen's selection-changed hook, then clears its repeat timer so another one may be
 * started.
 */
package unnamed;

import java.util.TimerTask;

final class DelayedActionTask extends TimerTask
{
  private final ItemListScreen owner;

  DelayedActionTask(ItemListScreen owner) {
    this.owner = owner;
  }

  public final void run()
  {
    this.owner.onSelectionChanged();
    ItemListScreen.clearRepeatTimer(this.owner, null);
  }
}
