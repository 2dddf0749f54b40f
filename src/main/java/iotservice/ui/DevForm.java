package iotservice.ui;

import iotservice.device.DevHelper;
import iotservice.device.Device;

import java.awt.Color;
import java.awt.Container;
import java.awt.Rectangle;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.ObjIntConsumer;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.SwingConstants;
import javax.swing.border.EtchedBorder;
import javax.swing.border.TitledBorder;

import util.EUtil;
import util.Lang;

/**
 * The rows of a settings or status dialog bound to fields of a device: a label and a text field
 * or a choice each, one under the other in the titled panel last opened with panel() (null
 * layout, as in DlgEditGprs). load fills the rows from a device; fault names the first enabled
 * text row out of its bounds and check shows it as an alert; save writes the rows into a device
 * (the clone that doSetConfig sends). A dialog leaves out the rows of the features its product
 * lacks (DevType), so those values pass unchanged from the device to the clone.
 */
public class DevForm {
	private abstract static class Row {
		final JComponent c;

		Row(JComponent c) {
			this.c = c;
		}

		abstract void load(Device d);

		String fault() {
			return null;
		}

		void save(Device d) {
		}
	}

	private final ArrayList<Row> rows = new ArrayList<Row>();
	private JPanel panel;
	private int y;

	/**
	 * Opens a panel at x, y of width w; it grows with each row.
	 */
	public JPanel panel(Container parent, String[] title, int x, int y, int w) {
		panel = new JPanel(null);
		panel.setBorder(new TitledBorder(new EtchedBorder(EtchedBorder.LOWERED, null, null), title[Lang.lang],
				TitledBorder.LEADING, TitledBorder.TOP, null, new Color(0, 0, 0)));
		panel.setBounds(x, y, w, 30);
		parent.add(panel);
		this.y = 20;
		return panel;
	}

	/**
	 * The bottom of the last panel, where the next one below it starts.
	 */
	public int bottom() {
		return panel.getY() + panel.getHeight() + 2;
	}

	/**
	 * Any component as a row of the current panel, behind its label.
	 */
	public <T extends JComponent> T row(String[] label, T c) {
		JLabel lbl = new JLabel(label[Lang.lang] + ":");
		lbl.setBounds(12, y + 3, 130, 15);
		panel.add(lbl);
		c.setBounds(144, y, panel.getWidth() - 156, 21);
		panel.add(c);
		y += 27;
		panel.setSize(panel.getWidth(), y + 8);
		return c;
	}

	/**
	 * A text of min to max characters.
	 */
	public JTextField str(final String[] label, final int min, final int max, final Function<Device, String> get,
			final BiConsumer<Device, String> set) {
		final JTextField txt = row(label, new JTextField());
		txt.setHorizontalAlignment(SwingConstants.RIGHT);
		rows.add(new Row(txt) {
			void load(Device d) {
				txt.setText(get.apply(d));
			}

			String fault() {
				return DlgAlert.textCheckString(txt, min, max) ? null
						: String.format("Length of %s shall:>=%d <=%d", label[Lang.lang], min, max);
			}

			void save(Device d) {
				set.accept(d, txt.getText());
			}
		});
		return txt;
	}

	/**
	 * A whole number from min to max.
	 */
	public JTextField num(final String[] label, final int min, final int max, final ToIntFunction<Device> get,
			final ObjIntConsumer<Device> set) {
		final JTextField txt = row(label, new JTextField());
		txt.setHorizontalAlignment(SwingConstants.RIGHT);
		rows.add(new Row(txt) {
			void load(Device d) {
				txt.setText("" + get.applyAsInt(d));
			}

			String fault() {
				return DlgAlert.textCheckNumber(txt, min, max) ? null
						: String.format("%s shall:>=%d <=%d", label[Lang.lang], min, max);
			}

			void save(Device d) {
				set.accept(d, Integer.parseInt(txt.getText().trim()));
			}
		});
		return txt;
	}

	/**
	 * A choice among items, bound by index.
	 */
	public JComboBox<String> index(String[] label, String[] items, final ToIntFunction<Device> get,
			final ObjIntConsumer<Device> set) {
		final JComboBox<String> comb = row(label, new JComboBox<String>(new DefaultComboBoxModel<String>(items)));
		rows.add(new Row(comb) {
			void load(Device d) {
				int i = get.applyAsInt(d);
				comb.setSelectedIndex(i >= 0 && i < comb.getItemCount() ? i : 0);
			}

			void save(Device d) {
				set.accept(d, comb.getSelectedIndex());
			}
		});
		return comb;
	}

	/**
	 * A choice among items, bound by text; a value not among them selects the first.
	 */
	public JComboBox<String> choice(String[] label, final String[] items, final Function<Device, String> get,
			final BiConsumer<Device, String> set) {
		return index(label, items, d -> Math.max(0, Arrays.asList(items).indexOf(get.apply(d))),
				(d, i) -> set.accept(d, items[i]));
	}

	/**
	 * Enable/Disable of a switch.
	 */
	public JComboBox<String> onOff(String[] label, final Predicate<Device> get, final BiConsumer<Device, Boolean> set) {
		return index(label, DevHelper.getStrEnable(), d -> get.test(d) ? 0 : 1, (d, i) -> set.accept(d, i == 0));
	}

	/**
	 * A value shown, not edited (status).
	 */
	public JTextField show(String[] label, final Function<Device, Object> get) {
		final JTextField txt = row(label, new JTextField());
		txt.setEditable(false);
		rows.add(new Row(txt) {
			void load(Device d) {
				txt.setText(String.valueOf(get.apply(d)));
			}
		});
		return txt;
	}

	/**
	 * Enables or disables text rows (disabled rows are not checked).
	 */
	public static void enable(boolean on, JTextField... txts) {
		for (JTextField t : txts) {
			if (on)
				EUtil.textEnable(t);
			else
				EUtil.textDisable(t);
		}
	}

	public void load(Device d) {
		for (Row r : rows)
			r.load(d);
	}

	/**
	 * What the first enabled row out of its bounds must be, or null when all are right.
	 */
	public String fault() {
		for (Row r : rows) {
			String f = r.c.isEnabled() ? r.fault() : null;
			if (f != null)
				return f;
		}
		return null;
	}

	public boolean check(Rectangle bounds) {
		String f = fault();
		if (f != null)
			DlgAlert.showCheckAlert(f, bounds);
		return f == null;
	}

	public void save(Device d) {
		for (Row r : rows)
			r.save(d);
	}
}
