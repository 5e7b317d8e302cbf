/*
 * Tests drive the bus456 MIDlet inside MicroEmulator's headless host the way a user would, then
 * assert on what the screen shows. startHost launches the host once, and the host's own MIDlet is
 * kept for the first test. Every other test builds its own MIDlet through start, which chains into
 * open, mode and query. Each helper fires commands by reading the MIDlet's private Command fields
 * and then waits in screen until the display thread is idle. Only then is the current Displayable
 * inspected. The static helpers split, checknum and renum are called directly.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Vector;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Drives bus456 in MicroEmulator's headless host, as a user does, reading what is on screen. */
public class bus456Test {

	/**
	 * The MIDlet launched by the host itself, captured once in startHost and checked only by
	 * startShowsEveryCityOfConfig.
	 */
	private static MIDlet first;

	private static Displayable firstScreen;

	@BeforeClass
	public static void startHost() throws Exception {
		// The last argument names the MIDlet class to run; the options before it are passed to the
		// host unchanged.
		Headless.main(new String[] { "--rms", "memory", "--appclassloader",
				"system", "bus456" });
		// This relies on main having returned with the MIDlet already started, so the bridge
		// reports it as current.
		first = MIDletBridge.getCurrentMIDlet();
		firstScreen = screen(first);
	}

	/** What the phone shows once the events already queued have been handled. */
	static Displayable screen(MIDlet m) throws Exception {
		// callSerially runs the runnable only after the events already queued, so the countdown
		// marks the point where the screen has settled.
		CountDownLatch done = new CountDownLatch(1);
		Display.getDisplay(m).callSerially(done::countDown);
		// The 5-second limit makes a stalled display thread fail the test instead of hanging it.
		assertTrue(done.await(5, TimeUnit.SECONDS));
		return Display.getDisplay(m).getCurrent();
	}

	static Object field(bus456 m, String name) throws Exception {
		// getDeclaredField finds only fields declared on bus456, and setAccessible lets the
		// private Command fields be read.
		Field f = bus456.class.getDeclaredField(name);
		f.setAccessible(true);
		return f.get(m);
	}

	/** Fires a command; null once the MIDlet has been destroyed. */
	static Displayable fire(bus456 m, String command) throws Exception {
		// The current screen is passed as the source, as the host would pass it for a command
		// pressed on that screen.
		m.commandAction((Command) field(m, command), Display.getDisplay(m).getCurrent());
		// The context is checked before waiting because exitDestroysTheMidlet expects null once an
		// exit command has run.
		return MIDletBridge.getMIDletContext(m) == null ? null : screen(m);
	}

