/*
 * Builds modal dialogs and shows them as screen layers: alerts with a single OK softkey,
 * two-button choices, and progress panels with a Cancel softkey. Each dialog pairs its layer with
 * a SoftkeyScreen whose handler is the dialog. When test gets a nonzero softkey id, it passes that
 * id to the DialogListener and, unless the listener returns false, dismisses the dialog. The
 * blocking helpers pump events and frames on the caller's thread until the listener records an id
 * or the dialog is hidden, and then return that id.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Layer drawn over the game view, with a SoftkeyScreen holding its softkeys. The two are added and
 * removed together unless noSoftkeys is set.
 */
public class Dialog extends WidgetContainer implements SoftkeyHandler
{
	public Navigator content;
	public byte iconType;
	private DialogListener callback;
	public SoftkeyScreen softkeys;
	public ScreenManager screenManager;
	public boolean noSoftkeys = false;

	public static Dialog show(String title, String body, byte iconType)
	{
		return showWithCallback(title, body, iconType, null);
	}

	public static Dialog showWithCallback(String title, String body, byte iconType,
		DialogListener listener)
	{
		return Dialog.createAlert(false, title, body, iconType, listener);
	}

	public static byte showChoice(String title, String message, byte leftButton, byte rightButton)
	{
		// Choice dialogs always use icon type 2. The returned byte is the id of the chosen
		// softkey, for example 3 when a Yes button passed as leftButton is pressed.
		return Dialog.showChoiceBlocking(title, message, ((byte) 2), leftButton, rightButton);
	}

	public static byte showChoiceBlocking(String title, String body, byte icon, byte leftButton,
		byte rightButton)
	{
		// An anonymous listener can only capture final locals, so the answer goes into a mutable
		// holder; 0 means no answer yet.
		final Dialog.ResultHolder holder = new Dialog.ResultHolder();
		final Dialog dialog = Dialog.create(title, body, icon, leftButton, rightButton,
			new DialogListener()
			{
				public final boolean onEvent(Dialog sender, byte action)
				{
					holder.result = action;
					// Returning true lets test dismiss the dialog, which hides it and so ends the
					// wait loop.
					return true;
				}
			});
		GameView view = ScreenManager.getInstance().canvas;
		// Runs queued input and timer tasks and waits a frame on this thread, so the dialog can be
		// answered while the caller is blocked. If the dialog is hidden without an answer, the
		// loop also ends and 0 is returned.
		do
		{
			view.flushEvents();
			AlphaRenderer.waitFrame();
			if (!dialog.visible)
			{
				break;
			}
		}
		while (holder.result == 0);
		AlphaRenderer.waitFrame();
		return holder.result;
	}

	public static int showAndGetResult(String title, String body, byte iconType)
	{
		return Dialog.runBlocking(false, title, body, iconType);
	}

	public static void showAsync(String title, String body, byte iconType)
	{
		Dialog.createAlert(true, title, body, iconType, null);
	}

	/**
	 * silent reaches createAlert, which then removes the padding and realigns the body text.
	 */
	private static byte runBlocking(boolean silent, String title, String body, byte iconType)
	{
		final Dialog.ResultHolder holder = new Dialog.ResultHolder();
		final Dialog dialog = Dialog.createAlert(silent, title, body, iconType,
			new DialogListener()
				{
					public final boolean onEvent(Dialog sender, byte action)
					{
						holder.result = action;
						return true;
					}
				});
		GameView view = ScreenManager.getInstance().canvas;
		do
		{
			view.flushEvents();
			AlphaRenderer.waitFrame();
			if (!dialog.visible)
			{
				break;
			}
		}
		while (holder.result == 0);
		AlphaRenderer.waitFrame();
		return holder.result;
	}

	private static Dialog createAlert(boolean silent, String title, String body, byte iconType,
		DialogListener listener)
	{
		DualFieldItem container = new DualFieldItem(title, body, iconType, listener);
		// Alerts get only the OK softkey, id 1, so a blocking alert returns 1 when it is
		// confirmed.
		container.softkeys.leftSoftkeyId = 1;
		container.softkeys.leftSoftkey.caption = Dialog.getButtonLabel((byte) 1);
		if (silent)
		{
			container.titleField.padding = 0;
			container.bodyField.padding = 0;
			container.bodyField.cursor.col = 0;
			container.bodyField.contentAlignY = 1;
		}
		container.attach();
		return container;
	}

	public static Dialog create(String title, String body, byte iconType, byte leftButton,
		byte rightButton, DialogListener listener)
	{
		Dialog container = new DualFieldItem(title, body, iconType, listener);
		// Each button byte is both the softkey id reported to the listener and the key that
		// getButtonLabel turns into a caption; 0 gives an empty caption.
		container.softkeys.leftSoftkeyId = leftButton;
		container.softkeys.leftSoftkey.caption = Dialog.getButtonLabel(leftButton);
		container.softkeys.rightSoftkeyId = rightButton;
		container.softkeys.rightSoftkey.caption = Dialog.getButtonLabel(rightButton);
		container.callback = listener;
		container.attach();
		return container;
	}

	public static HeaderPanel createProgressHeader(DialogListener listener)
	{
		return (HeaderPanel) Dialog.prepareProgress(new HeaderPanel(listener));
	}

