package unnamed;

public class ClickableItem extends ItemBase implements TickHandler
{
	public Object data;
	public GameView view;
	private ItemListener listener;

	public ClickableItem(ItemListener listener, Object data, int period)
	{
		super(null, period);
		// The item acts as its own tick handler. handleTick ignores every tick unless a subclass
		// overrides it.
		this.tickHandler = this;
		this.data = data;
		this.listener = listener;
		this.view = ScreenManager.getInstance().canvas;
	}

	public boolean handleTick(int ticks)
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
