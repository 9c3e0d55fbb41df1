/*
 * Sets up MicroEmulator's default device once per JVM, with no window, so lcdui images, graphics
 * and the MIDlet display work under plain JUnit. start is synchronized and guarded by ready, so
 * any test class may call it in any order.
 */
package z.playw.DragonGuardian;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import org.microemu.DisplayComponent;
import org.microemu.EmulatorContext;
import org.microemu.app.Common;
import org.microemu.app.ui.noui.NoUiDisplayComponent;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.FontManager;
import org.microemu.device.InputMethod;
import org.microemu.device.j2se.J2SEDevice;
import org.microemu.device.j2se.J2SEDeviceDisplay;
import org.microemu.device.j2se.J2SEFontManager;
import org.microemu.device.j2se.J2SEInputMethod;

/** Test helper: MicroEmulator's default device without a window, set up once per JVM. */
public final class Headless {
	private static boolean ready;

	public static synchronized void start() {
		if (ready) {
			return;
		}
		// Set before the J2SE device objects below are made.
		System.setProperty("java.awt.headless", "true");
		EmulatorContext ctx = new EmulatorContext() {
			InputMethod im = new J2SEInputMethod();
			DeviceDisplay dd = new J2SEDeviceDisplay(this);
			FontManager fm = new J2SEFontManager();
			DisplayComponent dc = new NoUiDisplayComponent();

			public DisplayComponent getDisplayComponent() {
				return dc;
			}

			public InputMethod getDeviceInputMethod() {
				return im;
			}

			public DeviceDisplay getDeviceDisplay() {
				return dd;
			}

			public FontManager getDeviceFontManager() {
				return fm;
			}

			public InputStream getResourceAsStream(String name) {
				return getClass().getResourceAsStream(name);
			}

			public boolean platformRequest(String url) {
				return false;
			}
		};
		List params = new ArrayList();
		// Loads the default device description through Common with an empty parameter list; ready
		// is set only after this returns, so a call that throws is tried again by the next caller.
		new Common(ctx).initParams(params, new DeviceEntry("Default device", null,
				"org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
		ready = true;
	}
}
