package unnamed;

public class ClickableItem extends ItemBase implements TickHandler
{
	public Object data;
	public GameView view;
	private ItemListener listener;

	public ClickableItem(ItemListener listener, Object data, int flags)
	{
		super(null, flags);
		// The item acts as its own key handler. handleKey ignores every key unless a subclass
		// overrides it.
		this.keyHandler = this;
		this.data = data;
		this.listener = listener;
		this.view = ScreenManager.getInstance().canvas;
	}

	public boolean handleKey(int key)
	{
		return false;
	}

	public final void activate()
	{
		// init runs before the listener is told about the activation.
		this.init();
		if (this.listener != null)
		{
			this.listener.onActivate(this);
		}
	}

	public void init()
	{
		NetworkSetup.reset();
		ClientConfig.collectGarbage();
	}
}
