/*
 * Sends one text message, asking the user only for the values not passed to open. Each missing
 * value gets a TextBox, kept in order in screens, with the message before the number; screenIndex
 * walks through them as OK and Back are pressed. Moving past the last screen starts a send thread
 * and shows returnScreen again, while Back from the first screen abandons the send. The send
 * thread sends, closes the connection and calls reset, then reports the outcome to the owner on
 * another new thread. open must run before commandAction, since it creates the commands and boxes
 * that commandAction compares against.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.TextMessage;

/**
 * SMS发送程序
 */
public final class SmsSender implements CommandListener, Runnable {
	/**
	 * Result codes for notifyResult; only RESULT_ERROR and RESULT_SENT reach the owner.
	 */
	private static final byte RESULT_PENDING = 0;
	private static final byte RESULT_ERROR = 1;
	private static final byte RESULT_SENT = 2;

	/**
	 * These two strings become the initial text of the number box and the message box.
	 */
	public String numberText  = null; //历史记录的电话号码，为空表示不参考
	public String messageText = null; //历史记录的短消息正文，为空表示不参考
	
	public String messagePrompt; //正文提示信息
	public String numberPrompt; //号码提示信息

	public String okLabel;
	public String backLabel;

	private Command backCommand;
	private Command okCommand;

	private TextBox messageBox;
	private TextBox numberBox;

	private Display display;
	private ScreenManager owner;
	private Displayable returnScreen;

	/**
	 * Null after reset, which runs when a send ends and when the user abandons one.
	 */
	public Vector screens;
	public byte screenIndex = 0;
	private Thread sendThread;
	public boolean active;

	public String phoneNumber;
	private String messageBody;

	//**********************************************************
	// 构造函数
	//**********************************************************
	public SmsSender(Display display, Displayable returnScreen) {
		this.numberText = null;
		this.messageText = null;
		this.messagePrompt = "Enter message:";
		this.numberPrompt = "Enter number:";
		this.okLabel = "OK";
		this.backLabel= "Back";
		//
		this.display = display;
		this.returnScreen = returnScreen;
	}

