package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;

/**
 * The command-hint layer of a page (Navigator.commandLayer): up to three HintPopup captions along the
 * bottom edge, one per alignment (1 left, 2 centre, 3 right). The left and right hints answer the
 * softkeys (6 and 7) and taps; the owner of a hint is activated, and the Menu hint (label 11,
 * no owner) opens the options menu.
 */
public final class LayerSet
{
	private Navigator page;
	private HintPopup[] commands = new HintPopup[4];
	/** Per slot, the hint the shown one covers. */
	private HintPopup[] covered = new HintPopup[4];
	/** HintPopup -> the UiNode that created it. */
	private Hashtable owners = new Hashtable();

	public LayerSet(Navigator page)
	{
		this.page = page;
	}

	public final HintPopup createCommand(byte align, byte labelId, String text, UiNode owner)
	{
		HintPopup command = new HintPopup(this.page, owner);
		command.alignment = align;
		command.labelId = labelId;
		command.text = text;
		if (owner != null)
		{
			this.owners.put(command, owner);
		}
		this.addCommand(command);
		return command;
	}

	/**
	 * A hint covering another in its slot (e.g. a pressed image's OUT over the Menu) keeps it, and
	 * gives it back when removed. Hints have no backdrop, so the page is repainted under them.
	 */
	public final void addCommand(HintPopup command)
	{
		int slot = slotOf(command);
		HintPopup old = this.commands[slot];
		if (old != null && old != command)
		{
			this.covered[slot] = old;
		}
		this.commands[slot] = command;
		command.attach(this.page);
		if (this.page.active)
		{
			if (old != null && old != command)
			{
				this.page.repaintRect(true, old.getBounds(), true);
			}
			this.page.repaintRect(true, command.getBounds(), true);
		}
	}

	public final void removeCommand(HintPopup command)
	{
		int slot = slotOf(command);
		if (this.covered[slot] == command)
		{
			this.covered[slot] = null;
		}
		if (this.commands[slot] == command)
		{
			this.commands[slot] = this.covered[slot];
			this.covered[slot] = null;
			if (this.page.active)
			{
				this.page.repaintRect(true, command.getBounds(), true);
				if (this.commands[slot] != null)
				{
					this.page.repaintRect(true, this.commands[slot].getBounds(), true);
				}
			}
		}
	}

	/** Drops all hints; the page is being resized or rebuilt. */
	public final void reset()
	{
		for (int i = 0; i < this.commands.length; i++)
		{
			this.commands[i] = null;
			this.covered[i] = null;
		}
	}

	public final void paint(Graphics g, int x, int y)
	{
		for (int i = 0; i < this.commands.length; i++)
		{
			HintPopup command = this.commands[i];
			if (isShown(command))
			{
				command.paint(g, x + command.bounds.position.x, y + command.bounds.position.y,
					command.bounds.size.x, command.bounds.size.y, true);
			}
		}
	}

	/** True while a hint with this alignment (1 left, 2 centre, 3 right) is shown. */
	public final boolean hasCommand(byte align)
	{
		return isShown(this.commands[align]);
	}

	/** A softkey press (key 6 left, 7 right) activates the owner of the hint on that side. */
	public final boolean forwardCommand(byte type, byte key)
	{
		HintPopup command = null;
		if (key == 6)
		{
			command = this.commands[1];
		}
		else if (key == 7)
		{
			command = this.commands[3];
		}
		return this.fire(command, type);
	}

	/** A tap on a shown hint activates its owner on release (type 2). */
	public final boolean onPress(byte type, int x, int y)
	{
		for (int i = 0; i < this.commands.length; i++)
		{
			HintPopup command = this.commands[i];
			if (command != null && command.bounds.contains(x, y))
			{
				return this.fire(command, type == 2 ? (byte) 0 : (byte) -1);
			}
		}
		return false;
	}

	/** A hint shows while its command is enabled (no layer over the page, input not locked). */
	private static boolean isShown(HintPopup command)
	{
		return command != null && ScreenManager.getInstance().isCommandEnabled(command.labelId);
	}

	/**
	 * The owner carries out the command (handleCommand, e.g. a pressed image lets go) or, when it
	 * declines, is activated.
	 */
	private boolean fire(HintPopup command, byte type)
	{
		if (!isShown(command))
		{
			return false;
		}
		UiNode owner = (UiNode) this.owners.get(command);
		if (type == 0 && owner != null && !owner.handleCommand(command))
		{
			owner.onActivate();
		}
		else if (type == 0 && owner == null && command.labelId == 11)
		{
			// The page's own Menu hint has no owner.
			ScreenManager.getInstance().showMenu();
		}
		return true;
	}

	private static int slotOf(HintPopup command)
	{
		return command.alignment >= 1 && command.alignment <= 3 ? command.alignment : 1;
	}
}
