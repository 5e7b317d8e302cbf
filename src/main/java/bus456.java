/*
 * A MIDP bus-route lookup. The constructor reads a comma-separated city list from a bundled UTF-8
 * resource and fills the city picker. Choosing a city builds a second form that offers line, stop
 * or stop-to-stop search. A search scans that city's bundled text file record by record and
 * appends each match to four parallel vectors that share one index. Those matches become a list,
 * and viewing an entry reads the same index back from all four vectors. This one object listens
 * for commands on every screen, so commandAction dispatches by comparing the incoming command with
 * fields that earlier branches created.
 */
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Vector;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.ItemStateListener;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * Serves as the command listener for every screen it builds and as the item-state listener for the
 * query form, where a change of query type adds or removes the destination field.
 */
public class bus456 extends MIDlet implements ItemStateListener,
		CommandListener {

	private Display display;

	private Form fmMain, fmMain2;

	private Command cmExit, cmExit2, commit, com2cx, com2about, com2help,
			com2hcity, backlCmd, viewCmd, backlCmd2, backlCmd3, chongCmd; // 定义命令变量

	private List list;

	private ChoiceGroup cgcity, cgbus;

	/**
	 * cxindex2 holds the form index of the destination field cx2, with 0 meaning it is absent; 0
	 * works as that marker because index 0 of fmMain2 is always the query-type choice group.
	 */
	private int choiceGroupIndex, cxindex, cxindex2 = 0;

	private String city[], thcity, city2[], thcitypy;// thcity,当前城市，thcitypy,当前城市拼音

	public Vector ci; // 城市拼音

	private TextField cx1, cx2;

	/**
	 * The four vectors are parallel: element i of each comes from the same data record, so row i
	 * of the result list maps back to all four.
	 */
	public Vector rs, rs1, rs2, rs3; // rs，线路名，rs1,首末班车，里程，rs2,站点，rs3,分类

	private Form tb; // 显示线路的画面

	private StringItem cxit;

	/**
	 * Form index of the progress text appended during a search; back, re-query and the error path
	 * delete it so that a new search does not stack another copy.
	 */
	private int addcxit;

	public bus456() {
		display = Display.getDisplay(this);

		cgcity = new ChoiceGroup("请选择城市", Choice.EXCLUSIVE);

		String ch = "";

		try {

			// The whole resource is read into ch one character at a time and parsed afterwards as
			// comma-separated name|pinyin entries.
			InputStream is = this.getClass().getResourceAsStream(
					"/bus/config.txt");

			InputStreamReader isr = new InputStreamReader(is, "UTF-8");

			int c = 0;

			while (true) {
				try {
					c = isr.read(); // 读出的字符

				} catch (IOException e) {
					MsgBox(e.toString(), "Read异常");
					// A read error shows an alert and leaves the constructor early, before the
					// forms and commands below are created.
					return;
				}

				if (c == -1) { // 已经读完

					try {
						isr.close();
						is.close();
						break;
					} catch (IOException e) {
						break;
					}

				}

				ch = ch + (char) c;

			}

		} catch (Exception e) {
			e.printStackTrace();

		}

		// Example: content 北京|beijing,上海|shanghai gives two entries, each split on | into the
		// label at index 0 and the pinyin at index 1; ci keeps the pinyin at the same position as
		// its label in cgcity.
		city2 = split(ch.trim(), ",");

		ci = new Vector();

		for (int i1 = 0; i1 < city2.length; i1++) {
			city = split(city2[i1], "|");
			ci.addElement(city[1]);
			cgcity.append(city[0], null); // 然后添加到ChoiceGroup中显示

		}

		commit = new Command("开始", Command.SCREEN, 1);

		cmExit = new Command("退出", Command.EXIT, -1);

		fmMain = new Form("四五六巴士");

		choiceGroupIndex = fmMain.append(cgcity);

		fmMain.addCommand(commit);

		fmMain.addCommand(cmExit);

		fmMain.setCommandListener(this);

	}

	// 覆写MIDlet的startApp
	public void startApp() {
		display.setCurrent(fmMain);
	}

	// 覆写MIDlet的PauseApp
	public void pauseApp() {

	}

	// 覆写MIDlet的destroyApp
	public void destroyApp(boolean unconditional) {

	}

	// 实现Command处理
	public void commandAction(Command c, Displayable d) {

		if (c == cmExit) {

			destroyApp(true);

			notifyDestroyed();

		} else if (c == cmExit2) {

			destroyApp(true);

			notifyDestroyed();

		} else if (c == commit) {

			// A new fmMain2 is built below without the destination field, so the marker is reset
			// to match.
			cxindex2 = 0;

			/****
			 * 切换城市时将变量清零
			 */

			int a1 = cgcity.getSelectedIndex(); // 先取得是哪个城市被选中,显示用

			thcity = cgcity.getString(cgcity.getSelectedIndex());

			// The pinyin at the selected index names the data file that later searches open.
			thcitypy = ci.elementAt(a1).toString(); // 城市拼音

			fmMain2 = new Form("四五六巴士-" + thcity);

			cgbus = new ChoiceGroup("请选择查询方式 (" + thcity + ")",
					Choice.EXCLUSIVE);

			cgbus.append("线路查询", null);

			cgbus.append("站点查询", null);

			cgbus.append("站到站查询", null);

			cx1 = new TextField("请输入线路名", "", 50, TextField.ANY);

			com2cx = new Command("查询", Command.SCREEN, -1);

			cmExit2 = new Command("退出", Command.ITEM, 5);

			com2hcity = new Command("切换城市", Command.ITEM, 1);

			com2about = new Command("关于...", Command.ITEM, 3);

			com2help = new Command("帮助说明", Command.ITEM, 2);

			choiceGroupIndex = fmMain2.append(cgbus);

			cxindex = fmMain2.append(cx1);

			fmMain2.addCommand(com2cx);

			fmMain2.addCommand(com2hcity);

			fmMain2.addCommand(com2about);

			fmMain2.addCommand(com2help);

			fmMain2.addCommand(cmExit2);

			display = Display.getDisplay(this); // 跳转

			fmMain2.setCommandListener(this);

			fmMain2.setItemStateListener(this); // 取得变化注册

			display.setCurrent(fmMain2);

		} else if (c == com2help) {

			Form help = new Form("四五六巴士 - 帮助说明");

			backlCmd3 = new Command("返回", Command.BACK, 1);

			StringItem sihelp = new StringItem("四五六巴士 - 帮助说明",
					"<1>. 线路查询请输入数字即可，如11\n<2>. 站点查询最好不要带城市名，如北京航天航空大学，只输入航天航空大学即可，输入也不能太简如北航\n<3>. 站到站查询同<2>\n<4>. 当城市的数据大于500K或公交线路大于1500条，查询过程中会稍有些慢，并非死机\n<5>. 添加自己需要的城市的公交路线，添加方法和数据的制作请参考说明．\n官方网站：www.transit-info.example",
					Item.PLAIN);

			help.addCommand(backlCmd3);

			help.append(sihelp);

			display = Display.getDisplay(this); // 跳转

			help.setCommandListener(this);

			display.setCurrent(help);

		} else if (c == com2about) {

			Form about = new Form("关于四五六巴士");

			backlCmd3 = new Command("返回", Command.BACK, 1);

			StringItem siab = new StringItem("关于四五六巴士",
					"四五六巴士,为你提供全国大小456个城市的公交路线查询；可自由制作自己需要的城市数据．\n\n如果你使用得好,请帮宣传一下,谢谢你的支持．(示例网站)",
					Item.PLAIN);

			StringItem silink = new StringItem("", "www.transit-info.example",
					Item.HYPERLINK);

			about.append(siab);

			about.append(silink);

			about.addCommand(backlCmd3);

			display = Display.getDisplay(this); // 跳转

			about.setCommandListener(this);

			display.setCurrent(about);

		} else if (c == com2hcity) {

			display = Display.getDisplay(this);

			// Returns to the existing city form; picking a city again rebuilds fmMain2 and its
			// commands from scratch.
			fmMain.setCommandListener(this);

			display.setCurrent(fmMain);

		} else if (c == com2cx) {

			String xz = cgbus.getString(cgbus.getSelectedIndex());

			// This checks the untrimmed text, so input of only spaces passes here and becomes
			// empty after the trim in each branch below.
			if (cx1.getString().length() < 1) {

				MsgBox("请输入查询内容！", "提示");

				return;

			}

			/***
			 * 取得查询内容，做是否为数字的判断，是数字的情况下，对站点名中最新数字做验证
			 */

			rs = new Vector();

			rs1 = new Vector();

			rs2 = new Vector();

			rs3 = new Vector();

			/*****
			 * 定义一些必须要的变量
			 */

			int rd = 0;

			String[] sq1;

			// Each city's records live in a resource named after its pinyin, for example
			// /bus/beijing.txt.
			String dbname = "/bus/" + thcitypy + ".txt"; // 取得库名(城市拼音.txt)

			String ch = ""; // 读出的每行数据

			if (xz.equals("线路查询")) {

				cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);

				addcxit = fmMain2.append(cxit);

				try {

					InputStream is = this.getClass().getResourceAsStream(dbname);

					InputStreamReader isr = new InputStreamReader(is, "UTF-8");

					String cxnr = cx1.getString().trim();

					int lines = 0;

					cxit.setText("稍等，正在查询....");

					while (true) {
						try {
							rd = isr.read(); // 读出的字符

						} catch (IOException e) {
							MsgBox(e.toString(), "Read异常");
							return;
						}

						if (rd == -1) { // 已经读完

							try {
								isr.close();
								is.close();
								break; // 关闭流
							} catch (IOException e) {
								break;
							}
						} else if (rd == 10) { // 如果读了个回车，把读出的加到rs
							// The extra | guarantees a trailing empty field: name|time|stops
							// becomes [name, time, stops, ""] with length 4, so a record without a
							// category still passes the length check and sq1[3] is empty.
							sq1 = split(ch.trim() + "|", "|");

							String rstp = sq1[0];

							if (sq1.length > 3) {

								/**
								 * 判断sq1的长度
								 */

								if (checknum(cxnr) == 1) // 说明查询的为数字
								{
									// 对缘数据取reNum验证，如果数字和和reNum相同添加到rs栈

									String sj = renum(rstp);

									// A name without digits yields an empty string and cannot
									// match a numeric query.
									if (!sj.equals("")) {

										String[] sj1 = split(sj, ",");

										for (int i = 0; i < sj1.length; i++) {
											if (sj1[i].equals(cxnr)) {
												rs.addElement(rstp);

												rs1.addElement(sq1[1]);

												rs2.addElement(sq1[2]);

												rs3.addElement(sq1[3]);

											}

										}
									}

								} else if (rstp.indexOf(cxnr) != -1) {
									rs.addElement(rstp);

									rs1.addElement(sq1[1]);

									rs2.addElement(sq1[2]);

									rs3.addElement(sq1[3]);

								}

							}

							// These checks cycle the progress text every 100 records: positions 0,
							// 100 and 200 modulo 300 show six, two and four dots.
							if (lines % 300 == 100) {
								cxit.setText("稍等，正在查询..");
							}

							if (lines % 300 == 200) {
								cxit.setText("稍等，正在查询....");
							}

							if (lines % 300 == 0) {
								cxit.setText("稍等，正在查询......");
							}

							// Clear the buffer for the next record and count this one for the
							// progress cycle.
							ch = "";

							lines++;

						} else {
							ch = ch + (char) rd;
						}

					}

				} catch (Exception e) {
					// Any other failure removes the progress item and reports the error in an
					// alert instead of showing a result list.
					e.printStackTrace();
					fmMain2.delete(addcxit);
					MsgBox(e.toString(), "查询异常");
					return;
				}

			} else if (xz.equals("站点查询")) {
				cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);

				addcxit = fmMain2.append(cxit);

				try {
					InputStream is = this.getClass().getResourceAsStream(dbname);
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");

					String cxnr = cx1.getString().trim();

					int i = 0;

					cxit.setText("稍等，正在查询....");

					while (true) {
						try {
							rd = isr.read(); // 读出的字符

						} catch (IOException e) {
							MsgBox(e.toString(), "Read异常");
							return;
						}

						if (rd == -1) { // 已经读完

							try {
								isr.close();
								is.close();

							} catch (IOException e) {
							}
							break;

						} else if (rd == 10) { // 如果读了个回车，把读出的加到rs
							sq1 = split(ch.trim() + "|", "|");

							if (sq1.length > 3) {

								String rstp = sq1[0];

								// Stop search tests only the stops field sq1[2], not the line
								// name.
								if (sq1[2].indexOf(cxnr) != -1) {

									rs.addElement(rstp);

									rs1.addElement(sq1[1]);

									rs2.addElement(sq1[2]);

									rs3.addElement(sq1[3]);
								}
							}

							if (i % 300 == 100) {
								cxit.setText("稍等，正在查询..");
							}

							if (i % 300 == 200) {
								cxit.setText("稍等，正在查询....");
							}

							if (i % 300 == 0) {
								cxit.setText("稍等，正在查询......");
							}

							ch = "";

							i++;

							continue;

						} else {
							ch = ch + (char) rd;
						}

					}
				} catch (Exception e) {
					e.printStackTrace();
					fmMain2.delete(addcxit);
					MsgBox(e.toString(), "查询异常");
					return;
				}
			} else if (xz.equals("站到站查询")) {
				// cx2 is created by itemStateChanged when this option is selected in the choice
				// group.
				if (cx2.getString().length() < 1) {
					MsgBox("请输入终站点名称！", "提示");
					return;
				}

				cxit = new StringItem("", "稍等，正在查询..", Item.PLAIN);

				addcxit = fmMain2.append(cxit);

				try {
					InputStream is = this.getClass().getResourceAsStream(dbname);
					InputStreamReader isr = new InputStreamReader(is, "UTF-8");

					String cxnr = cx1.getString().trim();

					int i = 0;

					cxit.setText("稍等，正在查询....");

					while (true) {
						try {
							rd = isr.read(); // 读出的字符

						} catch (IOException e) {
							MsgBox(e.toString(), "Read异常");
							return;
						}

						if (rd == -1) { // 已经读完

							try {
								isr.close();
								is.close();

							} catch (IOException e) {
							}
							break;

						} else if (rd == 10) { // 如果读了个回车，把读出的加到rs
							sq1 = split(ch.trim() + "|", "|");

							if (sq1.length > 3) {

								String rstp = sq1[0];

								String cxnr2 = cx2.getString().trim();

								// Both names must appear somewhere in the stops field; their order
								// along the route is not checked.
								if ((sq1[2].indexOf(cxnr) != -1)
										&& (sq1[2].indexOf(cxnr2) != -1)) {

									rs.addElement(rstp);

									rs1.addElement(sq1[1]);

									rs2.addElement(sq1[2]);

									rs3.addElement(sq1[3]);
								}
							}

							if (i % 300 == 100) {
								cxit.setText("稍等，正在查询..");
							}

							if (i % 300 == 200) {
								cxit.setText("稍等，正在查询....");
							}

							if (i % 300 == 0) {
								cxit.setText("稍等，正在查询......");
							}

							ch = "";

							i++;

							continue;

						} else {
							ch = ch + (char) rd;
						}

					}

				} catch (Exception e) {
					e.printStackTrace();
					fmMain2.delete(addcxit);
					MsgBox(e.toString(), "查询异常");
					return;
				}
			}

			cxit.setText("稍等，正在查询........");

			list = new List("查询结果(" + thcity + ")", Choice.IMPLICIT); // 定义一个列表

			// Each row is the line name, a full-width space and the rs1 field, so row i lines up
			// with index i of every vector.
			int rc = rs.size();

			for (int i = 0; i < rc; i++) {
				String rtst = rs.elementAt(i).toString() + "　"
						+ rs1.elementAt(i).toString();

				list.append(rtst, null);
			}

			viewCmd = new Command("查看", Command.SCREEN, 1);

			backlCmd = new Command("返回", Command.BACK, -1);

			list.addCommand(backlCmd);

			// With no results a placeholder row is shown and viewCmd is left off, so viewing never
			// indexes the empty vectors.
			if (rc == 0) {
				list.append("对不起,没有找到,请重新查询", null);

			} else {
				list.addCommand(viewCmd);
			}

			display = Display.getDisplay(this);

			list.setCommandListener(this);

			display.setCurrent(list);

		} else if (c == viewCmd) {

			int index = list.getSelectedIndex();

			backlCmd2 = new Command("返回", Command.BACK, -1);

			chongCmd = new Command("重新查询", Command.SCREEN, 1);

			String tv, tv1, tv2;

			tv = thcity + rs.elementAt(index).toString() + "公交路线";

			tv1 = "";

			// The category line is added only when the record's fourth field was not empty.
			if (!rs3.elementAt(index).toString().equals("")) {
				tv1 = "\n" + rs3.elementAt(index).toString();
			}

			tv2 = rs1.elementAt(index).toString() + "\n"
					+ rs2.elementAt(index).toString() + tv1
					+ "\n(示例网站www.transit-info.example)";

			tb = new Form(tv);

			StringItem tbit = new StringItem(tv, tv2, Item.PLAIN);

			tb.append(tbit);

			tb.addCommand(backlCmd2);

			tb.addCommand(chongCmd);

			tb.setCommandListener(this);

			display.setCurrent(tb);

		} else if (c == backlCmd) {
			// Remove the progress item so the next search appends a fresh one at a new index.
			fmMain2.delete(addcxit);

			display = Display.getDisplay(this); // 跳转
			fmMain2.setCommandListener(this);
			fmMain2.setItemStateListener(this); // 取得变化注册
			display.setCurrent(fmMain2);

		} else if (c == backlCmd3) {
			// Help and about screens return straight to the query form; they added no progress
			// item, so none is deleted.
			display = Display.getDisplay(this); // 跳转
			fmMain2.setCommandListener(this);
			fmMain2.setItemStateListener(this); // 取得变化注册
			display.setCurrent(fmMain2);

		} else if (c == backlCmd2) {
			// Back from the detail view shows the same list, and the result vectors are unchanged.
			display = Display.getDisplay(this); // 跳转
			list.setCommandListener(this);
			display.setCurrent(list);

		} else if (c == chongCmd) {

			fmMain2.delete(addcxit);

			display = Display.getDisplay(this); // 跳转
			fmMain2.setCommandListener(this);
			fmMain2.setItemStateListener(this); // 取得变化注册
			display.setCurrent(fmMain2);

		}

	}

	public void itemStateChanged(Item item) {

		try {
			// Only the query-type choice group matters here; for the text fields the cast fails
			// and the exception is ignored.
			ChoiceGroup cg = (ChoiceGroup) item;
			int xz = cg.getSelectedIndex();

			String xz2 = cg.getString(xz);

			if (xz2.equals("线路查询")) {
				cx1.setLabel("请输入线路名");
				if (cxindex2 != 0) {
					fmMain2.delete(cxindex2);
					cxindex2 = 0;

				}
			} else if (xz2.equals("站点查询")) {

				cx1.setLabel("请输入站点名");
				if (cxindex2 != 0) {
					fmMain2.delete(cxindex2);
					cxindex2 = 0;

				}
			} else if (xz2.equals("站到站查询")) {
				cx1.setLabel("开始站点名");
				// The destination field is appended once and its index is kept in cxindex2;
				// switching to either other mode deletes it and resets the marker to 0.
				if (cxindex2 == 0) {
					cx2 = new TextField("终点站点名", "", 50, TextField.ANY);
					cxindex2 = fmMain2.append(cx2);

				}
			}

		} catch (ClassCastException e) {
		}

	}

	// 自定义显示消息框
	void MsgBox(String str, String title) {

		// An alert with a FOREVER timeout stays until the user dismisses it, after which the
		// display returns to the screen that was current before.
		Alert mb = new Alert(title); // 定义一个alert对象

		mb.setType(AlertType.CONFIRMATION); // 消息提醒类型

		mb.setTimeout(Alert.FOREVER); // 显示时间

		mb.setString(str); // str为要显示的字符串;

		display.setCurrent(mb);

	}

	// 字符切割函数

	public static String[] split(String original, String separator) {

		// Collects the text between separators and then adds the remainder, so a trailing
		// separator gives a final empty element: split("a|b|", "|") gives [a, b, ""], and text
		// without the separator gives one element.
		int start = 0;

		Vector nodes = new Vector();

		int index = original.indexOf(separator);

		while ((index < original.length()) && (index != -1)) {

			nodes.addElement(original.substring(start, index));

			start = index + separator.length();

			index = original.indexOf(separator, index + separator.length());

		}

		// 添加最后一个分隔符之后的剩余部分
		nodes.addElement(original.substring(start));

		String[] splitarray = new String[nodes.size()];

		for (int i = 0; i < nodes.size(); i++) {
			splitarray[i] = (String) nodes.elementAt(i);
		}

		return (splitarray);

	}

	// 判断是否为全为数字

	public static int checknum(String a) {

		// Returns 1 when every character is a digit and 0 otherwise; an empty string returns 1
		// because the loop never runs.
		char temp;

		int flage = 1;

		for (int i = 0; i < a.length(); i++) {
			temp = a.charAt(i);

			if (!Character.isDigit(temp)) {
				flage = 0;
				break;

			}
		}

		return (flage);

	}

	// 从字符中取出数字并输出

	public static String renum(String strin) {

		char temp;

		String re = "";

		// flage is 1 while the previous character was a digit, so a digit extends the current run,
		// and a digit after a non-digit starts a new run after a comma; the empty check keeps a
		// leading comma out. Example: 快1线/21 gives 1,21.
		int flage = 1;

		for (int i = 0; i < strin.length(); i++) {

			temp = strin.charAt(i);

			if (Character.isDigit(temp)) { // 如果是数字
				if (flage == 1 || re.equals("")) {

					re = re + temp;

				} else {

					re = re + "," + temp;

				}

				flage = 1;

			} else {

				flage = 0;

			}

		}

		return re;

	}

}