	/**
	 * 发送短消息
	 * @param	number	电话号码
	 * @param	body	短消息正文
	 * @param	owner	持有者
	 */
	public final void open(String number, String body, ScreenManager owner) {

		// A null number means the user is asked for one. A given number must pass isValidNumber:
		// "+4412" passes, while "44-12" throws.
		if (number != null && !isValidNumber( number )) {
			throw new IllegalArgumentException("Illegal phone number");
		}
		// Built afresh on each call because reset nulls the screens and commands.
		screens = new Vector();
		screenIndex = 0;
		this.backCommand    = new Command(backLabel, Command.BACK, 2);
		this.okCommand      = new Command(okLabel, Command.OK, 1);
		//
		this.owner = owner;
		this.messageBody = body;

		if (messageBody == null) {
			this.messageBox = new TextBox(messagePrompt, messageText, 65535, TextField.ANY);
			this.messageBox.addCommand(backCommand);
			this.messageBox.addCommand(okCommand);
			this.messageBox.setCommandListener(this);
			screens.addElement(this.messageBox);
		}else {
			this.messageBox = null;
		}

		phoneNumber = number;
		if (phoneNumber == null) {
			this.numberBox = new TextBox(numberPrompt, numberText, 256, TextField.PHONENUMBER);
			this.numberBox.addCommand(backCommand);
			this.numberBox.addCommand(okCommand);
			this.numberBox.setCommandListener(this);
			screens.addElement(this.numberBox);
		} else {
			this.numberBox = null;
		}
		// Set before showCurrent, whose send thread may end and reset it at once.
		active = true;
		// With both number and body given, screens is empty, so index 0 equals size 0 and sending
		// starts at once.
		showCurrent();
	}
	//**********************************************************
	// 用户命令的动作响应
	//**********************************************************
	public final void commandAction(Command c, Displayable d)  {

		try {
			if (c == backCommand) {
				// Back from index 0 gives -1, which showCurrent treats as abandoning the send.
				screenIndex--;
				showCurrent();

			} else if (c == okCommand) {
				if (d == messageBox) {
					messageBody = messageBox.getString();

				} else if (d == numberBox) {
					String num = numberBox.getString();
					// An empty number is ignored, so the number box stays shown and the index does
					// not advance.
					if (num == null || num.length() == 0) {
						return;
					}
					phoneNumber = num;
				}
				// With both boxes, OK on the message moves to index 1 (the number box), and OK
				// there moves to 2, which equals the size and starts sending.
				screenIndex++;
				//
				showCurrent();
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}
	//**********************************************************
	// 显示当前索引对应的屏幕
	//**********************************************************
	private void showCurrent() {

		// The only index below 0 that can be reached is -1, from Back.
		if (screenIndex < 0 || screenIndex >= screens.size()) {
			//
			if (screenIndex == screens.size()) {
				// Sending runs on its own thread so the command callback can return at once.
				sendThread = new Thread(this);
				sendThread.start();
				// 把控制权交回给发信者 --- 即returnScreen
				display.setCurrent(returnScreen);
			} else {
				// 完全放弃短消息发送，把控制权交回给发信者 --- 即returnScreen
				reset();
				display.setCurrent(returnScreen);
			}
		}else {
			// 设置当前显示为特定索引的屏幕
			display.setCurrent((Displayable)screens.elementAt(screenIndex));
		}
	}
	//**********************************************************
	// 发送短消息线程
	//**********************************************************
	public final void run() {
		MessageConnection conn = null;
		Throwable t = null;
		try {
			// open a connection for sending
			conn = (MessageConnection)Connector.open("sms://:50001",
					Connector.WRITE);

			// create a text message
			TextMessage smsMsg = (TextMessage)conn.newMessage(MessageConnection.TEXT_MESSAGE);
			// The destination comes from the number given to open or typed by the user.
			smsMsg.setAddress("sms://" + phoneNumber);
			smsMsg.setPayloadText(messageBody);
			notifyResult(RESULT_PENDING, null);

			System.out.println("sending sms to: <" + phoneNumber +
					">, msg:<" + messageBody + ">");
			// Any Throwable, Errors included, is caught and later reported through onSmsFailed.
			conn.send(smsMsg);
		} catch (Throwable exc) {
			exc.printStackTrace();
			t = exc;
		}
		// close the connection
		if (conn != null) {
			try {
				// A failure to close is ignored so that the result is still reported.
				conn.close();
			} catch (Throwable th) {
			}
		}
		//
		reset();
		sendThread = null;
		//
		if (t == null) {
			notifyResult(RESULT_SENT, t);
		}
		else {
			notifyResult(RESULT_ERROR, t);
		}
	}
	//**********************************************************
	// 检验电话号码是否合法
	//**********************************************************
	private static boolean isValidNumber(String number) {
		// make chars array from the number string
		char[] chNmbr = number.toCharArray();
		// if there are no chars return false
		if (chNmbr.length == 0) {
			// An empty string is invalid.
			return false;
		}
		// start at char 0 or 1
		int initChar = 0;
		// there may be a '+' at the beginning => allow it
		if (chNmbr[0] == '+') {
			initChar = 1;
		}
		// walk through all the chars starting from initChar
		for (int i = initChar; i < chNmbr.length; i++) {
			// if one of the chars is not a digit return false
			if (!Character.isDigit(chNmbr[i])) {
				return false;
			}
		}
		// return true => the number is valid
		return true;
	}
	//**********************************************************
	// 复位参数以节省内存
	//**********************************************************
	private void reset() {
		//
		messageBox = null;
		numberBox = null;
		backCommand = null;
		okCommand = null;
		if(screens != null) {
			screens.removeAllElements();
			screens = null;
		}
		// Cleared on both a finished send and an abandoned one.
		active = false;
	}
	//**********************************************************
	// 回传短消息的发送的结果信息
	//**********************************************************
	private void notifyResult(final byte result, final Throwable t) {
		final SmsSender s = this;
		// Without an owner, no thread is started and nothing is reported.
		if (owner == null) {
			return;
		}
		(new Thread(new Runnable() {
			public void run() {
				AlphaRenderer.getInstance();
				switch(result) {
				// Unknown codes fall through to the pending case and do nothing.
				default:
				case RESULT_PENDING:
					break;

				case RESULT_ERROR:
					// Hands the owner this sender and the Throwable caught by run.
					owner.onSmsFailed(s, t);
					break;

				case RESULT_SENT:
					owner.onSmsSent();
					break;
				}
			}
		})).start();
	}

}