	public static CenteredPopup createProgressPopup(DialogListener listener)
	{
		return (CenteredPopup) Dialog.prepareProgress(new CenteredPopup(listener));
	}

	private static RollingPanel prepareProgress(RollingPanel panel)
	{
		// Progress panels get only a right Cancel softkey, id 5.
		panel.softkeys.rightSoftkeyId = 5;
		panel.softkeys.rightSoftkey.caption = Dialog.getButtonLabel((byte) 5);
		panel.attach();
		return panel;
	}

	public Dialog(byte iconType, DialogListener callback)
	{
		super(null, false);
		this.visible = false;
		this.focusable = false;
		this.iconType = iconType;
		this.callback = callback;
		this.screenManager = ScreenManager.getInstance();
		this.softkeys = new SoftkeyScreen();
		this.softkeys.handler = this;
		// Width leaves 10 pixels, and height is two thirds with the division done first. On a
		// 240x320 view this gives 230 by 212 at x 5, with the bottom edge on the top of the
		// softkey bar.
		this.bounds.size.x = this.screenManager.canvas.getViewWidth() - 10;
		this.bounds.size.y = this.screenManager.canvas.getViewHeight() / 3 * 2;
		this.bounds.position.x = (this.screenManager.canvas.getViewWidth() - this.bounds.size.x) / 2;
		this.bounds.position.y = (this.softkeys.bounds.position.y - this.bounds.size.y);
		this.padding = 5;
		this.borderWidth = 0;
	}

	public static Image getIcon(byte iconType)
	{
		Image icon = null;
		// Icons sit side by side in a strip of 22-pixel tiles, and type n takes the tile at x (n -
		// 1) * 22, so type 3 starts at x 44. Type 0 or a failed load gives null.
		if (iconType != 0)
		{
			try
			{
				Image i = Image.createImage("/mb_icons_22x22.png");
				icon = Image.createImage(i, (iconType - 1) * 22, 0, 22, 22,
					0);
			}
			catch (Throwable t)
			{
			}
		}
		return icon;
	}

	public static String getButtonLabel(byte buttonType)
	{
		String labelText = null;
		// An id outside 0 to 16 leaves the label null.
		switch (buttonType)
		{
			case 0:
				labelText = "";
				break;
			case 1:
				labelText = Localizer.getText("OK");
				break;
			case 2:
				labelText = Localizer.getText("SELECT");
				break;
			case 3:
				labelText = Localizer.getText("YES");
				break;
			case 4:
				labelText = Localizer.getText("NO");
				break;
			case 5:
				labelText = Localizer.getText("CANCEL");
				break;
			case 6:
				labelText = Localizer.getText("EXIT");
				break;
			case 7:
				labelText = Localizer.getText("OUT");
				break;
			case 8:
				labelText = Localizer.getText("ENTER");
				break;
			case 9:
				labelText = Localizer.getText("OPEN");
				break;
			case 10:
				labelText = Localizer.getText("EDIT");
				break;
			case 11:
				labelText = Localizer.getText("MENU");
				break;
			case 12:
				labelText = Localizer.getText("BACK");
				break;
			case 13:
				labelText = Localizer.getText("GOTO");
				break;
			case 14:
				labelText = Localizer.getText("CALL");
				break;
			case 15:
				labelText = Localizer.getText("RETRY");
				break;
			case 16:
				labelText = Localizer.getText("RESTART");
		}
		return labelText;
	}

	/**
	 * A nonzero softkeyId comes from a softkey. On action 0 the dialog closes unless the
	 * callback returns false. Key 20 (Back) never reaches handleKey.
	 */
	public final boolean test(byte action, byte key, int softkeyId)
	{
		boolean ack = false;
		if (softkeyId != 0)
		{
			if (action == 0)
			{
				// The softkey id is passed as the action byte, and this is the value the blocking
				// helpers return.
				if (this.callback == null || this.callback.onEvent(this, (byte) softkeyId) == true)
				{
					this.dismiss();
					ack = true;
				}
			}
		}
		else if (key != 20)
		{
			ack = this.handleKey(action, key);
		}

		return ack;
	}

	public void attach()
	{
		// Both layers are laid out before they are added. Drawing stays suspended meanwhile, so
		// the dialog and its softkeys appear together in the single flush done by
		// resumeDraw(true).
		this.onLayout();
		this.softkeys.onLayout();
		this.screenManager.canvas.suspendDraw();
		this.visible = true;
		this.screenManager.addLayer(this);
		if (!this.noSoftkeys)
		{
			this.screenManager.addLayer(this.softkeys);
		}
		this.screenManager.canvas.resumeDraw(true);
	}

	public void dismiss()
	{
		// Reverses attach: the layers are removed in the opposite order. Clearing visible is what
		// ends the blocking wait loops, and the onRemove hooks run after the screen has been
		// flushed.
		this.screenManager.canvas.suspendDraw();
		if (!this.noSoftkeys)
		{
			ScreenManager.removeLayer(this.softkeys);
		}
		ScreenManager.removeLayer(this);
		this.visible = false;
		this.screenManager.canvas.resumeDraw(true);
		this.softkeys.onRemove();
		this.onRemove();
	}

	private static class ResultHolder
	{
		public byte result = 0;

		ResultHolder()
		{
		}
	}
}
