/*
 * MIDlet entry point that keeps the running instance in a static field, builds and starts the
 * AppController on the first startApp, and shuts it down on destroy or Exit. The static helpers
 * reach the display and app properties through that instance, so they need startApp to have run
 * first.
 */
package com.velteto.client;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;

import unnamed.AppController;
import unnamed.Localizer;
import unnamed.ScreenManager;

public class Client extends MIDlet
{
	/**
	 * Set by startApp; static helpers dereference it, so they fail before the first startApp.
	 */
	private static Client inst = null;
	private static String locale = null;

	public AppController controller;
	public Displayable previousDisplay;

	public static Client getInstance()
	{
		return inst;
	}

	public void startApp()
	{
		System.out.println("startApp()");

		// startApp runs again on resume after pauseApp; this check keeps initApp to one run per
		// instance.
		if (inst != this)
		{
			inst = this;
			initApp();
		}
	}

	public void destroyApp(boolean unconditional)
    {
        if (controller != null)
        {
            controller.shutdown();
		}
	}

	public void pauseApp()
	{
	}

	public void sendAppToBackground()
	{
		// The current screen is saved first so bringAppToForeground can restore it; passing null
		// to setCurrent asks the MIDP platform to move the app to the background.
		previousDisplay = Display.getDisplay(this).getCurrent();
		Display.getDisplay(this).setCurrent(null);
	}

	public void bringAppToForeground()
	{
		Displayable disp = Display.getDisplay(this).getCurrent();
		if (disp == null)
		{
			disp = previousDisplay;
		}
		if (disp != null)
		{
			Display.getDisplay(this).setCurrent(disp);
		}
	}

	public static void Exit()
	{
		if (Client.getInstance().controller != null)
		{
			Client.getInstance().controller.shutdown();
		}
		inst.notifyDestroyed();
	}

	public static boolean isClassExist(String className)
	{
		Class cls = null;
		try
 		{
			cls = Class.forName(className);
		}
	    catch (ClassNotFoundException e) {}
		if (cls != null)
		{
			return true;
		}
		return false;
	}

	public static String getDeviceName()
	{
		// Sources are tried in order, and empty values are skipped: the Client-PredefineUAS
		// property (also skipped when none), then microedition.platform, device.model and
		// device.name (each skipped when j2me), then unknown. Example: a property of none and a
		// platform of j2me give the device.model value.
		String devName = Client.getInstance().getAppProperty("Client-PredefineUAS");
		if (devName == null || devName.length() == 0
			|| devName.equalsIgnoreCase("none"))
		{
			devName = System.getProperty("microedition.platform");
		}

		if (devName==null || devName.length()==0 ||
			devName.equalsIgnoreCase("j2me"))
		{
			devName = System.getProperty("device.model");
		}

		if (devName==null || devName.length()==0 ||
			devName.equalsIgnoreCase("j2me"))
		{
			devName = System.getProperty("device.name");
		}

		if (devName==null || devName.length()==0)
		{
			devName = "unknown";
		}
		return devName;
	}

	public static void chooseLocale(String strLocale)
	{
		Client.locale = strLocale;
		// strLocale must not be null, since equals is called on it. The controller must exist,
		// because onResume is called on it when the locale actually changes, so the screens pick
		// up the new texts.
		if (!Client.locale.equals(Localizer.getLocale()))
		{
			System.out.println("Switch locale from " + Localizer.getLocale() + " to " + Client.locale);
			Localizer.setLocale(Client.locale);
			Client.getInstance().controller.onResume();
		}
	}

	public static String getAppLocale()
	{
		String l = Client.locale;
		if (l == null)
		{
			l = Client.getInstance().getAppProperty("Client-Locale");
		}

		if (l == null)
		{
			l = "he";
		}

		if (l == null)
		{
			l = System.getProperty("microedition.locale");
		}

		if (l == null)
		{
			l = "en";
		}

		return l;
	}

	public static boolean isDefaultLocale()
	{
		return getAppLocale().equalsIgnoreCase("en");
	}

	public static void vibrate(int duration)
	{
		Display.getDisplay(inst).vibrate(duration);
	}

	public static Displayable getCurrentDisplay()
	{
		return Display.getDisplay(Client.inst).getCurrent();
	}

	private boolean initApp()
	{
		boolean ret = false;
		try
		{
			// init and then start must both succeed. On any Throwable the controller is cleared,
			// so destroyApp and Exit skip shutdown, and an alert with icon type 3 is shown.
			controller = new AppController(this);
			controller.init();
			controller.start();
			ret = true;
		}
		catch (Throwable e)
		{
			controller = null;
			e.printStackTrace();
			ScreenManager.logException("create client error", "Unable to create the client.", e);
			ScreenManager.showAlert(
				Localizer.getText("APP_CREATION_FALIED"),
				Localizer.getText("FAILED_TO_CREATE_THE_APP"),
				(byte) 3);
		}
		return ret;
	}
}