	static ArrayList<String> choices(ChoiceGroup cg) {
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < cg.size(); i++)
			r.add(cg.getString(i));
		return r;
	}

	/** A fresh MIDlet on its chooser, with a host context of its own. */
	static bus456 start() throws Exception {
		// The thread's context is cleared before construction so the new MIDlet gets a fresh one,
		// as the doc comment above requires.
		MIDletBridge.setThreadMIDletContext(null);
		bus456 m = new bus456();
		m.startApp();
		// This waits for the screen set by startApp before callers read it.
		screen(m);
		return m;
	}

	/** Starts a fresh MIDlet and opens the query form of the city at index city. */
	static bus456 open(int city) throws Exception {
		bus456 m = start();
		((ChoiceGroup) ((Form) screen(m)).get(0)).setSelectedIndex(city, true);
		fire(m, "commit");
		return m;
	}

	static Form mode(bus456 m, int mode) throws Exception {
		Form f = (Form) field(m, "fmMain2");
		ChoiceGroup cg = (ChoiceGroup) f.get(0);
		// Under MIDP, a programmatic selection does not notify the form's listener, so
		// itemStateChanged is called by hand to make the MIDlet react.
		cg.setSelectedIndex(mode, true);
		m.itemStateChanged(cg);
		return f;
	}

	static Displayable query(bus456 m, int mode, String text, String second)
			throws Exception {
		Form f = mode(m, mode);
		((TextField) f.get(1)).setString(text);
		// Only mode 2 has a third item, so second stays null for the other modes.
		if (second != null)
			((TextField) f.get(2)).setString(second);
		return fire(m, "com2cx");
	}

	/** The route names of a result list, each row being "name　times". */
	static java.util.List<String> routes(Displayable d) {
		List l = (List) d;
		ArrayList<String> r = new ArrayList<String>();
		for (int i = 0; i < l.size(); i++)
			r.add(l.getString(i).split("　")[0]);
		return r;
	}

	static ArrayList<String> commands(Displayable d) throws Exception {
		// getCommands is not public MIDP API, so it is reached by reflection on the emulator's
		// Displayable and read as a Vector of Command.
		Method m = Displayable.class.getDeclaredMethod("getCommands");
		m.setAccessible(true);
		ArrayList<String> r = new ArrayList<String>();
		for (Object c : (Vector<?>) m.invoke(d))
			r.add(((Command) c).getLabel());
		return r;
	}

	@Test
	public void startShowsEveryCityOfConfig() {
		assertTrue(first instanceof bus456);
		assertEquals(Arrays.asList("北京", "上海"),
				choices((ChoiceGroup) ((Form) firstScreen).get(0)));
	}

	@Test
	public void choosingACityOpensItsQueryForm() throws Exception {
		Form f = (Form) screen(open(1));
		assertEquals("四五六巴士-上海", f.getTitle());
		assertEquals(Arrays.asList("线路查询", "站点查询", "站到站查询"),
				choices((ChoiceGroup) f.get(0)));
		assertEquals(2, f.size());
		assertEquals("请输入线路名", f.get(1).getLabel());
	}

	@Test
	public void queryModeSetsLabelAndSecondField() throws Exception {
		bus456 m = open(0);
		Form f = mode(m, 2);
		// Choosing mode 2 again must not add another field; the size checked below stays 3.
		mode(m, 2);
		assertEquals("开始站点名", f.get(1).getLabel());
		assertEquals(3, f.size());
		assertEquals("终点站点名", f.get(2).getLabel());
		mode(m, 1);
		assertEquals("请输入站点名", f.get(1).getLabel());
		assertEquals(2, f.size());
		// Going from mode 2 straight to mode 0 must drop the second field as well as relabel the
		// first.
		mode(m, 2);
		mode(m, 0);
		assertEquals("请输入线路名", f.get(1).getLabel());
		assertEquals(2, f.size());
	}

	@Test
	public void routeQueryByNumberAndByName() throws Exception {
		bus456 m = open(0);
		assertEquals(Arrays.asList("11路", "夜11路"), routes(query(m, 0, "11", null)));
		fire(m, "backlCmd");
		assertEquals(Arrays.asList("2路/102路"), routes(query(m, 0, "102", null)));
		fire(m, "backlCmd");
		assertEquals(Arrays.asList("机场1线", "机场2线"),
				routes(query(m, 0, "机场", null)));
	}

	@Test
	public void stopQueryFindsRoutesThroughTheStop() throws Exception {
		assertEquals(Arrays.asList("1路", "11路", "夜11路"),
				routes(query(open(0), 1, "西单", null)));
	}

	@Test
	public void stopToStopQueryNeedsBothStops() throws Exception {
		assertEquals(Arrays.asList("20路", "71路", "71路区间"),
				routes(query(open(1), 2, "人民广场", "静安寺")));
	}

	@Test
	public void emptyInputIsRefused() throws Exception {
		bus456 m = open(0);
		Displayable a = query(m, 0, "", null);
		assertEquals("请输入查询内容！", ((Alert) a).getString());
		a = query(m, 2, "西单", "");
		assertEquals("请输入终站点名称！", ((Alert) a).getString());
	}

	@Test
	public void noMatchShowsPlaceholderWithoutView() throws Exception {
		Displayable d = query(open(0), 0, "999", null);
		assertEquals(1, ((List) d).size());
		assertEquals("对不起,没有找到,请重新查询", ((List) d).getString(0));
		assertEquals(Arrays.asList("返回"), commands(d));
	}

	@Test
	public void detailsShowTimesStopsAndCategoryWhenThereIsOne() throws Exception {
		bus456 m = open(0);
		query(m, 0, "11", null);
		Form f = (Form) fire(m, "viewCmd");
		assertEquals("北京11路公交路线", f.getTitle());
		assertEquals("5:30-22:30 全程9公里\n动物园-西直门-新街口-平安里-西四-西单\n市区线路"
				+ "\n(示例网站www.transit-info.example)", ((StringItem) f.get(0)).getText());
		fire(m, "backlCmd2");
		fire(m, "backlCmd");
		query(m, 0, "110", null);
		f = (Form) fire(m, "viewCmd");
		assertEquals("6:00-21:00 全程14公里\n天桥-前门-天安门东-东四-北新桥-雍和宫"
				+ "\n(示例网站www.transit-info.example)", ((StringItem) f.get(0)).getText());
	}

	@Test
	public void backReturnsToResultsAndQueryForm() throws Exception {
		bus456 m = open(0);
		Form form = mode(m, 2);
		query(m, 2, "西直门", "西单");
		// The stop-to-stop query grows the form to 4 items, and leaving the results with back
		// restores 3.
		assertEquals(4, form.size());
		assertSame(form, fire(m, "backlCmd"));
		assertEquals(3, form.size());
		Displayable list = query(m, 2, "西直门", "西单");
		fire(m, "viewCmd");
		// backlCmd2 returns to the very same list object rather than rebuilding it.
		assertSame(list, fire(m, "backlCmd2"));
		fire(m, "viewCmd");
		// chongCmd jumps from the details straight to the query form and leaves it with 3 items.
		assertSame(form, fire(m, "chongCmd"));
		assertEquals(3, form.size());
	}

	@Test
	public void helpAndAboutGoBackToQueryForm() throws Exception {
		bus456 m = open(0);
		Form form = (Form) screen(m);
		assertEquals("四五六巴士 - 帮助说明", fire(m, "com2help").getTitle());
		assertSame(form, fire(m, "backlCmd3"));
		assertEquals("关于四五六巴士", fire(m, "com2about").getTitle());
		assertSame(form, fire(m, "backlCmd3"));
	}

	@Test
	public void switchingCityReadsTheOtherCitysFile() throws Exception {
		bus456 m = open(0);
		assertEquals(Arrays.asList("11路", "夜11路"), routes(query(m, 0, "11", null)));
		fire(m, "backlCmd");
		mode(m, 2);
		// The city is switched while mode 2 is active; the check after commit expects the form
		// still to hold its two text fields.
		Form chooser = (Form) fire(m, "com2hcity");
		assertEquals(Arrays.asList("北京", "上海"), choices((ChoiceGroup) chooser.get(0)));
		((ChoiceGroup) chooser.get(0)).setSelectedIndex(1, true);
		fire(m, "commit");
		assertEquals(3, mode(m, 2).size());
		List l = (List) query(m, 0, "11", null);
		// The title names the newly chosen city, and the single row comes from that city's data.
		assertEquals("查询结果(上海)", l.getTitle());
		assertEquals(1, l.size());
		assertEquals("11路　5:00-23:00 全程6公里", l.getString(0));
	}

	@Test
	public void exitDestroysTheMidlet() throws Exception {
		// Each exit command is tried from its own screen: cmExit on the chooser and cmExit2 on the
		// query form.
		assertNull(fire(start(), "cmExit"));
		assertNull(fire(open(1), "cmExit2"));
	}

	@Test
	public void splitKeepsEmptyLastFieldAndShortLinesFallShort() {
		// A trailing separator yields a final empty field, so "11路|5:30|西单|" gives four parts.
		assertEquals(Arrays.asList("11路", "5:30", "西单", ""),
				Arrays.asList(bus456.split("11路|5:30|西单|", "|")));
		// A row with fewer fields gives a shorter array, here 3, and nothing pads it.
		assertEquals(3, bus456.split("11路|5:30|", "|").length);
	}

	@Test
	public void checknumAcceptsOnlyDigits() {
		// checknum reports its answer as the int 1 or 0, not as a boolean.
		assertEquals(1, bus456.checknum("110"));
		assertEquals(0, bus456.checknum("11路"));
	}

	@Test
	public void renumKeepsTheDigitsOfAName() {
		// renum keeps only the digits, so a name with none gives the empty string.
		assertEquals("11", bus456.renum("夜11路"));
		assertEquals("", bus456.renum("机场线"));
	}
}
